/*
 * Tests the engine end to end: each test builds script bytecode with Host.Script, runs it through
 * Host.run, then checks ScriptedActor variables, GameBase camera and text state, or pixels read
 * back from painted images. Every test shares the static engine state set up once in startAndHold,
 * so tests reset what they read first, such as key flags, textStates and the record store. Tests
 * that swap ScriptedActor.spriteSet or sound fields put them back afterwards, so later tests still
 * see the shipped data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's rules, each run through the script machine with the frame loop held. */
public class EngineTest {
    /**
     * These are the two colours the pixel checks expect from the shipped sprite frames.
     */
    private static final int GREEN = 0x00C800;
    private static final int DARK_GREEN = 0x005A00;

    /**
     * Runs once for the whole class, because the engine state is static. Holding the loop means
     * frames only advance when a test calls Host.run or ScriptedActor.updateObjects.
     */
    @BeforeClass
    public static void startAndHold() throws Exception {
        Host.start();
        Host.hold();
    }

    /**
     * Each test starts its own builder, so labels and offsets never carry over between scripts.
     */
    private static Host.Script code() {
        return new Host.Script();
    }

    /** Places object 0 at pixel x, y through opcode 63/89 (64ths of a 16-pixel cell). */
    private static Host.Script at(int x, int y) {
        // A 16-pixel cell is 64 units, so each pixel is 4 units. For example, at(100, 200) writes
        // the words 400 and 800.
        return code().op(63, 89).word(x * 4).word(y * 4);
    }

    @Test
    public void variablesJumpsTablesAndCalls() {
        Host.run(code()
                .op(24, 0, 5).op(25, 0, 3)                // v0 = 5 + 3
                .op(0x98, 1, 0)                           // v1 = v0, the operand read as a variable
                .op(24, 60, 7).op(0x98, 2, 60)            // own local 0 = 7, v2 = it
                .op(24, 121, 9)                           // 121 reaches global 61
                .op(39, 4).word(3).word(5).label("T")
                .rel("DEF", "T").rel("C3", "T").rel("C4", "T").rel("C5", "T")
                .label("C3").op(24, 3, 30).op(10).to("L")
                .label("C4").op(24, 3, 40).op(10).to("L")
                .label("C5").op(24, 3, 50).op(10).to("L")
                .label("DEF").op(24, 3, 99)
                .label("L").op(40, 7).word(2).label("U")
                .word(6).rel("X", "U").word(7).rel("Y", "U")
                .op(24, 4, 99).op(10).to("CALL")
                .label("X").op(24, 4, 60).op(10).to("CALL")
                .label("Y").op(24, 4, 70)
                .label("CALL").op(24, 5, 0).op(20).to("SUB").op(20).to("SUB")
                .op(29, 0, 8).op(32, 1).to("END").op(24, 6, 1)
                .label("END").op(2)
                .label("SUB").op(4, 5).op(21));
        // How the script reaches each value: v0 is 5 + 3 = 8, and v1 copies it. The switch lands
        // on C4, so v3 is 40. The lookup table matches key 7 and jumps to Y, so v4 is 70. SUB runs
        // twice and bumps v5 each time, so v5 is 2. v6 is 1 because the conditional jump after
        // comparing v0 with 8 falls through to the store.
        int[] v = ScriptedActor.variables;
        assertEquals(8, v[0]);
        assertEquals(8, v[1]);
        assertEquals(7, v[2]);
        assertEquals(9, v[61]);
        assertEquals(40, v[3]);
        assertEquals(70, v[4]);
        assertEquals(2, v[5]);
        assertEquals(1, v[6]);
    }

