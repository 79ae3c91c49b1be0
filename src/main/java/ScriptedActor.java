/*
 * Runs a bytecode interpreter that drives every object of a tile-based game. A script is loaded
 * into one shared byte array, and each ScriptedActor keeps its own program counter, position,
 * bounds and local variables while it reads opcodes from that array. Once per frame, updateObjects
 * walks the shared order array and runs each live object's execute until it yields, and it draws
 * any pending effects. It can then bubble-sort the order by a depth key and rotate the layer
 * indices that paintScene swaps again when painting. Scripts reach the rest of the game through
 * opcodes that load levels and images, move the camera, draw sprites, text and shapes, read keys,
 * play sounds and read or write a persistent save buffer, all kept in static fields shared by
 * every actor.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Each instance is one scripted object, and its slot in objects equals objectId. The shared call
 * stack records that id so control can be handed back to the right object.
 */
public class ScriptedActor extends GameBase {
    /**
     * Holds the current opcode, and after opcode 63 it is reused for the extended sub-opcode.
     * Because it is static, it is only meaningful inside the execute call that last set it.
     */
    private static short opcode;
    /**
     * Queue of bits saying which of the upcoming operands are variable numbers. readByte and
     * readShort each test bit 0 and then shift right. A value of -1 stays -1 under the signed
     * shift, so every operand of that instruction is treated as a variable.
     */
    private static int operandMask;
    /**
     * Whole bytecode of the loaded script. The pc values and the absolute addresses used by the
     * table opcodes index into it, and opcode 63/196 writes into it.
     */
    public static byte[] script;
    /**
     * High-water mark of allocated object slots. spawnObject reuses empty slots below this mark
     * and stops growing it at 32.
     */
    public static int objectCount;
    /**
     * Object slots indexed by objectId, where a null entry is a free slot.
     */
    public static ScriptedActor[] objects;
    /**
     * Number of entries in use at the front of order.
     */
    public static int orderCount;
    /**
     * Update and draw order. A value of zero or more is an objects index, a negative value v is
     * the effects slot ~v, and -9999 marks an entry that is passed over. Example: effects slot 2
     * is stored as ~2 = -3.
     */
    public static short[] order;
    /**
     * Bubble-sort passes requested for the current frame. Opcode 63/79 adds to it and opcode 63/6
     * sets it.
     */
    public static short sortPasses;
    public static SpriteSet spriteSet;
    /**
     * Short-lived draw records made by opcode 63/139, which order references through negative
     * entries.
     */
    public static GameObject[] effects;
    /**
     * Number of allocated effect slots. spawnObject and the effect opcode both write their new
     * order entry at objectCount + effectCount.
     */
    public static int effectCount;
    public static String textFileName = "text.txt";
    /**
     * Resource names that script opcodes set and loadLevel consumes. For the names loadLevel
     * checks, "*" means none.
     */
    public static String baseImageName;
    public static String overlayImageName;
    public static String spriteSetName;
    public static String tileSetName;
    public static String spriteMapName;
    public static String spriteName;
    public static String overlayName;
    /**
     * Change detection for loadLevel. Slot 7 holds the script index, slots 0, 1, 2, 5, 6 and 9
     * hold the hashCodes of resource names, and slot 8 holds a tileset key; -1 means nothing is
     * loaded.
     */
    public static int[] cacheKeys;
    /**
     * Size in pixels of one logical cell for this object. In mode 0 it is the map tile size; in
     * the screen-grid modes it is a fraction of the view. Movement steps are 1/64 of a cell.
     */
    public short cellW;
    public short cellH;
    /**
     * Three distinct layer indices that updateObjects and paintScene rotate by swapping, so the
     * values stay distinct.
     */
    public static int pendingLayer;
    public static int currentLayer;
    public static int drawLayer;
    /**
     * Header bytes of the script resource, read again on every loadScript.
     */
    public static byte scriptVersion;
    public static byte scriptFlags;
    /**
     * Global script variables. Indices 0-59 are reached by their own number, and indices 60-67
     * through variable numbers 120-127.
     */
    public static int[] variables = new int[68];
    /**
     * Persistent game state stored as a single record. Opcodes 63/40 and 63/41 treat it as 1300
     * little-endian 16-bit slots.
     */
    public static byte[] saveData = new byte[2600];
    public static Random random = new Random();
    /**
     * Set when a script moves the camera during this frame, so that updateObjects refreshes the
     * background afterwards.
     */
    public static boolean cameraMoved;
    public static short reservedValue;
    public static short spriteSetFlags;
    /**
     * updateObjects frees an object flagged here before it runs, and the overlap test of opcode
     * 63/68 ignores it.
     */
    public boolean dead;
    /**
     * Offset of the next byte to execute in script.
     */
    public int pc;
    private int prevIndex;
    /**
     * Single saved offset used by opcodes 13 and 14. Unlike the shared call stack, it holds only
     * one level.
     */
    private int returnPc;
    /**
     * Accumulator written by comparisons, arithmetic and tests, and read by the conditional
     * branches 31 to 34.
     */
    private int result;
    /**
     * Offset of the current animation step from the base frame, always a multiple of the part
     * count.
     */
    private short stepOffset;
    /**
     * Calls left before playAnimation advances to the next step.
     */
    private byte holdCount;
    /**
     * 1 when the last draw call passed the on-screen test, otherwise 0. Opcode 63/81 returns it to
     * scripts.
     */
    private byte visible;
    /**
     * Placement mode. 0 is map space with camera culling; other values are the screen-fixed grids
     * set by opcode 63/19.
     */
    private byte mode;
    /**
     * Culling margin for updateObjects. -1 runs the object every frame, 0 runs it only while its
     * bounds touch the view, and a positive n widens the view by n tiles on each side.
     */
    public byte range;
    /**
     * Base frame of the previous playAnimation call; a different base frame restarts the
     * animation.
     */
    private short lastFrame;
    /**
     * Last branch or call target; pushReturn sends the called object there.
     */
    private int jumpTarget;
    /**
     * Sprite frame used for bounds and drawing. It is -1 after repositioning until a frame is set,
     * and while it is -1 updateObjects does not cull the object.
     */
    private short frame;
    /**
     * Pixel position, which move keeps equal to fineX >> 7 and fineY >> 7. A worldX of -1 on a
     * freshly spawned object also exempts it from culling.
     */
    public short worldX;
    public short worldY;
    /**
     * Added to worldY to form the sort key in updateObjects, so a larger value places the object
     * later in the order. Opcodes 63/6 and 63/92 set it in units of 1000.
     */
    public int timer;
    /**
     * Bounding box in world pixels. It comes from setFrame, from the text or shape layout, or from
     * the union of animation parts.
     */
    public short left;
    public short right;
    public short top;
    public short bottom;
    /**
     * Draw position computed by isOnScreen for the draw calls.
     */
    private short screenX;
    private short screenY;
    /**
     * Position in 1/128-pixel units. The sub-pixel part lets small step movements add up.
     */
    public int fineX;
    public int fineY;
    /**
     * worldY after the last flat snap. snapToTile uses it to skip a repeat snap at the same
     * height.
     */
    private short lastY;
    /**
     * Collision value that checkCollision uses: the object's own cell, or the cell below when the
     * object is on its cell's bottom pixel row.
     */
    private short tileValue;
    /**
     * Collision value of the object's own cell.
     */
    private short tileType;
    /**
     * Pixel offset inside cell tileX, tileY. move keeps it in 0..cellW-1 and 0..cellH-1.
     */
    private short subX;
    private short subY;
    private short tileX;
    private short tileY;
    /**
     * This object's variables 60-119. Other objects reach them as variable numbers 128-187 through
     * currentObj.
     */
    private int[] localVars;
    /**
     * Object selected for variable numbers 128 and above and for several queries; -1 means none.
     */
    private short currentObj;
    /**
     * Object that opcode 63/68 tests for overlap. spawnObject points it at the spawner, and opcode
     * 63/76 can set it.
     */
    private short targetObj;
    public short objectId;
    /**
     * Direction of the previous playAnimation call; flipping it restarts the animation.
     */
    private boolean reversed;
    /**
     * Screen offset of the grid in the screen-fixed modes, used to centre the grid in the view.
     */
    private short offsetX;
    private short offsetY;

    /**
     * Boots the interpreter with one object that runs script 0 from offset 0. Filling cacheKeys
     * with -1 makes the first loadLevel load every resource. The layer indices start as three
     * different values, so the swaps keep them apart. The final updateObjects runs the boot
     * script's first frame.
     */
    public static boolean initGame(final String scriptName) {
        ScriptedActor.objects = new ScriptedActor[1];
        ScriptedActor.objects[0] = new ScriptedActor(0, (short)0);
        loadScript(0, 0);
        cameraX = 0;
        cameraY = 0;
        // resetState replaces the one-slot array built above with the full-size object, order and
        // effect arrays.
        resetState();
        ScriptedActor.cacheKeys = new int[10];
        for (int i = 0; i < 10; ++i) {
            ScriptedActor.cacheKeys[i] = -1;
        }
        GameBase.initLayers();
        ScriptedActor.pendingLayer = 0;
        ScriptedActor.currentLayer = 1;
        ScriptedActor.drawLayer = 2;
        // Runs frame one immediately, so the boot script can set resource names and call loadLevel
        // before the canvas reports it is initialised.
        updateObjects();
        GameCanvas.initialized = true;
        return true;
    }
    
    /**
     * Reads script number index into script. The resource starts with two header bytes, followed
     * by a table of 24-bit little-endian offsets, three bytes per script, measured from the start
     * of that table. Returns false on a read error, or true once the bytes are read.
     */
    public static boolean loadScript(final int index, final int reserved) {
        // Several gc calls before and after loading leave as much heap as possible for the new
        // script array. GameCanvas.skipGc turns this off.
        if (!GameCanvas.skipGc) {
            System.gc();
            System.gc();
            System.gc();
        }
        final InputStream in = GameBase.openResource("/allscripts1.bin");
        try {
            ScriptedActor.scriptVersion = (byte)in.read();
            ScriptedActor.scriptFlags = (byte)in.read();
            // Example for index 2: skip 6 bytes and read the entry, say 288. Nine table bytes have
            // now been consumed, so skipping 279 more lands at table offset 288.
            in.skip(index * 3);
            // a 24-bit offset table follows; jump to the requested script
            in.skip(((in.read() & 0xFF) | (in.read() & 0xFF) << 8 | (in.read() & 0xFF) << 16) - 3 - index * 3);
            // After the size, one byte is skipped before the script bytes begin.
            final int size = GameBase.readSize(in);
            in.skip(1L);
            ScriptedActor.script = new byte[size];
            GameBase.readFully(in, ScriptedActor.script, 0, size);
            in.close();
        }
        catch (IOException ex) {
            return false;
        }
        if (!GameCanvas.skipGc) {
            System.gc();
            System.gc();
            System.gc();
        }
        return true;
    }
    
    public static void resetState() {
        ScriptedActor.effectCount = 0;
        ScriptedActor.effects = new GameObject[20];
        ScriptedActor.order = new short[53];
        ScriptedActor.orderCount = 1;
        ScriptedActor.objectCount = 1;
        ScriptedActor.objects = new ScriptedActor[33];
        ScriptedActor.objects[0] = new ScriptedActor(0, (short)0);
        ScriptedActor.order[0] = 0;
    }

    /**
     * Reports loading progress only while progressEnabled is set. repaint followed by
     * serviceRepaints makes the canvas paint the new value now rather than at the next frame. The
     * short sleep gives the display time to show it, and an interrupt only cuts the sleep short.
     */
    public static void showProgress(final int value) {
        if (!progressEnabled) {
            return;
        }
        progressValue = (byte)value;
        CGame.gameCanvas.repaint();
        CGame.gameCanvas.serviceRepaints();
        try {
            Thread.sleep(10L);
        }
        catch (InterruptedException ex) {}
    }
    
