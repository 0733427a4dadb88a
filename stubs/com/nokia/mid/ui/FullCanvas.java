/*
 * Unlike Nokia's FullCanvas, this stub defines none of its key constants, such as KEY_SOFTKEY1.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's FullCanvas, which no registry serves: a plain MIDP Canvas put in
 * full-screen mode, so the game's canvas covers the whole screen as on the phone.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