    @Test
    public void keysReachHeldPressedReleasedAndKeyCode() {
        // Clears the key state left by earlier tests, so the first run only sees the press made on
        // the next line.
        GameCanvas.clearFlags();
        GameCanvas.applyKey(-4, (byte) 1, false);
        Host.Script keys = code().op(24, 20, 0).op(24, 21, 0).op(24, 23, 0)
                .op(15, 1).to("H").op(10).to("A")
                .label("H").op(24, 20, 1)
                .label("A").op(16, 1).to("P").op(10).to("B")
                .label("P").op(25, 21, 1)
                .label("B").op(16, 1).to("P2").op(10).to("C")
                .label("P2").op(25, 21, 1)
                .label("C").op(63, 91, 22)
                .op(17, 1).to("R").op(15, 0xFF).to("N").op(2)
                .label("R").op(24, 23, 1).op(2)
                .label("N").op(24, 23, 2).op(2);
        // Of the two pressed checks, only one adds to v21, so v21 ends at 1 and not 2.
        Host.run(keys);
        assertEquals(1, ScriptedActor.variables[20]);
        assertEquals(1, ScriptedActor.variables[21]);
        assertEquals(1, ScriptedActor.variables[22]);
        assertEquals(0, ScriptedActor.variables[23]);
        GameCanvas.applyKey(-4, (byte) 0, false);
        // After the release, neither the held nor the pressed branch runs, and the released branch
        // sets v23 to 1.
        Host.run(keys);
        assertEquals(0, ScriptedActor.variables[20]);
        assertEquals(0, ScriptedActor.variables[21]);
        assertEquals(1, ScriptedActor.variables[23]);
        // On a third run, with the release already reported, the N branch runs and v23 becomes 2.
        Host.run(keys);
        assertEquals(2, ScriptedActor.variables[23]);
    }

    @Test
    public void spawnedObjectsShareLocalsAndEffectsJoinTheDepthSort() {
        Host.run(at(100, 200)
                .op(63, 1).to("OBJ").op(63, 32, 30)
                .op(63, 139, 4, 0)
                .op(63, 79, 100)
                .label("W").op(2)
                .op(63, 33, 30).op(0x98, 31, 128).op(2)
                .label("OBJ").op(24, 60, 42).op(63, 89).word(400).word(400).op(2).op(2));
        // The spawned object's words 400 and 400 put it at pixel 100, 100. That is why it sorts
        // before object 0, which stands at y 200.
        assertEquals(1, ScriptedActor.variables[30]);
        assertEquals(200, ScriptedActor.effects[0].posY);
        assertEquals(3, ScriptedActor.orderCount);
        // Keys: object 1 at y 100, then object 0 at y 200, then the effect at y 200 placed later.
        assertEquals(1, ScriptedActor.order[0]);
        assertEquals(0, ScriptedActor.order[1]);
        // The effect appears in the order list as ~0, which is -1, so its entry cannot be confused
        // with object index 0.
        assertEquals(~0, ScriptedActor.order[2]);
        ScriptedActor.updateObjects();
        // After one frame, the spawner reads 42, the value the spawned object stored in its local
        // 0.
        assertEquals(42, ScriptedActor.variables[31]);
    }

    @Test
    public void collisionSlopesAndWalls() {
        // Col 20 is a slope rising to the right over slope ground: it lifts to 15 - subX / 2.
        assertEquals(235, Host.run(at(328, 239).op(63, 9, 0).op(63, 17, 40).op(63, 7).op(2)).worldY);
        assertEquals(1, ScriptedActor.variables[40]);
        // Col 26 falls to the right from the cell's top: subX 8 stands at row 4 of the cell.
        assertEquals(228, Host.run(at(424, 239).op(63, 9, 0).op(63, 7).op(2)).worldY);
        // Flat ground lifts onto the last row above it.
        assertEquals(239, Host.run(at(80, 243).op(63, 9, 0).op(63, 17, 40).op(63, 7).op(2)).worldY);
        assertEquals(1, ScriptedActor.variables[40]);
        Host.run(at(80, 100).op(63, 9, 0).op(63, 17, 40).op(2));
        assertEquals(0, ScriptedActor.variables[40]);
        // A wall stops a walk at its leading edge; open cells let it go on.
        ScriptedActor walker = Host.run(at(214, 239).op(63, 107, 0, 8).op(63, 17, 40).op(2));
        assertEquals(214, walker.worldX);
        assertEquals(64, ScriptedActor.variables[40]);
        assertEquals(202, Host.run(at(200, 239).op(63, 107, 0, 8).op(2)).worldX);
    }

