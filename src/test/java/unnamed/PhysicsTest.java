/*
 * Checks Fixed arithmetic and Trajectory stepping against Terrain.bits directly, with no emulator.
 * Before each test a zeroed bitmap gets a floor from row 100, which is y 200, across the whole 448
 * px width. Bodies step with a 0.035 time step, and walls are added with Emulator.solid on top of
 * the floor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Fixed-point arithmetic and Trajectory's rules against the land, with no emulator
public class PhysicsTest {
    private static final int DT = Fixed.parse("0.035");

    // A worm body at x, y: kind 0, no sprite, bouncing with friction 0.3 as worms do.
    private static Worm body(int x, int y) {
        Worm worm = new Worm(null, null, 0, x, y, 100, (byte) 0);
        worm.friction = Fixed.parse("0.3");
        return worm;
    }

    // Walks right for a number of frames; returns every flag seen after a frame.
    private static int walk(Worm worm, int frames) {
        // Each frame resets the force to gravity and sets x velocity to 60 again so that friction
        // cannot stop the walk. The flags from every frame are ORed together, so a flag set in any
        // frame shows even if a later frame clears it.
        int seen = 0;
        for (int i = 0; i < frames; i++) {
            worm.trajectory.clearForce();
            worm.trajectory.addForce(World.gravity);
            worm.trajectory.velocity.x = Fixed.fromInt(60);
            worm.trajectory.step(worm, DT);
            seen |= worm.flags;
        }
        return seen;
    }

    @Before
    public void flatFloor() {
        Terrain.bits = new int[128][7];
        Emulator.solid(0, 448, 100);
    }

    @Test
    public void fixedPointGoesThroughLongAndRoundsDown() {
        // Whole numbers divide and multiply exactly; 400 × 30 must give 12000. 400 × 0.9 is
        // allowed 200 raw units of error because 0.9 is not exact in fixed point. toInt(-0.5)
        // gives -1, rounding down rather than toward zero.
        assertEquals(Fixed.fromInt(324), Fixed.divide(Fixed.fromInt(648), Fixed.fromInt(2)));
        assertEquals(Fixed.fromInt(12000), Fixed.multiply(Fixed.fromInt(400), Fixed.fromInt(30)));
        assertEquals(Fixed.fromInt(360), Fixed.multiply(Fixed.fromInt(400), Fixed.parse("0.9")), 200);
        assertEquals(-1, Fixed.toInt(Fixed.parse("-0.5")));
        // The angle is 90/360 of one unit, doubled and multiplied by pi, which gives pi/2. sin
        // must come out as 1 and cos as 0, each within 2 raw units.
        int halfPi = Fixed.multiply((Fixed.fromInt(90) / 360) * 2, Game.pi);
        assertEquals(Fixed.fromInt(1), Fixed.sin(halfPi), 2);
        assertEquals(0, Fixed.cos(halfPi), 2);
    }

    @Test
    public void aWalkerClimbsAOneRowStepButNotATallWall() {
        // Land from row 99 past x 120 is a step one row (2 px) high, which the walker climbs. Land
        // from row 90 is ten rows (20 px) high: flag 0x400000 appears and the worm stays short of
        // 120.
        Emulator.solid(120, 448, 99);
        Worm worm = body(110, 197);
        walk(worm, 40);
        assertTrue(Fixed.toInt(worm.trajectory.position.x) > 125);
        assertTrue(Fixed.toInt(worm.trajectory.position.y) < 199);

        flatFloor();
        Emulator.solid(120, 448, 90);
        worm = body(110, 197);
        assertEquals(0x400000, walk(worm, 40) & 0x400000);
        assertTrue(Fixed.toInt(worm.trajectory.position.x) < 120);
    }

    @Test
    public void aBodyJustBelowTheBitmapRisesBackAcrossIt() {
        // y 256 is just past the bitmap's 128 rows of 2 px each; rising from there, the step still
        // carries x forward.
        Worm worm = body(100, 256);
        worm.trajectory.velocity.x = Fixed.fromInt(30);
        worm.trajectory.velocity.y = Fixed.fromInt(-40);
        worm.trajectory.step(worm, DT);
        assertTrue(worm.trajectory.position.x > Fixed.fromInt(100));
    }

    @Test
    public void aHardLandingHurtsAndStopsOrSlides() {
        // Falling at 240 books 15 damage and animation 8. Adding sideways speed gives animation 9
        // and sets flag 65536. At 170 there is no damage.
        Worm worm = body(100, 196);
        worm.trajectory.velocity.y = Fixed.fromInt(240);
        worm.trajectory.step(worm, DT);
        assertEquals(-15, worm.pendingDamage);
        assertEquals(8, worm.animation);

        worm = body(100, 196);
        worm.trajectory.velocity.y = Fixed.fromInt(240);
        worm.trajectory.velocity.x = Fixed.fromInt(40);
        worm.trajectory.step(worm, DT);
        assertEquals(9, worm.animation);
        assertEquals(65536, worm.flags & 65536);

        // Under 180 costs nothing.
        worm = body(100, 196);
        worm.trajectory.velocity.y = Fixed.fromInt(170);
        worm.trajectory.step(worm, DT);
        assertEquals(0, worm.pendingDamage);
    }

    @Test
    public void onlyFusedThrowsBounceOffTheLand() {
        Worm grenade = new Worm(null, null, 14, 100, 195, 0, (byte) 0);
        Worm rocket = new Worm(null, null, 13, 100, 195, 0, (byte) 0);
        grenade.trajectory.velocity.y = Fixed.fromInt(200);
        rocket.trajectory.velocity.y = Fixed.fromInt(200);
        // Kind 14 bounces, so its y velocity turns upward. Kind 13 stops with zero y velocity and
        // sets flag 4.
        grenade.trajectory.stepSimple(grenade, DT);
        rocket.trajectory.stepSimple(rocket, DT);
        assertTrue(grenade.trajectory.velocity.y < 0);
        assertEquals(0, rocket.trajectory.velocity.y);
        assertEquals(4, rocket.flags & 4);
    }

    @Test
    public void theWalkPlannerStopsBeforeATallWallAndAtAnEdge() {
        BattleScreen planner = new BattleScreen(null, null);
        // A wall 20 px above the floor at x 300 stops the planned walk between 290 and 300. In the
        // second case the floor ends at x 200, and a walker with flag bit 1 walks left and stops
        // between 185 and 200.
        Emulator.solid(300, 306, 80);
        Worm walker = body(260, 199);
        walker.setAnimation(1);
        int stop = Fixed.toInt(planner.simulateWalk(walker, DT));
        assertTrue(stop > 290 && stop < 300);

        Terrain.bits = new int[128][7];
        Emulator.solid(200, 448, 100);
        walker = body(260, 199);
        walker.flags |= 1;
        walker.setAnimation(1);
        stop = Fixed.toInt(planner.simulateWalk(walker, DT));
        assertTrue(stop > 185 && stop < 200);
    }

    @Test
    public void theShotEstimateLandsWhereTheFlightDoesAndTheWindMovesIt() {
        BattleScreen planner = new BattleScreen(null, null);
        int[] landing = new int[2];
        // For winds of -300 and 300, estimateFlightTime moves the estimate, and an identical shot
        // stepped through a World until flag 4 must land at the same x. The 300 wind must carry
        // the landing more than 10 px further right.
        for (int i = 0; i < 2; i++) {
            World.wind.x = Fixed.fromInt(i == 0 ? -300 : 300);
            Worm estimate = new Worm(null, null, 13, 100, 188, 0, (byte) 0);
            estimate.launch(Fixed.fromInt(150), Fixed.fromInt(45));
            planner.estimateFlightTime(estimate, DT);

            Worm flight = new Worm(null, null, 13, 100, 188, 0, (byte) 0);
            flight.launch(Fixed.fromInt(150), Fixed.fromInt(45));
            World world = new World(null, null);
            world.add(flight);
            while ((flight.flags & 4) != 4) {
                world.step(DT);
            }
            landing[i] = Fixed.toInt(estimate.trajectory.position.x);
            assertEquals(landing[i], Fixed.toInt(flight.trajectory.position.x));
        }
        assertTrue(landing[1] > landing[0] + 10);
    }
}
