import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine's statics: resources, the tile map, texts, the back buffer, the three draw lists,
 * the camera and the script machine's call stack. Numbers in files are low byte first.
 */
public class GameBase {
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean drawEnabled = true;
    public static boolean loading;
    public static boolean busy;
    public static int progressValue;
    public static boolean progressEnabled;
    public static boolean forceRedraw;
    public static boolean needsRepaint;
    public static Image backBuffer;
    // A rectangle of the screen that sprites keep out of (SpriteSet.drawFrame); empty by default.
    public static short viewLeft;
    public static short viewRight;
    public static short viewTop;
    public static short viewBottom;
    public static short red;
    public static short green;
    public static short blue;
    // The rectangle kept by the last shape of type 8.
    public static int shapeX;
    public static int shapeY;
    public static int shapeW;
    public static int shapeH;

    public static byte[][] texts;
    public static int[] textStates;
    public static BitmapFont[] fonts;
    public static byte charSpacing = 1;

    public static byte[] collisionMap;
    private static byte[] mapTiles;
    private static byte[] spriteTiles;
    public static int mapCols;
    public static int mapRows;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static int tileW;
    public static int tileH;
    public static Image tileImage;
    public static int tileColumns;
    public static Image overlayImage;
    public static int overlayColumns;
    public static int overlayTileCount;
    public static Image spriteImage;
    public static int spriteColumns;
    public static boolean hasSprites;
    public static boolean useSpriteOverlay;
    public static boolean tilesDisabled;

    public static int cameraX;
    public static int cameraY;
    public static int cameraFineX;
    public static int cameraFineY;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int cameraVelX;
    public static int cameraVelY;
    public static int targetX;
    public static int targetY;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    public static int marginX;
    public static int marginY;
    public static int followRangeX;
    public static int followRangeY;
    public static int trackMode;
    public static boolean cameraReady;

    public static int activeIndex = -1;
    public static byte[] stack = new byte[96];
    public static int stackPointer;

    public static byte[] actionFlags;
    public static int selectedSprite;

    // A draw list entry: kind (0 sprite, 3 to 5 text, 6 to 8 shape), x, y, world, then four
    // values of the kind. A world entry holds map pixels until updateLayers sets it on screen.
    private static final int ENTRY = 8;
    private static int[][] layers;
    private static int[] layerCounts;
    private static int activeLayer;
    private static int paintLayer;

    public static InputStream openResource(String name) {
        return GameBase.class.getResourceAsStream(name);
    }