    @Test
    public void cameraSnapsFollowsAndKeepsItsBounds() {
        // GameBase bounds hold the camera's fine centre, which stays half a view inside each edge.
        // As a left edge, that is the map width less a whole view, matching this value.
        int right = GameBase.mapCols * 16 - GameBase.viewWidth;
        int bottom = GameBase.mapRows * 16 - GameBase.viewHeight;
        Host.run(code().op(63, 65, 0, 0).op(2));
        assertEquals(0, GameBase.cameraX);
        assertEquals(0, GameBase.cameraY);
        Host.run(code().op(63, 65, 39, 19).op(2));
        assertEquals(right, GameBase.cameraX);
        assertEquals(bottom, GameBase.cameraY);
        Host.run(code().op(63, 59, 5).op(63, 65, 0, 0).op(2));
        // Here the camera stands at 80, five 16-pixel cells.
        assertEquals(80, GameBase.cameraX);
        // Recomputes margins, follow ranges and bounds from the map and view, so the follow checks
        // below start from the half-view defaults.
        GameBase.setupMap();
        // Within the follow range the camera eases; beyond it, it jumps.
        int centre = GameBase.viewWidth / 2;
        Host.run(code().op(63, 65, 0, 0).op(63, 13, 1).op(2));
        Host.run(at(centre + 40, 100).op(63, 82).op(2));
        assertEquals(0, GameBase.cameraX);
        ScriptedActor.updateObjects();
        // The target is 40 pixels from the centre. GameBase.step halves the remaining distance
        // each frame, so one frame moves the camera 40 / 2 = 20.
        assertEquals(20, GameBase.cameraX);
        Host.run(at(centre + 300, 100).op(63, 82).op(2));
        // 300 pixels is beyond the half-view follow range, so the camera lands there at once
        // instead of easing.
        assertEquals(300, GameBase.cameraX);
        Host.run(at(5000, 100).op(63, 82).op(2));
        // x 5000 is past the right bound. The target is clamped there, so the camera stops at the
        // map's last full view.
        assertEquals(right, GameBase.cameraX);
    }

    @Test
    public void backgroundDrawsTheCellsUnderTheCamera() {
        Host.run(code().op(63, 65, 0, 19).op(2));
        Image back = GameBase.backBuffer;
        // This is the screen y of the middle of map row 14 when the camera is clamped to the
        // bottom.
        int y = 14 * 16 - GameBase.cameraY + 8;
        // At camera x 0, pixel 24, 8 falls in column 1 of row 0. Its tile number is below
        // overlayTileCount, so refreshBackground takes it from the overlay image.
        assertEquals(0x96C8FF, Host.pixel(back, 24, 8));       // tile 0 from the overlay
        assertEquals(0x784614, Host.pixel(back, 8, 8));        // the wall
        assertEquals(0xFF78A0, Host.pixel(back, 5 * 16 + 8, y)); // the sprite layer
        assertEquals(0x28A028, Host.pixel(back, 24, y + 16));  // ground's top
        Host.run(code().op(63, 65, 10, 19).op(2));
        // With the camera moved right, the same screen point no longer covers the sprite-layer
        // cell. This shows the back buffer was redrawn.
        assertEquals(0x96C8FF, Host.pixel(GameBase.backBuffer, 5 * 16 + 8, y));
    }

    @Test
    public void spritesFlipAndAnimate() {
        Image image = Image.createImage(40, 20);
        ScriptedActor.spriteSet.drawFrame(image.getGraphics(), 0, 10, 16, false);
        ScriptedActor.spriteSet.drawFrame(image.getGraphics(), 2, 30, 16, false);
        // Frame 2 draws the mirror of frame 0: the green and dark green sides swap around each
        // frame's x.
        assertEquals(GREEN, Host.pixel(image, 2, 10));
        assertEquals(DARK_GREEN, Host.pixel(image, 17, 10));
        assertEquals(DARK_GREEN, Host.pixel(image, 22, 10));
        assertEquals(GREEN, Host.pixel(image, 37, 10));
        Host.run(code().op(63, 19, 1).op(63, 104, 20, 30, 0)
                .label("LOOP").op(19, 0, 2, 1, 1, 1).op(10).to("LOOP"));
        assertEquals(GREEN, Host.pixel(Host.paint(), 20, 25));
        // Each updateObjects runs the looping script for one frame, so the sampled pixel
        // alternates between two frames' colours.
        ScriptedActor.updateObjects();
        assertEquals(0x78FF78, Host.pixel(Host.paint(), 20, 25));
        ScriptedActor.updateObjects();
        assertEquals(GREEN, Host.pixel(Host.paint(), 20, 25));
    }

