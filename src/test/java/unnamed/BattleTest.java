/*
 * Plays one two-player battle in MicroEmulator through tests that run in name order. The static
 * canvas and battle are set by the first test, and each later test starts from the screen, turn
 * and worm positions the previous one left. Keys go in through Emulator.press, which holds each
 * key for 120 ms. Waits go through Emulator.await, which polls every 20 ms and fails after 30 s.
 * From the second test on, the land is flat, so moves are measured on even ground.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A two-player battle, played in order in one emulator
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Both are static because JUnit builds a new instance for each test method; a_ sets them once
     * and every later test reuses them.
     */
    private static WormsCanvas canvas;
    private static BattleScreen battle;

    private static void press(int... codes) throws InterruptedException {
        Emulator.press(canvas, codes);
    }

    /**
     * Starts a turn the way b_ does: wait for state 16, press '0', then wait for state 2.
     */
    private static void startTurn() throws Exception {
        Emulator.await(() -> battle.state == 16);
        press('0');
        Emulator.await(() -> battle.state == 2);
    }

    /**
     * The 100 ms pause gives a move that was just keyed time to break the condition; without it
     * the await could return at once, before the worm has moved.
     */
    private static void awaitStanding(Worm worm) throws Exception {
        Thread.sleep(100);
        Emulator.await(() -> (worm.flags & 2) == 2 && worm.animation == 0);
    }

    @Test
    public void a_loadingBuildsTheLandAndPlacesThreeWormsATeam() throws Exception {
        // Menu item 1 is the two-player game, so team 1 is not computer-controlled.
        canvas = Emulator.toMenu();
        battle = Emulator.battle(canvas, 1);
        // 89 is the phase that the loading loop in k_ runs up to.
        assertEquals(89, Terrain.loadPhase);
        assertEquals(2, Game.teamCount);
        assertFalse(Game.teams[1].computerControlled);
        // Six objects: two teams of three worms.
        assertEquals(6, battle.world.objects.size());
        for (int t = 0; t < 2; t++) {
            assertEquals(3, Game.teams[t].worms.size());
            for (int w = 0; w < 3; w++) {
                Worm worm = (Worm) Game.teams[t].worms.elementAt(w);
                // The bitmap has one column per 2 px and packs 32 columns into each int, so column
                // c is bit c & 31 of word c >> 5. For example, x 200 gives column 100, which is
                // word 3, bit 4. The cell one row below the worm must be solid, so each worm
                // starts resting on land.
                int x = Emulator.x(worm) >> 1;
                int row = Fixed.toInt(worm.trajectory.position.y) >> 1;
                assertTrue(Terrain.isSolid(x >> 5, row + 1, x & 31));
            }
        }
        assertEquals(0x384261, Emulator.pixel(canvas, 0, 0));
    }

    @Test
    public void b_aKeyStartsTheTurnAndTheTurnPassesWhenTheClockRunsOut() throws Exception {
        // After this, the land is flat and the worms stand at known x positions for the rest of
        // the class.
        Emulator.flatten();
        Emulator.await(() -> battle.state == 16);
        // The render thread sets the state a few lines before it shows the message.
        String ready = (Game.teams[0].teamName + " " + Game.texts[16]).toUpperCase();
        Emulator.await(() -> ready.equals(Emulator.field(BattleScreen.class, "message")));
        press('0');
        Emulator.await(() -> battle.state == 2);
        // After 1.2 s the private countdown must have fallen below 45. Setting it to 1 by
        // reflection makes the clock run out on the next tick, and the turn passes to team index
        // 1.
        Thread.sleep(1200);
        assertTrue((Byte) Emulator.field(BattleScreen.class, "countdown") < 45);
        Emulator.setField(BattleScreen.class, "countdown", (byte) 1);
        Emulator.await(() -> BattleScreen.currentIndex == 1 && battle.state == 16);
    }

    @Test
    public void c_leftAndRightWalkTheWorm() throws Exception {
        startTurn();
        Worm worm = Emulator.current();
        awaitStanding(worm);
        int x = Emulator.x(worm);
        // Key -4 held for 600 ms walks right and clears flag bit 1. Key -3 walks left and sets the
        // bit, so the worm faces left for e_.
        Emulator.hold(canvas, -4, 600);
        awaitStanding(worm);
        assertTrue(Emulator.x(worm) > x + 5);
        assertEquals(0, worm.flags & 1);
        x = Emulator.x(worm);
        Emulator.hold(canvas, -3, 600);
        awaitStanding(worm);
        assertTrue(Emulator.x(worm) < x - 5);
        assertEquals(1, worm.flags & 1);
    }

    @Test
    public void d_upAndDownAimWithinNinetyDegrees() throws Exception {
        // A 700 ms hold of -1 reaches the upper limit of 90. Key 56 then needs the longer hold to
        // sweep the full 180 degrees down to -90.
        Emulator.hold(canvas, -1, 700);
        assertEquals(90, BattleScreen.aimAngle);
        Emulator.hold(canvas, 56, 900);
        assertEquals(-90, BattleScreen.aimAngle);
    }

    @Test
    public void e_hashJumpsForwardTwiceBackAndStarUpThenFlips() throws Exception {
        // Facing left: the plain jump goes left, the double one right.
        Worm worm = Emulator.current();
        int x = Emulator.x(worm);
        press('#');
        // Waiting for animation 2 first makes sure the jump has begun before awaitStanding looks
        // for the landing.
        Emulator.await(() -> worm.animation == 2);
        awaitStanding(worm);
        assertTrue(Emulator.x(worm) < x - 10);

        x = Emulator.x(worm);
        // Two presses, 120 ms apart, give the double jump.
        press('#', '#');
        awaitStanding(worm);
        assertTrue(Emulator.x(worm) > x + 10);

        x = Emulator.x(worm);
        int y = Fixed.toInt(worm.trajectory.position.y);
        // '*' lifts the worm more than 10 px, and it lands within 1 px of its starting x.
        press('*');
        Emulator.await(() -> Fixed.toInt(worm.trajectory.position.y) < y - 10);
        awaitStanding(worm);
        assertEquals(x, Emulator.x(worm), 1);

        press('*', '*');
        assertEquals(14, worm.animation);
        awaitStanding(worm);
    }

    @Test
    public void f_oneFreesTheCameraForTheArrowsAndOneAgainBringsItBack() throws Exception {
        // This is the camera x while it follows the current worm.
        int followed = canvas.game.terrain.getCameraX();
        press('1');
        // '1' puts the battle in state 4, where the arrow keys move the camera more than 20 px. A
        // second '1' returns to state 2, and within 100 ms the camera is back within 2 px of where
        // it was.
        assertEquals(4, battle.state);
        Emulator.hold(canvas, -3, 500);
        assertTrue(canvas.game.terrain.getCameraX() < followed - 20);
        press('1');
        assertEquals(2, battle.state);
        Thread.sleep(100);
        assertEquals(followed, canvas.game.terrain.getCameraX(), 2);
    }

    @Test
    public void g_theCameraShakesForAPulse() throws Exception {
        Set<Integer> seen = new HashSet<>();
        battle.startPulse(1000);
        // Twenty samples 30 ms apart span about 600 ms of the 1000 ms pulse, and more than two
        // distinct x values count as shaking. After another second the pulse is over, and ten
        // samples must all match.
        for (int i = 0; i < 20; i++) {
            seen.add(canvas.game.terrain.getCameraX());
            Thread.sleep(30);
        }
        assertTrue(seen.size() > 2);
        Thread.sleep(1000);
        seen.clear();
        for (int i = 0; i < 10; i++) {
            seen.add(canvas.game.terrain.getCameraX());
            Thread.sleep(30);
        }
        assertEquals(1, seen.size());
    }

    @Test
    public void h_aHighFallHurts() throws Exception {
        // The third worm of team 0 is not the current worm. Moving it to y 40, about 160 px above
        // the flat land, makes it fall, and the landing books at least 15 damage, as in
        // PhysicsTest.
        Worm other = (Worm) Game.teams[0].worms.elementAt(2);
        other.trajectory.position.y = Fixed.fromInt(40);
        Emulator.await(() -> other.pendingDamage < 0);
        assertTrue(other.pendingDamage <= -15);
    }

    @Test
    public void i_sevenCyclesTheLandAndNineTheSound() throws Exception {
        int map = Game.mapIndex;
        boolean sound = Game.soundOn;
        press('7');
        // '7' steps the map index modulo 4, for example from 3 to 0. Three more presses complete
        // the cycle, and '9' toggles sound.
        assertEquals((map + 1) % 4, Game.mapIndex);
        press('7', '7', '7', '9');
        assertEquals(map, Game.mapIndex);
        assertNotEquals(sound, Game.soundOn);
        press('9');
        assertEquals(sound, Game.soundOn);
    }

    @Test
    public void j_theRightSoftKeyPausesAndTheQuitQuestionLeadsBackOrOut() throws Exception {
        // -7 toggles the pause. -7 then -6 opens the quit question, and -6 closes it while leaving
        // the game paused. -6 then -7 leaves the battle for canvas state 8, the state
        // Emulator.toMenu waits for.
        press(-7);
        assertTrue(WormsCanvas.paused);
        press(-7);
        assertFalse(WormsCanvas.paused);
        press(-7, -6);
        assertTrue(WormsCanvas.quitPromptVisible);
        press(-6);
        assertFalse(WormsCanvas.quitPromptVisible);
        assertTrue(WormsCanvas.paused);
        press(-6, -7);
        assertFalse(WormsCanvas.paused);
        Emulator.await(() -> canvas.state == 8);
    }

    @Test
    public void k_eachMapIndexBuildsItsOwnLandWithRoomForWorms() {
        Terrain terrain = new Terrain(canvas, canvas.game);
        for (int map = 0; map < 4; map++) {
            Game.mapIndex = map;
            terrain.init((byte) 0, 0);
            // The loop has no increment of its own; it ends only because fadeIn or fadeOut
            // advances loadPhase to 89.
            for (Terrain.loadPhase = 1; Terrain.loadPhase < 89;) {
                if (Terrain.loadStyle == 0) {
                    terrain.fadeIn();
                } else {
                    terrain.fadeOut();
                }
            }
            // Over all 224 columns by 128 rows, three counts are kept. Spots are empty cells with
            // solid land below, inside the margins of columns 10 to 214 and rows 10 to 108. Open
            // columns have no land at all. Solid top counts columns whose row 0 is solid.
            int openColumns = 0;
            int solidTop = 0;
            int spots = 0;
            for (int c = 0; c < 224; c++) {
                int land = 0;
                for (int row = 0; row < 128; row++) {
                    land += Terrain.isSolid(c >> 5, row, c & 31) ? 1 : 0;
                    if (c >= 10 && c <= 214 && row >= 10 && row <= 108 && !Terrain.isSolid(c >> 5, row, c & 31)
                            && Terrain.isSolid(c >> 5, row + 1, c & 31)) {
                        spots++;
                    }
                }
                openColumns += land == 0 ? 1 : 0;
                solidTop += Terrain.isSolid(c >> 5, 0, c & 31) ? 1 : 0;
            }
            // Every map has more than 100 spots. Only map 1 has a column with no land. Only map 2
            // is solid across the whole top row, and the other maps have no solid cell there.
            assertTrue(spots > 100);
            assertEquals(map == 1, openColumns > 0);
            assertEquals(map == 2 ? 224 : 0, solidTop);
        }
    }
}
