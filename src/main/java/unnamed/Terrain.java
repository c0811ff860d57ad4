package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The land, 448 x 256 world px, one bit for each 2 x 2 block: row = y >> 1, word = (x >> 1) / 32,
 * bit = (x >> 1) % 32. init plans one of four landscapes by Game.mapIndex, and fadeIn or fadeOut
 * builds it a slice of columns a loading phase. The camera is the view's top left in world px.
 */
public final class Terrain {
    public static int[][] bits = new int[128][7];
    /**
     * Set by init, then 1 to 88 while the land is built a slice at a time, 89 once it is done.
     */
    public static int loadPhase;
    /**
     * 0: fadeIn adds the land to an empty map. 1: fadeOut carves the air out of a solid one.
     */
    public static int loadStyle;
    private WormsCanvas canvas;
    private Game game;
    private int colour;
    private int cameraX;
    private int cameraY;
    /**
     * Per column of 2 px, the air runs from row top to the row before surface; the rest is land.
     * A surface of 128 leaves the column open to the bottom.
     */
    private int[] top = new int[224];
    private int[] surface = new int[224];

    public Terrain(WormsCanvas canvas, Game game) {
        this.canvas = canvas;
        this.game = game;
    }

    public static boolean isSolid(int word, int row, int bit) {
        return (bits[row][word] & (1 << bit)) != 0;
    }

    /**
     * Plans the landscape of Game.mapIndex, 0 hills, 1 islands, 2 a cavern, 3 a mountain, and
     * starts loadPhase at phase. dark 1 draws it in the dark style.
     */
    public final void init(byte phase, int dark) {
        loadPhase = phase;
        this.colour = dark == 1 ? 0x6B4A2B : 0xC8965A;
        double a = this.game.random(0, 628) / 100.0;
        double b = this.game.random(0, 628) / 100.0;
        for (int c = 0; c < 224; c++) {
            double t = c * 6.2831853 / 224;
            int wave = (int) (12 * Math.sin(2 * t + a) + 6 * Math.sin(5 * t + b));
            this.top[c] = 0;
            switch (Game.mapIndex) {
                case 0:
                    this.surface[c] = 80 + wave;
                    break;
                case 1:
                    this.surface[c] = 84 + wave;
                    break;
                case 2:
                    this.top[c] = 24 - wave / 2;
                    this.surface[c] = 96 + wave / 2;
                    break;
                default:
                    this.surface[c] = 40 + 60 * Math.abs(c - 112) / 112 + wave / 2;
                    break;
            }
        }
        if (Game.mapIndex == 1) {
            // Three stretches of open water between the islands.
            for (int gap = 0; gap < 3; gap++) {
                int from = 40 + gap * 60 + this.game.random(0, 20);
                for (int c = from; c < from + 12; c++) {
                    this.surface[c] = 128;
                }
            }
        }
        loadStyle = Game.mapIndex < 2 ? 0 : 1;
        for (int row = 0; row < 128; row++) {
            for (int word = 0; word < 7; word++) {
                bits[row][word] = loadStyle == 0 ? 0 : -1;
            }
        }
    }

    public final void fadeIn() {
        build(true);
    }

    public final void fadeOut() {
        build(false);
    }

    // Builds this phase's 1/88 of the columns: adds their land or clears their air.
    private void build(boolean addLand) {
        for (int c = (loadPhase - 1) * 224 / 88; c < loadPhase * 224 / 88; c++) {
            for (int row = 0; row < 128; row++) {
                boolean air = row >= this.top[c] && row < this.surface[c];
                if (addLand && !air) {
                    bits[row][c >> 5] |= 1 << (c & 31);
                }
                if (!addLand && air) {
                    bits[row][c >> 5] &= ~(1 << (c & 31));
                }
            }
        }
        loadPhase++;
    }

    /**
     * Draws the land in view, a rectangle for each run of solid blocks in a row.
     */
    public final void drawTerrain(Graphics g) {
        g.setColor(this.colour);
        int lastRow = Math.min(127, (this.cameraY + this.canvas.screenHeight) >> 1);
        int lastCol = Math.min(223, (this.cameraX + this.canvas.screenWidth) >> 1);
        for (int row = this.cameraY >> 1; row <= lastRow; row++) {
            int run = -1;
            for (int c = this.cameraX >> 1; c <= lastCol + 1; c++) {
                boolean solid = c <= lastCol && isSolid(c >> 5, row, c & 31);
                if (solid && run < 0) {
                    run = c;
                }
                if (!solid && run >= 0) {
                    g.fillRect((run << 1) - this.cameraX, (row << 1) - this.cameraY, (c - run) << 1, 2);
                    run = -1;
                }
            }
        }
    }

    /**
     * Centres the view on a world point, kept on the land.
     */
    public final void setCamera(int x, int y) {
        this.cameraX = Math.max(0, Math.min(448 - this.canvas.screenWidth, x - (this.canvas.screenWidth >> 1)));
        this.cameraY = Math.max(0, Math.min(256 - this.canvas.screenHeight, y - (this.canvas.screenHeight >> 1)));
    }

    public final int getCameraX() {
        return this.cameraX;
    }

    public final int getCameraY() {
        return this.cameraY;
    }

    /**
     * The land changes at once when it is dug, so nothing of it is ever left moving.
     */
    public final boolean isSettled() {
        return true;
    }

    /**
     * Clears a round crater of radius size px around x, y, or fills the disc when fill is set.
     */
    public final void dig(int x, int y, int size, boolean fill) {
        for (int row = (y - size) >> 1; row <= (y + size) >> 1; row++) {
            for (int c = (x - size) >> 1; c <= (x + size) >> 1; c++) {
                int dx = (c << 1) - x;
                int dy = (row << 1) - y;
                if (row >= 0 && row < 128 && c >= 0 && c < 224 && dx * dx + dy * dy <= size * size) {
                    if (fill) {
                        bits[row][c >> 5] |= 1 << (c & 31);
                    } else {
                        bits[row][c >> 5] &= ~(1 << (c & 31));
                    }
                }
            }
        }
    }

    /**
     * True when the 32 px square from x, y holds no land. Every shape takes that square.
     */
    public final boolean isClear(int x, int y, int shape) {
        for (int row = y >> 1; row <= (y + 31) >> 1; row++) {
            for (int c = x >> 1; c <= (x + 31) >> 1; c++) {
                if (row >= 0 && row < 128 && c >= 0 && c < 224 && isSolid(c >> 5, row, c & 31)) {
                    return false;
                }
            }
        }
        return true;
    }
}
