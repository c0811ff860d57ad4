/*
 * magnitude squares in double so no int overflows, and the root keeps the fixed scale: 3 and 4 px
 * give 5 px. distance measures a minus b.
 */
package unnamed;

// A point or a vector, both coordinates in fixed point
public final class Vec2 {
    public int x;
    public int y;

    public Vec2() {
        this.x = 0;
        this.y = 0;
    }

    public final void set(Vec2 other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final int magnitude() {
        return (int) Math.sqrt((double) this.x * this.x + (double) this.y * this.y);
    }

    public static int distance(Vec2 a, Vec2 b) {
        Vec2 d = new Vec2();
        d.x = Fixed.subtract(a.x, b.x);
        d.y = Fixed.subtract(a.y, b.y);
        return d.magnitude();
    }
}
