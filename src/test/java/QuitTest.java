import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Ending the game: a script error stops it, and so does the quit key through the level script. */
public class QuitTest {
    @Test
    public void aScriptErrorOrTheQuitKeyEndsTheGame() throws Exception {
        Host.start();
        // Holding the loop keeps it from running the level while the script is swapped.
        Host.hold();
        byte[] level = ScriptedActor.script;
        ScriptedActor.script = new byte[] {63, 23, 40, 0};   // a random number below 0
        boolean removed = new ScriptedActor(0, (short) 0).execute(0);
        // The level script goes back before the asserts, for the play that follows.
        ScriptedActor.script = level;
        assertTrue(removed);
        assertFalse(CGame.gameActive);

        CGame.gameActive = true;
        GameCanvas.logicEnabled = true;
        GameCanvas.repaintPending = false;
        int frame = GameCanvas.frameCount;
        Host.waitFor(() -> GameCanvas.frameCount > frame + 2);
        Host.press('*', 1);
        Host.waitFor(() -> !CGame.gameActive);
        // The frame loop has stopped: no more frames run.
        Thread.sleep(500);
        int last = GameCanvas.frameCount;
        Thread.sleep(500);
        assertEquals(last, GameCanvas.frameCount);
    }
}
