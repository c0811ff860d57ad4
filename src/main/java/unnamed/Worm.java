package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every object of a battle. kind 0 is a worm; the others are shots: 13 weapon 0's rocket, 14 and
 * 16 the fused throws of weapons 1 and 2, 1 weapon 4's pellet, 5 weapon 5's placement cursor and
 * 9 what it places. Animations: 0 still, 1 walking, 2 jumping, 4 dying, 6 and 7 falling, 8 hard
 * landing, 9 sliding, 14 back flip, 15 weapon 3's strike, 99 cheering.
 */
public final class Worm {
    private static final int[] TEAM_COLOURS = {0xFF6060, 0x60A0FF, 0x60FF60, 0xFFFF60};
    private static Image image;
    private WormsCanvas canvas;
    private Game game;
    private String name;
    /**
     * The health shown over the worm, refreshed by tick.
     */
    private String healthText;
    public int flags;
    public Trajectory trajectory;
    public int animation;
    public int health;
    /**
     * Negative for damage not yet taken off health.
     */
    public int pendingDamage;
    /**
     * Fixed factor kept of the speed in a bounce.
     */
    public int friction;
    public int blastSize;
    public int screenX;
    public int screenY;
    public int offsetX;
    public int offsetY;
    public int mode;
    public int subMode;
    public int kind;
    /**
     * ms left before a fused shot bursts, or before a dying worm is gone.
     */
    public int fuse;
    public int teamSlot;
    public int teamIndex;
    public int index;
    public Sprite sprite;

    public Worm(WormsCanvas canvas, Game game, String name, int teamSlot, int x, int y, int health, byte animation) {
        this(canvas, game, 0, x, y, health, animation);
        this.name = name;
        this.teamSlot = teamSlot;
        if (image == null) {
            image = Game.loadResource("/res/12");
        }
        this.sprite = new Sprite(image, 1);
        // The worm's position is the point under the middle of its sprite.
        this.offsetX = this.sprite.width >> 1;
        this.offsetY = this.sprite.height;
        // Worms feel no wind.
        this.flags |= 0x20;
        this.friction = Fixed.parse("0.3");
    }

    public Worm(WormsCanvas canvas, Game game, int kind, int x, int y, int health, byte animation) {
        this.canvas = canvas;
        this.game = game;
        this.kind = kind;
        this.health = health;
        this.animation = animation;
        this.healthText = String.valueOf(health);
        Vec2 start = new Vec2();
        start.x = Fixed.fromInt(x);
        start.y = Fixed.fromInt(y);
        this.trajectory = new Trajectory(canvas, game, start, Fixed.fromInt(10));
        switch (kind) {
            case 5:
                this.offsetX = 16;
                this.offsetY = 16;
                break;
            case 14:
            case 16:
                // Fused throws bounce off the land.
                this.mode = 6;
                this.friction = Fixed.parse("0.5");
                this.fuse = 3000;
                break;
            default:
                this.offsetX = 2;
                this.offsetY = 2;
                break;
        }
    }

    /**
     * Done (flag 8: burst, or fallen below the land) or removed (0x800): out of the battle.
     */
    public final boolean isGone() {
        return (this.flags & 8) == 8 || (this.flags & 0x800) == 0x800;
    }

    /**
     * A shot that is still to burst.
     */
    public final boolean isShot() {
        return this.kind == 1 || this.kind == 13 || this.kind == 14 || this.kind == 16;
    }

    public final void setAnimation(int n) {
        this.animation = n;
        if (n == 4) {
            this.fuse = 1000;
        }
    }

    /**
     * speed in fixed px/s, angle in fixed degrees: 0 right, 90 up.
     */
    public final void launch(int speed, int angle) {
        int radians = Fixed.multiply((angle / 360) * 2, Game.pi);
        this.trajectory.velocity.x = Fixed.multiply(speed, Fixed.cos(radians));
        this.trajectory.velocity.y = -Fixed.multiply(speed, Fixed.sin(radians));
    }

    public final void tick() {
        this.healthText = String.valueOf(this.health);
    }

    /**
     * The object's own part of a frame, after the physics step. Whatever falls below the land is
     * gone (flag 8).
     */
    public final void update() {
        if (isGone()) {
            return;
        }
        if (Fixed.toInt(this.trajectory.position.y) > 256) {
            this.flags |= 8;
            return;
        }
        switch (this.kind) {
            case 0:
                updateWorm();
                return;
            case 1:
                if (hasHit()) {
                    burst(10, 20);
                }
                return;
            case 13:
                if (hasHit()) {
                    burst(16, 40);
                }
                return;
            case 14:
            case 16:
                this.fuse -= (int) this.canvas.frameTime;
                if (this.fuse <= 0) {
                    burst(this.kind == 14 ? 16 : 24, this.kind == 14 ? 40 : 50);
                }
                return;
        }
    }

