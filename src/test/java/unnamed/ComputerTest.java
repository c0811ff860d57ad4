package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A game against the computer: its turns after each of the player's, in order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComputerTest {
    private static WormsCanvas canvas;
    private static BattleScreen battle;

    private static Worm worm(int team, int index) {
        return (Worm) Game.teams[team].worms.elementAt(index);
    }

    private static void put(Worm worm, int x) {
        worm.trajectory.position.x = Fixed.fromInt(x);
    }

    /**
     * In the player's turn: flat land, the computer's first worm at x and the player's worms at
     * the x given; the computer's other worms are gone.
     */
    private static void playerTurn(int x, int... playerX) throws Exception {
        Emulator.await(() -> battle.state == 16);
        Emulator.press(canvas, '0');
        Emulator.flatten();
        put(worm(1, 0), x);
        worm(1, 1).flags |= 8;
        worm(1, 2).flags |= 8;
        for (int i = 0; i < 3; i++) {
            put(worm(0, i), playerX[i]);
        }
    }

    // A wall 20 rows tall, too tall to climb, on the flat land from x to x + 4.
    private static void wall(int x) {
        Emulator.solid(x, x + 4, 80);
    }

    private static void nextComputerTurn(int x, int... playerX) throws Exception {
        playerTurn(x, playerX);
        endPlayerTurn();
    }

    // The player's clock runs out.
    private static void endPlayerTurn() throws Exception {
        Thread.sleep(300);
        Emulator.setField(BattleScreen.class, "countdown", (byte) 1);
        Emulator.await(() -> BattleScreen.currentIndex == 1);
    }

    @Test
    public void a_theComputerAimsAtTheNearestEnemyFiresAndRefusesThePause() throws Exception {
        canvas = Emulator.toMenu();
        battle = Emulator.battle(canvas, 0);
        assertTrue(Game.teams[1].computerControlled);
        nextComputerTurn(260, 180, 100, 140);
        Emulator.await(() -> battle.state == 31);
        Team computer = Game.teams[1];
        assertSame(worm(0, 0), computer.aiTarget);
        int angle = computer.aiAngle;
        assertEquals(angle <= 90 ? angle : angle <= 270 ? 180 - angle : angle - 360, BattleScreen.aimAngle);
        Worm shot = BattleScreen.focusSprite;
        assertEquals(computer.weapon == 0 ? 13 : 14, shot.kind);
        Emulator.await(() -> battle.state == 32);
        Emulator.press(canvas, -7);
        assertFalse(WormsCanvas.paused);
        // It lands where chooseAttack's estimate put it: within 100 px of the target.
        Emulator.await(() -> (shot.flags & 8) == 8);
        assertTrue(Fixed.toInt(Vec2.distance(shot.trajectory.position, worm(0, 0).trajectory.position)) < 100);
    }

    @Test
    public void b_aWormCloseInFrontIsStruck() throws Exception {
        nextComputerTurn(260, 270, 100, 140);
        Worm victim = worm(0, 0);
        int health = victim.health;
        Emulator.await(() -> victim.health == health - 20);
    }

    @Test
    public void c_withNoShotItWalksToWhereItsPlannedWalkStops() throws Exception {
        // The nearest enemy is too near to shoot and too far to strike; tall walls end the walk.
        playerTurn(260, 290, 100, 140);
        wall(216);
        wall(300);
        endPlayerTurn();
        Emulator.await(() -> battle.state == 20 || battle.state == 21);
        int walk = battle.state;
        int stop = Fixed.toInt(Game.teams[1].finishX) + (walk == 20 ? 8 : -8);
        Emulator.await(() -> battle.state == 15 || battle.state == 1 || battle.state == 16);
        assertEquals(stop, Emulator.x(worm(1, 0)));
        assertTrue(walk == 20 ? stop < 240 : stop > 280);
    }

    @Test
    public void d_weaponFoursSecondShotGoesBackThroughSeventeen() throws Exception {
        nextComputerTurn(260, 180, 100, 140);
        Emulator.await(() -> battle.state == 31);
        // The plan says weapon 4: state 32 sends the turn through 33 back to 17 and 18, where
        // decideAi plans again. Each state shows for a frame at least.
        Game.teams[1].weapon = 4;
        StringBuilder states = new StringBuilder();
        long end = System.currentTimeMillis() + 30000;
        for (int last = -1; BattleScreen.currentIndex == 1 && System.currentTimeMillis() < end; Thread.sleep(2)) {
            if (battle.state != last) {
                last = battle.state;
                states.append(' ').append(last);
            }
        }
        assertTrue(states.toString(), states.toString().matches(".* 32( \\d+)* 18 (29|30|20|21|15) .*"));
    }

    @Test
    public void e_whenItsFirstSideIsWalledItWalksTheOtherWay() throws Exception {
        // walkSide 0 makes it try the left first, and a wall stands right at its left.
        playerTurn(260, 290, 100, 140);
        wall(256);
        wall(300);
        Game.teams[1].walkSide = 0;
        endPlayerTurn();
        Emulator.await(() -> battle.state == 21 || BattleScreen.currentIndex == 0);
        assertEquals(21, battle.state);
        int stop = Fixed.toInt(Game.teams[1].finishX) - 8;
        assertTrue(stop > 270);
        Emulator.await(() -> battle.state == 15 || battle.state == 1 || battle.state == 16);
        assertEquals(stop, Emulator.x(worm(1, 0)));
    }
}