    @Test
    public void fontWidthsBearingsAndLayeredGlyphs() {
        BitmapFont font = GameBase.fonts[0];
        assertEquals(5, font.charWidths['A' - 32]);
        assertEquals(2, font.charWidths[0]);
        assertEquals(10, font.measureText("Ai".getBytes(), 0, -1));
        SpriteSet shipped = ScriptedActor.spriteSet;
        try {
            // A set loaded with layered glyphs; the finally block restores the shipped set for
            // every later test.
            ScriptedActor.spriteSet = new SpriteSet("/layers", true);
            BitmapFont layered = new BitmapFont(ScriptedActor.spriteSet, 0);
            assertEquals(7, layered.charWidths['B' - 32]);
            assertEquals(-2, layered.getCharLeftBearing('A'));
        } finally {
            ScriptedActor.spriteSet = shipped;
        }
    }

    @Test
    public void textSizesLayoutAndAlignment() {
        Host.run(code().op(63, 133, 2, 41, 42).op(2));
        // Text sizes come back in 64ths of a 16-pixel cell, like positions. A 42-pixel width
        // becomes 42 * 64 / 16 = 168, and a 10-pixel height becomes 40.
        assertEquals(7 * 6 * 64 / 16, ScriptedActor.variables[41]);
        assertEquals(10 * 64 / 16, ScriptedActor.variables[42]);
        // Pages of two lines at most 7 cells wide hold all of text 1, in order.
        String text = new String(GameBase.texts[1]);
        StringBuffer pages = new StringBuffer();
        // Resets the page state to -1, so layoutText begins at the start of text 1.
        GameBase.textStates[1] = -1;
        int more = 1;
        while (more == 1) {
            // 112 pixels is seven 16-pixel cells.
            more = GameBase.layoutText(2, 1, 2, 112);
            String page = new String(GameBase.texts[2]);
            for (String line : page.split("\n")) {
                assertTrue(line, GameBase.fonts[0].measureText(line.getBytes(), 0, -1) <= 112);
            }
            assertTrue(page.split("\n").length <= 2);
            pages.append(page.replace('\n', ' ')).append(' ');
        }
        // layoutText drops the single space or newline at each break. Joining the pages with
        // spaces therefore rebuilds the text, as long as its breaks are single spaces.
        assertEquals(text, pages.toString().trim());
        // Right-aligned text ends at its x.
        Host.run(code().op(63, 19, 1).op(63, 104, 100, 50, 0).op(63, 20, 2, 2, 0).op(2));
        Image image = Host.paint();
        // With alignX 2, paintText starts the text at x minus its width: 100 - 42 = 58. The text
        // therefore ends just before x 100.
        assertEquals(0xFFFFFF, Host.pixel(image, 99, 52));
        assertNotEquals(0xFFFFFF, Host.pixel(image, 101, 52));
        assertEquals(0xFFFFFF, Host.pixel(image, 100 - 42, 52));
    }

