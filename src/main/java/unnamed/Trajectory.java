/*
 * Moves one body through the terrain bitmap. Each call adds force divided by mass, times ticks, to
 * the velocity and clamps velocity and position. It then advances in sub-steps of about one unit
 * each, so a cell in the path is not skipped. step is the full worm version: it climbs low ledges,
 * bounces off walls and ceilings scaled by the worm's friction, and handles fall damage, sliding
 * and fall animations, reporting them through bits in worm.flags. stepSimple tests only each
 * sub-step's end cell. Neither method resets force; only clearForce does.
 */
package unnamed;

// Physics body: position, velocity and accumulated force, moved step by step against the terrain bitmap
public final class Trajectory {
    private Game game;
    public Vec2 position;
    public Vec2 velocity;
    public int mass;
    /**
     * Sum of the forces added through addForce since the last clearForce; both step methods read
     * it on every call.
     */
    public Vec2 force;

    public Trajectory(WormsCanvas canvas, Game game, Vec2 pos, int mass) {
        this.position = new Vec2();
        this.velocity = new Vec2();
        this.force = new Vec2();
        this.game = game;
        this.mass = mass;
        // Copies the coordinates instead of keeping pos, so moving this body leaves the caller's
        // vector unchanged.
        this.position.x = pos.x; this.position.y = pos.y;
    }

    public final void addForce(Vec2 delta) {
        this.force.x = Fixed.add(this.force.x, delta.x);
        this.force.y = Fixed.add(this.force.y, delta.y);
    }

    public final void clearForce() {
        force.x = Fixed.fromInt(0);
        force.y = Fixed.fromInt(0);
    }

