/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils: getDirectGraphics wraps a MIDP 2.0 Graphics,
 * and drawImage draws the whole image, flipped as asked, through Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case 8192:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 16384:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case 24576:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    // Any other value, such as Nokia's rotation values 90, 180 or 270, draws
                    // unturned in this stub, whereas the real DirectGraphics rotates.
                    default:
                        transform = Sprite.TRANS_NONE;
                        break;
                }
                // An anchor of 0 means top-left.
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
