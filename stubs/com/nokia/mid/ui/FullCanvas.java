// Stand-in for the phone maker's com.nokia.mid.ui.FullCanvas, which no registry serves: a plain
// MIDP Canvas that puts itself in full-screen mode, and nothing more.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
