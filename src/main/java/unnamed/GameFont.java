package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's text: the device's small font, always drawn in black
public final class GameFont {
    public final Font face = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public final int stringWidth(String text) {
        return this.face.stringWidth(text);
    }

    /**
     * Leaves the colour as it was: callers fill their next box with the colour set before.
     */
    public final void drawString(Graphics g, String text, int x, int y) {
        int colour = g.getColor();
        g.setColor(0);
        g.setFont(this.face);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        g.setColor(colour);
    }
}