    /** The whole resource. No caller asks for anything but the plain bytes (flag false). */
    public static byte[] readResource(String name, boolean flag) throws IOException {
        InputStream in = openResource(name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static int readNumber(InputStream in, int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            // Low byte first: the bytes 0x34, 0x12 read as two make 0x1234. With four bytes, a top
            // byte of 128 or more gives a negative int.
            value |= b << (i * 8);
        }
        return value;
    }

    public static int readInt(InputStream in) throws IOException {
        return readNumber(in, 4);
    }

    /** A script's size: 24 bits, as the offsets in the script table. */
    public static int readSize(InputStream in) throws IOException {
        return readNumber(in, 3);
    }

    /** A name of one-byte characters after a length of n bytes. */
    public static String readName(InputStream in, int n) throws IOException {
        // The n-byte length is low byte first, and ISO-8859-1 turns each byte into one char.
        byte[] name = new byte[readNumber(in, n)];
        readFully(in, name, 0, name.length);
        return new String(name, "ISO-8859-1");
    }

    public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    /** The image at path, drawn over the image under when one is given; null when it fails. */
    public static Image loadImage(String path, String under) {
        try {
            Image image = Image.createImage(path);
            if (under == null) {
                return image;
            }
            Image base = Image.createImage(under);
            // The result takes the size of the image at path. Any part of under outside it is cut
            // off, and transparent pixels of the top image let under show through.
            Image both = Image.createImage(image.getWidth(), image.getHeight());
            Graphics g = both.getGraphics();
            g.drawImage(base, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            return both;
        } catch (Exception e) {
            return null;
        }
    }

    /** One text a line of the file, in one-byte characters; every text starts laid out afresh. */
    public static void loadTexts(String file) {
        try {
            byte[] data = readResource("/" + file, false);
            int lines = lineCount(data, data.length);
            texts = new byte[lines][];
            textStates = new int[lines];
            for (int i = 0, start = 0; i < lines; i++) {
                int end = lineEnd(data, start, data.length);
                // A line ending in "\r\n" loses its '\r'. A file ending in a newline gets a last,
                // empty text, since lineCount counts newlines plus one.
                int length = end > start && data[end - 1] == '\r' ? end - start - 1 : end - start;
                texts[i] = new byte[length];
                System.arraycopy(data, start, texts[i], 0, length);
                textStates[i] = -1;
                start = end + 1;
            }
        } catch (Exception e) {
            // On any failure there are no texts, and the index checks in paintText and textWidth
            // then return early.
            texts = new byte[0][];
            textStates = new int[0];
        }
    }

    /**
     * Reads map number n of "/name.map". A map is a tile width and height (a byte each), columns
     * and rows (an int each), a tile number a cell, then a collision value a cell. Kind 0 is the
     * tile set's map; kind 1 is the sprite layer, whose tile numbers are drawn from spriteImage
     * (0: none).
     */
    public static boolean loadMap(String name, int kind, int n) {
        try {
            InputStream in = openResource("/" + name + ".map");
            int w;
            int h;
            int cols;
            int rows;
            while (true) {
                w = in.read();
                h = in.read();
                cols = readInt(in);
                rows = readInt(in);
                // n 0 takes the first map. An n past the last map reaches the end of the file,
                // where a read fails and this returns false.
                if (n-- == 0) {
                    break;
                }
                // Each cell holds a tile byte and a collision byte, so a 10 by 5 map before the
                // wanted one skips 100 bytes.
                in.skip(2L * cols * rows);
            }
            byte[] tiles = new byte[cols * rows];
            readFully(in, tiles, 0, tiles.length);
            // The sprite layer has no collision values of its own and leaves the tile size and map
            // dimensions as they were.
            if (kind == 1) {
                spriteTiles = tiles;
            } else {
                tileW = w;
                tileH = h;
                mapCols = mapWidth = cols;
                mapRows = mapHeight = rows;
                mapTiles = tiles;
                collisionMap = new byte[tiles.length];
                readFully(in, collisionMap, 0, collisionMap.length);
            }
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets what follows from the map's size: without tiles an open map; the camera keeps half a
     * view from each edge and follows within half a view.
     */
    public static void setupMap() {
        mapSize = mapCols * mapRows;
        if (tilesDisabled) {
            // Without tiles, every cell gets collision value 0 and nothing is drawn from mapTiles.
            collisionMap = new byte[mapSize];
            mapTiles = null;
        }
        marginX = viewWidth >> 1;
        marginY = viewHeight >> 1;
        followRangeX = marginX;
        followRangeY = marginY;
        // Fine values are 128ths of a pixel. The offset turns the fine centre into the left or top
        // edge that the camera shows.
        cameraOffsetX = marginX << 7;
        cameraOffsetY = marginY << 7;
        boundLeft = marginX << 7;
        // Shift binds looser than minus, so this is (map pixels - margin) << 7. A 40-column map of
        // 16-pixel tiles with a 240-pixel view gives (640 - 120) << 7, and a centre at that bound
        // puts cameraX at 400.
        boundRight = mapWidth * tileW - marginX << 7;
        boundTop = marginY << 7;
        boundBottom = mapHeight * tileH - marginY << 7;
    }

    /** Frees what was drawn from the sprite set being replaced: the queued entries. */
    public static void releaseAll() {
        if (layerCounts != null) {
            for (int i = 0; i < layerCounts.length; i++) {
                layerCounts[i] = 0;
            }
        }
        System.gc();
    }

    public static void createBackBuffer() {
        backBuffer = Image.createImage(viewWidth, viewHeight);
        // A new mutable MIDP image starts white; this makes the view start black.
        clearBackBuffer();
    }

    public static void clearBackBuffer() {
        Graphics g = backBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
    }

    /** Draws the tiles under the camera, then the sprite layer, into the back buffer. */
    public static void refreshBackground() {
        // This is cleared first, so an owed redraw is dropped even when there is no back buffer
        // yet.
        forceRedraw = false;
        if (backBuffer == null) {
            return;
        }
        clearBackBuffer();
        Graphics g = backBuffer.getGraphics();
        if (tilesDisabled || tileW <= 0 || tileH <= 0) {
            return;
        }
        // The max keeps a camera left of or above the map at the first column or row.
        int firstCol = Math.max(0, cameraX / tileW);
        int firstRow = Math.max(0, cameraY / tileH);
        // The last column is the one holding the view's right edge, so a partly shown tile is
        // drawn too.
        int lastCol = Math.min(mapCols - 1, (cameraX + viewWidth) / tileW);
        int lastRow = Math.min(mapRows - 1, (cameraY + viewHeight) / tileH);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int cell = col + row * mapCols;
                int x = col * tileW - cameraX;
                int y = row * tileH - cameraY;
                if (mapTiles != null) {
                    int tile = mapTiles[cell] & 255;
                    // The first overlayTileCount tiles come from the overlay drawn over the base.
                    if (tile < overlayTileCount) {
                        drawTile(g, overlayImage, overlayColumns, tile, x, y);
                    } else {
                        drawTile(g, tileImage, tileColumns, tile, x, y);
                    }
                }
                if (hasSprites && spriteTiles != null && cell < spriteTiles.length && spriteTiles[cell] != 0) {
                    drawTile(g, spriteImage, spriteColumns, spriteTiles[cell] & 255, x, y);
                }
            }
        }
    }

    private static void drawTile(Graphics g, Image image, int columns, int tile, int x, int y) {
        // Tiles past the image's last full row are skipped. columns wraps the tile number: tile 13
        // of a 5-wide sheet is column 3, row 2.
        if (image == null || columns <= 0 || (tile / columns + 1) * tileH > image.getHeight()) {
            return;
        }
        g.drawRegion(image, tile % columns * tileW, tile / columns * tileH, tileW, tileH, 0, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /** The view is the whole screen. */
    public static void initLayers() {
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        layers = new int[3][ENTRY * 64];
        layerCounts = new int[3];
    }

    /**
     * Empties the list to fill, and moves the camera to its fine centre: half the way a frame,
     * the last pixel at once. A move, or an owed rebuild, redraws the background.
     */
    public static void beginFrame() {
        // Only the list being filled is emptied; the list that render paints is kept as it was.
        layerCounts[activeLayer] = 0;
        if (!cameraReady) {
            return;
        }
        // The shift applies to the whole difference and rounds down, so a fine centre just short
        // of a pixel counts as the pixel before.
        cameraVelX = step((cameraFineX - cameraOffsetX >> 7) - cameraX);
        cameraVelY = step((cameraFineY - cameraOffsetY >> 7) - cameraY);
        cameraX += cameraVelX;
        cameraY += cameraVelY;
        if (cameraVelX != 0 || cameraVelY != 0 || forceRedraw) {
            refreshBackground();
        }
    }

    private static int step(int distance) {
        // Java division truncates toward zero, so 40 pixels are covered as 20, 10, 5, 2, 1, 1. A
        // distance of 1 or -1 is taken whole instead of stalling at 0.
        return distance / 2 != 0 ? distance / 2 : distance;
    }

    public static void setActiveLayer(int n) {
        activeLayer = n;
    }

    public static void setDrawLayer(int n) {
        paintLayer = n;
    }

    /**
     * Sets the world entries of lists first to last (of the three) on the screen where the camera
     * ended the frame, so a camera that moved while objects queued moves them all alike.
     */
    public static void updateLayers(int first, int last) {
        for (int n = Math.max(first, 0); n <= Math.min(last, 2); n++) {
            int[] list = layers[n];
            for (int i = 0; i < layerCounts[n]; i += ENTRY) {
                // Clearing the world mark makes a second call over the same list leave its entries
                // where they are.
                if (list[i + 3] != 0) {
                    list[i + 1] -= cameraX;
                    list[i + 2] -= cameraY;
                    list[i + 3] = 0;
                }
            }
        }
    }

    private static void queue(boolean fixed, int kind, int x, int y, int a, int b, int c, int d) {
        int[] list = layers[activeLayer];
        int at = layerCounts[activeLayer];
        // A full list doubles and keeps its entries so far. Lists never shrink.
        if (at + ENTRY > list.length) {
            int[] longer = new int[list.length * 2];
            System.arraycopy(list, 0, longer, 0, at);
            layers[activeLayer] = list = longer;
        }
        list[at] = kind;
        // A world entry stores map pixels. The camera at queue time is added here, and the camera
        // at the end of the frame is taken off in updateLayers.
        list[at + 1] = fixed ? x : x + cameraX;
        list[at + 2] = fixed ? y : y + cameraY;
        list[at + 3] = fixed ? 0 : 1;
        list[at + 4] = a;
        list[at + 5] = b;
        list[at + 6] = c;
        list[at + 7] = d;
        layerCounts[activeLayer] = at + ENTRY;
    }

    public static void drawSprite(boolean fixed, int frame, int x, int y) {
        queue(fixed, 0, x, y, frame, 0, 0, 0);
    }

    /**
     * Types 3 and 4 draw text number text, of which type 4 shows the first style characters
     * (all when negative); type 5 draws the number style with at least (text and 15) digits, at
     * a fixed pitch when text's upper four bits are set. alignX and alignY are 0, 1 and 2 for
     * left, centre and right, and top, middle and bottom.
     */
    public static void drawText(boolean fixed, int type, int x, int y, int alignX, int alignY, int text, int style) {
        queue(fixed, type, x, y, alignX, alignY, text, style);
    }

    /** Type 6 outlines a rectangle, 7 fills one, 8 fills one and keeps it in shapeX to shapeH. */
    public static void drawShape(boolean fixed, int type, int x, int y, int w, int h) {
        if (type == 8) {
            shapeX = x;
            shapeY = y;
            shapeW = w;
            shapeH = h;
        }
        // The colour is packed as 0xRRGGBB at queue time, so later colour changes leave entries
        // already queued as they were.
        queue(fixed, type, x, y, w, h, red << 16 | green << 8 | blue, 0);
    }

    /** The back buffer, then the list to paint, in the order it was queued. */
    public static void render(Graphics g, SpriteSet sprites) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (backBuffer != null) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        int[] list = layers[paintLayer];
        for (int i = 0; i < layerCounts[paintLayer]; i += ENTRY) {
            int kind = list[i];
            int x = list[i + 1];
            int y = list[i + 2];
            if (kind == 0) {
                sprites.drawFrame(g, list[i + 4], x, y, false);
            } else if (kind <= 5) {
                paintText(g, kind, x, y, list[i + 4], list[i + 5], list[i + 6], list[i + 7]);
            } else {
                // The clip is reset so that one left by an earlier sprite or text entry cannot cut
                // the shape.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(list[i + 6]);
                if (kind == 6) {
                    // drawRect covers one pixel more than its width and height, so w - 1 and h - 1
                    // make the outline exactly w by h pixels.
                    g.drawRect(x, y, list[i + 4] - 1, list[i + 5] - 1);
                } else {
                    g.fillRect(x, y, list[i + 4], list[i + 5]);
                }
            }
        }
    }

    private static void paintText(Graphics g, int type, int x, int y, int alignX, int alignY, int text, int style) {
        if (fonts == null) {
            return;
        }
        BitmapFont font = fonts[0];
        byte[] bytes;
        int length;
        if (type == 5) {
            // The sign goes in front of the zero padding: style -7 with text 0x13 gives "-007", at
            // fixed pitch since the upper bits hold 1.
            StringBuffer digits = new StringBuffer(Integer.toString(Math.abs(style)));
            while (digits.length() < (text & 15)) {
                digits.insert(0, '0');
            }
            bytes = ((style < 0 ? "-" : "") + digits).getBytes();
            length = bytes.length;
        } else {
            if (text < 0 || text >= texts.length) {
                return;
            }
            bytes = texts[text];
            // A style that is negative, or at or past the text's length, shows the whole text.
            length = type == 4 && style >= 0 && style < bytes.length ? style : bytes.length;
        }
        boolean fixedPitch = type == 5 && (text >> 4) != 0;
        int lineHeight = font.getLineHeight();
        // alignY 1 raises the block by half its height, so three lines of 10 pixels start 15
        // pixels higher. alignY 2 raises it by all 30.
        y -= lineCount(bytes, length) * lineHeight * alignY / 2;
        for (int start = 0; start < length; y += lineHeight) {
            int end = lineEnd(bytes, start, length);
            // An empty line draws nothing but still moves y down a line.
            if (end > start) {
                // At fixed pitch every character is as wide as '0', so columns of digits line up.
                int width = fixedPitch ? (end - start) * font.getCharAdvance('0') : font.measureText(bytes, start, end - start);
                font.drawText(g, bytes, start, end - start, x - width * alignX / 2, y, fixedPitch);
            }
            start = end + 1;
        }
    }

    private static int lineEnd(byte[] text, int start, int length) {
        while (start < length && text[start] != '\n') {
            start++;
        }
        return start;
    }

    private static int lineCount(byte[] text, int length) {
        int lines = 1;
        for (int i = 0; i < length; i++) {
            if (text[i] == '\n') {
                lines++;
            }
        }
        return lines;
    }

    /** The width of text i in pixels: its widest line in the font. */
    public static int textWidth(int i) {
        if (fonts == null || i < 0 || i >= texts.length) {
            return 0;
        }
        int width = 0;
        // With <=, a text ending in a newline, or an empty text, still has its last, empty line
        // measured.
        for (int start = 0; start <= texts[i].length; ) {
            int end = lineEnd(texts[i], start, texts[i].length);
            width = Math.max(width, fonts[0].measureText(texts[i], start, end - start));
            start = end + 1;
        }
        return width;
    }

    public static int textHeight(int i) {
        if (fonts == null || i < 0 || i >= texts.length) {
            return 0;
        }
        return lineCount(texts[i], texts[i].length) * fonts[0].getLineHeight();
    }

    /**
     * Pages text from into text to: the next lines of it, words wrapped at width pixels, from
     * where textStates[from] left off (-1: the start). Returns 1 while text from has more, else 0.
     */
    public static int layoutText(int lines, int from, int to, int width) {
        byte[] source = texts[from];
        BitmapFont font = fonts[0];
        int start = Math.max(textStates[from], 0);
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        for (int line = 0; line < lines && start < source.length; line++) {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            while (end < source.length && source[end] != '\n') {
                lineWidth += font.getCharAdvance(source[end]);
                // The end > start test lets every line take at least one character, so a character
                // wider than width cannot stall the paging.
                if (lineWidth > width && end > start) {
                    break;
                }
                if (source[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // A line that does not fit breaks at its last space, if it has one.
            if (end < source.length && source[end] != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            if (line > 0) {
                page.write('\n');
            }
            page.write(source, start, end - start);
            // The space or newline at the break is consumed so the next line does not begin with
            // it.
            start = end < source.length && (source[end] == ' ' || source[end] == '\n') ? end + 1 : end;
        }
        texts[to] = page.toByteArray();
        // This stored position is what lets the next call go on with text from. Setting
        // textStates[from] to -1 pages it from the start again.
        textStates[from] = start;
        return start < source.length ? 1 : 0;
    }

    /** The camera's fine centre target stays within the bounds. */
    public static void clampTarget() {
        if (targetX > boundRight) {
            targetX = boundRight;
        }
        if (targetX < boundLeft) {
            targetX = boundLeft;
        }
        if (targetY > boundBottom) {
            targetY = boundBottom;
        }
        if (targetY < boundTop) {
            targetY = boundTop;
        }
    }

    public static void tick() {
        ScriptedActor.updateObjects();
    }

    public static void drawScene(Graphics g) {
        ScriptedActor.paintScene(g);
    }
}