    /**
     * Switches the game to script level and its resources. A resource is reloaded only when its
     * name's hashCode differs from the matching cacheKeys slot, so scripts must set the names
     * before this runs. On return, object 0 is a fresh actor at offset 0 of the new script.
     * baseImageName is cleared, so a later level has no tile layer unless a script names the base
     * image again. If the script can't be read, the method returns before touching any other
     * state.
     */
    public void loadLevel(final int level, final int caller) {
        tilesDisabled = false;
        GameBase.loading = true;
        showProgress(0);
        // Reloading the same level skips loadScript, so writes made by opcode 63/196 into script
        // survive that reload.
        if (level != ScriptedActor.cacheKeys[7]) {
            if (!loadScript(level, 0)) {
                return;
            }
            ScriptedActor.cacheKeys[7] = level;
        }
        showProgress(20);
        GameCanvas.state = 2;
        // The old objects and order are dropped before resources load, so the gc calls below can
        // reclaim them. resetState builds the real arrays at the end.
        ScriptedActor.objectCount = 0;
        ScriptedActor.objects = new ScriptedActor[1];
        ScriptedActor.objects[0] = new ScriptedActor(0, (short)0);
        ScriptedActor.order = null;
        if (!GameCanvas.skipGc) {
            System.gc();
            System.gc();
        }
        showProgress(5);
        if (ScriptedActor.spriteSetName != null) {
            // Only the hashCodes are compared, so two different names with equal hashes would
            // count as unchanged.
            final int spriteSetKey = ScriptedActor.spriteSetName.hashCode();
            final int textFileKey = ScriptedActor.textFileName.hashCode();
            // cacheKeys[2] and [9] hold the hashes of the sprite set and text file names. The
            // SpriteSet is rebuilt when either one changes, and the second argument says whether the
            // sprite set itself stayed the same.
            if (spriteSetKey != ScriptedActor.cacheKeys[2] || textFileKey != ScriptedActor.cacheKeys[9]) {
                ScriptedActor.spriteSet = null;
                ScriptedActor.spriteSet = new SpriteSet(ScriptedActor.spriteSetName, spriteSetKey == ScriptedActor.cacheKeys[2]);
                showProgress(40);
                // Text is reloaded only when some text table has already been loaded.
                if (texts != null && texts.length > 0) {
                    GameBase.loadTexts(ScriptedActor.textFileName);
                }
                ScriptedActor.cacheKeys[2] = spriteSetKey;
                ScriptedActor.cacheKeys[9] = textFileKey;
            }
        }
        showProgress(80);
        // With sprites on, the sprite image is reloaded only when the sprite or overlay name
        // changed, but the sprite map is reloaded every time. With sprites off, both keys return
        // to -1, so turning sprites back on always reloads.
        if (hasSprites) {
            final int spriteKey = ScriptedActor.spriteName.hashCode();
            int overlayKey = -1;
            if (ScriptedActor.overlayName != null && !ScriptedActor.overlayName.equals("*")) {
                overlayKey = ScriptedActor.overlayName.hashCode();
            }
            if (spriteKey != ScriptedActor.cacheKeys[5] || overlayKey != ScriptedActor.cacheKeys[6]) {
                spriteImage = loadImage("/" + ScriptedActor.spriteName + ".png", useSpriteOverlay ? ("/" + ScriptedActor.overlayName + ".png") : null);
            }
            ScriptedActor.cacheKeys[5] = spriteKey;
            ScriptedActor.cacheKeys[6] = overlayKey;
            loadMap(ScriptedActor.spriteMapName, 1, 0);
        }
        else {
            spriteImage = null;
            ScriptedActor.cacheKeys[5] = -1;
            ScriptedActor.cacheKeys[6] = -1;
        }
        showProgress(85);
        int baseImageKey = -1;
        int overlayImageKey = -1;
        int tileSetKey = -1;
        // The collision map comes from the tileset name when one is set, otherwise from the base
        // image name.
        final String mapName = (ScriptedActor.tileSetName != null && !ScriptedActor.tileSetName.equals("*")) ? ScriptedActor.tileSetName : ScriptedActor.baseImageName;
        // A missing or "*" base image turns the tile layer off completely.
        if (ScriptedActor.baseImageName != null && !ScriptedActor.baseImageName.equals("*")) {
            baseImageKey = ScriptedActor.baseImageName.hashCode();
            tilesDisabled = false;
        }
        else {
            tilesDisabled = true;
        }
        if (ScriptedActor.overlayImageName != null) {
            overlayImageKey = ScriptedActor.overlayImageName.hashCode();
        }
        if (mapName != null) {
            mapName.hashCode();
        }
        int baseChanged = 0;
        // The tile image reload is keyed on the base image name. baseChanged makes the overlay
        // rebuild as well, because its loadImage call takes the base image path as its second
        // argument.
        if (baseImageKey != ScriptedActor.cacheKeys[0] || tileSetKey != ScriptedActor.cacheKeys[8]) {
            tileImage = null;
            if (!tilesDisabled) {
                tileImage = loadImage("/" + ScriptedActor.baseImageName + ".png", null);
            }
            ScriptedActor.cacheKeys[0] = baseImageKey;
            ScriptedActor.cacheKeys[8] = tileSetKey;
            baseChanged = 1;
        }
        showProgress(90);
        if (!tilesDisabled) {
            // Column counts are only refreshed when the map loads; a failed loadMap leaves the
            // previous values.
            if (loadMap(mapName, 0, 0)) {
                setupMap();
                // Number of tiles per row in the sheet. Example: a 128-pixel-wide image with
                // 16-pixel tiles gives 8.
                tileColumns = tileImage.getWidth() / tileW;
                if (hasSprites) {
                    spriteColumns = spriteImage.getWidth() / tileW;
                }
            }
        }
        else {
            // Without tiles, a fixed 16-pixel grid over a 100 by 100 map keeps cell arithmetic for
            // objects and movement working.
            tileW = 16;
            tileH = 16;
            mapCols = 100;
            mapRows = 100;
            mapWidth = 100;
            mapHeight = 100;
            setupMap();
        }
        // The overlay is cleared when it has no name or is "*". Otherwise it is rebuilt only when
        // its own name or the base image changed.
        if (ScriptedActor.overlayImageName == null || ScriptedActor.overlayImageName.equals("*")) {
            overlayColumns = 0;
            overlayTileCount = 0;
        }
        else if (overlayImageKey != ScriptedActor.cacheKeys[1] || baseChanged != 0) {
            final String baseImagePath = (ScriptedActor.baseImageName == null || ScriptedActor.baseImageName.equals("*")) ? null : ("/" + ScriptedActor.baseImageName + ".png");
            overlayImage = loadImage("/" + ScriptedActor.overlayImageName + ".png", baseImagePath);
            overlayColumns = overlayImage.getWidth() / tileW;
            // Example: a 64 by 48 overlay with 16-pixel tiles gives 4 columns and 4 * 48 / 16 = 12
            // tiles.
            overlayTileCount = overlayColumns * overlayImage.getHeight() / tileH;
        }
        ScriptedActor.cacheKeys[1] = overlayImageKey;
        // A tile image only one pixel wide is treated as no image at all.
        if (tileImage != null && tileImage.getWidth() == 1) {
            tileImage = null;
        }
        showProgress(95);
        // The back buffer is created on the first load and only cleared on later loads.
        if (GameBase.backBuffer == null) {
            GameBase.createBackBuffer();
        }
        else {
            GameBase.clearBackBuffer();
        }
        showProgress(97);
        // This runs after map setup so that the new object 0 picks up the new tileW and tileH.
        // Range -1 makes it run every frame wherever the camera is.
        resetState();
        ScriptedActor.objects[0].range = -1;
        cameraReady = false;
        needsRepaint = false;
        showProgress(100);
        ScriptedActor.baseImageName = null;
        GameBase.loading = false;
        progressEnabled = false;
    }
    
    /**
     * Creates an actor at script offset startPc in slot objectId. Its cell size is copied from the
     * current map tiles, and it starts with no selected object and 60 zeroed locals.
     */
    public ScriptedActor(final int startPc, final short objectId) {
        this.localVars = new int[60];
        this.pc = startPc;
        this.cellW = (short)tileW;
        this.cellH = (short)tileH;
        this.currentObj = -1;
        this.prevIndex = -1;
        this.objectId = objectId;
    }
    
    /**
     * Runs one frame of the interpreter. Each order entry is handled in turn: dead objects are
     * freed, objects outside their culling range are skipped, live objects run execute, and effect
     * entries draw themselves. Afterwards the order may be bubble-sorted, the background refreshed
     * if the camera moved, and the layers rotated.
     */
    public static void updateObjects() {
        short first = 0;
        short second = 0;
        GameBase.beginFrame();
        ScriptedActor.sortPasses = 0;
        ScriptedActor.cameraMoved = false;
        ++GameCanvas.frameCount;
        for (int i = 0; i < ScriptedActor.orderCount; ++i) {
            final short index = ScriptedActor.order[i];
            // -9999 entries are placeholders that are passed over.
            if (index != -9999) {
                if (index >= 0) {
                    if (ScriptedActor.objects[index] == null) {
                        continue;
                    }
                    if (ScriptedActor.objects[index].dead) {
                        ScriptedActor.objects[index] = null;
                        continue;
                    }
                    final byte range = ScriptedActor.objects[index].range;
                    // Objects with range -1, with worldX -1 (spawned but not yet placed) or with
                    // frame -1 are never culled.
                    if (range != -1 && ScriptedActor.objects[index].worldX != -1 && ScriptedActor.objects[index].frame != -1) {
                        int marginY = 0;
                        int marginX = 0;
                        // Example: range 2 with 16-pixel tiles lets the object run while its
                        // bounds lie within 32 pixels outside the view.
                        if (ScriptedActor.objects[index].range > 0) {
                            marginX = range * tileW;
                            marginY = range * tileH;
                        }
                        // objects with a range only run while near the visible area
                        if (ScriptedActor.objects[index].right < cameraX - marginX || ScriptedActor.objects[index].left > cameraX + viewWidth + marginX || ScriptedActor.objects[index].top > cameraY + viewHeight + marginY || ScriptedActor.objects[index].bottom < cameraY - marginY) {
                            continue;
                        }
                    }
                    activeIndex = index;
                    // An object can hand control to another through the call stack, and the loop
                    // keeps running whichever object activeIndex names until execute leaves it at
                    // -1. A true result frees the slot this order entry names, even if control had
                    // moved to another object.
                    do {
                        if (ScriptedActor.objects[activeIndex].execute(activeIndex)) {
                            ScriptedActor.objects[index] = null;
                        }
                    } while (activeIndex != -1);
                    // The shared call stack is emptied after each entry, so return frames never
                    // carry over between order entries or between frames.
                    stackPointer = 0;
                }
                else {
                    // A negative entry encodes an effect slot as its bitwise complement.
                    final int effectIndex = ~index;
                    if (ScriptedActor.effects[effectIndex] == null) {
                        continue;
                    }
                    needsRepaint = true;
                    ScriptedActor.effects[effectIndex].draw();
                }
            }
        }
        // sortPasses caps how many bubble-sort passes run this frame. It is zeroed at the start of
        // each update, so sorting only happens when a script asked for it. Any request above 99
        // lets the sort run until a pass makes no swap.
        if (ScriptedActor.sortPasses > 99) {
            ScriptedActor.sortPasses = 9999;
        }
        // bubble sort of the update order by ascending timer + worldY, skipping empty slots
        boolean sorted = false;
        for (int pass = 0; pass < ScriptedActor.sortPasses && !sorted; ++pass) {
            sorted = true;
            final int last = ScriptedActor.orderCount - 1;
            for (int i = 0; i < last; ++i) {
                // Empty object and effect slots are skipped on both sides before comparing, and i
                // moves forward with every skipped entry, so each comparison is between the next
                // two live entries.
                int firstPos = i;
                boolean skip;
                do {
                    skip = false;
                    if (firstPos > last) {
                        break;
                    }
                    first = ScriptedActor.order[firstPos];
                    if (first >= 0) {
                        if (ScriptedActor.objects[first] == null) {
                            skip = true;
                            ++firstPos;
                            ++i;
                        }
                    }
                    else if (ScriptedActor.effects[~first] == null) {
                        skip = true;
                        ++firstPos;
                        ++i;
                    }
                } while (skip);
                if (firstPos > last) {
                    break;
                }
                int secondPos = firstPos + 1;
                do {
                    skip = false;
                    if (secondPos > last) {
                        break;
                    }
                    second = ScriptedActor.order[secondPos];
                    if (second >= 0) {
                        if (ScriptedActor.objects[second] == null) {
                            skip = true;
                            ++secondPos;
                            ++i;
                        }
                    }
                    else if (ScriptedActor.effects[~second] == null) {
                        skip = true;
                        ++secondPos;
                        ++i;
                    }
                } while (skip);
                if (secondPos > last) {
                    break;
                }
                // The key is timer + worldY for objects and drawOrder + posY for effects. Example:
                // an object at worldY 100 with timer 0 sorts before one at worldY 40 with timer
                // 1000.
                int key;
                if (first >= 0) {
                    key = ScriptedActor.objects[first].timer + ScriptedActor.objects[first].worldY;
                }
                else {
                    key = ScriptedActor.effects[~first].drawOrder + ScriptedActor.effects[~first].posY;
                }
                int key2;
                if (second >= 0) {
                    key2 = ScriptedActor.objects[second].timer + ScriptedActor.objects[second].worldY;
                }
                else {
                    key2 = ScriptedActor.effects[~second].drawOrder + ScriptedActor.effects[~second].posY;
                }
                // Any swap leaves sorted false, so under the 9999 cap passes repeat until a pass
                // finds the order ascending.
                if (key > key2) {
                    ScriptedActor.order[firstPos] = second;
                    ScriptedActor.order[secondPos] = first;
                    sorted = false;
                }
            }
        }
        if (!tilesDisabled && ScriptedActor.cameraMoved) {
            GameBase.refreshBackground();
        }
        // The layer scripts drew into this frame becomes pendingLayer, which the next paintScene
        // takes as its draw layer. The former pending layer becomes the one drawn into next.
        final int swap = ScriptedActor.pendingLayer;
        ScriptedActor.pendingLayer = ScriptedActor.currentLayer;
        ScriptedActor.currentLayer = swap;
        GameBase.updateLayers(0, 31);
        GameBase.updateLayers(0, 31);
        GameBase.setActiveLayer(ScriptedActor.currentLayer);
    }
    