    @Test
    public void shapesTakeTheColourSetBeforeThem() {
        int cell = GameBase.viewWidth >> 3;
        // 64 * cell * 2 >> 7 works out to cell itself, so each 64-unit square is an eighth of the
        // view wide.
        int size = 64 * cell * 2 >> 7;
        Host.run(code().op(63, 19, 1)
                .op(63, 104, 10, 60, 0).op(63, 28, 255, 0, 0)
                .op(63, 29).word(0).word(64).word(64).word(0).word(0)
                .op(63, 104, 60, 60, 0).op(63, 28, 0, 0, 255)
                .op(63, 29).word(1).word(64).word(64).word(0).word(0)
                .op(63, 27, 0).word(64).word(32).word(0).word(0).op(2));
        Image image = Host.paint();
        assertEquals(0xFF0000, Host.pixel(image, 10 + size / 2, 60 + size / 2));
        assertEquals(0x0000FF, Host.pixel(image, 60, 60 + size / 2));
        // Type 6 only outlines, so a point inside the blue square keeps whatever lay under it.
        assertNotEquals(0x0000FF, Host.pixel(image, 60 + size / 2, 60 + size * 3 / 4));
        // Only shape type 8 writes shapeX to shapeH, so shapeW here reflects the last call of that
        // kind.
        assertEquals(size, GameBase.shapeW);
        Host.run(code().op(63, 27, 0).word(0).word(0).word(0).word(0).op(2));
        // A zero-sized shape also replaces the kept rectangle, leaving shapeW at 0.
        assertEquals(0, GameBase.shapeW);
        // A centred shape off the screen leaves its object where it stood.
        ScriptedActor away = Host.run(at(2000, 2000).op(63, 29).word(0).word(64).word(64).word(1).word(1).op(2));
        assertEquals(2000, away.worldX);
        assertEquals(2000, away.worldY);
    }

    @Test
    public void aPaintThatFailsLeavesTheNextOneDrawing() throws Exception {
        Host.run(code().op(63, 19, 1).op(63, 104, 20, 30, 0).label("L").op(1, 0).op(10).to("L"));
        Image image = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
        SpriteSet shipped = ScriptedActor.spriteSet;
        // Removing the sprite set makes this paint fail on the queued sprite. The finally block
        // restores it and flags another repaint, so the next paint goes ahead.
        ScriptedActor.spriteSet = null;
        try {
            CGame.gameCanvas.paint(image.getGraphics());
        } finally {
            ScriptedActor.spriteSet = shipped;
            GameCanvas.repaintPending = true;
        }
        ScriptedActor.updateObjects();
        CGame.gameCanvas.paint(image.getGraphics());
        Host.hold();
        assertEquals(GREEN, Host.pixel(image, 20, 25));
    }

    @Test
    public void saveSlotsRoundTripAndLoadFailsWithoutAStore() throws Exception {
        try {
            // Starts from no store, so the first load reports 0 in v43.
            RecordStore.deleteRecordStore("Elocom");
        } catch (Exception none) {
            // nothing saved yet
        }
        Host.run(code().op(63, 39).op(63, 17, 43).op(2));
        assertEquals(0, ScriptedActor.variables[43]);
        ScriptedActor.variables[44] = -300;
        Host.run(code().op(0xFF, 1, 41, 44, 2).op(63, 38).op(63, 17, 43).op(2));
        assertEquals(1, ScriptedActor.variables[43]);
        // Zeroing this byte before loading means v45 can only come out as -300 if the load reads
        // the saved value back. It also checks that a negative value survives the round trip.
        ScriptedActor.saveData[4] = 0;
        Host.run(code().op(63, 39).op(63, 17, 43).op(63, 40, 45, 2).op(2));
        assertEquals(1, ScriptedActor.variables[43]);
        assertEquals(-300, ScriptedActor.variables[45]);
    }

    @Test
    public void soundsPlayThroughTheStepMapOnlyWhileOn() {
        CGame.soundEnabled = false;
        CGame.soundPlayer = null;
        Host.run(code().op(63, 0, 1).op(2));
        // While sound is off, the request creates no player at all.
        assertEquals(null, CGame.soundPlayer);
        CGame.soundEnabled = true;
        Host.run(code().op(63, 0, 1).op(2));
        assertEquals(1, CGame.soundPlayer.playingIndex);
        CGame.soundPlayer.trigger(5);
        // A trigger while track 1 plays leaves playingIndex at 1.
        assertEquals(1, CGame.soundPlayer.playingIndex);
        Host.run(code().op(63, 45, 0).op(2));
        assertFalse(CGame.soundEnabled);
        // The opcode switches sound off and also stops the player, leaving -1.
        assertEquals(-1, CGame.soundPlayer.playingIndex);
        // Turns sound back on for the tests that follow.
        CGame.soundEnabled = true;
    }
}
