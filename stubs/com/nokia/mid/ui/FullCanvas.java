/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which no registry serves:
 * a MIDP Canvas in full-screen mode, with the soft-key codes the game tests for.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;
    public static final int KEY_SOFTKEY3 = -5;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