    /**
     * Reads a zero-terminated string at pc and leaves pc just after the terminator. Each byte is
     * cast straight to char, so only ASCII text reads as written. Strings never use operand mask
     * bits.
     */
    public String readString() {
        final StringBuffer sb = new StringBuffer();
        while (ScriptedActor.script[this.pc] != 0) {
            sb.append((char)ScriptedActor.script[this.pc++]);
        }
        ++this.pc;
        return sb.toString();
    }
    
    /**
     * Reads one signed operand byte. If the next operandMask bit is set, the byte is a variable
     * number and that variable's value is returned instead. Either way one mask bit is used up.
     * Example: mask 0b10 with bytes 5 and 7 returns 5 and then the value of variable 7.
     */
    private int readByte() {
        int n = ScriptedActor.script[this.pc++];
        if ((ScriptedActor.operandMask & 0x1) != 0x0) {
            n = this.getVariable(n);
        }
        ScriptedActor.operandMask >>= 1;
        return n;
    }
    
    /**
     * Works like readByte for a 16-bit little-endian operand. The high byte keeps its sign, so
     * bytes 0xFF 0xFF give -1. As a variable reference, only the low byte selects the variable.
     */
    private int readShort() {
        int n = ScriptedActor.script[this.pc + 1] << 8 | (ScriptedActor.script[this.pc] & 0xFF);
        this.pc += 2;
        if ((ScriptedActor.operandMask & 0x1) != 0x0) {
            n = this.getVariable(n);
        }
        ScriptedActor.operandMask >>= 1;
        return n;
    }
    
    /**
     * Used for addresses and jump targets. Example: bytes 0x00 0x90 give 36864 instead of -28672.
     */
    private int readUnsignedShort() {
        return this.readShort() & 0xFFFF;
    }
    
