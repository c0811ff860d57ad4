/*
 * Keeps one canvas for the MIDlet's whole life: pauseApp hands pausing to it, and a later startApp
 * only shows it again, so a resume picks up the same game.
 */
package Worms;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.WormsCanvas;

// The start: makes the game's canvas, shows it and sets its loop going
public final class WormsMidlet extends MIDlet {
    private WormsCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new WormsCanvas(this);
            // The canvas is prepared and marked ready before it is shown and its thread starts.
            this.canvas.initialize();
            this.canvas.ready = true;
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startThread();
        } else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
        this.canvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
