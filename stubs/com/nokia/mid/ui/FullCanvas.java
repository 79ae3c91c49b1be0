/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which the phone supplies and no registry
 * serves: a MIDP 2.0 Canvas in full-screen mode. Only what GameCanvas uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
