import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

/** Starts CGame the way MicroEmulator's headless host does, once a JVM, and drives it. */
final class Host {
    private Host() {
    }

    /**
     * Only the first call starts the host, on its own thread; every call then waits for the
     * canvas, cache key 7 and the three start objects.
     */
    static void start() throws Exception {
        if (CGame.gameCanvas == null) {
            new Thread(() -> org.microemu.app.Headless.main(
                    new String[] {"--usesystemclassloader", "--rms", "memory", "CGame"})).start();
        }
        waitFor(() -> GameCanvas.initialized && ScriptedActor.cacheKeys[7] == 1
                && ScriptedActor.objectCount == 3);
    }

    /** Stops the frame loop's ticks and paints, so a test runs the frames itself. */
    static void hold() throws Exception {
        GameCanvas.logicEnabled = false;
        GameCanvas.repaintPending = true;
        Thread.sleep(400);
        GameCanvas.repaintPending = true;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, holding it for about the given number of frames. */
    static void press(int keyCode, int frames) throws Exception {
        CGame.gameCanvas.keyPressed(keyCode);
        // About 100 ms per frame plus a 50 ms margin: 4 frames hold the key for 450 ms.
        Thread.sleep(frames * 100L + 50);
        CGame.gameCanvas.keyReleased(keyCode);
    }

    /** Runs code as object 0 of a fresh object table, for one frame. */
    static ScriptedActor run(Script code) {
        // The script goes in before resetState, which builds the fresh table that object 0 comes
        // from.
        ScriptedActor.script = code.bytes();
        ScriptedActor.resetState();
        ScriptedActor.objects[0].range = -1;
        ScriptedActor.updateObjects();
        return ScriptedActor.objects[0];
    }

    /** Paints the last frame's list over the back buffer into a screen-sized image. */
    static Image paint() {
        Image image = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
        ScriptedActor.paintScene(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha so callers compare plain 0xRRGGBB colours.
        return rgb[0] & 0xFFFFFF;
    }

    /** A script under construction: bytes, 16-bit values low byte first, and labels. */
    static final class Script {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final Map<String, Integer> labels = new HashMap<>();
        private final Map<Integer, String> fixups = new HashMap<>();
        private final Map<Integer, String> bases = new HashMap<>();

        Script op(int... values) {
            for (int v : values) {
                // write keeps the low 8 bits, so word(-2) gives 0xFE, 0xFF.
                out.write(v);
            }
            return this;
        }

        Script word(int value) {
            return op(value, value >> 8);
        }

        Script to(String label) {
            fixups.put(out.size(), label);
            // A zero placeholder, patched by bytes() once all labels are known.
            return word(0);
        }

        /** An offset to label from the place of label base, as jump tables hold them. */
        Script rel(String label, String base) {
            bases.put(out.size(), base);
            return to(label);
        }

        Script label(String name) {
            labels.put(name, out.size());
            return this;
        }

        byte[] bytes() {
            byte[] code = out.toByteArray();
            for (Map.Entry<Integer, String> f : fixups.entrySet()) {
                // An undefined label fails here with a NullPointerException from unboxing.
                int target = labels.get(f.getValue());
                if (bases.containsKey(f.getKey())) {
                    // Label at 20 and base at 8 store an offset of 12.
                    target -= labels.get(bases.get(f.getKey()));
                }
                code[f.getKey()] = (byte) target;
                code[f.getKey() + 1] = (byte) (target >> 8);
            }
            return code;
        }
    }
}
