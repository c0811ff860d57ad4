package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The loading screen: picture /res/<id> in the middle and a row of dots that moves while loading
public final class Scene {
    private WormsCanvas canvas;
    private Image picture;
    private int frames;

    public Scene(WormsCanvas canvas) {
        this.canvas = canvas;
    }

    public final void show(int id) {
        this.picture = Game.loadResource("/res/" + id);
        this.frames = 0;
    }

    public final void update() {
        this.frames++;
    }

    public final void render(Graphics g) {
        int w = this.canvas.screenWidth;
        int h = this.canvas.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.drawImage(this.picture, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
        // One to four dots, one more every four frames.
        g.setColor(0xFFFFFF);
        for (int i = 0; i <= (this.frames >> 2) % 4; i++) {
            g.fillRect((w >> 1) - 14 + i * 8, h - 20, 4, 4);
        }
    }
}
