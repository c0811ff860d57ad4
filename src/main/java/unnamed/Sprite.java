package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image holding frames of equal width side by side; draw shows one of them
public final class Sprite {
    private Image image;
    public int width;
    public int height;

    public Sprite(Image image, int frames) {
        this.image = image;
        this.width = image.getWidth() / frames;
        this.height = image.getHeight();
    }

    /**
     * Draws frame number frame with its top left corner at x, y. The clip is put back afterwards.
     */
    public final void draw(Graphics g, int frame, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, this.width, this.height);
        g.drawImage(this.image, x - frame * this.width, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
