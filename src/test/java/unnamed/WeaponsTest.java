/*
 * Tests run in name order and share one canvas and battle, so each continues the game from where
 * the one before left it. Test a starts a two-player battle from the menu, the middle tests play
 * one turn each, g starts a rematch, and i leaves for the menu. Helpers press keys through
 * Emulator and read or set BattleScreen fields by name. turnWith waits for the idle state 16,
 * flattens the land, starts the turn with '0', then selects a weapon; fireDown then shoots it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Weapons, damage, deaths, round end, rematch and time-up in a two-player battle, in order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeaponsTest {
    /**
     * Set in test a and replaced in test g once the rematch builds a new battle.
     */
    private static WormsCanvas canvas;
    private static BattleScreen battle;

    private static void press(int... codes) throws InterruptedException {
        Emulator.press(canvas, codes);
    }

    private static Worm worm(int team, int index) {
        return (Worm) Game.teams[team].worms.elementAt(index);
    }

    /**
     * Moves the worm only sideways, in fixed point; its height is left to the game.
     */
    private static void put(Worm worm, int x) {
        worm.trajectory.position.x = Fixed.fromInt(x);
    }

    // Waits for the next turn of a player, flattens the land and starts it with the weapon chosen.
    private static Worm turnWith(int weapon) throws Exception {
        Emulator.await(() -> battle.state == 16);
        Emulator.flatten();
        press('0');
        // State 2 with bit 2 of the current worm's flags is what the tests wait for before
        // choosing a weapon or firing.
        Emulator.await(() -> battle.state == 2 && (Emulator.current().flags & 2) == 2);
        press(-6);
        // Each -4 steps the highlighted weapon once; weaponIndex is a Byte, so it is unboxed
        // before the comparison.
        while ((Byte) Emulator.field(BattleScreen.class, "weaponIndex") != weapon) {
            press(-4);
        }
        press(-5);
        // Confirming with -5 writes the choice into the current team's weapon.
        assertEquals(weapon, Game.teams[BattleScreen.currentIndex].weapon);
        return Emulator.current();
    }

    // Aims straight down and fires with a short charge: the shot bursts at the worm's feet.
    private static Worm fireDown() throws Exception {
        // Holding -2 for 700 ms turns the aim fully downward, and a 150 ms press of -5 gives a
        // weak charge; the shot becomes focusSprite once its kind is nonzero.
        Emulator.hold(canvas, -2, 700);
        Emulator.hold(canvas, -5, 150);
        Emulator.await(() -> BattleScreen.focusSprite.kind != 0);
        return BattleScreen.focusSprite;
    }

    @Test
    public void a_theWeaponMenuChoosesWrapsAndRefusesAnEmptyWeapon() throws Exception {
        canvas = Emulator.toMenu();
        battle = Emulator.battle(canvas, 1);
        Emulator.await(() -> battle.state == 16);
        press('0', -6);
        // State 3 is the weapon menu opened by -6.
        assertEquals(3, battle.state);
        press(-3);
        // Stepping up with -3 from the first weapon wraps to index 4.
        assertEquals(4, (byte) (Byte) Emulator.field(BattleScreen.class, "weaponIndex"));
        press(-4, 54);
        assertEquals(1, (byte) (Byte) Emulator.field(BattleScreen.class, "weaponIndex"));
        // With ammo 0, -5 is refused and the menu stays open; with -1 the weapon is accepted.
        Game.teams[0].ammo[1] = 0;
        press(-5);
        assertEquals(3, battle.state);
        Game.teams[0].ammo[1] = -1;
        press(-6);
        assertEquals(2, battle.state);
        assertEquals(1, Game.teams[0].weapon);
    }

    @Test
    public void b_aFuseOfOneToFiveSecondsBurstsTheThrowWhenItRunsOut() throws Exception {
        // On flat land, so that the grenade does not roll out of reach on a slope.
        Emulator.flatten();
        Emulator.await(() -> (Emulator.current().flags & 2) == 2);
        // Each '3' moves the fuse one second: 4000, then 5000, then back to 1000 ms.
        press('3');
        assertEquals(4000, Emulator.field(BattleScreen.class, "fuseTime"));
        assertEquals(("4 " + Game.texts[18]).toUpperCase(), Emulator.field(BattleScreen.class, "message"));
        press('3');
        assertEquals(5000, Emulator.field(BattleScreen.class, "fuseTime"));
        press('3');
        assertEquals(1000, Emulator.field(BattleScreen.class, "fuseTime"));
        Worm thrower = Emulator.current();
        int health = thrower.health;
        Worm grenade = fireDown();
        assertEquals(14, grenade.kind);
        long thrown = System.currentTimeMillis();
        Emulator.await(() -> (grenade.flags & 8) == 8);
        // With a 1000 ms fuse the burst (flag 8) must come after more than 700 ms.
        assertTrue(System.currentTimeMillis() - thrown > 700);
        // It burst at the thrower's feet.
        Emulator.await(() -> thrower.health < health);
    }

    @Test
    public void c_theBazookaBurstsOnImpactDigsHurtsThrowsAndShakes() throws Exception {
        Worm shooter = turnWith(0);
        Worm near = worm(0, 0) == shooter ? worm(0, 1) : worm(1, 1);
        put(near, Emulator.x(shooter) + 14);
        int shooterHealth = shooter.health;
        int nearHealth = near.health;
        // A new pulseStart after the burst shows the screen shake restarted.
        long pulse = (Long) Emulator.field(BattleScreen.class, "pulseStart");
        Worm rocket = fireDown();
        assertEquals(13, rocket.kind);
        Emulator.await(() -> (rocket.flags & 8) == 8);
        assertNotEquals(pulse, Emulator.field(BattleScreen.class, "pulseStart"));
        // Terrain is checked at half-resolution columns packed 32 to an int: x >> 5 picks the word
        // and x & 31 the bit. Two rows under the burst must be dug out.
        int x = Emulator.x(rocket) >> 1;
        int row = Fixed.toInt(rocket.trajectory.position.y) >> 1;
        assertFalse(Terrain.isSolid(x >> 5, row + 2, x & 31));
        // Thrown away from the blast, then hurt when showDamage plays it out.
        int nearX = Emulator.x(shooter) + 14;
        // The worm 14 px to the right must be thrown more than 5 px further right.
        Emulator.await(() -> Emulator.x(near) > nearX + 5);
        Emulator.await(() -> shooter.health < shooterHealth && near.health < nearHealth);
    }

    @Test
    public void d_theStrikeHitsAWormCloseInFront() throws Exception {
        Worm striker = turnWith(3);
        Worm victim = worm(1 - BattleScreen.currentIndex, 2);
        int health = victim.health;
        // The victim is placed 10 px to the left when bit 1 of the striker's flags is set, and 10
        // px to the right otherwise.
        put(victim, Emulator.x(striker) + ((striker.flags & 1) == 1 ? -10 : 10));
        press('5');
        Emulator.await(() -> victim.health == health - 20);
        // The strike costs 20 health and lowers that team's ammo of weapon 3 to 1.
        assertEquals(1, Game.teams[BattleScreen.currentIndex].ammo[3]);
    }

    @Test
    public void e_weaponFourFiresTwiceInATurn() throws Exception {
        // Level, with every other worm behind, so that no shot bursts by the shooter.
        Worm shooter = turnWith(4);
        // The other five worms are placed 40, 50, 60, 70 and 80 px away, on the side set by bit 1
        // of the shooter's flags.
        int behind = (shooter.flags & 1) == 1 ? 1 : -1;
        int k = 0;
        for (int t = 0; t < 2; t++) {
            for (int w = 0; w < 3; w++) {
                if (worm(t, w) != shooter) {
                    put(worm(t, w), Emulator.x(shooter) + behind * (40 + 10 * k++));
                }
            }
        }
        Emulator.hold(canvas, -5, 150);
        Emulator.await(() -> BattleScreen.focusSprite.kind == 1);
        // State 9 is the pause between the two shots; the second hold of -5 fires again.
        Emulator.await(() -> battle.state == 9);
        Emulator.hold(canvas, -5, 150);
        Emulator.await(() -> battle.state == 15 || battle.state == 1);
        assertEquals(2, (byte) (Byte) Emulator.field(BattleScreen.class, "shotCount"));
        assertEquals(1, Game.teams[shooter.teamIndex].ammo[4]);
    }

    @Test
    public void f_aWormAtNoHealthDiesAndOneBelowTheLandIsGone() throws Exception {
        Worm shooter = turnWith(0);
        Worm dying = worm(1 - BattleScreen.currentIndex, 0);
        Worm falling = worm(1 - BattleScreen.currentIndex, 1);
        // Five health is less than a bazooka burst takes, so the dying worm must reach animation
        // 4.
        dying.health = 5;
        put(dying, Emulator.x(shooter) + 10);
        int column = Emulator.x(falling) >> 1;
        // Clearing rows 100 to 127 under the falling worm lets it drop below the land, where it is
        // marked gone with flag 8.
        for (int row = 100; row < 128; row++) {
            Terrain.bits[row][column >> 5] &= ~(1 << (column & 31));
        }
        fireDown();
        Emulator.await(() -> dying.animation == 4);
        Emulator.await(() -> (dying.flags & 0x800) == 0x800 && (falling.flags & 8) == 8);
        Emulator.await(() -> Game.teams[dying.teamIndex].wormCount == 1);
        // A mask of 4 (binary 100) leaves only worm index 2 of that team active.
        assertEquals(4, Game.teams[dying.teamIndex].activeMask);
    }

    @Test
    public void g_whenOneSideIsLeftItCheersAndTheRightSoftKeyStartsARematch() throws Exception {
        Emulator.await(() -> battle.state == 16 || battle.state == 2);
        for (int w = 0; w < 3; w++) {
            // Marking every worm of team 1 gone with flag 8 and shortening the countdown ends the
            // round in state 11.
            worm(1, w).flags |= 8;
        }
        Emulator.setField(BattleScreen.class, "countdown", (byte) 1);
        press('0');
        Emulator.await(() -> battle.state == 11);
        for (int w = 0; w < 3; w++) {
            if ((Game.teams[0].activeMask >> w & 1) == 1) {
                // Each worm of team 0 that is still active cheers with animation 99.
                assertEquals(99, worm(0, w).animation);
            }
        }
        // The right soft key -7 starts a rematch in which team 1 again has 3 worms.
        press(-7);
        Emulator.await(() -> canvas.state == 11 && canvas.battle != battle);
        battle = canvas.battle;
        assertEquals(3, Game.teams[1].wormCount);
    }

    @Test
    public void h_timeUpBringsEveryWormDownToOne() throws Exception {
        Emulator.await(() -> battle.state == 16);
        // A zero turnTimer and a countdown of 1 make the next turn run out of time at once.
        BattleScreen.turnTimer = 0;
        Emulator.setField(BattleScreen.class, "countdown", (byte) 1);
        press('0');
        Emulator.await(() -> BattleScreen.timeUp);
        // The render thread sets timeUp a few lines before it shows the message.
        Emulator.await(() -> Game.texts[17].toUpperCase().equals(Emulator.field(BattleScreen.class, "message")));
        Emulator.await(() -> battle.state == 16);
        for (int t = 0; t < 2; t++) {
            for (int w = 0; w < 3; w++) {
                // Time-up leaves all six worms with 1 health.
                assertEquals(1, worm(t, w).health);
            }
        }
    }

    @Test
    public void i_theLeftSoftKeyLeavesTheRoundEndForTheMenu() throws Exception {
        for (int w = 0; w < 3; w++) {
            worm(1, w).flags |= 8;
        }
        press('0');
        Emulator.setField(BattleScreen.class, "countdown", (byte) 1);
        Emulator.await(() -> battle.state == 11);
        // The left soft key -6 at the round end brings the canvas to state 8.
        press(-6);
        Emulator.await(() -> canvas.state == 8);
    }
}
