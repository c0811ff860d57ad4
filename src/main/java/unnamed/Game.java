package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's shared data and helpers: teams and match settings, the texts of the chosen
 * language, the images, the font and the small drawing routines every screen uses. One instance
 * per canvas; most fields are static, as the screens use them.
 */
public final class Game {
    private WormsCanvas canvas;
    private Random generator;
    /**
     * Counts the steps of update, one resource a step.
     */
    private int loadStep;
    public Terrain terrain;
    public Image aimImage;
    /**
     * Five per team: the team name, then its worms' names. Index 2 is the computer's team.
     */
    public String[] teamNames = {
        "REDS", "ANN", "BOB", "CID", "DOT",
        "BLUES", "EVE", "FAY", "GUS", "HAL",
        "ROBOTS", "BIT", "BYTE", "CHIP", "DISK",
        "GREENS", "IDA", "JOE", "KAY", "LEO"
    };

    public static Team[] teams = new Team[4];
    public static int teamCount;
    public static Worm firingWorm;
    public static int turnCount;
    public static int[] winCounts = new int[4];
    public static long pausedTime;
    public static long frameStart;
    public static boolean soundOn;
    public static int mapIndex;
    /**
     * 0 English, 1 French, 2 Italian, 3 German, 4 Spanish.
     */
    public static int selectedLanguage;
    /**
     * Per slot: the team index, 4 or more when the slot is unused.
     */
    public static int[] teamIds = new int[4];
    /**
     * Per slot: the number of worms in the team.
     */
    public static byte[] playerCounts = new byte[4];
    /**
     * Per slot: the team's side, 0 to 3.
     */
    public static int[] teamColors = new int[4];
    /**
     * The style of the next battle's land, tossed before each match.
     */
    public static boolean darkMode;
    /**
     * Pi, so that degrees / 360 * 2 * pi are radians.
     */
    public static int pi = Fixed.parse("3.14159265");
    /**
     * The longest physics sub-step, in fixed seconds.
     */
    public static int maxStep = Fixed.parse("0.1");
    public static String[] texts;
    public static String[] infoLines;
    public static GameFont font;
    public static Image splashFirst;
    public static Image splashSecond;
    public static Image splashThird;
    public static Sprite titleSprite;
    public static Sprite weaponIcon1;
    public static Sprite weaponIcon2;
    public static Sprite weaponIcon3;
    public static Sprite weaponIcon4;
    public static Sprite weaponIcon5;
    public static Image pointerImage;
    public static Image panelImage;

    public Game(WormsCanvas canvas) {
        this.canvas = canvas;
        this.generator = new Random();
        font = new GameFont();
    }

    /**
     * A whole number from low to high, both included.
     */
    public final int random(int low, int high) {
        return low + this.generator.nextInt(high - low + 1);
    }

    /**
     * Reads the chosen language's file: its first 27 lines are texts, the rest infoLines.
     */
    public static void applyLanguage() {
        Vector lines = new Vector();
        try {
            InputStream in = Game.class.getResourceAsStream("/lang/" + selectedLanguage + ".txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            for (int end = all.indexOf('\n'); end != -1; end = all.indexOf('\n', start)) {
                lines.addElement(all.substring(start, end));
                start = end + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        texts = new String[27];
        infoLines = new String[lines.size() - 27];
        for (int i = 0; i < lines.size(); i++) {
            if (i < 27) {
                texts[i] = (String) lines.elementAt(i);
            } else {
                infoLines[i - 27] = (String) lines.elementAt(i);
            }
        }
    }

    public final void startLoading() {
        this.loadStep = 0;
    }

    /**
     * Loads one of the game's images a call; when all are in, the canvas moves on to state 3.
     */
    public final void update() {
        switch (this.loadStep++) {
            case 0:
                titleSprite = new Sprite(loadResource("/res/0"), 1);
                return;
            case 1:
                weaponIcon1 = new Sprite(loadResource("/res/1"), 1);
                return;
            case 2:
                weaponIcon2 = new Sprite(loadResource("/res/2"), 1);
                return;
            case 3:
                weaponIcon3 = new Sprite(loadResource("/res/3"), 1);
                return;
            case 4:
                weaponIcon4 = new Sprite(loadResource("/res/4"), 1);
                return;
            case 5:
                weaponIcon5 = new Sprite(loadResource("/res/5"), 1);
                return;
            case 6:
                pointerImage = loadResource("/res/6");
                return;
            case 7:
                panelImage = loadResource("/res/10");
                return;
            case 8:
                this.aimImage = loadResource("/res/11");
                return;
            default:
                this.canvas.state = 3;
                return;
        }
    }

    public static Image loadResource(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Drawn under the language list: the arrows that move its frame.
     */
    public final void render(Graphics g) {
        drawIcon(g, 0, (this.canvas.screenWidth >> 1) - 4, 98);
        drawIcon(g, 2, (this.canvas.screenWidth >> 1) - 4, 110);
    }

    /**
     * Before each match: every slot unused and empty, slot i on side i.
     */
    public final void prepareGame() {
        for (int i = 0; i < 4; i++) {
            teamIds[i] = 4;
            playerCounts[i] = 0;
            teamColors[i] = i;
        }
    }

    /**
     * Text in a colour over a black shadow, so it reads on light screens too. A centred text is
     * centred on the screen, whatever x is.
     */
    public final void drawText(Graphics g, int x, int y, String text, int colour, boolean centred) {
        if (centred) {
            x = (this.canvas.screenWidth - font.stringWidth(text)) >> 1;
        }
        g.setFont(font.face);
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(colour);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * An 8 px arrow: 0 up, 1 right, 2 down, 3 left.
     */
    public final void drawIcon(Graphics g, int n, int x, int y) {
        g.setColor(0xFF0000);
        switch (n) {
            case 0:
                g.fillTriangle(x + 4, y, x, y + 7, x + 8, y + 7);
                break;
            case 1:
                g.fillTriangle(x + 7, y + 4, x, y, x, y + 8);
                break;
            case 2:
                g.fillTriangle(x + 4, y + 7, x, y, x + 8, y);
                break;
            case 3:
                g.fillTriangle(x, y + 4, x + 7, y, x + 7, y + 8);
                break;
        }
    }

    public final void drawLeftSoftKey(Graphics g) {
        drawLabel(g, texts[5], 3);
    }

    public final void drawRightSoftKey(Graphics g) {
        drawLabel(g, texts[4], this.canvas.screenWidth - font.stringWidth(texts[4]) - 3);
    }

    // A soft key label in a framed white box at the bottom of the screen.
    private void drawLabel(Graphics g, String label, int x) {
        int y = this.canvas.screenHeight - 12;
        g.setColor(0xFFFFFF);
        g.fillRect(x - 1, y - 1, font.stringWidth(label) + 1, 10);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, font.stringWidth(label) + 1, 10);
        font.drawString(g, label, x, y);
    }

    /**
     * A frame in the current colour.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /**
     * Goes in a straight line from from to to over duration ms from start.
     */
    public static int interpolate(long now, long start, int duration, int from, int to) {
        return from + (int) ((to - from) * (now - start) / duration);
    }

    /**
     * Cuts text at its spaces into at most maxLines lines no wider than width - margin.
     */
    public final String[] wrapText(GameFont f, String text, int width, int maxLines, int margin) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length() && lines.size() < maxLines) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            if (line.length() > 0 && f.stringWidth(line + " " + word) > width - margin) {
                lines.addElement(line);
                line = word;
            } else if (line.length() > 0) {
                line = line + " " + word;
            } else {
                line = word;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }
}