    public final void step(Worm worm, int ticks) {
        // Force is divided by mass, so a larger mass gives less acceleration for the same force.
        velocity.x = Fixed.add(velocity.x, Fixed.multiply(Fixed.divide(this.force.x, this.mass), ticks));
        velocity.y = Fixed.add(velocity.y, Fixed.multiply(Fixed.divide(this.force.y, this.mass), ticks));
        // Velocity is clamped per axis to ±400. Position is clamped to x in [-200, 648], and y has
        // only the -200 floor. The position clamp runs before this call's movement, so a body can
        // end a call outside that range and is pulled back on the next call.
        int vmax = Fixed.fromInt(400);
        int vmin = Fixed.fromInt(-400);
        int xmax = Fixed.fromInt(648);
        int xmin = Fixed.fromInt(-200);
        if (this.velocity.x > vmax) this.velocity.x = vmax;
        if (this.velocity.y > vmax) this.velocity.y = vmax;
        if (this.velocity.x < vmin) this.velocity.x = vmin;
        if (this.velocity.y < vmin) this.velocity.y = vmin;
        if (this.position.x > xmax) this.position.x = xmax;
        if (this.position.x < xmin) this.position.x = xmin;
        if (this.position.y < xmin) this.position.y = xmin;
        // steps is the distance covered this call, |velocity| * ticks. Each of the
        // Fixed.toInt(steps) sub-steps moves velocity*ticks/steps, one unit along the direction of
        // travel. For example, velocity (30, 40) with ticks 0.035 gives steps 1.75, so one
        // sub-step of (0.6, 0.8).
        int steps = Fixed.multiply(this.velocity.magnitude(), ticks);
        Vec2 probe = new Vec2();
        for (int remaining = Fixed.toInt(steps); remaining > 0; remaining--) {
            // This first probe only decides whether the target cell lies inside the bitmap; the
            // real moves below start again from position.
            probe.set(position);
            probe.x = Fixed.add(probe.x, Fixed.divide(Fixed.multiply(velocity.x, ticks), steps));
            probe.y = Fixed.add(probe.y, Fixed.divide(Fixed.multiply(velocity.y, ticks), steps));
            // terrain bitmap: one row per two units of height, 32 columns packed into each int
            int cellX = (Fixed.toInt(probe.x) >> 1) / 32;
            int cellY = Fixed.toInt(probe.y) >> 1;
            int bitIdx = (Fixed.toInt(probe.x) >> 1) - 32 * cellX;
            // The bitmap is 128 rows by 7 words. Outside it, flag 128 is set and every terrain
            // test in this sub-step is skipped, so no array index goes out of range. The
            // horizontal test reads the old row, not this one, so it checks that row's range too.
            if (cellY >= 0 && cellY < 128 && cellX >= 0 && cellX < 7 && bitIdx >= 0 && bitIdx < 32) {
                worm.flags &= -129;
            } else {
                worm.flags |= 128;
            }
            // Flag 4194304 is cleared on every sub-step and set again only by a wall too tall to
            // climb.
            worm.flags &= -4194305;
            // The move is split: x is tried first from the old position, then y from wherever x
            // ended, so a block on one axis does not cancel movement on the other.
            probe.set(position);
            // Horizontal movement is tried only when Fixed.toInt(velocity.x) is nonzero.
            if (Fixed.toInt(velocity.x) != 0) {
                probe.x = Fixed.add(probe.x, Fixed.divide(Fixed.multiply(velocity.x, ticks), steps));
                cellX = (Fixed.toInt(probe.x) >> 1) / 32;
                cellY = Fixed.toInt(probe.y) >> 1;
                bitIdx = (Fixed.toInt(probe.x) >> 1) - 32 * cellX;
                if ((worm.flags & 128) != 128) {
                    if (cellY > 0 && cellY < 128 && (Terrain.bits[cellY][cellX] & (1 << bitIdx)) == (1 << bitIdx)) {
                        worm.flags |= 4;
                        // On a horizontal hit the body tries to climb. If the row above is free,
                        // it rises 3 units and keeps its speed. If only the second or third row up
                        // is free, it rises 5 or 7 units, but its x speed is reversed and scaled
                        // by friction. If all three rows are solid, it is a wall: flag 4194304 is
                        // set and x stays. cellY > 3 keeps cellY - 3 inside the array. For
                        // example, friction 0.5 and vx 20 give vx -10.
                        if (cellY > 3) {
                            if ((Terrain.bits[cellY - 1][cellX] & (1 << bitIdx)) != (1 << bitIdx)) {
                                probe.y = Fixed.subtract(probe.y, Fixed.fromInt(3));
                            } else if ((Terrain.bits[cellY - 2][cellX] & (1 << bitIdx)) != (1 << bitIdx)) {
                                velocity.x = -Fixed.multiply(worm.friction, velocity.x);
                                probe.y = Fixed.subtract(probe.y, Fixed.fromInt(5));
                            } else if ((Terrain.bits[cellY - 3][cellX] & (1 << bitIdx)) != (1 << bitIdx)) {
                                velocity.x = -Fixed.multiply(worm.friction, velocity.x);
                                probe.y = Fixed.subtract(probe.y, Fixed.fromInt(7));
                            } else {
                                worm.flags |= 4194304;
                                velocity.x = -Fixed.multiply(worm.friction, velocity.x);
                                probe.x = position.x;
                            }
                        } else {
                            velocity.x = -Fixed.multiply(worm.friction, velocity.x);
                            probe.x = position.x;
                        }
                    }
                }
            }
            // Negative y velocity means moving up, since ground lies at larger rows. A ceiling hit
            // reverses vy, scaled by friction, and keeps the old y; a free cell clears flag 2.
            if (Fixed.toInt(velocity.y) < 0) {
                probe.y = Fixed.add(probe.y, Fixed.divide(Fixed.multiply(velocity.y, ticks), steps));
                cellX = (Fixed.toInt(probe.x) >> 1) / 32;
                cellY = Fixed.toInt(probe.y) >> 1;
                bitIdx = (Fixed.toInt(probe.x) >> 1) - 32 * cellX;
                if ((worm.flags & 128) != 128) {
                    if ((Terrain.bits[cellY][cellX] & (1 << bitIdx)) == (1 << bitIdx)) {
                        velocity.y = -Fixed.multiply(worm.friction, velocity.y);
                        probe.y = position.y;
                    } else {
                        worm.flags &= -3;
                    }
                }
            } else {
                probe.y = Fixed.add(probe.y, Fixed.divide(Fixed.multiply(velocity.y, ticks), steps));
                cellX = (Fixed.toInt(probe.x) >> 1) / 32;
                cellY = Fixed.toInt(probe.y) >> 1;
                bitIdx = (Fixed.toInt(probe.x) >> 1) - 32 * cellX;
                if ((worm.flags & 128) != 128) {
                    if ((Terrain.bits[cellY][cellX] & (1 << bitIdx)) == (1 << bitIdx)) {
                        // Landing at 180 or more costs vy/16 health, as pendingDamage (240 gives
                        // 15), unless flag 2 or 2097152 is set. With under 10 of horizontal speed
                        // either way the body stops in animation 8; otherwise it slides in
                        // animation 9 with flag 65536.
                        if (Fixed.toInt(velocity.y) >= 180) {
                            if ((worm.flags & 2) != 2 && (worm.flags & 2097152) != 2097152) {
                                worm.pendingDamage -= Fixed.toInt(velocity.y) / 16;
                                if (velocity.x < Fixed.fromInt(10) && velocity.x > Fixed.fromInt(-10)) {
                                    velocity.y = Fixed.fromInt(0);
                                    velocity.x = Fixed.fromInt(0);
                                    worm.setAnimation(8);
                                } else {
                                    worm.flags |= 65536;
                                    worm.setAnimation(9);
                                }
                            }
                        } else if ((worm.flags & 512) == 512) {
                            worm.flags |= 2;
                            worm.flags |= 65536;
                            worm.setAnimation(9);
                        }
                        // Every landing sets flags 2 and 4, zeroes vy and keeps the old y,
                        // whatever the speed.
                        worm.flags |= 2;
                        worm.flags |= 4;
                        velocity.y = Fixed.fromInt(0);
                        probe.y = position.y;
                        // While sliding, horizontal speed shrinks by 10% per sub-step and snaps to
                        // 0 once within 2 (20 → 18 → 16.2 …). At zero the slide flag clears and
                        // the animation returns to 0. Without a slide, horizontal speed is dropped
                        // at once.
                        if ((worm.flags & 65536) == 65536) {
                            if (velocity.x > Fixed.fromInt(0)) {
                                velocity.x = Fixed.multiply(velocity.x, Fixed.parse("0.9"));
                                if (velocity.x <= Fixed.fromInt(2)) velocity.x = Fixed.fromInt(0);
                            }
                            if (velocity.x < Fixed.fromInt(0)) {
                                velocity.x = Fixed.multiply(velocity.x, Fixed.parse("0.9"));
                                if (velocity.x >= -Fixed.fromInt(2)) velocity.x = Fixed.fromInt(0);
                            }
                            if (velocity.x == Fixed.fromInt(0)) {
                                worm.flags &= -65537;
                                worm.setAnimation(0);
                            }
                        } else {
                            velocity.x = 0;
                        }
                    } else if ((worm.flags & 2097152) != 2097152) {
                        // In free air with flag 2097152 unset, flag 2 clears and animations 7 and
                        // 3 are left alone. Animation 1 loses its x speed. Above 80 downward the
                        // animation becomes 6, or 7 from 180, the same speed that causes landing
                        // damage; for example, vy 120 gives animation 6.
                        worm.flags &= -3;
                        if (worm.animation != 7 && worm.animation != 3) {
                            if (worm.animation == 1) velocity.x = 0;
                            if (Fixed.toInt(velocity.y) > 80) {
                                if (Fixed.toInt(velocity.y) >= 180) {
                                    worm.setAnimation(7);
                                } else if (worm.animation != 6) {
                                    worm.setAnimation(6);
                                }
                            }
                        }
                    }
                }
            }
            position.set(probe);
            // Horizontal speed beyond 50 either way clears flag 2 after each sub-step, even right
            // after a landing set it.
            if (Fixed.toInt(velocity.x) > 50 || Fixed.toInt(velocity.x) < -50) {
                worm.flags &= -3;
            }
        }
    }