    // 0-59 and 120-127: globals, 60-119: own locals, 128+: locals of currentObj
    private int getVariable(final int n) {
        final int index = n & 0xFF;
        if (index < 60) {
            return ScriptedActor.variables[index];
        }
        if (index < 120) {
            return this.localVars[index - 60];
        }
        if (index < 128) {
            return ScriptedActor.variables[index - 120 + 60];
        }
        // Reading another object's locals gives 0 when it can't be done: currentObj -1, an empty
        // slot, or a number above 187.
        try {
            return ScriptedActor.objects[this.currentObj].localVars[index - 128];
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    private void setVariable(final int n, final int value) {
        final int index = n & 0xFF;
        if (index < 60) {
            ScriptedActor.variables[index] = value;
            return;
        }
        if (index < 120) {
            this.localVars[index - 60] = value;
            return;
        }
        if (index < 128) {
            ScriptedActor.variables[index - 120 + 60] = value;
            return;
        }
        // Writes to an unavailable object or local are dropped silently, matching getVariable.
        try {
            ScriptedActor.objects[this.currentObj].localVars[index - 128] = value;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Converts n movement steps to fine units, where a step is 1/64 of a cell. With cellW 16, n =
     * 1 gives 32 fine units (a quarter pixel), and n = 64 gives 2048 (one full 16-pixel cell).
     */
    public int toFineX(final int n) {
        return n * this.cellW << 1;
    }
    
    public int toFineY(final int n) {
        return n * this.cellH << 1;
    }
    
    /**
     * Inverse of toFineY: it turns fine units back into steps, not whole cells. Example: fineY
     * 2560 (pixel 20) with cellH 16 gives 1280 / 16 = 80 steps, which is 1.25 cells.
     */
    public int fineYToCell(final int n) {
        return (n >> 1) / this.cellH;
    }
    
    public int fineXToCell(final int n) {
        return (n >> 1) / this.cellW;
    }
    
    /**
     * Looks up the collision value under pixel (x, y) using this object's cell size. Points
     * outside the map return 64, which the collision and sight checks treat as solid. Small
     * negative coordinates truncate toward zero and can still land inside the map.
     */
    public int tileAt(final int x, final int y) {
        final int index = x / this.cellW + y / this.cellH * mapCols;
        if (index < mapSize && index >= 0) {
            return collisionMap[index];
        }
        return 64;
    }
    
    /**
     * Selects a sprite frame and recomputes the bounding box from that frame's offset and size in
     * spriteSet, relative to worldX and worldY.
     */
    private void setFrame(final short frame) {
        this.frame = frame;
        this.left = (short)(this.worldX + ScriptedActor.spriteSet.getOffsetX(this.frame));
        this.top = (short)(this.worldY + ScriptedActor.spriteSet.getOffsetY(this.frame));
        this.right = (short)(this.left + ScriptedActor.spriteSet.getFrameWidth(this.frame));
        this.bottom = (short)(this.top + ScriptedActor.spriteSet.getFrameHeight(this.frame));
    }
    
    /**
     * Computes the draw position, decides whether drawing is needed and records the outcome in
     * visible. Nothing is drawn until the camera has been placed. Map-space objects are shifted by
     * the camera and culled by their bounds; screen-fixed objects use worldX plus the grid offset
     * and always pass.
     */
    private boolean isOnScreen() {
        this.visible = 0;
        if (!cameraReady) {
            return false;
        }
        if (this.mode == 0) {
            this.screenX = (short)(this.worldX - cameraX);
            this.screenY = (short)(this.worldY - cameraY);
            if (this.left > cameraX + viewWidth) {
                return false;
            }
            if (this.top > cameraY + viewHeight) {
                return false;
            }
            if (this.right < cameraX) {
                return false;
            }
            if (this.bottom < cameraY) {
                return false;
            }
        }
        else {
            this.screenX = (short)(this.worldX + this.offsetX);
            this.screenY = (short)(this.worldY + this.offsetY);
        }
        this.visible = 1;
        return true;
    }
    
    /**
     * Draws the current frame when it is on screen and requests a repaint. The first argument
     * tells GameBase whether the position is screen-fixed.
     */
    private void queueFrame() {
        if (!this.isOnScreen()) {
            return;
        }
        GameBase.drawSprite(this.mode != 0, this.frame, this.screenX, this.screenY);
        needsRepaint = true;
    }
    
    /**
     * Lays out bounds for a text draw before the visibility test. For types 3 and 4, the box grows
     * from worldX, worldY by the text size: alignX 1 centres and 2 ends the text at the point,
     * alignY 1 centres and 2 places the text above the point. Other types keep a zero-size box at
     * the position.
     */
    private void queueText(final int type, final int alignX, final int alignY, final int textIndex, final int style) {
        this.left = this.right = this.worldX;
        this.top = this.bottom = this.worldY;
        if (type == 3 || type == 4) {
            final int width = GameBase.textWidth(textIndex);
            switch (alignX) {
                case 0: {
                    this.right += width;
                }
                case 1: {
                    this.left -= width >> 1;
                    this.right += width >> 1;
                    break;
                }
                case 2: {
                    this.left -= width;
                    break;
                }
                default: {
                    break;
                }
            }
            final int height = GameBase.textHeight(textIndex);
            switch (alignY) {
                case 0: {
                    this.bottom += height;
                    this.top -= height >> 1;
                    this.bottom += height >> 1;
                    break;
                }
                case 1: {
                    this.top -= height >> 1;
                    this.bottom += height >> 1;
                    break;
                }
                case 2: {
                    this.top -= height;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (!this.isOnScreen()) {
            return;
        }
        GameBase.drawText(this.mode != 0, type, this.screenX, this.screenY, alignX, alignY, textIndex, style);
        needsRepaint = true;
    }
    
    /**
     * Draws a shape of width by height pixels aligned at worldX, worldY; on each axis align 1
     * centres the shape and 2 ends it at the point. Example: width 20 with alignX 1 at worldX 100
     * gives left 90 and right 110. Type 8 with zero size resets the shape fields in GameBase
     * instead of drawing.
     */
    private void queueShape(final short type, final short width, final short height, final short alignX, final short alignY) {
        if (type == 8 && width == 0 && height == 0) {
            GameBase.shapeX = 0;
            GameBase.shapeY = 0;
            GameBase.shapeW = 0;
            GameBase.shapeH = 0;
            return;
        }
        final short worldX = this.worldX;
        final short worldY = this.worldY;
        this.left = this.right = this.worldX;
        this.top = this.bottom = this.worldY;
        if (alignX == 1) {
            this.left -= (short)(width >> 1);
        }
        else if (alignX == 2) {
            this.left -= width;
        }
        this.right = (short)(this.left + width);
        if (alignY == 1) {
            this.top -= (short)(height >> 1);
        }
        else if (alignY == 2) {
            this.top -= height;
        }
        this.bottom = (short)(this.top + height);
        // The top-left corner is used as the position while visibility is tested, and worldX and
        // worldY are restored afterwards, whether the shape is drawn or not.
        this.worldX = this.left;
        this.worldY = this.top;
        final boolean onScreen = this.isOnScreen();
        this.worldX = worldX;
        this.worldY = worldY;
        if (!onScreen) {
            return;
        }
        GameBase.drawShape(this.mode != 0, type, this.screenX, this.screenY, width, height);
        needsRepaint = true;
    }
    
    /**
     * Called when the canvas paints. It swaps drawLayer with pendingLayer, so the layer most
     * recently finished by updateObjects is rendered with the current sprite set. Two paints with
     * no update between them swap back and render the older layer again.
     */
    public static void paintScene(final Graphics graphics) {
        final int swap = ScriptedActor.drawLayer;
        ScriptedActor.drawLayer = ScriptedActor.pendingLayer;
        ScriptedActor.pendingLayer = swap;
        GameBase.setDrawLayer(ScriptedActor.drawLayer);
        GameBase.render(graphics, ScriptedActor.spriteSet);
    }
    
    /**
     * Moves by dx, dy steps, derives worldX and worldY from the fine position, and shifts the
     * bounds and in-cell offsets by the same pixel change. Fractions stay in fineX and fineY, so
     * with cellW 16, four moves of 1 step add up to exactly 1 pixel. move(0, 0) resyncs everything
     * after fineY was changed directly.
     */
    public void move(final int dx, final int dy) {
        if (dx != 0) {
            this.fineX += this.toFineX(dx);
        }
        if (dy != 0) {
            this.fineY += this.toFineY(dy);
        }
        final short worldX = this.worldX;
        this.worldX = (short)(this.fineX >> 7);
        final short shiftX = (short)(worldX - this.worldX);
        this.left -= shiftX;
        this.right -= shiftX;
        final short worldY = this.worldY;
        this.worldY = (short)(this.fineY >> 7);
        final short shiftY = (short)(worldY - this.worldY);
        this.top -= shiftY;
        this.bottom -= shiftY;
        // Carries the pixel change into the cell position. Example: cellW 16, subX 15 and tileX 3
        // with a 2-pixel move right give subX 1 and tileX 4. The loops also handle moves of
        // several cells.
        this.subX -= shiftX;
        while (this.subX < 0) {
            this.subX += this.cellW;
            --this.tileX;
        }
        while (this.subX >= this.cellW) {
            this.subX -= this.cellW;
            ++this.tileX;
        }
        this.subY -= shiftY;
        while (this.subY < 0) {
            this.subY += this.cellH;
            --this.tileY;
        }
        while (this.subY >= this.cellH) {
            this.subY -= this.cellH;
            ++this.tileY;
        }
        this.updateTile();
    }
    
    /**
     * Refreshes tileType and tileValue from the collision map for tileX, tileY. Screen-fixed
     * objects and tile-less levels keep their old values, and an index outside the map reads cell
     * 0. On the bottom pixel row of its cell, the object reads the cell below into tileValue while
     * tileType keeps its own cell.
     */
    public void updateTile() {
        if (this.mode != 0) {
            return;
        }
        if (tilesDisabled) {
            return;
        }
        int index = this.tileX + this.tileY * mapCols;
        if (index >= mapSize || index < 0) {
            index = 0;
        }
        this.tileType = this.tileValue = (short)collisionMap[index];
        if (this.subY >= this.cellH - 1) {
            int below = index + mapWidth;
            if (below >= mapSize || below < 0) {
                below = 0;
            }
            this.tileValue = (short)collisionMap[below];
        }
    }
    
    /**
     * Tests the current tile for opcode 63/9. A positive n asks whether tileValue equals n
     * exactly. Otherwise: an empty value 0 with no slope type 1-4 is free, values 64 and up are
     * solid, and values 6-63 are free. Values up to 5 are free for negative n; for n == 0 they are
     * solid, with slope types 1-4 solid only at or below their surface line.
     */
    public int checkCollision(final int n) {
        if (n > 0) {
            if (n == this.tileValue) {
                return 1;
            }
            return 0;
        }
        else {
            if (this.tileValue == 0 && (this.tileType == 0 || this.tileType >= 5)) {
                return 0;
            }
            if (this.tileValue >= 64) {
                return 1;
            }
            if (this.tileValue <= 5) {
                if (n < 0) {
                    return 0;
                }
                final int halfX = this.subX >> 1;
                // Example for type 2 with cellH 16: halfX = subX / 2 and quarterH = 4, so at subX
                // 12 the surface is at subY 2, and subY 2 or more counts as solid.
                final int quarterH = this.cellH >> 2;
                // slope tiles: solid only below the slope line
                switch (this.tileType) {
                    case 2: {
                        if (halfX - quarterH > this.subY) {
                            return 0;
                        }
                        return 1;
                    }
                    case 1: {
                        final int surface = halfX + (this.cellH >> 1);
                        if (surface - quarterH > this.subY) {
                            return 0;
                        }
                        return 1;
                    }
                    case 3: {
                        if (this.cellH - halfX - quarterH > this.subY) {
                            return 0;
                        }
                        return 1;
                    }
                    case 4: {
                        if ((this.cellH >> 1) - halfX - quarterH > this.subY) {
                            return 0;
                        }
                        return 1;
                    }
                    default: {
                        return 1;
                    }
                }
            }
            else {
                return 0;
            }
        }
    }
    
    /**
     * Reads record 1 of the game's record store into saveData, stepping the progress display as it
     * goes. Returns false, with loading cleared, when the store is missing, empty or unreadable.
     * The record is copied from the start of saveData, so a shorter record leaves the rest of the
     * buffer as it was.
     */
    public static boolean loadGame() {
        GameBase.loading = true;
        showProgress(0);
        showProgress(5);
        showProgress(10);
        showProgress(15);
        RecordStore store;
        int numRecords;
        try {
            store = RecordStore.openRecordStore("Elocom", false);
            numRecords = store.getNumRecords();
        }
        catch (Exception ex) {
            GameBase.loading = false;
            return false;
        }
        if (numRecords == 0) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
            GameBase.loading = false;
            return false;
        }
        try {
            // The record must fit in the 2600-byte buffer, or getRecord throws and the load fails.
            store.getRecord(1, ScriptedActor.saveData, 0);
            showProgress(80);
        }
        catch (Exception ex) {
            GameBase.loading = false;
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {
            GameBase.loading = false;
            return false;
        }
        showProgress(85);
        showProgress(90);
        showProgress(95);
        GameBase.loading = false;
        GameBase.progressEnabled = false;
        return true;
    }
    
    /**
     * Writes saveData as the only record of the store. The store is deleted first, and a missing
     * store is ignored, so the reopened store is empty and the data goes in as record 1, the one
     * loadGame reads. Returns whether the write succeeded; the store is closed in either case.
     */
    public static boolean saveGame() {
        RecordStore store = null;
        GameBase.loading = true;
        showProgress(0);
        showProgress(5);
        showProgress(10);
        showProgress(15);
        boolean saved;
        try {
            try {
                RecordStore.deleteRecordStore("Elocom");
            }
            catch (Exception ex) {}
            store = RecordStore.openRecordStore("Elocom", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, ScriptedActor.saveData, 0, ScriptedActor.saveData.length);
            }
            else {
                store.addRecord(ScriptedActor.saveData, 0, ScriptedActor.saveData.length);
            }
            saved = true;
            showProgress(80);
        }
        catch (Exception ex) {
            saved = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        showProgress(85);
        showProgress(90);
        showProgress(95);
        GameBase.loading = false;
        GameBase.progressEnabled = false;
        return saved;
    }
    
    /**
     * Centres the object horizontally in cell tileX and rebuilds worldX and fineX from it; frame
     * -1 marks the bounds as stale. Example: tileX 3 with cellW 16 gives subX 8, worldX 56 and
     * fineX 7168.
     */
    private void initPosX() {
        this.frame = -1;
        this.subX = (short)(this.cellW >> 1);
        this.worldX = (short)(this.tileX * this.cellW + this.subX);
        this.fineX = this.worldX << 7;
    }
    
    /**
     * Vertical counterpart of initPosX: the object is centred in row tileY, and fineY is rebuilt
     * from the result.
     */
    private void initPosY() {
        this.frame = -1;
        this.subY = (short)(this.cellH >> 1);
        this.worldY = (short)(this.tileY * this.cellH + this.subY);
        this.fineY = this.worldY << 7;
    }
    
    // stack frames are three bytes: caller id, pc high byte, pc low byte
    public boolean popReturn() {
        // The frame is read back in reverse order (low byte, then high byte, then caller id),
        // leaving stackPointer at the frame's first byte. The restored pc goes to this object. If
        // the recorded caller is another object, activeIndex hands control to it and true makes
        // execute yield.
        --stackPointer;
        final int n = stack[stackPointer--] & 0xFF | (stack[stackPointer--] & 0xFF) << 8;
        final byte caller = stack[stackPointer];
        ScriptedActor.objects[this.objectId].pc = (n & 0xFFFF);
        if (caller == this.objectId) {
            return false;
        }
        activeIndex = caller;
        return true;
    }
    
    /**
     * Pushes a frame holding this object's id and object n's current pc, then sends object n to
     * jumpTarget. When n is another object, it sets activeIndex and returns true so updateObjects
     * runs that object next.
     */
    public boolean pushReturn(final int n) {
        stack[stackPointer++] = (byte)this.objectId;
        final int pc = ScriptedActor.objects[n].pc;
        stack[stackPointer++] = (byte)(pc >> 8);
        stack[stackPointer++] = (byte)pc;
        ScriptedActor.objects[n].pc = this.jumpTarget;
        if (n == this.objectId) {
            return false;
        }
        activeIndex = n;
        return true;
    }
    
    /**
     * Creates an object at startPc in a free slot and selects it as currentObj. The scan keeps the
     * last empty slot below objectCount. With none free, a new slot is appended up to 32 objects;
     * past that nothing is created and currentObj stays -1. worldX -1 keeps the new object
     * unculled until it is placed.
     */
    public void spawnObject(final int startPc, final int timer) {
        this.currentObj = -1;
        for (int i = 0; i < ScriptedActor.objectCount; ++i) {
            if (ScriptedActor.objects[i] == null) {
                this.currentObj = (short)i;
            }
        }
        if (this.currentObj == -1) {
            if (ScriptedActor.objectCount >= 32) {
                return;
            }
            this.currentObj = (short)ScriptedActor.objectCount;
            ScriptedActor.order[ScriptedActor.objectCount + ScriptedActor.effectCount] = this.currentObj;
            ++ScriptedActor.objectCount;
        }
        ScriptedActor.objects[this.currentObj] = new ScriptedActor(startPc, this.currentObj);
        ScriptedActor.objects[this.currentObj].worldX = -1;
        ScriptedActor.objects[this.currentObj].targetObj = this.objectId;
        ScriptedActor.objects[this.currentObj].timer = timer;
        this.scheduleObject(this.currentObj);
    }
    
    /**
     * Adds entry n to the update order unless it is already present. It reuses the first entry
     * whose object or effect slot is empty; otherwise it appends and grows orderCount.
     */
    public void scheduleObject(final int n) {
        for (int i = 0; i < ScriptedActor.orderCount; ++i) {
            if (ScriptedActor.order[i] == n) {
                return;
            }
        }
        for (int j = 0; j < ScriptedActor.orderCount; ++j) {
            final short entry = ScriptedActor.order[j];
            if ((entry >= 0 && ScriptedActor.objects[entry] == null) || (entry < 0 && ScriptedActor.effects[~entry] == null)) {
                ScriptedActor.order[j] = (short)n;
                return;
            }
        }
        ScriptedActor.order[ScriptedActor.orderCount++] = (short)n;
    }
    
    /**
     * Adjusts fineY so the object rests on the surface of its tile. On slopes (a slope type 1-4 on
     * a non-solid value, or a value 1-4), subY is set to the slope height at subX. Otherwise
     * worldY snaps to the bottom row of the nearest cell, once for each height.
     */
    private void snapToTile() {
        if ((this.tileType <= 4 && this.tileType > 0 && this.tileValue < 64) || (this.tileValue <= 4 && this.tileValue > 0)) {
            int target = this.subX >> 1;
            switch (this.tileType) {
                case 1: {
                    if (this.tileValue == 4 || this.tileValue >= 64) {
                        if (this.subY == this.cellH - 1) {
                            target = this.cellH;
                            break;
                        }
                    }
                    target += this.cellH >> 1;
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    if (this.tileValue == 2 || this.tileValue >= 64) {
                        if (this.subY == this.cellH - 1) {
                            target = this.cellH;
                            break;
                        }
                    }
                    target = this.cellH - target - 1;
                    break;
                }
                case 4: {
                    target = (this.cellH >> 1) - target;
                    break;
                }
                default: {
                    target = this.subY + 1;
                    if (this.tileValue == 5) {
                        target = this.subY;
                        break;
                    }
                    break;
                }
            }
            // The pixel difference is applied in fine units, and move(0, 0) carries it into
            // worldY, subY, tileY and the bounds. lastY -1 lets the next flat snap run.
            this.fineY += target - this.subY << 7;
            this.move(0, 0);
            this.lastY = -1;
        }
        else {
            if (this.worldY == this.lastY) {
                return;
            }
            // Finds the bottom row of the cell nearest worldY, rounding at half a cell. Example
            // with cellH 16: worldY 40 gives (32 / 16) * 16 + 15 = 47, so n = -7 and the object
            // moves down to 47. worldY 50 also snaps to 47.
            final int n = this.worldY - ((this.worldY - (this.cellH >> 1)) / this.cellH * this.cellH + this.cellH - 1);
            this.fineY -= n << 7;
            this.move(0, 0);
            this.lastY = this.worldY;
        }
    }
    
    /**
     * Positions the object at (x, y) relative to an anchor point of the view. Anchor bits 0-1
     * choose left, centre or right; bits 2-3 choose top, middle or bottom. Map-space objects add
     * the camera, so x and y are always screen pixels. Example: viewWidth 176 with anchor 5 puts x
     * = 10 at 98 plus cameraX.
     */
    private void placeAt(int x, int y, final int anchor) {
        switch (anchor & 0x3) {
            case 1: {
                x += viewWidth >> 1;
                break;
            }
            case 2:
            case 3: {
                x += viewWidth;
                break;
            }
            default: {
                break;
            }
        }
        switch (anchor & 0xC) {
            case 4: {
                y += viewHeight >> 1;
                break;
            }
            case 8:
            case 12: {
                y += viewHeight;
                break;
            }
            default: {
                break;
            }
        }
        if (this.mode == 0) {
            x += cameraX;
            y += cameraY;
        }
        // offsetX and offsetY are subtracted here because isOnScreen adds them back for
        // screen-fixed objects. The cell fields below are rebuilt only for a positive cell size.
        this.worldX = (short)(x - this.offsetX);
        this.worldY = (short)(y - this.offsetY);
        this.fineX = this.worldX << 7;
        this.fineY = this.worldY << 7;
        if (this.cellW > 0 && this.cellH > 0) {
            this.tileX = (short)(this.worldX / this.cellW);
            this.tileY = (short)(this.worldY / this.cellH);
            this.subX = (short)(this.worldX % this.cellW);
            this.subY = (short)(this.worldY % this.cellH);
        }
    }
    
    /**
     * Reads five operands (base frame, step count, parts per step, delay, part mask) and draws one
     * step of an animation. Each step shows partCount consecutive frames and advances after delay
     * calls; a negative delay plays the steps backwards. Example: base 10 with 3 steps of 2 parts
     * and delay 4 shows frames 10-11 for four calls, then 12-13, then 14-15, then wraps.
     */
    public void playAnimation(final boolean b) {
        short minLeft = 0;
        short maxRight = 0;
        short minTop = 0;
        short maxBottom = 0;
        final short baseFrame = (short)this.readByte();
        final short frameCount = (short)this.readByte();
        final short partCount = (short)this.readByte();
        boolean hasBounds = false;
        boolean backwards = false;
        int delay = this.readByte();
        if (delay < 0) {
            backwards = true;
            delay = -delay;
        }
        // A new base frame or direction restarts from the first step, or the last step when going
        // backwards. An expired holdCount only reloads the delay, without restarting.
        if (baseFrame != this.lastFrame || this.reversed != backwards || this.holdCount <= 0) {
            this.holdCount = (byte)delay;
            if (baseFrame != this.lastFrame || this.reversed != backwards) {
                this.stepOffset = (backwards ? ((short)((frameCount - 1) * partCount)) : 0);
            }
        }
        this.reversed = backwards;
        int partMask = this.readByte();
        this.lastFrame = baseFrame;
        // current is taken before the advance below, so this call draws the step that was pending.
        short current = (short)(this.stepOffset + baseFrame);
        --this.holdCount;
        if (this.holdCount == 0) {
            if (backwards) {
                this.stepOffset -= partCount;
            }
            else {
                this.stepOffset += partCount;
            }
        }
        if (this.stepOffset >= frameCount * partCount) {
            this.stepOffset = 0;
        }
        if (this.stepOffset < 0) {
            this.stepOffset = (short)((frameCount - 1) * partCount);
        }
        // draw every part whose mask bit is set and keep the union of their bounds
        for (int part = 0; part < partCount; ++part) {
            if ((partMask & 0x1) == 0x1) {
                this.setFrame(current);
                this.queueFrame();
                if (!hasBounds) {
                    minLeft = this.left;
                    maxRight = this.right;
                    minTop = this.top;
                    maxBottom = this.bottom;
                    hasBounds = true;
                }
                else {
                    if (minLeft > this.left) {
                        minLeft = this.left;
                    }
                    if (maxRight < this.right) {
                        maxRight = this.right;
                    }
                    if (minTop > this.top) {
                        minTop = this.top;
                    }
                    if (maxBottom < this.bottom) {
                        maxBottom = this.bottom;
                    }
                }
            }
            ++current;
            partMask >>>= 1;
        }
        // If the mask selects no part, the bounds end up all zero.
        this.left = minLeft;
        this.right = maxRight;
        this.top = minTop;
        this.bottom = maxBottom;
    }
    
    /**
     * Interprets bytecode for this object until an instruction yields or ends it. Returns false to
     * yield for this frame and true when the object is finished: opcode 0, opcode 63/5, or any
     * exception, which also stops the game. gridW and gridH are local copies of the cell size that
     * opcode 63/19 refreshes for the rest of the call.
     */
    public boolean execute(final int index) {
        try {
            short gridW = this.cellW;
            short gridH = this.cellH;
            activeIndex = -1;
            while (true) {
                // low six bits: opcode; high two bits: which operands are variable references
                ScriptedActor.opcode = (short)ScriptedActor.script[this.pc++];
                ScriptedActor.operandMask = (ScriptedActor.opcode & 0xC0) >> 6;
                ScriptedActor.opcode &= 0x3F;
                // Mode 1 behaves like mode 0, with all operands literal. Mode 2 gives -1, making
                // every operand a variable. Mode 3 reads an explicit mask byte; for example 0x05
                // makes the first and third value operands variables. Bytes read straight from
                // script, such as variable numbers and relative offsets, use no mask bit.
                if (ScriptedActor.operandMask == 1) {
                    ScriptedActor.operandMask = 0;
                }
                else if (ScriptedActor.operandMask == 2) {
                    ScriptedActor.operandMask = -1;
                }
                else if (ScriptedActor.operandMask == 3) {
                    ScriptedActor.operandMask = (ScriptedActor.script[this.pc++] & 0xFF);
                }
                switch (ScriptedActor.opcode) {
                    // Ends the object, and updateObjects then frees its slot.
                    case 0: {
                        if (!GameCanvas.skipGc) {
                            System.gc();
                            System.gc();
                        }
                        return true;
                    }
                    // Draws one frame and yields until the next update.
                    case 1: {
                        this.setFrame((short)this.readByte());
                        this.queueFrame();
                        return false;
                    }
                    case 2: {
                        return false;
                    }
                    // Draws a frame without yielding, so several frames can be layered in one
                    // update.
                    case 3: {
                        this.setFrame((short)this.readByte());
                        this.queueFrame();
                        continue;
                    }
                    // Increments the variable whose number follows. That number is always literal,
                    // never a variable reference.
                    case 4: {
                        final byte variable = ScriptedActor.script[this.pc++];
                        this.result = this.getVariable(variable) + 1;
                        this.setVariable(variable, this.result);
                        continue;
                    }
                    // Places the object in the centre of tile (x, y).
                    case 5: {
                        this.tileX = (short)this.readShort();
                        this.tileY = (short)this.readShort();
                        this.initPosX();
                        this.initPosY();
                        continue;
                    }
                    case 6: {
                        // Relative move in steps. Java evaluates arguments left to right, so dx is
                        // read before dy.
                        this.move(this.readByte(), this.readByte());
                        continue;
                    }
                    // Samples the collision map at a probe point into result. The anchor picks the
                    // box centre (0), bottom-left (1), bottom-right (2), top-centre (3),
                    // bottom-centre (4) or the position itself (5), and dx, dy are step offsets
                    // converted to pixels. Points outside the map give 64.
                    case 7: {
                        final short dx = (short)(this.toFineX(this.readByte()) >> 7);
                        final short dy = (short)(this.toFineY(this.readByte()) >> 7);
                        final int frameIndex = this.readByte();
                        final int anchor = this.readByte();
                        // Anchor 5 doesn't depend on the bounds, so it never sets a frame; frame
                        // -1 keeps the current bounds.
                        if (frameIndex != -1 && anchor != 5) {
                            this.setFrame((short)frameIndex);
                        }
                        short probeX;
                        short probeY;
                        switch (anchor) {
                            case 0: {
                                probeX = (short)((this.left + this.right >> 1) + dx);
                                probeY = (short)((this.top + this.bottom >> 1) + dy);
                                break;
                            }
                            case 1: {
                                probeX = (short)(dx + this.left);
                                probeY = (short)(dy + this.bottom);
                                break;
                            }
                            case 2: {
                                probeX = (short)(dx + this.right);
                                probeY = (short)(dy + this.bottom);
                                break;
                            }
                            case 3: {
                                probeX = (short)((this.left + this.right >> 1) + dx);
                                probeY = (short)(dy + this.top);
                                break;
                            }
                            case 4: {
                                probeX = (short)((this.left + this.right >> 1) + dx);
                                probeY = (short)(dy + this.bottom);
                                break;
                            }
                            case 5: {
                                probeX = (short)(dx + this.worldX);
                                probeY = (short)(dy + this.worldY);
                                break;
                            }
                            default: {
                                probeX = this.worldX;
                                probeY = this.worldY;
                                break;
                            }
                        }
                        // Screen-fixed objects are converted to map pixels before the lookup.
                        if (this.mode != 0) {
                            probeX += cameraX + this.offsetX;
                            probeY += cameraY + this.offsetY;
                        }
                        final int cell = (short)(probeX / gridW) + (short)(probeY / gridH) * mapCols;
                        if (cell < mapSize && cell >= 0) {
                            this.result = collisionMap[cell];
                            continue;
                        }
                        this.result = 64;
                        continue;
                    }
                    // Absolute jump; jumpTarget records the destination for a later call.
                    case 10: {
                        this.jumpTarget = this.readUnsignedShort();
                        this.pc = this.jumpTarget;
                        continue;
                    }
                    // Short relative jump measured from the offset byte itself: offset 3 lands
                    // three bytes after that byte.
                    case 11: {
                        this.pc += ScriptedActor.script[this.pc];
                        this.jumpTarget = this.pc;
                        continue;
                    }
                    // 16-bit relative jump measured from the high offset byte. Example: bytes 0x10
                    // 0x00 at p move pc to p + 1 + 16.
                    case 12: {
                        final int offset = ScriptedActor.script[this.pc++] & 0xFF | ScriptedActor.script[this.pc] << 8;
                        this.pc += offset;
                        this.jumpTarget = this.pc;
                        continue;
                    }
                    // Saves the position after this opcode so opcode 14 can come back to it. A
                    // second opcode 13 overwrites the saved position.
                    case 13: {
                        this.returnPc = this.pc;
                        continue;
                    }
                    case 14: {
                        this.pc = this.returnPc;
                        continue;
                    }
                    // Branches while the key is held; a negative key branches while it is not
                    // held. Key 0 can only be tested as held.
                    case 15: {
                        int key = this.readByte();
                        this.jumpTarget = this.readUnsignedShort();
                        int expected = 1;
                        if (key < 0) {
                            expected = 0;
                            key = -key;
                        }
                        if (GameCanvas.keyState[key] == expected) {
                            this.pc = this.jumpTarget;
                        }
                        continue;
                    }
                    // Branches on a pending press of the key and consumes it. A negative key
                    // branches when no press is pending and leaves the flags alone.
                    case 16: {
                        final int key = this.readByte();
                        this.jumpTarget = this.readUnsignedShort();
                        if (key < 0) {
                            if (GameCanvas.pressedFlags[-key] == 0) {
                                this.pc = this.jumpTarget;
                            }
                            continue;
                        }
                        if (GameCanvas.pressedFlags[key] != 0) {
                            this.pc = this.jumpTarget;
                            GameCanvas.pressedFlags[key] = 0;
                        }
                        continue;
                    }
                    // releasedFlags holds a frame number for each event. A positive event branches
                    // when its flag is set and clears it. A negative event branches unless the
                    // flag is set and not later than the current frame count.
                    case 17: {
                        final int event = this.readByte();
                        this.jumpTarget = this.readUnsignedShort();
                        if (event < 0) {
                            if (GameCanvas.releasedFlags[-event] != 0 && GameCanvas.releasedFlags[-event] <= GameCanvas.frameCount) {
                                continue;
                            }
                            this.pc = this.jumpTarget;
                            continue;
                        }
                        if (GameCanvas.releasedFlags[event] != 0) {
                            this.pc = this.jumpTarget;
                            GameCanvas.releasedFlags[event] = 0;
                        }
                        continue;
                    }
                    // Animation step that yields; sub-opcode 135 does the same without yielding.
                    case 19: {
                        this.playAnimation(false);
                        return false;
                    }
                    // Call: pushes the return position, jumps, and stays in this object.
                    case 20: {
                        this.jumpTarget = this.readUnsignedShort();
                        this.pushReturn(this.objectId);
                        continue;
                    }
                    // Return: if the frame names another object, control passes to it and this
                    // object yields.
                    case 21: {
                        if (this.popReturn()) {
                            return false;
                        }
                        continue;
                    }
                    // Loads a value, literal or from a variable, straight into result.
                    case 22: {
                        this.result = this.readByte();
                        continue;
                    }
                    case 23: {
                        final byte variable = ScriptedActor.script[this.pc++];
                        this.result = this.getVariable(variable) - 1;
                        this.setVariable(variable, this.result);
                        continue;
                    }
                    // Assignment: a target variable number followed by an 8-bit value.
                    case 24: {
                        this.setVariable(ScriptedActor.script[this.pc++], this.readByte());
                        continue;
                    }
                    case 25: {
                        final byte variable = ScriptedActor.script[this.pc++];
                        this.result = this.getVariable(variable) + this.readByte();
                        this.setVariable(variable, this.result);
                        continue;
                    }
                    case 26: {
                        final byte variable = ScriptedActor.script[this.pc++];
                        this.result = this.getVariable(variable) - this.readByte();
                        this.setVariable(variable, this.result);
                        continue;
                    }
                    // Comparisons leave 1 or 0 in result for the branches below and leave the
                    // variable unchanged.
                    case 27: {
                        if (this.getVariable(ScriptedActor.script[this.pc++]) < this.readByte()) {
                            this.result = 1;
                            continue;
                        }
                        this.result = 0;
                        continue;
                    }
                    case 28: {
                        if (this.getVariable(ScriptedActor.script[this.pc++]) > this.readByte()) {
                            this.result = 1;
                            continue;
                        }
                        this.result = 0;
                        continue;
                    }
                    case 29: {
                        if (this.getVariable(ScriptedActor.script[this.pc++]) == this.readByte()) {
                            this.result = 1;
                            continue;
                        }
                        this.result = 0;
                        continue;
                    }
                    // Assignment of a 16-bit value.
                    case 30: {
                        this.setVariable(ScriptedActor.script[this.pc++], this.readShort());
                        continue;
                    }
                    // Branches to an absolute address when result equals the value; opcode 32
                    // branches when they differ.
                    case 31: {
                        final int value = this.readByte();
                        final int target = this.readUnsignedShort();
                        if (this.result == value) {
                            this.pc = target;
                            this.jumpTarget = this.pc;
                        }
                        continue;
                    }
                    case 32: {
                        final int value = this.readByte();
                        final int target = this.readUnsignedShort();
                        if (this.result != value) {
                            this.pc = target;
                            this.jumpTarget = this.pc;
                        }
                        continue;
                    }
                    // Relative forms of opcodes 31 and 32. The offset byte counts from its own
                    // position, and when the branch is not taken pc steps over it.
                    case 33: {
                        final int value = this.readByte();
                        final byte offset = ScriptedActor.script[this.pc];
                        if (this.result == value) {
                            this.pc += offset;
                            this.jumpTarget = this.pc;
                            continue;
                        }
                        ++this.pc;
                        continue;
                    }
                    case 34: {
                        final int value = this.readByte();
                        final byte offset = ScriptedActor.script[this.pc];
                        if (this.result != value) {
                            this.pc += offset;
                            this.jumpTarget = this.pc;
                            continue;
                        }
                        ++this.pc;
                        continue;
                    }
                    // Logical not in place: 5 becomes 0 and 0 becomes 1. result gets the same
                    // value.
                    case 35: {
                        final byte variable = ScriptedActor.script[this.pc++];
                        this.result = ((this.getVariable(variable) == 0) ? 1 : 0);
                        this.setVariable(variable, this.result);
                        continue;
                    }
                    // Logical and or or of a variable with an operand, stored back as 1 or 0. The
                    // operand is read before the test, so pc ends in the same place whichever way
                    // the test goes.
                    case 36: {
                        final byte variable = ScriptedActor.script[this.pc++];
                        this.result = ((this.readByte() != 0 && this.getVariable(variable) != 0) ? 1 : 0);
                        this.setVariable(variable, this.result);
                        continue;
                    }
                    case 37: {
                        final byte variable = ScriptedActor.script[this.pc++];
                        this.result = ((this.readByte() != 0 || this.getVariable(variable) != 0) ? 1 : 0);
                        this.setVariable(variable, this.result);
                        continue;
                    }
                    case 39: {
                        // jump table over the range [low, high]
                        final int value = this.readByte();
                        final int low = this.readShort();
                        final int high = this.readShort();
                        final int base = this.pc;
                        if (value >= low && value <= high) {
                            this.pc += 2 + (value - low) * 2;
                            this.pc = base + this.readShort();
                            this.jumpTarget = this.pc;
                            continue;
                        }
                        this.pc = base + this.readShort();
                        continue;
                    }
                    case 40: {
                        // lookup of value/offset pairs
                        final int value = this.readByte();
                        final int count = this.readShort();
                        final int base = this.pc;
                        for (int i = 0; i < count; ++i) {
                            if (value == this.readShort()) {
                                this.pc = base + this.readShort();
                                this.jumpTarget = this.pc;
                                break;
                            }
                            this.pc += 2;
                        }
                        continue;
                    }
                    // Extended instruction: the next byte, read unsigned, selects one of the
                    // sub-opcodes below. The operand mask read above still applies to their
                    // operands.
                    case 63: {
                        ScriptedActor.opcode = (short)(ScriptedActor.script[this.pc++] & 0xFF);
                        switch (ScriptedActor.opcode) {
                            case 0: {
                                // The sound number is read even when sound is off, so pc stays
                                // aligned. The player is created on first use.
                                final int sound = this.readByte();
                                if (!CGame.soundEnabled) {
                                    continue;
                                }
                                if (CGame.soundPlayer == null) {
                                    CGame.soundPlayer = new SoundPlayer();
                                }
                                CGame.soundPlayer.trigger(sound);
                                continue;
                            }
                            // Spawns an object at the given address and selects it as currentObj.
                            case 1: {
                                this.spawnObject(this.readUnsignedShort(), 0);
                                continue;
                            }
                            // Loads another level and yields. The new object 0 then runs the new
                            // script from offset 0, and this object is no longer in the object
                            // table.
                            case 2: {
                                this.loadLevel(this.readByte(), this.objectId);
                                return false;
                            }
                            // Only names are stored here; the images change on the next loadLevel,
                            // and forceRedraw is raised for it.
                            case 3: {
                                ScriptedActor.overlayImageName = this.readString();
                                forceRedraw = true;
                                continue;
                            }
                            case 4: {
                                ScriptedActor.baseImageName = this.readString();
                                forceRedraw = true;
                                continue;
                            }
                            // Stops the game and ends this object.
                            case 5: {
                                CGame.gameActive = false;
                                return true;
                            }
                            // Spawns with timer set to seconds * 1000, which places the new object
                            // late in the order, and requests a full sort this frame.
                            case 6: {
                                final int seconds = this.readByte();
                                this.spawnObject(this.readUnsignedShort(), seconds * 1000);
                                ScriptedActor.sortPasses = 1000;
                                continue;
                            }
                            case 7: {
                                this.snapToTile();
                                continue;
                            }
                            case 8: {
                                ScriptedActor.spriteSetName = this.readString();
                                continue;
                            }
                            case 9: {
                                this.result = this.checkCollision(this.readByte());
                                continue;
                            }
                            // Stores the position in steps, not whole cells (see fineXToCell).
                            case 11: {
                                this.setVariable(ScriptedActor.script[this.pc++], this.fineXToCell(this.fineX));
                                continue;
                            }
                            case 12: {
                                this.setVariable(ScriptedActor.script[this.pc++], this.fineYToCell(this.fineY));
                                continue;
                            }
                            case 13: {
                                trackMode = ScriptedActor.script[this.pc++];
                                continue;
                            }
                            // Reads a signed byte from a data table inside the script, at address
                            // + offset.
                            case 15: {
                                final byte variable = ScriptedActor.script[this.pc++];
                                final int address = this.readUnsignedShort();
                                final int offset = this.readByte();
                                this.setVariable(variable, ScriptedActor.script[address + offset]);
                                continue;
                            }
                            case 17: {
                                this.setVariable(ScriptedActor.script[this.pc++], this.result);
                                continue;
                            }
                            case 18: {
                                this.range = (byte)this.readByte();
                                continue;
                            }
                            // Switches placement mode and cell size, and any non-zero mode
                            // disables culling. Modes 1-3 split the view into an 8, 16 or 15 cell
                            // grid and centre it; viewWidth 180 in mode 1 gives cellW 22 and
                            // offsetX 2. Modes 4-6 keep the tile size, centre one tile
                            // horizontally, and put its top half a tile above the view, at
                            // mid-view, or half a tile above the bottom.
                            case 19: {
                                this.mode = (byte)this.readByte();
                                if (this.mode != 0) {
                                    this.range = -1;
                                }
                                switch (this.mode) {
                                    case 0: {
                                        this.cellW = (short)tileW;
                                        this.cellH = (short)tileH;
                                        this.offsetX = 0;
                                        this.offsetY = 0;
                                        break;
                                    }
                                    case 1: {
                                        this.cellW = (short)(viewWidth >> 3);
                                        this.cellH = (short)(viewHeight >> 3);
                                        this.offsetX = (short)(viewWidth - (this.cellW << 3) >> 1);
                                        this.offsetY = (short)(viewHeight - (this.cellH << 3) >> 1);
                                        break;
                                    }
                                    case 2: {
                                        this.cellW = (short)(viewWidth >> 4);
                                        this.cellH = (short)(viewHeight >> 4);
                                        this.offsetX = (short)(viewWidth - (this.cellW << 4) >> 1);
                                        this.offsetY = (short)(viewHeight - (this.cellH << 4) >> 1);
                                        break;
                                    }
                                    case 3: {
                                        this.cellW = (short)(viewWidth / 15);
                                        this.cellH = (short)(viewHeight / 15);
                                        this.offsetX = (short)(viewWidth - this.cellW * 15 >> 1);
                                        this.offsetY = (short)(viewHeight - this.cellH * 15 >> 1);
                                        break;
                                    }
                                    case 4: {
                                        this.cellW = (short)tileW;
                                        this.cellH = (short)tileH;
                                        this.offsetX = (short)(viewWidth - tileW >> 1);
                                        this.offsetY = (short)(-tileH >> 1);
                                        break;
                                    }
                                    case 5: {
                                        this.cellW = (short)tileW;
                                        this.cellH = (short)tileH;
                                        this.offsetX = (short)(viewWidth - tileW >> 1);
                                        this.offsetY = (short)(viewHeight - tileH >> 1);
                                        break;
                                    }
                                    case 6: {
                                        this.cellW = (short)tileW;
                                        this.cellH = (short)tileH;
                                        this.offsetX = (short)(viewWidth - tileW >> 1);
                                        this.offsetY = (short)(viewHeight - (tileH >> 1));
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                // Later opcodes in this call use the new cell size.
                                gridW = this.cellW;
                                gridH = this.cellH;
                                continue;
                            }
                            // Text numbers in the script are offset by 2 from the index GameBase
                            // uses.
                            case 20: {
                                final int textIndex = this.readByte() - 2;
                                this.queueText(3, this.readByte(), this.readByte(), textIndex, -32768);
                                continue;
                            }
                            case 21: {
                                final int textIndex = this.readByte() - 2;
                                final int style = this.readByte();
                                this.queueText(4, this.readByte(), this.readByte(), textIndex, style);
                                continue;
                            }
                            case 22: {
                                final int style = this.readByte();
                                // Two operands are packed into one value, with the second shifted
                                // left 4 bits: 3 and 5 give 0x53.
                                final int packed = this.readByte() | this.readByte() << 4;
                                this.queueText(5, this.readByte(), this.readByte(), packed, style);
                                continue;
                            }
                            case 23: {
                                // Random value from 0 to bound - 1; the sign bit is masked off
                                // before the remainder. A bound of zero throws
                                // ArithmeticException, which the handler at the end of execute
                                // catches.
                                this.setVariable(ScriptedActor.script[this.pc++], (ScriptedActor.random.nextInt() & Integer.MAX_VALUE) % this.readByte());
                                continue;
                            }
                            case 25: {
                                // Stores the tile column in both result and the variable.
                                this.setVariable(ScriptedActor.script[this.pc++], this.result = this.tileX);
                                continue;
                            }
                            case 26: {
                                this.setVariable(ScriptedActor.script[this.pc++], this.result = this.tileY);
                                continue;
                            }
                            // Only shape kind 0 is handled. It draws type 8 from sizes given in
                            // steps and converted to pixels, and a zero size clears the shape
                            // state.
                            case 27: {
                                switch (ScriptedActor.script[this.pc++]) {
                                    case 0: {
                                        this.queueShape((short)8, (short)(this.toFineX(this.readShort()) >> 7), (short)(this.toFineY(this.readShort()) >> 7), (short)this.readShort(), (short)this.readShort());
                                        continue;
                                    }
                                    default: {
                                        continue;
                                    }
                                }
                            }
                            case 28: {
                                // Only the low 8 bits of each colour channel are kept.
                                GameBase.red = (short)(this.readByte() & 0xFF);
                                GameBase.green = (short)(this.readByte() & 0xFF);
                                GameBase.blue = (short)(this.readByte() & 0xFF);
                                continue;
                            }
                            // Kind 0 draws shape type 7, and any other kind draws type 6.
                            case 29: {
                                final int kind = this.readShort();
                                final int width = this.toFineX(this.readShort()) >> 7;
                                final int height = this.toFineY(this.readShort()) >> 7;
                                final int alignX = this.readShort();
                                final int alignY = this.readShort();
                                int type;
                                if (kind == 0) {
                                    type = 7;
                                }
                                else {
                                    type = 6;
                                }
                                this.queueShape((short)type, (short)width, (short)height, (short)alignX, (short)alignY);
                                continue;
                            }
                            // Gets and sets currentObj through a variable, so scripts can hold
                            // references to other objects.
                            case 32: {
                                this.setVariable(ScriptedActor.script[this.pc++], this.currentObj);
                                continue;
                            }
                            case 33: {
                                this.currentObj = (short)this.getVariable(ScriptedActor.script[this.pc++]);
                                continue;
                            }
                            case 35: {
                                GameCanvas.clearFlags();
                                continue;
                            }
                            case 38: {
                                this.result = (saveGame() ? 1 : 0);
                                continue;
                            }
                            case 39: {
                                this.result = (loadGame() ? 1 : 0);
                                continue;
                            }
                            // Reads 16-bit slot n of saveData from bytes 2n and 2n+1,
                            // little-endian with a signed high byte: 0x2C 0x01 give 300.
                            case 40: {
                                final byte variable = ScriptedActor.script[this.pc++];
                                final int slot = this.readByte() * 2;
                                this.setVariable(variable, (ScriptedActor.saveData[slot] & 0xFF) + (ScriptedActor.saveData[slot + 1] << 8));
                                continue;
                            }
                            // Writes a value to slot n in the same layout; bits above 16 are
                            // dropped.
                            case 41: {
                                final int value = this.readByte();
                                int slot = this.readByte() * 2;
                                ScriptedActor.saveData[slot++] = (byte)value;
                                ScriptedActor.saveData[slot] = (byte)(value >> 8);
                                continue;
                            }
                            case 42: {
                                final byte variable = ScriptedActor.script[this.pc++];
                                this.setVariable(variable, this.getVariable(variable) * this.readByte());
                                continue;
                            }
                            // Division truncating toward zero; a zero divisor leaves the variable
                            // unchanged.
                            case 43: {
                                final byte variable = ScriptedActor.script[this.pc++];
                                final int divisor = this.readByte();
                                if (divisor == 0) {
                                    continue;
                                }
                                this.setVariable(variable, this.getVariable(variable) / divisor);
                                continue;
                            }
                            // 0 turns sound off and stops anything playing; any other value turns
                            // sound back on.
                            case 45: {
                                if (this.readByte() == 0) {
                                    if (CGame.soundPlayer != null) {
                                        CGame.soundPlayer.stopAll();
                                    }
                                    CGame.soundEnabled = false;
                                    continue;
                                }
                                CGame.soundEnabled = true;
                                continue;
                            }
                            // Range of tile rows covering the view, with one row of margin on each
                            // side. Example: cameraY 40, viewHeight 208 and tileH 16 give rows 1
                            // to 16.
                            case 50: {
                                final byte firstRow = ScriptedActor.script[this.pc++];
                                final byte lastRow = ScriptedActor.script[this.pc++];
                                this.setVariable(firstRow, cameraY / tileH - 1);
                                this.setVariable(lastRow, (cameraY + viewHeight) / tileH + 1);
                                continue;
                            }
                            // Same as the row range, for tile columns across viewWidth.
                            case 51: {
                                final byte firstColumn = ScriptedActor.script[this.pc++];
                                final byte lastColumn = ScriptedActor.script[this.pc++];
                                this.setVariable(firstColumn, cameraX / tileW - 1);
                                this.setVariable(lastColumn, (cameraX + viewWidth) / tileW + 1);
                                continue;
                            }
                            case 59: {
                                // Camera bounds are kept in fine units and pulled inward by the
                                // margins. Example for the right bound: tile 10 with tileW 16 and
                                // marginX 8 gives 152 << 7.
                                boundLeft = this.readByte() * tileW + marginX << 7;
                                continue;
                            }
                            case 60: {
                                boundRight = this.readByte() * tileW - marginX << 7;
                                continue;
                            }
                            case 61: {
                                boundTop = this.readByte() * tileH + marginY << 7;
                                continue;
                            }
                            case 62: {
                                boundBottom = this.readByte() * tileH - marginY << 7;
                                continue;
                            }
                            // Sprite overlay name; "*" turns the overlay off for the next load.
                            case 63: {
                                ScriptedActor.overlayName = this.readString();
                                if (ScriptedActor.overlayName.equals("*")) {
                                    useSpriteOverlay = false;
                                    continue;
                                }
                                useSpriteOverlay = true;
                                continue;
                            }
                            // Sprite sheet name. "*" drops the image and turns sprites off at
                            // once; any other name loads on the next loadLevel.
                            case 64: {
                                ScriptedActor.spriteName = this.readString();
                                if (ScriptedActor.spriteName.equals("*")) {
                                    spriteImage = null;
                                    hasSprites = false;
                                    continue;
                                }
                                forceRedraw = true;
                                hasSprites = true;
                                continue;
                            }
                            // Jumps the camera to tile (column, row). The target is clamped, the
                            // velocity cleared and the integer camera position set at once.
                            case 65: {
                                final int column = this.readByte();
                                final int row = this.readByte();
                                targetX = column * tileW << 7;
                                targetY = row * tileH << 7;
                                clampTarget();
                                cameraFineX = targetX;
                                cameraFineY = targetY;
                                cameraVelX = 0;
                                cameraVelY = 0;
                                cameraX = cameraFineX - cameraOffsetX >> 7;
                                cameraY = cameraFineY - cameraOffsetY >> 7;
                                cameraReady = true;
                                ScriptedActor.cameraMoved = true;
                                continue;
                            }
                            // Overlap test against targetObj using this object's bounds,
                            // optionally after switching frame. A hit sets result to 1 and
                            // currentObj to the target; otherwise currentObj becomes -1. Touching
                            // edges count as overlap.
                            case 68: {
                                final int frameIndex = this.readByte();
                                if (frameIndex != -1) {
                                    this.setFrame((short)frameIndex);
                                }
                                this.result = 0;
                                this.currentObj = -1;
                                if (ScriptedActor.objects[this.targetObj] != null && !ScriptedActor.objects[this.targetObj].dead && ScriptedActor.objects[this.targetObj].left <= this.right && ScriptedActor.objects[this.targetObj].right >= this.left && ScriptedActor.objects[this.targetObj].top <= this.bottom && ScriptedActor.objects[this.targetObj].bottom >= this.top) {
                                    this.result = 1;
                                    this.currentObj = this.targetObj;
                                }
                                continue;
                            }
                            // Reads entry n of a table of 16-bit little-endian values at address,
                            // with a signed high byte.
                            case 69: {
                                final byte variable = ScriptedActor.script[this.pc++];
                                final int address = this.readUnsignedShort();
                                final int offset = this.readByte() << 1;
                                this.setVariable(variable, (ScriptedActor.script[address + offset] & 0xFF) + (ScriptedActor.script[address + offset + 1] << 8));
                                continue;
                            }
                            // 32-bit version of the table read, taking entry n at address + 4n.
                            case 70: {
                                final byte variable = ScriptedActor.script[this.pc++];
                                final int address = this.readUnsignedShort();
                                final int offset = this.readByte() << 2;
                                this.setVariable(variable, (ScriptedActor.script[address + offset] & 0xFF) + ((ScriptedActor.script[address + offset + 1] & 0xFF) << 8) + ((ScriptedActor.script[address + offset + 2] & 0xFF) << 16) + (ScriptedActor.script[address + offset + 3] << 24));
                                continue;
                            }
                            // Bitwise and, or and left shift of a variable by an operand. The and
                            // and or forms also copy the result into result.
                            case 72: {
                                final byte variable = ScriptedActor.script[this.pc++];
                                this.result = (this.getVariable(variable) & this.readByte());
                                this.setVariable(variable, this.result);
                                continue;
                            }
                            case 73: {
                                final byte variable = ScriptedActor.script[this.pc++];
                                this.result = (this.getVariable(variable) | this.readByte());
                                this.setVariable(variable, this.result);
                                continue;
                            }
                            case 74: {
                                final byte variable = ScriptedActor.script[this.pc++];
                                this.setVariable(variable, this.getVariable(variable) << this.readByte());
                                continue;
                            }
                            case 76: {
                                this.targetObj = (short)this.getVariable(ScriptedActor.script[this.pc++]);
                                continue;
                            }
                            case 78: {
                                ScriptedActor.tileSetName = this.readString();
                                continue;
                            }
                            // Adds sort passes; the operand is taken as an unsigned byte, and a
                            // total above 99 sorts fully.
                            case 79: {
                                ScriptedActor.sortPasses += this.readByte() & 0xFF;
                                continue;
                            }
                            case 81: {
                                this.result = this.visible;
                                continue;
                            }
                            // Camera follow toward this object's clamped position. In track mode
                            // 1, a target within the follow range with no redraw pending only
                            // updates the fine camera target. A larger jump, or a pending redraw,
                            // moves the camera at once and forces a redraw. In other modes only
                            // cameraReady is set.
                            case 82: {
                                targetX = this.worldX << 7;
                                targetY = this.worldY << 7;
                                clampTarget();
                                if (trackMode == 1) {
                                    if (Math.abs(cameraFineX - targetX) <= followRangeX << 7 && Math.abs(cameraFineY - targetY) <= followRangeY << 7 && !forceRedraw) {
                                        cameraFineX = targetX;
                                        cameraFineY = targetY;
                                    }
                                    else {
                                        cameraFineX = targetX;
                                        cameraFineY = targetY;
                                        cameraX = cameraFineX - cameraOffsetX >> 7;
                                        cameraY = cameraFineY - cameraOffsetY >> 7;
                                        ScriptedActor.cameraMoved = true;
                                        forceRedraw = true;
                                    }
                                }
                                cameraReady = true;
                                continue;
                            }
                            case 83: {
                                final byte variable = ScriptedActor.script[this.pc++];
                                this.setVariable(variable, Math.abs(this.getVariable(variable)));
                                continue;
                            }
                            // Places the object at step coordinates and rebuilds its cell position
                            // on the current grid. Example: 40 steps with cellW 16 give worldX 10,
                            // tileX 0 and subX 10.
                            case 89: {
                                this.frame = -1;
                                this.fineX = this.toFineX(this.readShort());
                                this.fineY = this.toFineY(this.readShort());
                                this.worldX = (short)(this.fineX >> 7);
                                this.worldY = (short)(this.fineY >> 7);
                                this.tileX = (short)(this.worldX / gridW);
                                this.tileY = (short)(this.worldY / gridH);
                                this.subX = (short)(this.worldX - this.tileX * gridW);
                                this.subY = (short)(this.worldY - this.tileY * gridH);
                                this.updateTile();
                                continue;
                            }
                            case 90: {
                                ScriptedActor.spriteMapName = this.readString();
                                continue;
                            }
                            case 91: {
                                this.result = GameCanvas.lastKeyGroup;
                                this.setVariable(ScriptedActor.script[this.pc++], this.result);
                                continue;
                            }
                            case 92: {
                                // The timer is set in units of 1000 and used as a sort bias.
                                this.timer = this.readByte() * 1000;
                                continue;
                            }
                            case 93: {
                                final byte widthVar = ScriptedActor.script[this.pc++];
                                final byte heightVar = ScriptedActor.script[this.pc++];
                                this.setVariable(widthVar, mapWidth);
                                this.setVariable(heightVar, mapHeight);
                                continue;
                            }
                            // Writes a value into the collision map at (column, row); writes
                            // outside the map are ignored.
                            case 94: {
                                int column = this.readByte();
                                int row = this.readByte();
                                final int value = this.readByte();
                                if (this.mode != 0) {
                                    // screen-fixed objects address the map relative to the camera, rounding half cells up
                                    final int halfColumns = (cameraX + this.offsetX << 1) / gridW;
                                    column += halfColumns >> 1;
                                    // Example: cameraX + offsetX of 40 with gridW 16 gives
                                    // halfColumns 5, so the column grows by 2, plus 1 more for the
                                    // odd half cell.
                                    if ((halfColumns & 0x1) == 0x1) {
                                        ++column;
                                    }
                                    final int halfRows = (cameraY + this.offsetY << 1) / gridH;
                                    row += halfRows >> 1;
                                    if ((halfRows & 0x1) == 0x1) {
                                        ++row;
                                    }
                                }
                                final int cell = column + row * mapCols;
                                if (cell < mapSize && cell >= 0) {
                                    collisionMap[cell] = (byte)value;
                                }
                                continue;
                            }
                            // Y of currentObj in steps. The variable byte is consumed before the
                            // lookup can fail, so pc stays aligned, and a missing object leaves
                            // the variable untouched.
                            case 96: {
                                try {
                                    this.setVariable(ScriptedActor.script[this.pc++], this.fineYToCell(ScriptedActor.objects[this.currentObj].fineY));
                                    continue;
                                }
                                catch (Exception ex) {
                                    continue;
                                }
                            }
                            // Finds an object whose local 0 is 7 and whose box spans the probe
                            // row. One that covers the probe point wins at once; otherwise the
                            // nearest whose worldX lies ahead in the given direction within reach
                            // is taken. Every column between them on the probe row is then
                            // checked, and a value of 64 or more clears the match. result and
                            // currentObj get the index or -1.
                            case 98: {
                                this.result = -1;
                                final int dx = this.toFineX(this.readByte()) >> 7;
                                final int dy = this.toFineY(this.readByte()) >> 7;
                                final int direction = this.readByte();
                                int reach = this.toFineX(this.readByte()) >> 7;
                                final int probeX = dx + this.worldX;
                                final int probeY = dy + this.worldY;
                                if (reach == 0) {
                                    reach = 1;
                                }
                                // Starting at 32768 times the direction puts the initial best
                                // beyond any short coordinate on that side.
                                int nearestX = 32768 * direction;
                                for (int i = 0; i < 33; ++i) {
                                    if (ScriptedActor.objects[i] != null && ScriptedActor.objects[i].localVars[0] == 7 && ScriptedActor.objects[i].bottom > probeY && ScriptedActor.objects[i].top <= probeY) {
                                        if (ScriptedActor.objects[i].left <= probeX && ScriptedActor.objects[i].right >= probeX) {
                                            this.result = i;
                                            this.currentObj = (short)i;
                                            nearestX = probeX;
                                            break;
                                        }
                                        if (direction > 0) {
                                            if (probeX <= ScriptedActor.objects[i].worldX && nearestX > ScriptedActor.objects[i].worldX && ScriptedActor.objects[i].worldX - probeX < reach) {
                                                nearestX = ScriptedActor.objects[i].worldX;
                                                this.result = i;
                                            }
                                        }
                                        else if (probeX >= ScriptedActor.objects[i].worldX && nearestX < ScriptedActor.objects[i].worldX && ScriptedActor.objects[i].worldX - probeX > -reach) {
                                            nearestX = ScriptedActor.objects[i].worldX;
                                            this.result = i;
                                        }
                                    }
                                }
                                if (this.result > -1) {
                                    final int startColumn = probeX / gridW;
                                    final int row = probeY / gridH;
                                    final int endColumn = nearestX / gridW;
                                    if (endColumn < 0 || endColumn >= mapCols) {
                                        this.result = -1;
                                        continue;
                                    }
                                    // line of sight is blocked by any solid tile in between
                                    for (int column = startColumn; column != endColumn; column += direction) {
                                        if (collisionMap[column + row * mapCols] >= 64) {
                                            this.result = -1;
                                            break;
                                        }
                                    }
                                }
                                this.currentObj = (short)this.result;
                                continue;
                            }
                            // Line-of-sight test from the row above this object toward object
                            // first, where object second can block the line. Objects whose local 0
                            // is 0 are aimed one row higher. result is first when the path is
                            // clear, second when the walk reaches that object, and -1 when a solid
                            // tile or the map top blocks it or the line is steeper than 45
                            // degrees.
                            case 99: {
                                final int first = this.readByte();
                                final int second = this.readByte();
                                final int dx = ScriptedActor.objects[first].tileX - this.tileX;
                                int dy = ScriptedActor.objects[first].tileY - (this.tileY - 1);
                                final short secondX = ScriptedActor.objects[second].tileX;
                                int secondY = ScriptedActor.objects[second].tileY;
                                if (ScriptedActor.objects[first].localVars[0] == 0) {
                                    --dy;
                                }
                                if (ScriptedActor.objects[second].localVars[0] == 0) {
                                    --secondY;
                                }
                                this.result = first;
                                if (dx == 0 && dy == 0) {
                                    continue;
                                }
                                if (Math.abs(dx) >= Math.abs(dy)) {
                                    // walk the line towards the first object; the second one may block it
                                    int row = this.tileY - 1;
                                    final int step = (dx < 0) ? -1 : 1;
                                    // Fixed-point slope with 128 per row: dx 4 and dy 2 give slope
                                    // 64, so the row changes every second column.
                                    final int slope = 128 * dy / Math.abs(dx);
                                    int error = 0;
                                    for (int column = this.tileX; column != ScriptedActor.objects[first].tileX; column += step) {
                                        if (collisionMap[column + row * mapCols] >= 64) {
                                            this.result = -1;
                                            break;
                                        }
                                        if (column == secondX && row == secondY) {
                                            this.result = second;
                                            break;
                                        }
                                        error += slope;
                                        if (error >= 128) {
                                            ++row;
                                            error -= 128;
                                        }
                                        else if (error <= -128) {
                                            --row;
                                            error += 128;
                                        }
                                        if (row < 0) {
                                            this.result = -1;
                                            break;
                                        }
                                        if (collisionMap[column + row * mapCols] >= 64) {
                                            this.result = -1;
                                            break;
                                        }
                                        if (column == secondX && row == secondY) {
                                            this.result = second;
                                            break;
                                        }
                                    }
                                    continue;
                                }
                                this.result = -1;
                                continue;
                            }
                            // Stores the view size in pixels into two variables.
                            case 102: {
                                final byte widthVar = ScriptedActor.script[this.pc++];
                                final byte heightVar = ScriptedActor.script[this.pc++];
                                this.setVariable(widthVar, viewWidth);
                                this.setVariable(heightVar, viewHeight);
                                continue;
                            }
                            // Screen placement through placeAt; the anchor operand is read
                            // unsigned.
                            case 104: {
                                this.placeAt(this.readByte(), this.readByte(), this.readByte() & 0xFF);
                                continue;
                            }
                            case 105: {
                                final byte variable = ScriptedActor.script[this.pc++];
                                final int divisor = this.readByte();
                                if (divisor == 0) {
                                    continue;
                                }
                                this.setVariable(variable, this.getVariable(variable) % divisor);
                                continue;
                            }
                            // Horizontal step with a wall check. The edge of the box that leads
                            // the move is tested at the new position, at the box's vertical
                            // middle. A value below 64 moves the object and sets result 0;
                            // otherwise the object stays and result holds the blocking value.
                            case 107: {
                                this.setFrame((short)this.readByte());
                                final int steps = this.readByte();
                                final int delta = this.toFineX(steps);
                                final short nextX = (short)(this.fineX + delta >> 7);
                                short edgeX;
                                if (delta < 0) {
                                    edgeX = (short)(nextX + (short)(this.left - this.worldX));
                                }
                                else {
                                    edgeX = (short)(nextX + (short)(this.right - this.worldX));
                                }
                                final int tile = this.tileAt(edgeX, this.top + this.bottom >> 1);
                                if (tile < 64) {
                                    this.move(steps, 0);
                                    this.result = 0;
                                    continue;
                                }
                                this.result = tile;
                                continue;
                            }
                            // Text size converted to steps. Example: a 32-pixel-wide text with
                            // cellW 16 gives 4096 >> 1 = 2048, and 2048 / 16 = 128 steps, two
                            // cells.
                            case 133: {
                                final int textIndex = this.readByte() - 2;
                                final byte widthVar = ScriptedActor.script[this.pc++];
                                final byte heightVar = ScriptedActor.script[this.pc++];
                                this.setVariable(widthVar, this.fineXToCell(GameBase.textWidth(textIndex) << 7));
                                this.setVariable(heightVar, this.fineYToCell(GameBase.textHeight(textIndex) << 7));
                                continue;
                            }
                            case 135: {
                                this.playAnimation(false);
                                continue;
                            }
                            // Creates an effect that copies this object's frame, bounds and
                            // position, with a duration in units of 1000. A free effect slot is
                            // reused; a new one is added only while fewer than 20 exist, otherwise
                            // nothing happens.
                            case 139: {
                                final int frameIndex = this.readByte();
                                final int duration = this.readByte();
                                int slot = -1;
                                this.setFrame((short)frameIndex);
                                for (int i = 0; i < ScriptedActor.effectCount; ++i) {
                                    if (ScriptedActor.effects[i] == null) {
                                        slot = i;
                                        break;
                                    }
                                }
                                if (slot == -1) {
                                    if (ScriptedActor.effectCount >= 20) {
                                        continue;
                                    }
                                    slot = ScriptedActor.effectCount;
                                    ScriptedActor.order[ScriptedActor.effectCount + ScriptedActor.objectCount] = -9999;
                                    ++ScriptedActor.effectCount;
                                }
                                ScriptedActor.effects[slot] = new GameObject(this.left, this.right, this.top, this.bottom, this.worldX, this.worldY, this.frame, (short)(duration * 1000));
                                this.scheduleObject(~slot);
                                continue;
                            }
                            case 164: {
                                // Marks a text slot as reset; the index is offset by 2 as for the
                                // other text opcodes.
                                GameBase.textStates[this.readShort() - 2] = -1;
                                continue;
                            }
                            case 165: {
                                // The width argument is given in cells and converted to pixels
                                // with this object's cell width.
                                this.result = GameBase.layoutText(this.readByte(), this.readByte() - 2, this.readByte() - 2, this.readByte() * this.cellW);
                                continue;
                            }
                            // Arithmetic right shift, which keeps the sign.
                            case 177: {
                                final byte variable = ScriptedActor.script[this.pc++];
                                this.setVariable(variable, this.getVariable(variable) >> this.readByte());
                                continue;
                            }
                            case 188: {
                                // the operand is skipped
                                ++this.pc;
                                continue;
                            }
                            // Writes a 16-bit value into the loaded script at entry n of a table.
                            // The change lasts until the script is read again, which loadLevel
                            // skips when the same level is loaded.
                            case 196: {
                                final byte variable = ScriptedActor.script[this.pc++];
                                final int address = this.readUnsignedShort();
                                final int offset = this.readByte() << 1;
                                final int value = this.getVariable(variable);
                                ScriptedActor.script[address + offset] = (byte)(value & 0xFF);
                                ScriptedActor.script[address + offset + 1] = (byte)(value >> 8);
                                continue;
                            }
                            // Conversions between pixels and steps: 199 and 200 turn pixels into
                            // steps, and 201 and 202 turn steps into pixels. Example with cellW
                            // 16: 4 pixels give 16 steps, and 16 steps give 4 pixels.
                            case 199: {
                                this.setVariable(ScriptedActor.script[this.pc++], (this.readByte() << 6) / this.cellW);
                                continue;
                            }
                            case 200: {
                                this.setVariable(ScriptedActor.script[this.pc++], (this.readByte() << 6) / this.cellH);
                                continue;
                            }
                            case 201: {
                                this.setVariable(ScriptedActor.script[this.pc++], this.readByte() * this.cellW >> 6);
                                continue;
                            }
                            case 202: {
                                this.setVariable(ScriptedActor.script[this.pc++], this.readByte() * this.cellH >> 6);
                                continue;
                            }
                            // Millisecond clock with the sign bit cleared, so result is never
                            // negative.
                            case 222: {
                                this.result = (int)(System.currentTimeMillis() & 0x7FFFFFFFL);
                                continue;
                            }
                            // Drops the newest return frame without jumping to it.
                            case 224: {
                                if (stackPointer > 0) {
                                    stackPointer -= 3;
                                }
                                continue;
                            }
                            // Conditional call on a release event, using the same tests as opcode
                            // 17.
                            case 227: {
                                final int event = this.readByte();
                                this.jumpTarget = this.readUnsignedShort();
                                if (event < 0) {
                                    if (GameCanvas.releasedFlags[-event] != 0 && GameCanvas.releasedFlags[-event] <= GameCanvas.frameCount) {
                                        continue;
                                    }
                                    this.pushReturn(this.objectId);
                                    continue;
                                }
                                if (GameCanvas.releasedFlags[event] != 0) {
                                    this.pushReturn(this.objectId);
                                    GameCanvas.releasedFlags[event] = 0;
                                }
                                continue;
                            }
                            case 229: {
                                ScriptedActor.textFileName = this.readString();
                                continue;
                            }
                            case 230: {
                                // Turns on the progress display for the next load or save;
                                // loadLevel, loadGame and saveGame turn it off when they finish.
                                GameBase.progressEnabled = true;
                                continue;
                            }
                            case 240: {
                                // the operand is skipped
                                ++this.pc;
                                continue;
                            }
                            // Unknown sub-opcodes are skipped without reading any operands.
                            default: {
                                continue;
                            }
                        }
                    }
                    // Unknown main opcodes are skipped the same way.
                    default: {
                        continue;
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any runtime error, such as an index outside script or a map, stops the game and ends
            // this object.
            CGame.gameActive = false;
            return true;
        }
    }
}
