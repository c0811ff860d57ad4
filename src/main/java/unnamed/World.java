package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The objects of one battle, worms and shots alike, and the forces on them. A force is divided by
 * the body's Trajectory mass, so gravity and wind are both ten times the acceleration they give.
 */
public final class World {
    public static Vec2 wind = new Vec2();
    public static Vec2 gravity = new Vec2();
    public Vector objects;

    static {
        gravity.y = Fixed.fromInt(2400);
    }

    public World(WormsCanvas canvas, Game game) {
        this.objects = new Vector();
    }

    public final void add(Worm worm) {
        this.objects.addElement(worm);
    }

    public final Worm getLast() {
        return (Worm) this.objects.lastElement();
    }

    /**
     * True when nothing moves: no live shot, and every worm stands still on the ground and is
     * not dying. Objects gone do not count.
     */
    public final boolean allSettled() {
        for (int i = 0; i < this.objects.size(); i++) {
            Worm w = (Worm) this.objects.elementAt(i);
            if (w.isGone()) {
                continue;
            }
            if (w.isShot() || (w.flags & 2) != 2 || w.trajectory.velocity.x != 0 || w.animation == 4) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves everything by dt fixed seconds, in sub-steps of at most Game.maxStep: worms climb and
     * take fall damage (Trajectory.step), the rest only stop or bounce (stepSimple).
     */
    public final void step(int dt) {
        int steps = Fixed.toInt(Fixed.divide(dt, Game.maxStep)) + 1;
        dt = Fixed.divide(dt, Fixed.fromInt(steps));
        for (int s = 0; s < steps; s++) {
            for (int i = 0; i < this.objects.size(); i++) {
                Worm w = (Worm) this.objects.elementAt(i);
                if (w.isGone()) {
                    continue;
                }
                w.trajectory.clearForce();
                if ((w.flags & 0x40) != 0x40) {
                    w.trajectory.addForce(gravity);
                }
                if ((w.flags & 0x20) != 0x20) {
                    w.trajectory.addForce(wind);
                }
                if (w.kind == 0) {
                    w.trajectory.step(w, dt);
                } else {
                    w.trajectory.stepSimple(w, dt);
                }
            }
        }
    }

    public final void stepAll() {
        for (int i = 0; i < this.objects.size(); i++) {
            ((Worm) this.objects.elementAt(i)).update();
        }
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        for (int i = 0; i < this.objects.size(); i++) {
            Worm w = (Worm) this.objects.elementAt(i);
            if (w.isGone()) {
                continue;
            }
            w.screenX = Fixed.toInt(w.trajectory.position.x) - w.offsetX - cameraX;
            w.screenY = Fixed.toInt(w.trajectory.position.y) - w.offsetY - cameraY;
            w.draw(g);
        }
    }

    /**
     * True when no object stands within 10 + margin px of x, y.
     */
    public final boolean isFree(int x, int y, int margin) {
        for (int i = 0; i < this.objects.size(); i++) {
            Worm w = (Worm) this.objects.elementAt(i);
            if (Math.abs(Fixed.toInt(w.trajectory.position.x) - x) < 10 + margin
                    && Math.abs(Fixed.toInt(w.trajectory.position.y) - y) < 10 + margin) {
                return false;
            }
        }
        return true;
    }
}