    /**
     * Same integration, clamping and sub-step count as step, but each sub-step tests only the cell
     * at the diagonal target. A hit puts back the blocked coordinate. In mode 6 or subMode 12 that
     * speed is reversed and scaled by friction; otherwise it drops to zero. There is no ledge
     * climbing, damage or animation.
     */
    public final void stepSimple(Worm worm, int ticks) {
        velocity.x = Fixed.add(velocity.x, Fixed.multiply(Fixed.divide(this.force.x, this.mass), ticks));
        velocity.y = Fixed.add(velocity.y, Fixed.multiply(Fixed.divide(this.force.y, this.mass), ticks));
        int vmax = Fixed.fromInt(400);
        int vmin = Fixed.fromInt(-400);
        int xmax = Fixed.fromInt(648);
        int xmin = Fixed.fromInt(-200);
        if (this.velocity.x > vmax) this.velocity.x = vmax;
        if (this.velocity.y > vmax) this.velocity.y = vmax;
        if (this.velocity.x < vmin) this.velocity.x = vmin;
        if (this.velocity.y < vmin) this.velocity.y = vmin;
        if (this.position.x > xmax) this.position.x = xmax;
        if (this.position.x < xmin) this.position.x = xmin;
        if (this.position.y < xmin) this.position.y = xmin;
        int steps = Fixed.multiply(this.velocity.magnitude(), ticks);
        Vec2 probe = new Vec2();
        for (int remaining = Fixed.toInt(steps); remaining > 0; remaining--) {
            probe.set(position);
            probe.x = Fixed.add(probe.x, Fixed.divide(Fixed.multiply(velocity.x, ticks), steps));
            probe.y = Fixed.add(probe.y, Fixed.divide(Fixed.multiply(velocity.y, ticks), steps));
            int cellX = (Fixed.toInt(probe.x) >> 1) / 32;
            int cellY = Fixed.toInt(probe.y) >> 1;
            int bitIdx = (Fixed.toInt(probe.x) >> 1) - 32 * cellX;
            // Same bounds flag 128 as in step; while it is set, no terrain cell is read in this
            // sub-step.
            if (cellY >= 0 && cellY < 128 && cellX >= 0 && cellX < 7 && bitIdx >= 0 && bitIdx < 32) {
                worm.flags &= -129;
            } else {
                worm.flags |= 128;
            }
            // Both axes test the one diagonal cell, so a single hit while moving diagonally can
            // put back both x and y.
            if (Fixed.toInt(velocity.x) != 0 && (worm.flags & 128) != 128
                    && (Terrain.bits[cellY][cellX] & (1 << bitIdx)) == (1 << bitIdx)) {
                worm.flags |= 4;
                if (worm.mode == 6 || worm.subMode == 12) {
                    velocity.x = -Fixed.multiply(worm.friction, velocity.x);
                } else {
                    velocity.x = Fixed.fromInt(0);
                }
                probe.x = position.x;
            }
            if (Fixed.toInt(velocity.y) < 0) {
                if ((worm.flags & 128) != 128 && (Terrain.bits[cellY][cellX] & (1 << bitIdx)) == (1 << bitIdx)) {
                    worm.flags |= 4;
                    if (worm.mode == 6 || worm.subMode == 12) {
                        velocity.y = -Fixed.multiply(worm.friction, velocity.y);
                    } else {
                        velocity.y = Fixed.fromInt(0);
                    }
                    probe.y = position.y;
                }
            } else {
                if ((worm.flags & 128) != 128 && (Terrain.bits[cellY][cellX] & (1 << bitIdx)) == (1 << bitIdx)) {
                    worm.flags |= 4;
                    if (worm.mode == 6 || worm.subMode == 12) {
                        velocity.y = -Fixed.multiply(worm.friction, velocity.y);
                        // A bounce that leaves vy within 5 either way stops the body completely
                        // and sets flag 2; for example, friction 0.5 and vy 8 give -4, which
                        // stops.
                        if (velocity.y < Fixed.fromInt(5) && velocity.y > Fixed.fromInt(-5)) {
                            velocity.y = Fixed.fromInt(0);
                            velocity.x = Fixed.fromInt(0);
                            worm.flags |= 2;
                        }
                    } else {
                        worm.flags |= 2;
                        velocity.y = Fixed.fromInt(0);
                    }
                    probe.y = position.y;
                }
            }
            position.set(probe);
        }
    }
}