    private void updateWorm() {
        switch (this.animation) {
            case 1:
                this.trajectory.velocity.x = Fixed.fromInt((this.flags & 1) == 1 ? -60 : 60);
                return;
            case 2:
            case 6:
            case 7:
            case 8:
            case 14:
                if ((this.flags & 2) == 2) {
                    setAnimation(0);
                }
                return;
            case 4:
                this.fuse -= (int) this.canvas.frameTime;
                if (this.fuse <= 0) {
                    this.flags |= 0x800;
                }
                return;
            case 15:
                strike();
                setAnimation(0);
                return;
        }
    }

    // The worms that can still be hit: on the field, not done and not removed.
    private Vector targets() {
        Vector objects = this.canvas.battle.world.objects;
        Vector worms = new Vector();
        for (int i = 0; i < objects.size(); i++) {
            Worm w = (Worm) objects.elementAt(i);
            if (w.kind == 0 && w != this && !w.isGone()) {
                worms.addElement(w);
            }
        }
        return worms;
    }

    // A shot hits the land (flag 4) or any worm's body but the one that fired it.
    private boolean hasHit() {
        if ((this.flags & 4) == 4) {
            return true;
        }
        Vector worms = targets();
        for (int i = 0; i < worms.size(); i++) {
            Worm w = (Worm) worms.elementAt(i);
            int dx = Fixed.toInt(w.trajectory.position.x) - Fixed.toInt(this.trajectory.position.x);
            int dy = Fixed.toInt(w.trajectory.position.y) - Fixed.toInt(this.trajectory.position.y);
            if (w != Game.firingWorm && Math.abs(dx) <= w.offsetX && dy >= 0 && dy <= w.offsetY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Digs a crater, hurts the worms in reach, the nearer the more, throws them away from the
     * blast and shakes the camera. The shot is done.
     */
    private void burst(int radius, int damage) {
        int x = Fixed.toInt(this.trajectory.position.x);
        int y = Fixed.toInt(this.trajectory.position.y);
        this.game.terrain.dig(x, y, radius, false);
        int reach = radius + 10;
        Vector worms = targets();
        for (int i = 0; i < worms.size(); i++) {
            Worm w = (Worm) worms.elementAt(i);
            int dx = Fixed.toInt(w.trajectory.position.x) - x;
            int dy = Fixed.toInt(w.trajectory.position.y) - (w.offsetY >> 1) - y;
            int distance = (int) Math.sqrt(dx * dx + dy * dy);
            if (distance < reach) {
                int hurt = damage * (reach - distance) / reach;
                w.pendingDamage -= hurt;
                w.launch(Fixed.fromInt(hurt * 5), Fixed.fromInt(dx < 0 ? 120 : 60));
            }
        }
        this.canvas.battle.startPulse(400);
        this.flags |= 8;
    }

    // Weapon 3: hits the worms up to 15 px in front.
    private void strike() {
        Vector worms = targets();
        for (int i = 0; i < worms.size(); i++) {
            Worm w = (Worm) worms.elementAt(i);
            int dx = Fixed.toInt(w.trajectory.position.x) - Fixed.toInt(this.trajectory.position.x);
            int dy = Fixed.toInt(w.trajectory.position.y) - Fixed.toInt(this.trajectory.position.y);
            if ((this.flags & 1) == 1) {
                dx = -dx;
            }
            if (dx >= 0 && dx <= 15 && Math.abs(dy) <= 12) {
                w.pendingDamage -= 20;
                w.launch(Fixed.fromInt(150), Fixed.fromInt((this.flags & 1) == 1 ? 135 : 45));
            }
        }
    }

    /**
     * Called with null, it draws nothing.
     */
    public final void draw(Graphics g) {
        if (g != null) {
            drawScreen(g, this.canvas.screenWidth, this.canvas.screenHeight);
        }
    }

    /**
     * Draws at screenX, screenY when that is on a screen of width x height: a worm with its health
     * and name over it in its side's colour, the placement cursor as a frame, a shot as a dot.
     */
    public final void drawScreen(Graphics g, int width, int height) {
        if (this.screenX < -32 || this.screenY < -32 || this.screenX > width || this.screenY > height) {
            return;
        }
        if (this.sprite != null) {
            this.sprite.draw(g, 0, this.screenX, this.screenY);
            int centre = this.screenX + (this.sprite.width >> 1);
            int colour = TEAM_COLOURS[this.teamSlot];
            this.game.drawText(g, centre - (Game.font.stringWidth(this.healthText) >> 1), this.screenY - 11,
                    this.healthText, colour, false);
            this.game.drawText(g, centre - (Game.font.stringWidth(this.name) >> 1), this.screenY - 22,
                    this.name, colour, false);
        } else if (this.kind == 5) {
            g.setColor(0xFFFFFF);
            g.drawRect(this.screenX, this.screenY, 32, 32);
        } else {
            g.setColor(0xFFFFFF);
            g.fillArc(this.screenX, this.screenY, 5, 5, 0, 360);
        }
    }
}
