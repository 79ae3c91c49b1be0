/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics: only the drawImage that SpriteSet calls.
 * The manipulation is 0, 8192 (flip horizontal), 16384 (flip vertical) or 24576 (both).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
