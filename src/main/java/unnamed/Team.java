/*
 * Builds one team: it takes its name from Game.teamNames, drops its worms at random free spots
 * with terrain directly underneath, and sets up ammo counts indexed by weapon. A bit mask with one
 * bit per worm records which worms can still be chosen; deactivate clears bits and selectNextWorm
 * walks them in order, marking the chosen worm with flag 16384. isTeamUnique reads the static
 * Game.teams list, and updateTotalHealth sums the worms' health.
 */
package unnamed;

import java.util.Vector;

// A team and its worms
public final class Team {
    private WormsCanvas canvas;
    private Game game;
    private int teamIndex;
    public String teamName;
    public int teamSlot;
    public byte wormCount;
    public int activeMask;
    public Vector worms;
    public Worm currentWorm;
    public boolean computerControlled;
    public boolean canSwitch;
    public boolean active;
    public boolean pickPending;
    public byte selectedIndex;
    public byte[] ammo;
    public byte weapon;
    public Worm aiTarget;
    public int targetDistance;
    public int walkSide;
    public int aiPower;
    public int aiFuse;
    public int scoreBonus;
    public boolean walked;
    public byte lastIndex;
    public int totalHealth;
    /**
     * The computer's plan: where its walk stops (fixed x) and the angle of its shot in degrees.
     */
    public int finishX;
    public int aiAngle;

    public Team(WormsCanvas canvas, Game game, Terrain terrain, int index, int slot, byte wormCount) {
        this.canvas = canvas;
        this.game = game;
        this.teamIndex = index;
        // teamNames holds a block of five entries per team: the team name at index*5, then the
        // worm names from index*5+1 in placement order.
        this.teamName = this.game.teamNames[index * 5];
        this.teamSlot = slot;
        this.worms = new Vector();
        this.wormCount = wormCount;
        this.lastIndex = -1;
        this.totalHealth = 0;
        this.activeMask = 0;
        // Sets the low wormCount bits; for example, 3 worms give mask 0b111 = 7.
        for (int bit = 0; bit < this.wormCount; bit++) {
            this.activeMask |= 1 << bit;
        }
        this.computerControlled = false;
        // Only teams with index above 1 are played by the computer.
        if (this.teamIndex > 1) {
            this.computerControlled = true;
        }
        int x = 0, y = 0, placed = 0;
        while (placed < this.wormCount) {
            int tries = 0;
            while (true) {
                tries++;
                x = this.game.random(20, 428);
                y = this.game.random(20, 216);
                // Odd coordinates are bumped up by one, so each worm starts on an even x and y
                // that maps onto one bitmap cell; for example, x=102, y=58 give row 29, cellX 1,
                // bitIdx 19.
                if (x % 2 == 1) x = x + 1;
                if (y % 2 == 1) y = y + 1;
                int row = y >> 1, cellX = (x >> 1) / 32, bitIdx = (x >> 1) - 32 * cellX;
                // free cell with ground directly below it
                if (Terrain.isSolid(cellX, row + 1, bitIdx)
                        && (Terrain.bits[row][cellX] & (1 << bitIdx)) != (1 << bitIdx)
                        && (Terrain.bits[row + 1][cellX] & (1 << bitIdx)) == (1 << bitIdx)) {
                    // For the first 99 tries the world must also report isFree at the spot. From
                    // try 100 that check is dropped, so placement ends as soon as the terrain test
                    // passes. The terrain test alone is never relaxed.
                    if (tries < 100) {
                        // A refused spot restarts the inner loop with new random coordinates, and
                        // tries keeps counting across those refusals for this worm.
                        if (!this.canvas.battle.world.isFree(x, y, 0)) continue;
                        this.worms.addElement(new Worm(this.canvas, this.game, this.game.teamNames[index * 5 + 1 + placed],
                                this.teamSlot, x, y, 100, (byte) 0));
                    } else {
                        this.worms.addElement(new Worm(this.canvas, this.game, this.game.teamNames[index * 5 + 1 + placed],
                                this.teamSlot, x, y, 100, (byte) 0));
                    }
                    placed++;
                    break;
                }
            }
        }
        this.selectedIndex = 0;
        this.pickPending = true;
        this.canSwitch = true;
        this.active = true;
        // Entries 0 and 1 hold -1, which useAmmo never decrements. The others count down
        // from 4 or 2.
        this.ammo = new byte[6];
        for (int k = 0; k < 6; k++) this.ammo[k] = 0;
        this.ammo[0] = -1;
        this.ammo[1] = -1;
        this.ammo[2] = 4;
        this.ammo[3] = 2;
        this.ammo[4] = 2;
        this.ammo[5] = 4;
        this.weapon = 0;
    }

    /**
     * Spends one use of the current weapon if any are left; once the count is 0, the weapon falls
     * back to 0. For example, weapon 3 with 2 uses goes 2 → 1 → 0, and the second call switches to
     * weapon 0.
     */
    public final void useAmmo() {
        if (this.ammo[this.weapon] > 0) this.ammo[this.weapon]--;
        if (this.ammo[this.weapon] == 0) this.weapon = 0;
    }

    /**
     * Counts, for each of the four slots, the teams that still have worms, and returns false when
     * this team's slot holds more than one. teamSlot must be 0 to 3 to stay inside counts.
     */
    public final boolean isTeamUnique() {
        int[] counts = new int[4];
        for (int index = 0; index < Game.teamCount; index++) {
            if (Game.teams[index].wormCount > 0) {
                counts[Game.teams[index].teamSlot]++;
            }
        }
        if (counts[this.teamSlot] > 1) {
            return false;
        }
        return true;
    }

    /**
     * The first call takes the worm at selectedIndex and returns if worm 0 is active. Otherwise it
     * scans the slots after selectedIndex, wrapping from 3 to 0, and takes the first active one.
     * For example, selectedIndex 1 with mask 0b1010 skips slot 2 and picks 3. With an empty mask
     * the scan stops after 8 attempts and changes nothing.
     */
    public final void selectNextWorm() {
        if (this.pickPending) {
            this.currentWorm = (Worm) this.worms.elementAt(this.selectedIndex);
            this.currentWorm.flags |= 16384;
            this.pickPending = false;
            if ((this.activeMask & 1) == 1) {
                return;
            }
        }
        int next = this.selectedIndex;
        int attempts = 0;
        boolean found = false;
        while (found == false) {
            if (++next >= 4) {
                next = 0;
            }
            if ((this.activeMask & 1 << next) == 1 << next) {
                this.selectedIndex = (byte) next;
                this.currentWorm = (Worm) this.worms.elementAt(this.selectedIndex);
                this.currentWorm.flags |= 16384;
                found = true;
            }
            if (++attempts == 8) {
                found = true;
            }
        }
    }

    public final void deactivate(int slot) {
        if ((this.activeMask & 1 << slot) == 1 << slot) {
            this.activeMask &= ~(1 << slot);
        }
    }

    /**
     * Rebuilds the sum from zero over every worm in the list, including deactivated ones.
     */
    public final void updateTotalHealth() {
        this.totalHealth = 0;
        for (int index = 0; index < this.worms.size(); index++) {
            Worm worm = (Worm) this.worms.elementAt(index);
            this.totalHealth += worm.health;
        }
    }
}
