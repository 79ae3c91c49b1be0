/*
 * Runs checks against one live game that Host.start launches once per JVM, so every test shares
 * the same object table, sound state and record store, and sees what earlier tests left behind.
 * Most tests send key codes to the canvas and then poll with Host.waitFor until the frame loop
 * shows the effect. Others call canvas methods directly and read static fields. When a test
 * changes state just for its own check, such as the loading flag and progress value, a finally
 * block puts it back so later tests still see a running game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Plays the shipped game as a player does: MicroEmulator's host, the keypad and the frame loop. */
public class GameTest {
    /**
     * These key codes go straight to keyPressed. Digit and symbol keys are passed as their
     * characters, so '1' arrives as 49.
     */
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;

    @BeforeClass
    public static void startGame() throws Exception {
        Host.start();
    }

    private static ScriptedActor player() {
        // variables[10] holds the player's slot index in objects, and it is read afresh on every
        // call.
        return ScriptedActor.objects[ScriptedActor.variables[10]];
    }

    @Test
    public void startsLoadsTheLevelAndKeepsRunningFrames() throws Exception {
        assertNotEquals(null, ScriptedActor.spriteSet);
        assertEquals(100, GameBase.progressValue);
        assertFalse(GameBase.loading);
        assertEquals(40, GameBase.mapCols);
        int frame = GameCanvas.frameCount;
        // Waits for at least four more frames, which shows the loop keeps ticking after loading.
        Host.waitFor(() -> GameCanvas.frameCount > frame + 3);
        // The player has fallen onto the ground row's surface, the last pixel row of row 14.
        Host.waitFor(() -> player().worldY == 239);
    }

    @Test
    public void loadingBarFillsWithProgress() {
        Image image = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
        GameBase.progressValue = 50;
        GameBase.loading = true;
        try {
            CGame.gameCanvas.paint(image.getGraphics());
        } finally {
            GameBase.loading = false;
            GameBase.progressValue = 100;
        }
        // The bar's top sits 20 pixels above the screen bottom, and the test samples 4 pixels
        // below that; for example, a 320-high screen gives row 304.
        int y = GameBase.screenHeight - 20 + 4;
        // The fill covers half the inner width, which is the screen less 12-pixel margins on each
        // side. On a 240-wide screen (240-24)*50/100 = 108, so x=119 must be red and x=121 must be
        // the unfilled colour.
        int fill = (GameBase.screenWidth - 24) * 50 / 100;
        assertEquals(0xFF0000, Host.pixel(image, 12 + fill - 1, y));
        assertEquals(0x800040, Host.pixel(image, 12 + fill + 1, y));
    }

    @Test
    public void arrowKeysWalkThePlayerAndTheCameraFollows() throws Exception {
        int x = player().worldX;
        CGame.gameCanvas.keyPressed(RIGHT);
        Host.waitFor(() -> GameBase.cameraX > 0);
        CGame.gameCanvas.keyReleased(RIGHT);
        // Releasing RIGHT is recorded as group 1, both in the released flags and in lastKeyGroup.
        assertEquals(1, GameCanvas.releasedFlags[1]);
        assertEquals(1, GameCanvas.lastKeyGroup);
        assertTrue(player().worldX > Math.max(x, GameBase.viewWidth / 2));
        int right = player().worldX;
        // Host.press holds LEFT for 4*100+50 = 450 ms, about four frames.
        Host.press(LEFT, 4);
        Host.waitFor(() -> player().worldX < right);
        // Host.press has already released LEFT, so keyState[0] must read 0.
        assertEquals(0, GameCanvas.keyState[0]);
    }

    @Test
    public void fireSoundsAndKeyOneTurnsSoundOffAndOn() throws Exception {
        Host.press(FIRE, 1);
        // soundPlayer can still be null before the first sound, so the poll checks it for null
        // first.
        Host.waitFor(() -> CGame.soundPlayer != null && CGame.soundPlayer.playingIndex == 0);
        Host.press('1', 1);
        Host.waitFor(() -> !CGame.soundEnabled);
        assertEquals(-1, CGame.soundPlayer.playingIndex);
        Host.press('1', 1);
        Host.waitFor(() -> CGame.soundEnabled);
    }

    @Test
    public void effectsCountAndTheCountIsSavedAndLoaded() throws Exception {
        // Reads the current count instead of assuming 0, because earlier tests may already have
        // pressed 9.
        int count = ScriptedActor.variables[1];
        Host.press('9', 1);
        Host.waitFor(() -> ScriptedActor.variables[1] == count + 1);
        assertNotEquals(null, ScriptedActor.effects[0]);
        Host.press('3', 1);
        // Key 3 saves, and the test treats the appearance of any record store as the sign that
        // saving is done.
        Host.waitFor(() -> RecordStore.listRecordStores() != null);
        RecordStore store = RecordStore.openRecordStore("Elocom", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // After one press of 9 from count c, the first byte of record 1 holds c+1.
        assertEquals(count + 1, record[0]);
        Host.press('9', 1);
        Host.waitFor(() -> ScriptedActor.variables[1] == count + 2);
        // Key 7 loads the saved value into variables[2], so it reads count+1 from the save, not
        // the live count+2.
        Host.press('7', 1);
        Host.waitFor(() -> ScriptedActor.variables[2] == count + 1);
    }

    @Test
    public void keyZeroDropsABallThatFallsToTheGround() throws Exception {
        Host.press('0', 1);
        // Host.start waited for exactly three objects, so the ball made by key 0 takes slot 3.
        Host.waitFor(() -> ScriptedActor.objectCount == 4 && ScriptedActor.objects[3] != null);
        ScriptedActor ball = ScriptedActor.objects[3];
        Host.waitFor(() -> ball.worldY == 239);
    }

    @Test
    public void poundTurnsTheTextPage() throws Exception {
        byte[] page = GameBase.texts[2];
        assertTrue(page.length > 0);
        Host.press('#', 1);
        // This compares references, so texts[2] must be replaced by a new array; the next line
        // then checks that the content changed too.
        Host.waitFor(() -> GameBase.texts[2] != page);
        assertFalse(new String(GameBase.texts[2]).equals(new String(page)));
    }

    @Test
    public void hidingMutesAndShowingRestores() {
        assertTrue(CGame.soundEnabled);
        CGame.gameCanvas.hideNotify();
        assertFalse(CGame.soundEnabled);
        assertEquals(1, GameCanvas.pressedFlags[31]);
        // hideNotify is called twice before showNotify, and showNotify must still bring sound
        // back.
        CGame.gameCanvas.hideNotify();
        CGame.gameCanvas.showNotify();
        assertTrue(CGame.soundEnabled);
        assertEquals(1, GameCanvas.releasedFlags[31]);
        // showNotify clears both pressed flag 31 and keyState[0], and one array comparison checks
        // the two together.
        assertArrayEquals(new byte[] {0, 0}, new byte[] {GameCanvas.pressedFlags[31], GameCanvas.keyState[0]});
    }
}
