/*
 * Runs the game loop, the key mapping and the screen painting on a full-screen canvas. The
 * constructor starts a thread whose single run() waits for the first paint and initialises the
 * game. Each run() call then advances the logic, requests a synchronous repaint, sleeps out the
 * rest of frameDelay and reschedules itself with callSerially, so later frames run on the
 * display's event thread. Key events are matched against groups of three key codes loaded from
 * /k.map and recorded as per-group pressed, released and held flags. paint draws a progress bar
 * while GameBase.loading is set and otherwise the scene, guarded by the rendering flag.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Thirty groups of three key codes; group g occupies entries 3g to 3g+2. loadKeyMap fills the
     * first 81 entries (27 groups), and the zeros left elsewhere never match because applyKey
     * ignores key code 0.
     */
    private static short[] keyGroups;
    /**
     * Per-group edge flags indexed by group number. Slot 30 is raised when any group matches; slot
     * 31 is raised by suspend here and by resume in releasedFlags.
     */
    public static byte[] pressedFlags;
    public static byte[] releasedFlags;
    /**
     * Holds 1 while a group's key is down and 0 after its release.
     */
    public static byte[] keyState;
    public static int lastKeyGroup;
    public static int currentLevel = 0;
    public static int pendingAction = 0;
    public static int lastDigit = 0;
    public static int frameDelay;
    private Thread gameThread;
    public static boolean logicEnabled = false;
    public static long startTime;
    public static long lastInputTime;
    public static boolean initialized = false;
    public static int frameCount;
    public static boolean skipGc;
    public static int state;
    private long lastFpsTime = 0L;
    private long frameTimeNow = 0L;
    private long framesCounted = 0L;
    public static int fps;
    private int fpsSum;
    private long lastFpsSampleTime = 0L;
    private long frameStart = 0L;
    private long frameCounter = 0L;
    private int fpsValue;
    public static boolean active = true;
    /**
     * Codes 1-10 in /k.map are 1-based indices into this table, which initGame fills.
     */
    public static short[] keyCodeMap = new short[10];
    public static byte phase;
    private boolean initDone = false;
    /**
     * Holds -1 when no suspend is outstanding; otherwise holds the sound setting saved at suspend,
     * as 0 or 1.
     */
    private static byte savedSoundState = -1;
    /**
     * Set while paint is drawing, so a nested paint call returns at once.
     */
    public static boolean rendering = false;
    /**
     * Set when run requests a repaint and cleared when paint finishes, so run never queues a
     * second repaint before the first is drawn.
     */
    public static boolean repaintPending = false;
    private boolean canvasReady = false;
    private static long frameTimestamp = 0L;
    private static long nextFrameTime = 0L;
    private long lastFrameTime = 0L;
    public static int timeScale = 1;
    /**
     * Ring of the last 16 fps readings; fpsSum holds their total.
     */
    private int[] fpsHistory = new int[16];
    private int historyIndex = 0;
    private static boolean clockStarted = false;

    /**
     * Scans the file record by record, reading the level byte and skipping the 81 key bytes of any
     * other level. Returns false when the file ends before the level is found or when reading
     * fails; entries written before a failure stay in keyGroups.
     */
    public static boolean loadKeyMap(int levelIndex) {
        currentLevel = levelIndex;
        int currentLevelIndex = -1;
        int keyValue = -1;

        InputStream in = GameBase.openResource("/k.map");
        try {
            // Each record: one level byte followed by 81 key bytes.
            while (currentLevelIndex != levelIndex) {
                currentLevelIndex = in.read();
                if (currentLevelIndex == -1) {
                    in.close();
                    return false;
                }

                if (levelIndex != currentLevelIndex) {
                    in.skip(81L);
                }
            }

            for (int i = 0; i < 81; i++) {
                keyValue = in.read();
                // Example: a byte of 3 becomes keyCodeMap[2], while 0 and bytes of 20 or more are
                // stored unchanged as key codes.
                if (keyValue < 20 && keyValue != 0) {
                    keyValue = keyCodeMap[keyValue - 1];
                }

                keyGroups[i] = (short) keyValue;
            }

            in.close();
            in = null;
            System.gc();
            return true;
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception closing) {
            }
            return false;
        }
    }

    public GameCanvas() {
        // The arrays must exist before the thread starts, because key events and the loop use
        // them.
        GameBase.actionFlags = new byte[60];
        GameBase.selectedSprite = -1;
        keyGroups = new short[90];
        keyState = new byte[33];
        pressedFlags = new byte[33];
        releasedFlags = new byte[33];
        // The thread executes run only once; later frames come from callSerially.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public void initGame() {
        // The table must be filled before loadKeyMap below translates small codes through it.
        keyCodeMap[0] = -3;
        keyCodeMap[1] = -4;
        keyCodeMap[2] = -1;
        keyCodeMap[3] = -2;
        keyCodeMap[4] = -5;
        keyCodeMap[5] = -6;
        keyCodeMap[6] = -7;
        keyCodeMap[7] = -8;
        keyCodeMap[8] = -10;
        keyCodeMap[9] = 0;

        SoundPlayer.soundCount = 8;
        SoundPlayer.soundMode = 31;
        // The key map record used is the one numbered twice phase.
        loadKeyMap((byte) (phase << 1));
        GameBase.screenWidth = this.getWidth();
        GameBase.screenHeight = this.getHeight();
        // 100 ms per frame caps the loop at about ten frames a second.
        frameDelay = 100;
        clearFlags();
        GameBase.loadTexts(ScriptedActor.textFileName);
        ScriptedActor.initGame("Startscript.bin");
        // Logic starts only after the texts and the startup script are loaded.
        logicEnabled = true;

        startTime = 0L;
        lastInputTime = System.currentTimeMillis();
        this.initDone = true;
    }

    public static void applyKey(int keyCode, byte isPressed, boolean logging) {
        int groupIndex = 0;
        if (keyCode == 0) {
            return;
        }

        if (isPressed != 0) {
            // Every group is checked. A key listed in several groups sets all of them, and the
            // highest matching group below 13 ends up as lastKeyGroup.
            for (int i = 0; i < keyGroups.length; i += 3) {
                if (keyGroups[i] == keyCode || keyGroups[i + 1] == keyCode || keyGroups[i + 2] == keyCode) {
                    pressedFlags[groupIndex] = 1;
                    keyState[groupIndex] = 1;
                    if (pressedFlags[30] == 0) {
                        pressedFlags[30] = 1;
                    }

                    if (groupIndex < 13) {
                        lastKeyGroup = groupIndex;
                    }
                }

                groupIndex++;
            }
        } else {
            // Releases clear the held state and raise release flags for every matching group;
            // lastKeyGroup is left as it was.
            for (int i = 0; i < keyGroups.length; i += 3) {
                if (keyGroups[i] == keyCode || keyGroups[i + 1] == keyCode || keyGroups[i + 2] == keyCode) {
                    releasedFlags[groupIndex] = 1;
                    keyState[groupIndex] = 0;
                    if (releasedFlags[30] == 0) {
                        releasedFlags[30] = 1;
                    }
                }

                groupIndex++;
            }
        }
    }

    public void keyPressed(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        applyKey(keyCode, (byte) 1, true);
    }

    public void keyReleased(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        applyKey(keyCode, (byte) 0, true);
    }

    public static void clearFlags() {
        // Only slots 0-31 are cleared, so slot 32 keeps its value.
        for (int i = 0; i < 32; i++) {
            keyState[i] = 0;
            pressedFlags[i] = 0;
            releasedFlags[i] = 0;
        }

    }

    public static void resume() {
        clearFlags();
        releasedFlags[31] = 1;
        releasedFlags[30] = 1;
        // Sound is restored only if a suspend saved it, so a resume without a suspend leaves the
        // setting alone.
        if (savedSoundState != -1) {
            CGame.soundEnabled = savedSoundState != 0;
        }

        savedSoundState = -1;
        // Clearing these lets the next frame repaint even if a paint was cut off while hidden.
        rendering = false;
        repaintPending = false;
    }

    public static void suspend() {
        clearFlags();
        pressedFlags[31] = 1;
        pressedFlags[30] = 1;
        // Only the first of repeated suspends saves the setting. A later suspend therefore cannot
        // save the muted state and keep sound off after resume.
        if (savedSoundState == -1) {
            savedSoundState = CGame.soundEnabled ? (byte) 1 : 0;
            CGame.soundEnabled = false;
        }
    }

    public void showNotify() {
        resume();
    }

    public void hideNotify() {
        suspend();
    }

    public void onPause() {
        suspend();
    }

    private final void renderScene(Graphics g) {
    }

    public void paint(Graphics g) {
        if (!CGame.gameActive) {
            return;
        }

        if (GameBase.loading) {
            int canvasW = this.getWidth();
            int canvasH = this.getHeight();
            int progressMargin = 10;
            int progressLeft = progressMargin;
            int progressTop = canvasH - progressMargin - 10;
            int progressRight = canvasW - progressMargin;
            int progressBottom = progressTop + 8;
            // Example on a 176x208 canvas: the bar spans x 10-166 and y 188-196, and at 50%
            // progressWidth = (156-4)*50/100 = 76.
            int progressWidth = (progressRight - progressLeft - 4) * GameBase.progressValue / 100;
            g.setClip(0, 0, canvasW, canvasH);
            g.setColor(0);
            g.fillRect(progressLeft, progressTop, progressWidth, progressBottom - progressTop);
            g.setColor(255, 0, 0);
            g.drawRect(progressLeft, progressTop, progressRight - progressLeft, progressBottom - progressTop);
            g.setColor(255, 0, 0);
            // The red fill starts two pixels inside the outline; the rest of the interior up to
            // the right edge gets the darker colour.
            g.fillRect(progressLeft + 2, progressTop + 2, progressWidth, progressBottom - progressTop - 4 + 1);
            g.setColor(128, 0, 64);
            g.fillRect(progressLeft + 2 + progressWidth, progressTop + 2, progressRight - progressLeft - progressWidth - 4, progressBottom - progressTop - 4 + 1);
            return;
        } else {
            // Marking the canvas ready ends run's wait for the first paint.
            this.canvasReady = true;
            if (!this.initDone) {
                return;
            } else if (rendering) {
                return;
            } else {
                rendering = true;

                try {
                    if (GameBase.drawEnabled) {
                        GameBase.drawScene(g);
                    }

                    this.renderScene(g);
                    // fpsValue counts paints per second, separately from fps, which counts update
                    // calls.
                    this.frameStart = System.currentTimeMillis();
                    ++this.frameCounter;
                    if (this.frameStart - this.lastFpsSampleTime > 999L) {
                        this.fpsValue = (int) this.frameCounter;
                        this.frameCounter = 0L;
                        this.lastFpsSampleTime = System.currentTimeMillis();
                    }

                    rendering = false;
                    repaintPending = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    rendering = false;
                    repaintPending = false;
                }
            }
        }
    }

    public void update() {
        // Game logic advances only while logicEnabled is set.
        if (logicEnabled) {
            GameBase.tick();
        }

        // Counts update calls over windows of at least one second; for example, 10 updates in 1003
        // ms give fps 10.
        this.frameTimeNow = System.currentTimeMillis();
        ++this.framesCounted;
        if (this.frameTimeNow - this.lastFpsTime > 999L) {
            fps = (int) this.framesCounted;
            this.framesCounted = 0L;
            this.lastFpsTime = System.currentTimeMillis();
        }
    }

    public void run() {
        if (!this.initDone) {
            // Wait for the first paint before initialising.
            try {
                // canvasReady is set only by a paint outside loading, so initGame waits for that
                // first paint.
                while (!this.canvasReady) {
                    Thread.sleep(10L);
                }
            } catch (InterruptedException e) {
            }

            this.initGame();
        }

        if (!clockStarted) {
            nextFrameTime = System.currentTimeMillis();
            clockStarted = true;
        }

        long frameBegin = System.currentTimeMillis();
        this.update();
        // Advances the ring index modulo 16, drops the oldest reading from fpsSum and adds the
        // newest, so fpsSum stays the total of the last 16 readings.
        ++this.historyIndex;
        this.historyIndex &= 15;
        this.fpsSum -= this.fpsHistory[this.historyIndex];
        this.fpsSum += fps;
        this.fpsHistory[this.historyIndex] = fps;
        if (!repaintPending) {
            repaintPending = true;
            this.repaint();
            // serviceRepaints blocks until paint has run, so the frame time measured below
            // includes drawing.
            this.serviceRepaints();
        }
        frameTimestamp = System.currentTimeMillis();
        // Example: with frameDelay 100 and 30 ms spent, the loop sleeps 70 ms; if the frame
        // overran, the next one starts at once.
        long remaining = frameDelay - (frameTimestamp - frameBegin);

        if (remaining > 0L) {
            try {
                Thread.sleep(remaining);
                nextFrameTime = frameBegin + frameDelay;
            } catch (InterruptedException ex) {
                nextFrameTime = frameBegin + frameDelay;
            }
        } else {
            nextFrameTime += frameDelay;
        }

        // Rescheduling through callSerially keeps one frame in flight at a time. When gameActive
        // is cleared the loop stops, suspends and exits the MIDlet.
        if (CGame.gameActive) {
            CGame.display.callSerially(this);
        } else {
            CGame.gameCanvas.onPause();
            CGame.quit();
        }
    }
}
