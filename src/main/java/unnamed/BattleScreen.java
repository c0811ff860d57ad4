package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Runs one battle as a state machine in state. render draws and advances it every frame, onKey
 * takes key presses, updatePlayerTurn and updateComputerTurn act on the held key or the computer's
 * turn, and a 100 ms timer task runs clocks and locks. Most fields are static, so they are shared
 * by all instances and reset in the constructor and advanceLoading.
 */
public final class BattleScreen {

    /**
     * Owning canvas: supplies screen size, frameTime, the outer app.state that onKey sets when the
     * battle is left, and pauseGame/resumeGame.
     */
    private WormsCanvas app;
    private Game game;
    /**
     * Created by the last loading phase of advanceLoading and cancelled by dispose; while it
     * exists its task runs every 100 ms alongside render and onKey on the shared static fields.
     */
    private Timer timer;
    private TimerTask tickTask;
    /**
     * Milliseconds added from app.frameTime while a shot is followed; zeroed on the way into state
     * 6 (in state 5) and into 30 (in state 29), and compared against 3000 in states 7, 8, 31 and
     * 32.
     */
    public int elapsed;
    /**
     * Counts 100 ms ticks from 0 to 9 so the per-second branch of the timer task runs on every
     * tenth tick.
     */
    private static byte tickCount;
    /**
     * Aim in degrees, kept within -90 to 90 by the clamps in updatePlayerTurn; getAimAngle turns
     * it into a launch angle, so 0 gives 0, or 180 when the worm faces left. For computer turns
     * normalizeAngle fills it from aiAngle.
     */
    public static int aimAngle;
    /**
     * Last key from onKey. -99 means none. updatePlayerTurn keeps acting on it every update until
     * clearKey resets it.
     */
    private static int lastKey;
    /**
     * Index into Game.teams, 0 to teamCount - 1, of the team whose turn it is; nextTurn advances
     * it, and state 10 may move it to the team that is left.
     */
    public static int currentIndex;
    /**
     * Sprite the camera follows while showCursor is false: the current worm, a flying shot, a worm
     * whose damage is being shown, or in state 14 a placement marker that is not in the world.
     */
    public static Worm selectedSprite;
    /**
     * Most recent shot, or the current worm at turn start; states 7 and 31 hand the camera back to
     * it when their 3000 ms run out.
     */
    public static Worm focusSprite;
    /**
     * Camera target in map pixels. adjustCamera clamps it to 0..448 across and 0..512 down;
     * updateCamera overwrites it from selectedSprite unless showCursor is set.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Slot highlighted in the weapon menu, 0 to 4, wrapping at both ends; chooseAttack has a local
     * of the same name that hides it.
     */
    private static byte weaponIndex;
    /**
     * When true, updateCamera stops following selectedSprite and uses cameraX/Y as adjustCamera
     * left them, and drawHud draws panelImage. State 10 sets it, so the camera stays put on the
     * round-over screen.
     */
    private static boolean showCursor;
    /**
     * Reset to false at load; while true, the terrain is left undrawn in both drawWorld and
     * drawPauseScreen.
     */
    private static boolean mapHidden;
    /**
     * True from the constructor until a first human turn starts in state 1. While true, state 1
     * keeps currentIndex instead of calling nextTurn, and advanceLoading does not rotate the
     * starting team.
     */
    private static boolean firstTurn;
    /**
     * Counts 100 ms ticks while inputLocked is set; the timer clears the lock when it reaches 30,
     * about 3 s. Each place in this class that sets the lock zeroes this first, so each lock lasts
     * 30 ticks.
     */
    public static int turnTicks;
    /**
     * Holds state 1 from starting a turn and states 8 and 32 from resolving a shot until the timer
     * task releases it.
     */
    public static boolean inputLocked;
    /**
     * Shots made this turn, zeroed by nextTurn and at load. Weapon 4 allows two: states 8 and 32
     * go back to aiming while it is below 2, and state 4 returns to 9 rather than 2 once it is
     * nonzero.
     */
    private static byte shotCount;
    public int frameStep;
    /**
     * Seconds left in the turn as drawn by drawHud; set to 45 per turn and lowered once per second
     * by the timer only in the states it lists, so other states hold it still.
     */
    private static byte countdown;
    /**
     * Set by the timer when countdown runs out; the next drawHud call then switches to state 15.
     * Cleared by nextTurn and at load.
     */
    private static boolean forceEnd;
    private static boolean flipWindow;
    private static byte flipTicks;
    /**
     * Armed by the first '#' press; the timer task performs the delayed jump on the third tick
     * after arming (jumpTicks is seen as 0, 1, then 2), about 300 ms later, unless a second '#'
     * does the other launch first.
     */
    private static boolean jumpPending;
    private static byte jumpTicks;
    /**
     * Shot power charged by fire in steps of 10 up to 400; drawPowerBar draws it and zeroes it in
     * every state other than 6, so each charge starts from 0.
     */
    private static int powerLevel;
    /**
     * True from the start of a human turn until the first key press in state 16; drawHud shows
     * "--" in place of the countdown meanwhile.
     */
    private static boolean waitingForPlayer;
    /**
     * Banner text drawn at the top centre by drawHud; messageTimer holds its remaining life in 100
     * ms ticks, counted down by the timer task.
     */
    private static String message;
    private static byte messageTimer;
    public World world;
    /**
     * Battle state read by render, onKey, the two update methods and the timer's per-second
     * branch, and written by all of them.
     */
    public byte state;
    /**
     * Why state 10 was entered: 2 when a single side is left, 1 when none is; any other value
     * leaves render in state 10.
     */
    private byte endReason;
    /**
     * Start time in ms of the running damage animation in showDamage, or 0 when none is running;
     * the 0 value is what makes the next call start a new one.
     */
    private long hitStartTime;
    /**
     * Fuse in ms given to player-thrown weapons 1 and 2; 3000 at each turn start, stepped by
     * cycleFuse through 4000, 5000, 1000, 2000.
     */
    private static int fuseTime;
    /**
     * Largest per-slot starting health total found by advanceLoading; only raised there.
     */
    private static int maxTotal;
    /**
     * Camera shake: startPulse records when it began and how many ms it lasts; updateCamera
     * jitters the camera until that time passes and then sets pulseDuration back to 0.
     */
    private static long pulseStart;
    private static int pulseDuration;
    /**
     * Battle clock in seconds, 1800 at load, lowered once per second alongside countdown; when
     * state 15 finds it at or below 0 it starts the time-up phase.
     */
    public static int turnTimer;
    /**
     * Set once turnTimer has run out. From then on state 15 waits for the terrain to settle before
     * each new turn, and at the moment it is set every active worm is cut to 1 health.
     */
    public static boolean timeUp;
    /**
     * One row per team slot with a nonzero starting total, in slot order: [0] is the slot's
     * running health, lowered by applyDamage, [1] the slot number. drawHud skips rows at 0 or
     * below.
     */
    public int[][] healthBars;

    /**
     * Resets the fields the load does not: fuseTime, maxTotal, currentIndex, firstTurn,
     * hitStartTime and elapsed. Terrain.loadPhase = 0 makes the next advanceLoading call start
     * from the world-building phase.
     */
    public BattleScreen(WormsCanvas app, Game game) {
        this.app = app;
        this.game = game;
        fuseTime = 3000;
        maxTotal = 0;
        currentIndex = 0;
        firstTurn = true;
        hitStartTime = 0;
        elapsed = 0;
        Terrain.loadPhase = 0;
        turnTimer = 1800;
    }

    /**
     * Stops the tick task by cancelling its Timer, so it no longer changes the static fields once
     * the battle is left. Called from onKey on both ways out of state 11 and on quitting from the
     * pause prompt; a second call finds timer null and only runs System.gc.
     */
    public final void dispose() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (tickTask != null) {
            tickTask = null;
        }
        System.gc();
    }

    /**
     * Paused frame: draws the background and terrain but does not step or draw the world, so
     * nothing moves while paused. The texts depend on quitPromptVisible, matching the two meanings
     * onKey gives to -6 and -7 while paused.
     */
    private void drawPauseScreen(Graphics g) {
        drawBackground(g);
        updateCamera();

        if (!mapHidden) {
            game.terrain.drawTerrain(g);
        }

        if (WormsCanvas.quitPromptVisible) {
            game.drawText(g, app.screenWidth / 2, app.screenHeight / 2, Game.texts[25], 0xFFFFFF, true);
            game.drawText(g, (app.screenWidth - Game.font.stringWidth(Game.texts[4])) - 5, app.screenHeight - 14, Game.texts[4], 0xFFFFFF, false);
            game.drawText(g, 2, app.screenHeight - 14, Game.texts[5], 0xFFFFFF, false);
        } else {
            game.drawText(g, app.screenWidth / 2, app.screenHeight / 2, Game.texts[23], 0xFFFFFF, true);
            game.drawText(g, (app.screenWidth - Game.font.stringWidth(Game.texts[24])) - 5, app.screenHeight - 14, Game.texts[24], 0xFFFFFF, false);
            game.drawText(g, 2, app.screenHeight - 14, Game.texts[6].toUpperCase(), 0xFFFFFF, false);
        }
    }

    /**
     * Per-frame entry point. Each case draws through drawWorld, which also advances the physics
     * one step and may itself move the state to 8 or 32, then applies the state's own transition;
     * drawPowerBar runs after every case. Exceptions are caught and printed with the state, so
     * render returns normally.
     */
    public final void render(Graphics g) {
        try {
            if (!WormsCanvas.paused) {
                switch (state) {
                    // Turn start: a new turn begins only when every world object has settled and
                    // no input lock is running.
                    case 1:
                        if (world.allSettled() && !inputLocked) {
                            // On the first turn the team chosen by advanceLoading keeps its turn;
                            // nextTurn would move on to the following team before anyone had
                            // played.
                            if (firstTurn) {
                                if (Game.teams[currentIndex].computerControlled) {
                                    enterWaitState();
                                } else {
                                    waitingForPlayer = true;
                                    state = 16;
                                    firstTurn = false;
                                }
                            } else {
                                // nextTurn picks the next team and sets state 16, 17 or 10 itself;
                                // the lines below still run and set the banner, weapon highlight
                                // and aim for the new currentIndex.
                                nextTurn();
                            }
                            showMessage((Game.teams[currentIndex].teamName)
                                    + " " + Game.texts[16], (byte) 3);

                            // The menu highlight starts on the team's last weapon only if it has a
                            // positive count; 0 or below resets it to slot 0.
                            if (Game.teams[currentIndex].ammo[Game.teams[currentIndex].weapon] > 0) {
                                weaponIndex = Game.teams[currentIndex].weapon;
                            } else {
                                weaponIndex = 0;
                            }

                            // Level aim, camera on the current worm, and the fuse back to 3000 ms
                            // for every turn.
                            aimAngle = 0;
                            selectedSprite = (focusSprite = Game.teams[currentIndex].currentWorm);
                            fuseTime = 3000;
                        } else if (!inputLocked) {
                            turnTicks = 0;
                            inputLocked = true;
                        }

                        drawWorld(g);
                        drawHud(g, false);
                        break;

                    // Human aiming. Key handling is in onKey and updatePlayerTurn; the sight is
                    // drawn only while the worm's animation is 0.
                    case 2:
                        drawWorld(g);

                        if (Game.teams[currentIndex].currentWorm.animation == 0) {
                            drawAimIndicator(g);
                        }

                        drawHud(g, true);
                        break;

                    // Weapon menu over the world; no HUD, and the timer does not count down in
                    // this state.
                    case 3:
                        drawWorld(g);
                        drawWeaponMenu(g);
                        break;

                    // Free camera: updatePlayerTurn pans with adjustCamera until '1' is pressed
                    // again.
                    case 4:
                        drawWorld(g);
                        drawHud(g, true);
                        break;
                    // State 5 lasts one update: updatePlayerTurn sends it on to 6 or 8.
                    case 5:
                        drawWorld(g);
                        drawHud(g, true);
                        break;

                    // Charging: fire in updatePlayerTurn raises powerLevel, and drawPowerBar shows
                    // it after the switch.
                    case 6:
                        drawWorld(g);
                        drawHud(g, true);
                        break;

                    // Shot in flight. elapsed was zeroed in state 5, so after 3000 ms the key is
                    // cleared and state 8 begins without a lock; if the followed sprite gets flag
                    // 8 first, state 8 begins with a 3 s lock instead.
                    case 7:
                        drawWorld(g);
                        elapsed = (int) (elapsed + app.frameTime);

                        if (elapsed > 3000) {
                            clearKey(0);
                            state = 8;
                            selectedSprite = focusSprite;
                            // Leaving through break skips drawHud for this frame.
                            break;
                        }

                        if ((selectedSprite.flags & 8) == 8) {
                            state = 8;
                            turnTicks = 0;
                            inputLocked = true;
                        }

                        drawHud(g, true);
                        break;

                    // Resolving a human shot once the lock has lapsed; drawWorld can also send the
                    // aiming and flight states here.
                    case 8:
                        drawWorld(g);

                        if (!inputLocked) {
                            // Damage on the current worm sends the turn straight to state 15.
                            if (hasPendingDamage()) {
                                state = 15;
                            } else {
                                // elapsed continues from the value state 7 left, and only frames
                                // without the lock add to it; weapons 0, 2 and 3 spend their ammo
                                // and go to 15 once it passes 3000. Example: a shot that stopped
                                // at 1200 ms waits out the 3 s lock, then about 1800 ms more of
                                // frames here.
                                switch (Game.teams[currentIndex].weapon) {
                                    case 0:
                                    case 2:
                                    case 3:
                                        elapsed = (int) (elapsed + app.frameTime);

                                        if (elapsed > 3000) {
                                            clearKey(0);
                                            Game.teams[currentIndex].useAmmo();
                                            state = 15;
                                        }
                                        break;

                                    // Weapon 4 fires twice: after the first shot showDamage must
                                    // report nothing pending before the second aim in state 9;
                                    // after the second the ammo is spent.
                                    case 4:
                                        if (shotCount < 2) {
                                            if (showDamage(g)) {
                                                state = 9;
                                                selectedSprite = Game.teams[currentIndex].currentWorm;
                                            }
                                        } else {
                                            Game.teams[currentIndex].useAmmo();
                                            state = 15;
                                        }
                                        break;

                                    // Weapons 1, 5 and any others spend their ammo and go to state
                                    // 15 on the first unlocked frame.
                                    default:
                                        clearKey(0);
                                        Game.teams[currentIndex].useAmmo();
                                        state = 15;
                                        break;
                                }
                            }

                            // A used weapon 5 puts the team back on slot 0.
                            switch (Game.teams[currentIndex].weapon) {
                                case 5:
                                    Game.teams[currentIndex].weapon = 0;
                                    break;
                            }

                            // Checked after the choices above, so a finished battle overrides them
                            // with state 10; checkEndOfTurn may also set 15 itself when the team's
                            // selected worm has just been retired.
                            if (checkEndOfTurn()) {
                                state = 10;
                            }
                        }
                        drawHud(g, true);
                        break;
                    case 9:
                        drawWorld(g);

                        if (Game.teams[currentIndex].currentWorm.animation == 0) {
                            drawAimIndicator(g);
                        }

                        drawHud(g, true);
                        break;

                    // Round end. With endReason 2 every worm still active gets animation 99 and
                    // flag 1 and becomes selectedSprite in turn, so the last one in team and worm
                    // order ends up followed, and currentIndex moves to its team. With endReason 1
                    // the state goes straight to 11.
                    case 10:
                        switch (endReason) {
                            case 2:
                                for (int i = 0; i < Game.teamCount; i++) {
                                    for (int j = 0; j < Game.teams[i].worms.size(); j++) {
                                        if ((Game.teams[i].activeMask & (1 << j)) == (1 << j)) {
                                            selectedSprite = ((Worm) Game.teams[i].worms.elementAt(j));
                                            selectedSprite.setAnimation(99);
                                            selectedSprite.flags |= 1;

                                            if (!(currentIndex == i)) {
                                                currentIndex = i;
                                                Game.teams[i].currentWorm = ((Worm) Game.teams[i].worms.elementAt(j));
                                            }
                                        }
                                    }
                                }
                                state = 11;
                                break;

                            case 1:
                                state = 11;
                                break;
                        }
                        drawWorld(g);
                        // showCursor freezes the camera where it is for the round-over screen.
                        showCursor = true;
                        break;

                    // Round over; onKey leaves on -6 or -7.
                    case 11:
                        drawWorld(g);
                        drawRoundOver(g);
                        break;

                    // Weapon 5 placement. The marker is not in the world, so its screen position
                    // is worked out here: map position minus its sprite offset minus the terrain
                    // camera.
                    case 14:
                        drawWorld(g);
                        selectedSprite.screenX = (Fixed.toInt(selectedSprite.trajectory.position.x) - selectedSprite.offsetX) - game.terrain.getCameraX();
                        selectedSprite.screenY = (Fixed.toInt(selectedSprite.trajectory.position.y) - selectedSprite.offsetY) - game.terrain.getCameraY();
                        selectedSprite.draw(null);
                        selectedSprite.drawScreen(g, app.screenWidth, app.screenHeight);
                        drawHud(g, true);
                        break;

                    // End of an action. Waits for the world to settle, then lets showDamage play
                    // each pending hit; only when it reports none left does the next turn begin
                    // through state 1.
                    case 15:
                        drawWorld(g);
                        drawHud(g, false);

                        if (world.allSettled()) {
                            if (showDamage(g)) {
                                // After time-up each new turn also waits for the terrain to report
                                // settled.
                                if (timeUp) {
                                    if (game.terrain.isSettled()) {
                                        state = 1;
                                    }
                                } else {
                                    // First time the battle clock is out: every active worm above
                                    // 1 health gets pending damage down to exactly 1, e.g. health
                                    // 60 gets -59. showDamage plays these hits over the next
                                    // frames before state 1 runs.
                                    if (turnTimer <= 0) {
                                        timeUp = true;

                                        for (int i = 0; i < Game.teamCount; i++) {
                                            for (int j = 0; j < Game.teams[i].worms.size(); j++) {
                                                if ((Game.teams[i].activeMask & (1 << j)) == (1 << j)) {
                                                    Worm worm = ((Worm) Game.teams[i].worms.elementAt(j));

                                                    if (worm.health > 1) {
                                                        worm.pendingDamage = -(worm.health - 1);
                                                    }
                                                }
                                            }
                                        }
                                        showMessage(Game.texts[17], (byte) 5);
                                    } else {
                                        state = 1;
                                    }
                                }
                            }
                        } else {
                            adjustCamera();

                            if (!inputLocked) {
                                turnTicks = 0;
                                inputLocked = true;
                            }
                        }
                        break;
                    // Human turn waiting for its first key; updatePlayerTurn moves to 2 on any
                    // key.
                    case 16:
                        drawWorld(g);
                        drawHud(g, true);
                        break;
                    // Computer turn start: drawn once with the pointer over selectedSprite, then
                    // switched to 18.
                    case 17:
                        drawWorld(g);
                        drawHud(g, false);
                        enterRetreat();
                        break;
                    // decideAi sets 29, 20, 21 or 15 on every call, so this state lasts one frame.
                    case 18:
                        decideAi();
                        drawWorld(g);
                        drawHud(g, false);
                        break;
                    // States 19, 20, 21, 28, 29 and 30 are computer aiming, walking and firing
                    // steps; updateComputerTurn does their work and these cases only draw.
                    case 19:
                        drawWorld(g);

                        if (Game.teams[currentIndex].currentWorm.animation == 0) {
                            drawAimIndicator(g);
                        }

                        drawHud(g, false);
                        break;
                    case 20:
                        drawWorld(g);

                        if (Game.teams[currentIndex].currentWorm.animation == 0) {
                            drawAimIndicator(g);
                        }

                        drawHud(g, false);
                        break;
                    case 21:
                        drawWorld(g);

                        if (Game.teams[currentIndex].currentWorm.animation == 0) {
                            drawAimIndicator(g);
                        }

                        drawHud(g, false);
                        break;
                    case 28:
                        drawWorld(g);

                        if (Game.teams[currentIndex].currentWorm.animation == 0) {
                            drawAimIndicator(g);
                        }

                        drawHud(g, false);
                        break;
                    case 29:
                        drawWorld(g);

                        if (Game.teams[currentIndex].currentWorm.animation == 0) {
                            drawAimIndicator(g);
                        }

                        drawHud(g, false);

                        break;
                    case 30:
                        drawWorld(g);

                        if (Game.teams[currentIndex].currentWorm.animation == 0) {
                            drawAimIndicator(g);
                        }

                        drawHud(g, false);

                        break;
                    // Computer shot in flight, the same as state 7 but leading to 32 and without
                    // the turn clock.
                    case 31:
                        drawWorld(g);
                        elapsed = (int) (elapsed + app.frameTime);

                        if (elapsed > 3000) {
                            clearKey(0);
                            state = 32;
                            selectedSprite = focusSprite;
                            break;
                        }

                        if ((selectedSprite.flags & 8) == 8) {
                            state = 32;
                            turnTicks = 0;
                            inputLocked = true;
                        }

                        drawHud(g, false);
                        break;
                    // Resolving a computer shot. After 3000 ms the camera goes back to the current
                    // worm without a state change; weapon 4 with fewer than two shots goes to 33,
                    // which restarts the computer turn to plan the second shot.
                    case 32:
                        elapsed = (int) (elapsed + app.frameTime);

                        if (elapsed > 3000) {
                            clearKey(0);
                            selectedSprite = Game.teams[currentIndex].currentWorm;
                        }

                        drawWorld(g);

                        if (!inputLocked) {
                            if (hasPendingDamage()) {
                                state = 15;
                            } else {
                                switch (Game.teams[currentIndex].weapon) {
                                    case 4:
                                        if (shotCount < 2) {
                                            state = 33;
                                        } else {
                                            Game.teams[currentIndex].useAmmo();
                                            state = 15;
                                        }
                                        break;

                                    default:
                                        Game.teams[currentIndex].useAmmo();
                                        state = 15;
                                        break;
                                }
                            }

                            switch (Game.teams[currentIndex].weapon) {
                                case 5:
                                    Game.teams[currentIndex].weapon = 0;
                                    break;
                            }

                            if (checkEndOfTurn()) {
                                state = 10;
                            }
                        }

                        drawHud(g, false);
                        break;

                    case 33:
                        drawWorld(g);

                        if (Game.teams[currentIndex].currentWorm.animation == 0) {
                            drawAimIndicator(g);
                        }

                        drawHud(g, false);
                        break;
                }
                // Runs after every state; outside state 6 it also zeroes powerLevel.
                drawPowerBar(g);
            } else {
                drawPauseScreen(g);
            }
        } catch (Exception ex) {
            System.out.println("ERROR IN STATE: " + state);
            ex.printStackTrace();
        }
    }

    /**
     * Bar at the top left: a 101 px outline with a red fill of powerLevel >> 2 pixels, so 400
     * fills 100 px and 200 fills 50.
     */
    private void drawPowerBar(Graphics g) {
        if (state == 6) {
            g.setColor(0);
            g.fillRect(14, 3, 101, 6);
            g.setColor(0xFF0000);
            g.fillRect(14, 4, powerLevel >> 2, 4);
            g.setColor(0xFFFFFF);
            g.drawRect(14, 3, 101, 6);
        } else {
            powerLevel = 0;
        }
    }

    private void drawBackground(Graphics g) {
        g.setColor(0x384261);
        g.fillRect(0, 0, app.screenWidth, app.screenHeight);
    }

    /**
     * Shows text for the given seconds. seconds × 10 must fit in a byte, so at most 12; a larger value
     * wraps negative and the message is cleared on the next tick.
     */
    public final void showMessage(String text, byte seconds) {
        message = (text.toUpperCase());
        messageTimer = (byte) (seconds * 10);
    }

    /**
     * Overlays for most states: the pointer above selectedSprite in 17 and 18, panelImage while
     * showCursor, the banner, the turn clock when showClock, and the wind bar. It also carries out
     * forceEnd, so a timed-out turn switches to 15 at the next state that draws the HUD.
     */
    private void drawHud(Graphics g, boolean showClock) {
        if (state == 17 || state == 18) {
            g.drawImage(Game.pointerImage, selectedSprite.screenX + 10, selectedSprite.screenY - 16, 0);
        }

        if (showCursor) {
            g.drawImage(Game.panelImage, 2, app.screenHeight - 41, Graphics.LEFT | Graphics.TOP);
        }

        if (message != null) {
            game.drawText(g, app.screenWidth / 2, 4, message, 0xFFFFFF, true);
        }

        if (showClock) {
            if (waitingForPlayer) {
                game.drawText(g, 3, app.screenHeight - 13, "--", 0xFFFFFF, false);
            } else {
                game.drawText(g, 3, app.screenHeight - 13, "" + countdown, 0xFFFFFF, false);
            }
        }

        // Draw wind bar
        drawWindBar(g, app.screenWidth - 48, app.screenHeight - 14, 40, 10);

        // Sort the team health totals
        int active = 0;

        // Only slots whose total is still above 0 take part.
        for (int i = 0; i < healthBars.length; i++) {
            if (healthBars[i][0] > 0) {
                active++;
            }
        }
        int[][] sorted = new int[active][2];
        int[][] display = new int[active][2];
        int index = 0;

        for (int i = 0; i < healthBars.length; i++) {
            if (healthBars[i][0] > 0) {
                display[index][0] = healthBars[i][0];
                display[index][1] = healthBars[i][1];
                index++;
            }
        }

        int[] temp = new int[2];

        // When a display entry's total beats a sorted row the two swap, and j is reset so the
        // value now held in display[i] is compared against the rows again.
        for (int i = 0; i < display.length; i++) {
            for (int j = 0; j < display.length; j++) {
                if (display[i][0] > sorted[j][0]) {
                    temp[0] = sorted[j][0];
                    temp[1] = sorted[j][1];
                    sorted[j][0] = display[i][0];
                    sorted[j][1] = display[i][1];
                    display[i][0] = temp[0];
                    display[i][1] = temp[1];
                    j = 0;
                }
            }
        }

        // Once forceEnd is set every HUD draw outside state 15 forces state 15, so the turn cannot
        // go on until nextTurn clears forceEnd.
        if (forceEnd && state != 15) {
            state = 15;
        }
    }

    /**
     * Centre-anchored wind gauge. World.wind.x is within ±300 (set by nextTurn), scaled by (fullW
     * << 8) / 300 in 8-bit fixed point and then halved; with fullW 40 and wind 150: 10240 / 300 =
     * 34, 34 × 150 = 5100, >> 8 = 19, so 9 px are filled right of centre. Negative wind is negated
     * and drawn left of centre.
     */
    private void drawWindBar(Graphics g, int startX, int startY, int fullW, int fullH) {
        g.setColor(0xFFFFFF);
        Game.drawPanel(g, startX, startY, fullW, fullH);
        g.setColor(0x000000);
        g.fillRect(startX + 1, startY + 1, fullW - 1, fullH - 1);
        g.setColor(0x0FA3FF);
        int w = (Fixed.toInt(World.wind.x));
        int wid = (((fullW << 8) / 300) * w) >> 8;

        if (w < 0) {
            wid = (-wid);
            g.fillRect(startX + (fullW >> 1) - (wid >> 1), startY + 1, wid >> 1, fullH - 1);
        }

        if (w > 0) {
            g.fillRect(startX + (fullW >> 1), startY + 1, wid >> 1, fullH - 1);
        }

        g.setColor(0xFFFFFF);
        g.drawLine(startX + (fullW >> 1), startY + 1, startX + (fullW >> 1), (startY + fullH) - 1);
    }

    /**
     * Only the current team's selected worm is checked, not the others.
     */
    private boolean hasPendingDamage() {
        if (Game.teams[currentIndex].currentWorm.pendingDamage != 0) {
            return true;
        }
        return false;
    }

    /**
     * First pass retires worms, second decides whether the battle is over. Returns true with
     * endReason set when a single side is left; it may instead set state 15 and return false.
     */
    private boolean checkEndOfTurn() {
        int count = 0;
        boolean onlyOneTeam = true;
        int activeTeam = -1;

        for (int i = 0; i < Game.teamCount; i++) {
            int deactivated = 0;

            for (int j = 0; j < Game.teams[i].worms.size(); j++) {
                Worm worm = ((Worm) Game.teams[i].worms.elementAt(j));

                // A worm is retired when it has flag 0x800 or 8 or no health left; flag 0x1000
                // marks it done, so later calls skip it and wormCount is lowered once per worm.
                if (((worm.flags & 0x800) == 0x800
                        || (worm.flags & 8) == 8
                        || worm.health <= 0) && ((worm.flags & 0x1000) != 0x1000)) {
                    worm.flags |= 0x1000;
                    Game.teams[i].deactivate(j);
                    deactivated++;

                    // If the retired worm is the acting one, the count so far is applied, state 15
                    // is set and the call returns; teams after this one are handled on a later
                    // call.
                    if (currentIndex == i && Game.teams[currentIndex].selectedIndex == j) {
                        Game.teams[i].wormCount -= deactivated;
                        state = 15;
                        return false;
                    }
                }
            }
            Game.teams[i].wormCount -= deactivated;
        }

        // count ends as the number of teams with at least one active worm, since break stops at
        // the first; onlyOneTeam stays true while every such team shares the first one's teamSlot.
        // Example: two allied teams in the same slot still end the battle with endReason 2.
        for (int i = 0; i < Game.teamCount; i++) {
            for (int j = 0; j < Game.teams[i].worms.size(); j++) {
                if ((Game.teams[i].activeMask & (1 << j)) == (1 << j)) {
                    count++;

                    if (activeTeam == -1) {
                        activeTeam = Game.teams[i].teamSlot;
                    }

                    if (Game.teams[i].teamSlot != activeTeam) {
                        onlyOneTeam = false;
                    }
                    break;
                }
            }
        }

        if (onlyOneTeam) {
            endReason = 2;
            return true;
        }

        if (count == 1) {
            endReason = 2;
            return true;
        } else if (count == 0) {
            endReason = 1;
            return true;
        }
        return false;
    }

    /**
     * Draws background and terrain, advances the world by frameStep, steps each object, and draws
     * them offset by the terrain camera. The checks after that end aiming or flight early: damage
     * on the current worm or a finished battle moves human states to 8 and computer states to 32
     * with a 3 s lock.
     */
    public final void drawWorld(Graphics g) {
        drawBackground(g);
        updateCamera();
        int cx = 0;
        int cy = 0;

        if (!mapHidden) {
            game.terrain.drawTerrain(g);
        }

        world.step(frameStep);
        world.stepAll();
        world.draw(g, game.terrain.getCameraX(), game.terrain.getCameraY());

        switch (state) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 14:
                // checkEndOfTurn runs only when no damage is pending, and does its work every
                // frame here: it retires worms and may set 15, in which case it returns false and
                // state 8 is not forced.
                if (hasPendingDamage() || checkEndOfTurn()) {
                    state = 8;
                    turnTicks = 0;
                    inputLocked = true;
                }
                break;
            case 19:
            case 20:
            case 21:
            case 28:
            case 29:
            case 30:
            case 31:
            case 33:
                if (hasPendingDamage() || checkEndOfTurn()) {
                    state = 32;
                    turnTicks = 0;
                    inputLocked = true;
                }
                break;
        }
    }

    /**
     * With nothing selected the camera is left as is. In cursor mode cameraX/Y stay where
     * adjustCamera put them; otherwise they are taken from selectedSprite every frame.
     */
    private void updateCamera() {
        if (selectedSprite == null) {
            return;
        }

        if (showCursor) {
            game.terrain.setCamera(cameraX, cameraY);
        } else {
            cameraX = Fixed.toInt(selectedSprite.trajectory.position.x);
            cameraY = Fixed.toInt(selectedSprite.trajectory.position.y);
        }

        // Shake: while the pulse lasts each axis moves by game.random(2, 8) px in a random
        // direction each frame. In follow mode the offset is recomputed from the sprite every
        // frame, but in cursor mode the jitter adds up in cameraX/Y.
        if (pulseDuration != 0) {
            if ((System.currentTimeMillis() - pulseStart) < pulseDuration) {
                if (game.random(0, 1) == 1) {
                    cameraX += game.random(2, 8);
                } else {
                    cameraX -= game.random(2, 8);
                }

                if (game.random(0, 1) == 1) {
                    cameraY += game.random(2, 8);
                } else {
                    cameraY -= game.random(2, 8);
                }
            } else {
                pulseDuration = 0;
            }
        }
        game.terrain.setCamera(cameraX, cameraY);
    }

    /**
     * Round-over text with the prompts for the two keys onKey handles in state 11.
     */
    private void drawRoundOver(Graphics g) {
        game.drawText(g, 0, app.screenHeight >> 1, Game.texts[19], 0xFFFFFF, true);
        game.drawText(g, 2, app.screenHeight - 12, Game.texts[5], 0xFFFFFF, false);
        game.drawText(g, (app.screenWidth - Game.font.stringWidth(Game.texts[4])) - 5, app.screenHeight - 12, Game.texts[4], 0xFFFFFF, false);
    }

    /**
     * Icons sit 16 px apart, so the yellow box at 25 + 16 × weaponIndex frames slot 2 at x 57. The
     * name comes from Game.texts[11 + weaponIndex]; a negative count is shown as 99, and counts
     * below 10 get a leading space to keep two characters.
     */
    private void drawWeaponMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(16, 16, 96, 28);
        g.setColor(0xF9393C);
        g.drawRect(16, 16, 96, 16);
        g.drawRect(16, 32, 96, 12);
        Game.weaponIcon1.draw(g, 0, 26, 19);
        Game.weaponIcon2.draw(g, 0, 42, 19);
        Game.weaponIcon3.draw(g, 0, 58, 19);
        Game.weaponIcon4.draw(g, 0, 75, 19);
        Game.weaponIcon5.draw(g, 0, 91, 22);
        // Resets the clip to the whole screen before the highlight and text are drawn.
        g.setClip(0, 0, app.screenWidth, app.screenHeight);
        g.setColor(0xFFFF00);
        g.drawRect(25 + 16 * (weaponIndex), 17, 14, 14);

        String out = Game.texts[11 + weaponIndex];

        g.setColor(0xFFFFFF);
        g.fillRect(18, 34, Game.font.stringWidth(out), 8);
        Game.font.drawString(g, out, 18, 34);

        if (Game.teams[currentIndex].ammo[weaponIndex] < 0) {
            g.fillRect(100, 34, 9, 8);
            Game.font.drawString(g, "99", 100, 34);
        } else {
            g.fillRect(100, 34, 9, 8);

            if (Game.teams[currentIndex].ammo[weaponIndex] < 10) {
                Game.font.drawString(g, " " + Game.teams[currentIndex].ammo[weaponIndex], 100, 34);
            } else {
                Game.font.drawString(g, "" + Game.teams[currentIndex].ammo[weaponIndex], 100, 34);
            }
        }
        game.drawIcon(g, 3, 2, 16);
        game.drawIcon(g, 1, 108, 16);
    }

    /**
     * Called repeatedly while loading; returns false until the last phase has run. Phase 0 builds
     * the World and inits the terrain, phases 1 to 88 run one fade step per call (this method
     * raises loadPhase only in phase 0), and from 89 up the teams, health bars, timer and turn
     * state are built and true is returned. A further call while loadPhase is still above 88 would
     * build all of it again and start another Timer.
     */
    public final boolean advanceLoading() {
        if (Terrain.loadPhase == 0) {
            System.gc();
            world = new World(app, game);

            // darkMode picks the second terrain variant.
            if (Game.darkMode) {
                game.terrain.init((byte) 0, 1);
            } else {
                game.terrain.init((byte) 0, 0);
            }
            System.gc();
            Terrain.loadPhase++;
            return false;
        } else if (Terrain.loadPhase < 89) {
            if (Terrain.loadStyle == 0) {
                game.terrain.fadeIn();
            } else if (Terrain.loadStyle == 1) {
                game.terrain.fadeOut();
            }
            return false;
        } else if (Terrain.loadPhase > 88) {
            // Team slots are cleared before rebuilding so no team from the last round remains.
            for (int i = 0; i < 4; i++) {
                Game.teams[i] = null;
            }

            Game.teamCount = 0;
            System.gc();

            // Create a team for every used slot.
            for (int i = 0; i < 4; i++) {
                if (Game.teamIds[i] < 4) {
                    Game.teams[Game.teamCount] = new Team(app, game, game.terrain, Game.teamIds[i],
                            Game.teamColors[i], Game.playerCounts[i]);
                    Game.teamCount++;
                }
            }
            // Set no-switch flags.
            if (Game.teamColors[0] == Game.teamColors[1]) {
                // t walks the packed indices in step with the creation loop, so every created team
                // gets canSwitch false.
                for (int i = 0, t = 0; i < 4; i++) {
                    if (Game.teamIds[i] < 4) {
                        Game.teams[t++].canSwitch = false;
                    }
                }
            }

            for (int i = 0; i < Game.teamCount; i++) {
                Game.teams[i].active = Game.teams[i].isTeamUnique();
            }
            int[] teamTotals = new int[4];

            // Every worm joins the world and learns its own index and team index; health is summed
            // per team and per teamSlot, so two teams in slot 1 with 300 each give teamTotals[1] =
            // 600.
            for (int j = 0; j < Game.teamCount; j++) {
                int teamTotal = 0;

                for (int p = 0; p < Game.teams[j].worms.size(); p++) {
                    Worm worm = ((Worm) Game.teams[j].worms.elementAt(p));
                    world.add(worm);
                    worm.index = p;
                    worm.teamIndex = j;
                    teamTotal += worm.health;
                }
                Game.teams[j].totalHealth = teamTotal;
                teamTotals[Game.teams[j].teamSlot] += teamTotal;
            }

            // t counts slots with a nonzero total to size healthBars.
            int t = 0;

            for (int o = 0; o < 4; o++) {
                int n = teamTotals[o];

                if (n != 0) {
                    t++;
                }

                if (n > maxTotal) {
                    maxTotal = n;
                }
            }
            healthBars = new int[t][2];
            int v = 0;

            // Rows go in slot order: totals of 0, 600, 0, 400 give rows {600, 1} and {400, 3}.
            for (int j = 0; j < 4; j++) {
                if (teamTotals[j] != 0) {
                    healthBars[v][0] = teamTotals[j];
                    healthBars[v][1] = j;
                    v++;
                }
            }

            tickCount = 0;
            // The task runs on the Timer's own thread and changes the static turn fields that
            // render and onKey also read and write.
            tickTask = new TimerTask() {

                public final void run() {
                    // Nothing is counted while paused, so banners, jumps, clocks and locks all
                    // freeze with the game.
                    if (!WormsCanvas.paused) {
                        // A 3 s message has messageTimer 30 and disappears after 30 ticks.
                        if (message != null) {
                            if (--messageTimer <= 0) {
                                message = null;
                                messageTimer = 0;
                            }
                        }

                        if (flipWindow) {
                            // Post-increment: the check sees 0 to 6, so the window lasts 7 ticks,
                            // about 700 ms. A second '*' press only does the follow-up launch
                            // inside that window.
                            if (flipTicks++ >= 6) {
                                flipWindow = false;
                            }
                        }

                        // Delayed '#' jump: launches at speed 120, at angle 130 when facing left
                        // (flag 1) and 50 when facing right, mirror images about 90.
                        if (jumpPending) {
                            if (jumpTicks++ >= 2) {
                                Game.teams[currentIndex].currentWorm.flags &= ~2;
                                Game.teams[currentIndex].currentWorm.setAnimation(2);

                                if ((Game.teams[currentIndex].currentWorm.flags & 1) == 1) {
                                    Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(120), Fixed.fromInt(130));
                                } else {
                                    Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(120), Fixed.fromInt(50));
                                }

                                jumpPending = false;
                            }
                        }

                        // tickCount wraps at 10, so the code below runs once per second, 10 ticks
                        // of 100 ms.
                        if (++tickCount >= 10) {
                            tickCount = 0;

                            switch (state) {
                                case 18:
                                    // Computer turns are cut off 15 s into a fresh 45 s
                                    // countdown, when it drops from 45 to 30. Human turns below
                                    // run down to 0.
                                    if (--countdown <= 30) {
                                        countdown = 0;
                                        forceEnd = true;
                                        switch (Game.teams[currentIndex].weapon) {
                                            case 5:
                                                Game.teams[currentIndex].weapon = 0;
                                                break;
                                        }
                                        state = 15;
                                    }
                                    turnTimer--;
                                    break;

                                // Human turns count down only in 2, 5, 8, 9 and 14; menu, camera,
                                // charging and flight states leave countdown and turnTimer
                                // unchanged. At 0 forceEnd is set and drawHud does the switch to
                                // 15.
                                case 2:
                                case 5:
                                case 8:
                                case 9:
                                case 14:
                                    if (--countdown <= 0) {
                                        countdown = 0;
                                        forceEnd = true;

                                        switch (Game.teams[currentIndex].weapon) {
                                            case 5:
                                                Game.teams[currentIndex].weapon = 0;
                                                break;
                                        }
                                    }
                                    turnTimer--;
                                    break;
                            }
                        }

                        // The input lock lasts 30 ticks, about 3 s.
                        if (inputLocked) {
                            if (++turnTicks >= 30) {
                                turnTicks = 0;
                                inputLocked = false;
                            }
                        }
                    }
                }
            };
            // First run at once, then every 100 ms at a fixed rate.
            timer = new Timer();
            timer.scheduleAtFixedRate(tickTask, 0, 100);

            // Per-round resets; the values nextTurn also sets are set here because the first turn
            // does not go through nextTurn.
            cameraX = 0;
            cameraY = 0;
            showCursor = false;
            mapHidden = false;
            aimAngle = 0;
            weaponIndex = 0;
            endReason = 0;
            turnTicks = 0;
            inputLocked = false;
            countdown = 45;
            forceEnd = false;
            shotCount = 0;
            // -99 is the "no key" value used by updatePlayerTurn and fire.
            lastKey = -99;
            Game.turnCount = 0;
            turnTimer = 1800;
            timeUp = false;

            World.wind.x = Fixed.fromInt(0);

            // Reloading after a round, with firstTurn already cleared: the team after the previous
            // currentIndex starts, wrapping to 0.
            if (!firstTurn) {
                currentIndex++;

                if (currentIndex >= Game.teamCount) {
                    currentIndex = 0;
                }
            }

            // canSwitch = true marks this team as having played in nextTurn's rotation.
            Game.teams[currentIndex].canSwitch = true;
            Game.teams[currentIndex].selectNextWorm();

            // Each team adds one to Game.winCounts at its slot; two teams sharing slot 1 add 2.
            for (int i = 0; i < Game.teamCount; i++) {
                Game.winCounts[Game.teams[i].teamSlot]++;
            }
            frameStep = Fixed.fromInt(0);
            // State 1 takes over on the next render, with the camera on the team's selected worm.
            state = 1;
            selectedSprite = ((Worm) Game.teams[currentIndex].worms.elementAt(Game.teams[currentIndex].selectedIndex));
            Game.frameStart = 0;
        }
        System.gc();

        return true;
    }

    /**
     * Steps the fuse by 1 s and wraps past 5 s: 3000, 4000, 5000, then 6000 becomes 1000. The
     * banner shows whole seconds for 3 s.
     */
    private void cycleFuse() {
        fuseTime += 1000;

        if (fuseTime > 5000) {
            fuseTime = 1000;
        }
        showMessage(fuseTime / 1000 + " " + Game.texts[18], (byte) 3);
    }

    /**
     * Handles one key press. '7', '9' and -7 are handled in every unpaused state, then the press
     * is dispatched on state. The key is kept in lastKey at the end, even while paused, and
     * updatePlayerTurn and fire keep acting on it each update until another press or clearKey.
     */
    public final void onKey(int keyCode) {
        if (!WormsCanvas.paused) {
            // '7' steps Game.mapIndex through 0 to 3.
            if (keyCode == '7') {
                Game.mapIndex++;

                if (Game.mapIndex > 3) {
                    Game.mapIndex = 0;
                }
            }

            if (keyCode == '9') {
                Game.soundOn = !Game.soundOn;
            }

            // -7 pauses in every state except 11, 17, 18, 19, 28, 29, 30, 32 and 33.
            if (keyCode == -7) {
                switch (state) {
                    case 11:
                    case 17:
                    case 18:
                    case 19:
                    case 28:
                    case 29:
                    case 30:
                    case 32:
                    case 33:
                        break;
                    default:
                        app.pauseGame();
                        break;
                }
            }

            switch (state) {
                case 2:
                    // Menu, camera mode, firing and jumps need flag 2 on the current worm; each
                    // launch below clears it.
                    if (keyCode == -6 && ((Game.teams[currentIndex].currentWorm.flags & 2) == 2)) {
                        state = 3;
                    }

                    if (keyCode == '1' && ((Game.teams[currentIndex].currentWorm.flags & 2) == 2)) {
                        state = 4;
                        showCursor = true;
                    }

                    // '3' changes the fuse only for weapons 1 and 2.
                    if (keyCode == '3') {
                        switch (Game.teams[currentIndex].weapon) {
                            case 1:
                            case 2:
                                cycleFuse();
                                break;
                        }
                    }

                    // Firing needs a nonzero count, so negative counts allow it; state 5 then
                    // picks the next step by weapon, and the camera follows again.
                    if ((keyCode == -5 || keyCode == '5')
                            && ((Game.teams[currentIndex].currentWorm.flags & 2) == 2)
                            && Game.teams[currentIndex].ammo[Game.teams[currentIndex].weapon] != 0) {
                        state = 5;
                        showCursor = false;
                    }

                    // The first '#' only arms jumpPending, and the timer task does the jump later. A
                    // second '#' before that does the other launch at speed 90 instead.
                    if (keyCode == '#' && !Game.teams[currentIndex].computerControlled
                            && ((Game.teams[currentIndex].currentWorm.flags & 2) == 2)) {
                        // Second '#' before the timer fires: an immediate launch at speed 90,
                        // angle 70 facing left or 110 facing right.
                        if (jumpPending) {
                            jumpPending = false;
                            Game.teams[currentIndex].currentWorm.flags &= ~2;
                            Game.teams[currentIndex].currentWorm.setAnimation(2);

                            if ((Game.teams[currentIndex].currentWorm.flags & 1) == 1) {
                                Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(90), Fixed.fromInt(70));
                            } else {
                                Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(90), Fixed.fromInt(110));
                            }
                        } else {
                            jumpPending = true;
                            jumpTicks = 0;
                        }
                    }

                    // The first '*' launches straight up at 90 degrees and opens the flip
                    // window. A second press inside the window relaunches at speed 100 with
                    // animation 14.
                    if (keyCode == '*') {
                        if (!Game.teams[currentIndex].computerControlled) {
                            if ((Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                                Game.teams[currentIndex].currentWorm.flags &= ~2;
                                Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(120), Fixed.fromInt(90));
                                Game.teams[currentIndex].currentWorm.setAnimation(2);
                                flipWindow = true;
                                flipTicks = 0;
                            } else if (flipWindow) {
                                flipWindow = false;

                                if ((Game.teams[currentIndex].currentWorm.flags & 1) == 1) {
                                    Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(100), Fixed.fromInt(70));
                                } else {
                                    Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(100), Fixed.fromInt(110));
                                }

                                Game.teams[currentIndex].currentWorm.setAnimation(14);
                            }
                        }
                    }
                    break;

                // Menu: left and right step weaponIndex with wrap from 0 to 4 and back.
                case 3:
                    if ((keyCode == '4') || keyCode == -3) {
                        weaponIndex--;

                        if (weaponIndex < 0) {
                            weaponIndex = 4;
                        }
                    }

                    if ((keyCode == '6') || keyCode == -4) {
                        weaponIndex++;

                        if (weaponIndex > 4) {
                            weaponIndex = 0;
                        }
                    }

                    // Confirm takes the highlighted weapon only if its count is nonzero. Weapon 5
                    // enters placement state 14 with a kind-5 marker at the worm's position; the
                    // others return to aiming.
                    if (keyCode == -6 || keyCode == '5' || keyCode == -5) {
                        if (Game.teams[currentIndex].ammo[weaponIndex] != 0) {
                            Game.teams[currentIndex].weapon = weaponIndex;

                            switch (Game.teams[currentIndex].weapon) {
                                case 5:
                                    state = 14;
                                    selectedSprite = new Worm(app, game, 5, Fixed.toInt(Game.teams[currentIndex].currentWorm.trajectory.position.x),
                                            Fixed.toInt(Game.teams[currentIndex].currentWorm.trajectory.position.y),
                                            0, (byte) 0);
                                    break;
                                default:
                                    state = 2;
                                    break;
                            }
                        }
                    }
                    break;

                // '1' leaves free camera: back to the second aim (9) if a shot was already made
                // this turn, else to 2.
                case 4:
                    if (keyCode == '1') {
                        if (shotCount > 0) {
                            state = 9;
                        } else {
                            state = 2;
                        }
                        showCursor = false;
                    }
                    break;

                // During a shot's flight the worm may still jump and flip with weapons 0 to 2;
                // each action points the camera back at it. Nothing happens once damage is pending
                // or the battle has ended.
                case 7:
                    if (!hasPendingDamage() && !checkEndOfTurn()) {
                        switch (Game.teams[currentIndex].weapon) {
                            case 0:
                            case 1:
                            case 2:
                                if (keyCode == '#'
                                        && ((Game.teams[currentIndex].currentWorm.flags & 2) == 2)) {
                                    selectedSprite = Game.teams[currentIndex].currentWorm;

                                    if (jumpPending) {
                                        jumpPending = false;
                                        Game.teams[currentIndex].currentWorm.flags &= ~2;
                                        Game.teams[currentIndex].currentWorm.setAnimation(2);

                                        if ((Game.teams[currentIndex].currentWorm.flags & 1) == 1) {
                                            Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(90), Fixed.fromInt(70));
                                        } else {
                                            Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(90), Fixed.fromInt(110));
                                        }
                                    } else {
                                        jumpPending = true;
                                        jumpTicks = 0;
                                    }
                                }

                                if (keyCode == '*') {
                                    if ((Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                                        selectedSprite = Game.teams[currentIndex].currentWorm;
                                        Game.teams[currentIndex].currentWorm.flags &= ~2;
                                        Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(120), Fixed.fromInt(90));
                                        Game.teams[currentIndex].currentWorm.setAnimation(2);
                                        flipWindow = true;
                                        flipTicks = 0;
                                    } else if (flipWindow) {
                                        flipWindow = false;

                                        if ((Game.teams[currentIndex].currentWorm.flags & 1) == 1) {
                                            Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(100), Fixed.fromInt(70));
                                        } else {
                                            Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(100), Fixed.fromInt(110));
                                        }
                                        Game.teams[currentIndex].currentWorm.setAnimation(14);
                                    }
                                }
                                break;
                        }
                    }
                    break;

                // The same moves while the shot resolves, here also for weapons 4 and 5.
                case 8:
                    if (!hasPendingDamage() && !checkEndOfTurn()) {
                        switch (Game.teams[currentIndex].weapon) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                if (keyCode == '#' && ((Game.teams[currentIndex].currentWorm.flags & 2) == 2)) {
                                    selectedSprite = Game.teams[currentIndex].currentWorm;

                                    if (jumpPending) {
                                        jumpPending = false;
                                        Game.teams[currentIndex].currentWorm.flags &= ~2;
                                        Game.teams[currentIndex].currentWorm.setAnimation(2);

                                        if ((Game.teams[currentIndex].currentWorm.flags & 1) == 1) {
                                            Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(90), Fixed.fromInt(70));
                                        } else {
                                            Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(90), Fixed.fromInt(110));
                                        }
                                    } else {
                                        jumpPending = true;
                                        jumpTicks = 0;
                                    }
                                }

                                if (keyCode == '*') {
                                    if ((Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                                        selectedSprite = Game.teams[currentIndex].currentWorm;
                                        Game.teams[currentIndex].currentWorm.flags &= ~2;
                                        Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(120), Fixed.fromInt(90));
                                        Game.teams[currentIndex].currentWorm.setAnimation(2);
                                        flipWindow = true;
                                        flipTicks = 0;
                                    } else if (flipWindow) {
                                        flipWindow = false;

                                        if ((Game.teams[currentIndex].currentWorm.flags & 1) == 1) {
                                            Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(100), Fixed.fromInt(70));
                                        } else {
                                            Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(100), Fixed.fromInt(110));
                                        }
                                        Game.teams[currentIndex].currentWorm.setAnimation(14);
                                    }
                                }
                                break;
                        }
                    }
                    break;
                // Second aim after the first shot of weapon 4. Aim moves in 2-degree steps in
                // updatePlayerTurn.
                case 9:
                    if (keyCode == '1' && ((Game.teams[currentIndex].currentWorm.flags & 2) == 2)) {
                        state = 4;
                        showCursor = true;
                    }

                    // '5' points the camera at the worm even when flag 2 is missing, but fires
                    // only with it.
                    if ((keyCode == -5 || keyCode == '5')) {
                        selectedSprite = Game.teams[currentIndex].currentWorm;

                        if ((Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                            state = 5;
                            showCursor = false;
                        }
                    }

                    if (keyCode == '#') {
                        selectedSprite = Game.teams[currentIndex].currentWorm;

                        if ((Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                            if (jumpPending) {
                                jumpPending = false;
                                Game.teams[currentIndex].currentWorm.flags &= ~2;
                                Game.teams[currentIndex].currentWorm.setAnimation(2);

                                if ((Game.teams[currentIndex].currentWorm.flags & 1) == 1) {
                                    Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(90), Fixed.fromInt(70));
                                } else {
                                    Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(90), Fixed.fromInt(110));
                                }
                            } else {
                                jumpPending = true;
                                jumpTicks = 0;
                            }
                        }
                    }

                    if (keyCode == '*') {
                        selectedSprite = Game.teams[currentIndex].currentWorm;
                        if ((Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                            Game.teams[currentIndex].currentWorm.flags &= ~2;
                            Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(120), Fixed.fromInt(90));
                            Game.teams[currentIndex].currentWorm.setAnimation(2);
                            flipWindow = true;
                            flipTicks = 0;
                        } else if (flipWindow) {
                            flipWindow = false;

                            if ((Game.teams[currentIndex].currentWorm.flags & 1) == 1) {
                                Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(100), Fixed.fromInt(70));
                            } else {
                                Game.teams[currentIndex].currentWorm.launch(Fixed.fromInt(100), Fixed.fromInt(110));
                            }
                            Game.teams[currentIndex].currentWorm.setAnimation(14);
                        }
                    }
                    break;

                // -6 leaves with app.state 12; -7 sets loadPhase to 0 and app.state 9 so the next
                // advanceLoading rebuilds. Both cancel the timer through dispose.
                case 11:
                    if (keyCode == -6) {
                        app.state = 12;
                        dispose();
                    }

                    if (keyCode == -7) {
                        Terrain.loadPhase = 0;
                        app.state = 9;
                        dispose();
                    }
                    break;

                // Placement: '*' and '#' cycle blastSize through 0 to 3 with wrap; '5' places the
                // marker only within 100 px of the worm and where terrain.isClear(x - 16, y - 16,
                // animation + 8) holds. A placement digs at the marker, adds a kind-9 worm 16 px
                // below it, and sets state 5, which updatePlayerTurn sends to 8 with a lock.
                case 14:
                    switch (Game.teams[currentIndex].weapon) {
                        case 5:
                            if (keyCode == '*') {
                                selectedSprite.blastSize--;

                                if (selectedSprite.blastSize < 0) {
                                    selectedSprite.blastSize = 3;
                                }
                            }

                            if (keyCode == '#') {
                                selectedSprite.blastSize++;

                                if (selectedSprite.blastSize > 3) {
                                    selectedSprite.blastSize = 0;
                                }
                            }

                            if (keyCode == '5' || keyCode == -5) {
                                boolean fits = true;

                                if (Fixed.toInt(Vec2.distance(Game.teams[currentIndex].currentWorm.trajectory.position,
                                        selectedSprite.trajectory.position)) > 100) {
                                    fits = false;
                                }

                                if (fits) {
                                    fits = game.terrain.isClear(Fixed.toInt(selectedSprite.trajectory.position.x) - 16,
                                            Fixed.toInt(selectedSprite.trajectory.position.y) - 16, selectedSprite.animation + 8);
                                }

                                if (fits) {
                                    game.terrain.dig(Fixed.toInt(selectedSprite.trajectory.position.x),
                                            Fixed.toInt(selectedSprite.trajectory.position.y),
                                            selectedSprite.blastSize, true);
                                    world.add(new Worm(app, game, 9, Fixed.toInt(selectedSprite.trajectory.position.x),
                                            Fixed.toInt(selectedSprite.trajectory.position.y) + 16, 0, (byte) 0));
                                    state = 5;
                                }
                            }
                            break;
                    }

                    // -6 returns to the menu unless this same press completed a placement.
                    if (keyCode == -6 && state != 5) {
                        state = 3;
                    }
                    break;
            }
        } else {
            // Paused: -6 opens the quit prompt, and a second -6 sets app.state 11 and closes it.
            // -7 quits (resume, app.state 12, dispose) while the prompt shows, and otherwise sets
            // app.state 11 and resumes.
            if (keyCode == -6) {
                if (WormsCanvas.quitPromptVisible) {
                    app.state = 11;
                    WormsCanvas.quitPromptVisible = false;
                } else {
                    WormsCanvas.quitPromptVisible = true;
                }
            }

            if (keyCode == -7) {
                if (WormsCanvas.quitPromptVisible) {
                    app.resumeGame();
                    app.state = 12;
                    dispose();
                } else {
                    app.state = 11;
                    app.resumeGame();
                }
            }
        }
        lastKey = keyCode;
    }

    /**
     * Starts a camera shake lasting time ms from now; a new call restarts it.
     */
    public final void startPulse(int time) {
        pulseDuration = time;
        pulseStart = System.currentTimeMillis();
    }

    /**
     * Forgets the held key and, if the current worm is walking (animation 1), stops it with
     * animation 0 and no horizontal speed. The 3000 ms timeouts call it so a held direction key
     * does not keep acting once the shot phase ends.
     */
    public final void clearKey(int keyNum) {
        lastKey = -99;
        switch (Game.teams[currentIndex].currentWorm.animation) {
            case 1:
                Game.teams[currentIndex].currentWorm.setAnimation(0);
                Game.teams[currentIndex].currentWorm.trajectory.velocity.x = Fixed.fromInt(0);
                break;
        }
    }

    /**
     * Called each update for human turns; acts on lastKey, which persists, so one press repeats
     * every update. Example: '2' pressed once in state 2 raises aimAngle by 10 per update and
     * reaches the 90 clamp after 9 updates.
     */
    public final void updatePlayerTurn() {
        if (waitingForPlayer) {
            // Any key ends the wait. The key stays in lastKey, so it also acts in state 2 on the
            // next update: starting with '2' lifts the aim.
            if (state == 16 && lastKey != -99) {
                waitingForPlayer = false;
                state = 2;
                return;
            }
        }

        switch (state) {
            case 0:
                break;

            case 1:
                break;

            case 2:
                if (lastKey == 50 || lastKey == -1) {
                    aimAngle += 10;

                    if (aimAngle > 90) {
                        aimAngle = 90;
                    }
                }

                if (lastKey == 56 || lastKey == -2) {
                    aimAngle -= 10;

                    if (aimAngle < -90) {
                        aimAngle = -90;
                    }
                }

                // '4' (code 52) or -3 turns the worm left by setting flag 1 and starts walking
                // with animation 1; '6' (54) or -4 clears flag 1 for right. getAimAngle reads the
                // same flag.
                if ((lastKey == 52 || lastKey == -3) && ((Game.teams[currentIndex].currentWorm.flags & 2) == 2)) {
                    Game.teams[currentIndex].currentWorm.flags |= 1;
                    Game.teams[currentIndex].currentWorm.setAnimation(1);

                    selectedSprite = Game.teams[currentIndex].currentWorm;
                }

                if ((lastKey == 54 || lastKey == -4) && ((Game.teams[currentIndex].currentWorm.flags & 2) == 2)) {
                    Game.teams[currentIndex].currentWorm.flags &= ~1;
                    Game.teams[currentIndex].currentWorm.setAnimation(1);
                    selectedSprite = Game.teams[currentIndex].currentWorm;
                }
                break;

            case 3:
                break;

            case 4:
                adjustCamera();
                break;

            // Weapons 0 to 4 go to 6; weapon 5, already placed, goes straight to 8 with a lock and
            // counts a shot.
            case 5:
                switch (Game.teams[currentIndex].weapon) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        state = 6;
                        break;
                    case 5:
                        state = 8;
                        turnTicks = 0;
                        inputLocked = true;
                        shotCount++;
                        break;
                }
                elapsed = 0;
                break;

            // Each update in state 6 calls fire, which either keeps charging or launches and sets
            // state 7.
            case 6:
                switch (Game.teams[currentIndex].weapon) {
                    case 0:
                        Game.firingWorm = Game.teams[currentIndex].currentWorm;
                        fire(0);
                        break;
                    case 1:
                        Game.firingWorm = Game.teams[currentIndex].currentWorm;
                        fire(1);

                        // The kind check tells whether fire launched this update: while still
                        // charging selectedSprite is not a new shot, so the fuse is set only on
                        // the launch update.
                        if (selectedSprite.kind == 14) {
                            selectedSprite.fuse = fuseTime;
                        }
                        break;
                    case 2:
                        Game.firingWorm = Game.teams[currentIndex].currentWorm;
                        fire(2);

                        if (selectedSprite.kind == 16) {
                            selectedSprite.fuse = fuseTime;
                        }
                        break;
                    // Weapon 3 makes no projectile: the worm plays animation 15 and the shot
                    // resolves in state 8.
                    case 3:
                        Game.teams[currentIndex].currentWorm.setAnimation(15);
                        state = 8;
                        break;
                    // Weapon 4 fires at once at power 200 without charging, 12 px above the worm.
                    case 4:
                        Game.firingWorm = Game.teams[currentIndex].currentWorm;
                        Worm shot = new Worm(app, game, 1, Fixed.toInt(Game.teams[currentIndex].currentWorm.trajectory.position.x),
                                Fixed.toInt(Game.teams[currentIndex].currentWorm.trajectory.position.y) - 12, 0, (byte) 0);
                        shot.launch(Fixed.fromInt(200), Fixed.fromInt(getAimAngle()));
                        world.add(shot);
                        selectedSprite = (focusSprite = world.getLast());
                        state = 7;
                        shotCount++;
                        break;
                }
                break;
            // Walking during flight, only while no damage is pending and the battle goes on.
            case 7:
                if (!hasPendingDamage() && !checkEndOfTurn()) {
                    switch (Game.teams[currentIndex].weapon) {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                            if ((lastKey == 52 || lastKey == -3) && ((Game.teams[currentIndex].currentWorm.flags & 2) == 2)) {
                                selectedSprite = Game.teams[currentIndex].currentWorm;
                                Game.teams[currentIndex].currentWorm.flags |= 1;
                                Game.teams[currentIndex].currentWorm.setAnimation(1);
                            }

                            if ((lastKey == 54 || lastKey == -4) && ((Game.teams[currentIndex].currentWorm.flags & 2) == 2)) {
                                selectedSprite = Game.teams[currentIndex].currentWorm;
                                Game.teams[currentIndex].currentWorm.flags &= ~1;
                                Game.teams[currentIndex].currentWorm.setAnimation(1);
                            }
                            break;
                    }
                }
                break;
            case 8:
                if (!hasPendingDamage() && !checkEndOfTurn()) {
                    switch (Game.teams[currentIndex].weapon) {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                            if ((lastKey == 52 || lastKey == -3) && ((Game.teams[currentIndex].currentWorm.flags & 2) == 2)) {
                                selectedSprite = Game.teams[currentIndex].currentWorm;
                                Game.teams[currentIndex].currentWorm.flags |= 1;
                                Game.teams[currentIndex].currentWorm.setAnimation(1);
                            }

                            if ((lastKey == 54 || lastKey == -4) && ((Game.teams[currentIndex].currentWorm.flags & 2) == 2)) {
                                selectedSprite = Game.teams[currentIndex].currentWorm;
                                Game.teams[currentIndex].currentWorm.flags &= ~1;
                                Game.teams[currentIndex].currentWorm.setAnimation(1);
                            }
                            break;
                    }
                }
                break;

            // Fine aim in 2-degree steps; every key here also points the camera at the worm.
            case 9:
                if (lastKey == 50 || lastKey == -1) {
                    selectedSprite = Game.teams[currentIndex].currentWorm;
                    aimAngle += 2;

                    if (aimAngle > 90) {
                        aimAngle = 90;
                    }
                }

                if (lastKey == 56 || lastKey == -2) {
                    selectedSprite = Game.teams[currentIndex].currentWorm;
                    aimAngle -= 2;

                    if (aimAngle < -90) {
                        aimAngle = -90;
                    }
                }

                if (lastKey == 52 || lastKey == -3) {
                    selectedSprite = Game.teams[currentIndex].currentWorm;

                    if ((Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                        Game.teams[currentIndex].currentWorm.flags |= 1;
                        Game.teams[currentIndex].currentWorm.setAnimation(1);
                    }
                }

                if (lastKey == 54 || lastKey == -4) {
                    selectedSprite = Game.teams[currentIndex].currentWorm;

                    if ((Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                        Game.teams[currentIndex].currentWorm.flags &= ~1;
                        Game.teams[currentIndex].currentWorm.setAnimation(1);
                    }
                }
                break;

            case 10:
                break;

            case 11:
                break;

            case 12:
                break;

            case 13:
                break;

            // Moves the placement marker: 4 px per update, or 2 for weapon 5, clamped to 0..448
            // across and 0..512 down. Example: at y 1 an up step of 2 gives -1, which is clamped
            // to 0.
            case 14:
                int step = 4;

                if (Game.teams[currentIndex].weapon == 5) {
                    step = 2;
                }

                if (lastKey == 50 || lastKey == -1) {
                    selectedSprite.trajectory.position.y = Fixed.subtract(selectedSprite.trajectory.position.y, Fixed.fromInt(step));

                    if (Fixed.toInt(selectedSprite.trajectory.position.y) < 0) {
                        selectedSprite.trajectory.position.y = Fixed.fromInt(0);
                    }
                }

                if (lastKey == 56 || lastKey == -2) {
                    selectedSprite.trajectory.position.y = Fixed.add(selectedSprite.trajectory.position.y, Fixed.fromInt(step));

                    if (Fixed.toInt(selectedSprite.trajectory.position.y) > 512) {
                        selectedSprite.trajectory.position.y = Fixed.fromInt(512);
                    }
                }

                if (lastKey == 52 || lastKey == -3) {
                    selectedSprite.trajectory.position.x = Fixed.subtract(selectedSprite.trajectory.position.x, Fixed.fromInt(step));

                    if (Fixed.toInt(selectedSprite.trajectory.position.x) < 0) {
                        selectedSprite.trajectory.position.x = Fixed.fromInt(0);
                    }
                }

                if (lastKey == 54 || lastKey == -4) {
                    selectedSprite.trajectory.position.x = Fixed.add(selectedSprite.trajectory.position.x, Fixed.fromInt(step));

                    if (Fixed.toInt(selectedSprite.trajectory.position.x) > 448) {
                        selectedSprite.trajectory.position.x = Fixed.fromInt(448);
                    }
                }
                break;
        }
    }

    /**
     * Pans 8 px per call in the direction of lastKey, clamped to 0..448 and 0..512, and sets
     * showCursor so updateCamera stops following the sprite.
     */
    private void adjustCamera() {
        if (lastKey == 50 || lastKey == -1) {
            cameraY -= 8;

            if (cameraY < 0) {
                cameraY = 0;
            }
            showCursor = true;
        }

        if (lastKey == 56 || lastKey == -2) {
            cameraY += 8;

            if (cameraY > 512) {
                cameraY = 512;
            }
            showCursor = true;
        }

        if (lastKey == 52 || lastKey == -3) {
            cameraX -= 8;

            if (cameraX < 0) {
                cameraX = 0;
            }
            showCursor = true;
        }

        if (lastKey == 54 || lastKey == -4) {
            cameraX += 8;

            if (cameraX > 448) {
                cameraX = 448;
            }
            showCursor = true;
        }
    }

    /**
     * Ends the current team's turn: resets per-turn values, rolls new wind of up to 300 either
     * way, retires worms by the same rule as checkEndOfTurn, then either ends the battle (state
     * 10) or hands the turn to the next eligible team.
     */
    private void nextTurn() {
        int wrapped = 0;
        int activeTeams = 0;
        int c = currentIndex;
        boolean stop = false;
        Game.teams[currentIndex].walked = false;
        Game.turnCount++;
        Game.teams[currentIndex].weapon = 0;
        World.wind.x = Fixed.fromInt(game.random(0, 300));

        if (game.random(0, 1) == 0) {
            World.wind.x = -World.wind.x;
        }
        shotCount = 0;
        countdown = 45;
        forceEnd = false;

        // Stops a worm still walking so it does not carry on into the next team's turn.
        if (Game.teams[currentIndex].currentWorm.animation == 1) {
            Game.teams[currentIndex].currentWorm.setAnimation(0);
            Game.teams[currentIndex].currentWorm.trajectory.velocity.x = Fixed.fromInt(0);
        }
        showCursor = false;

        for (int i = 0; i < Game.teamCount; i++) {
            int deactivated = 0;

            for (int j = 0; j < Game.teams[i].worms.size(); j++) {
                Worm worm = ((Worm) Game.teams[i].worms.elementAt(j));

                if (((worm.flags & 0x800) == 0x800
                        || (worm.flags & 8) == 8
                        || worm.health <= 0) && ((worm.flags & 0x1000) != 0x1000)) {
                    worm.flags |= 0x1000;
                    Game.teams[i].deactivate(j);
                    deactivated++;
                }
            }
            Game.teams[i].wormCount -= deactivated;
        }

        for (int i = 0; i < Game.teamCount; i++) {
            Game.teams[i].active = Game.teams[i].isTeamUnique();
        }

        // Counts teams with at least one active worm; one gives endReason 2, none endReason 1.
        for (int i = 0; i < Game.teamCount; i++) {
            for (int j = 0; j < Game.teams[i].worms.size(); j++) {
                if ((Game.teams[i].activeMask & (1 << j)) == (1 << j)) {
                    activeTeams++;
                    break;
                }
            }
        }

        if (activeTeams == 1) {
            state = 10;
            endReason = 2;
            return;
        } else if (activeTeams == 0) {
            state = 10;
            endReason = 1;
            return;
        } else {
            while (!stop) {
                c++;

                if (c == Game.teamCount) {
                    c = 0;
                }
                int canSwitch = 0;

                // Once every team has had its turn, clear the flags again
                for (int j = 0; j < Game.teamCount; j++) {
                    if (Game.teams[j].canSwitch) {
                        canSwitch++;
                    }
                }

                if (canSwitch == Game.teamCount) {
                    for (int j = 0; j < Game.teamCount; j++) {
                        Game.teams[j].canSwitch = false;
                    }
                }

                // Back at the team that just played: the first time, all flags are cleared and the
                // search goes round again; a second return means no other team qualifies and the
                // battle ends with endReason 2.
                if (c == currentIndex) {
                    if (wrapped != 0) {
                        state = 10;
                        endReason = 2;
                        return;
                    }
                    wrapped = 1;

                    for (int i = 0; i < Game.teamCount; i++) {
                        Game.teams[i].canSwitch = false;
                    }
                }

                // && binds tighter than ||, so a team is skipped when it has played and is not
                // active, when it has no worms left, or when it shares the current team's slot.
                // Teams in the same slot therefore never follow each other.
                if (Game.teams[c].canSwitch && !Game.teams[c].active || Game.teams[c].wormCount <= 0
                        || Game.teams[c].teamSlot == Game.teams[currentIndex].teamSlot) {
                    continue;
                }

                currentIndex = c;
                Game.teams[currentIndex].canSwitch = true;
                Game.teams[currentIndex].selectNextWorm();

                // Computer-controlled teams are played by decideAi through states 17 and 18. Others
                // wait in state 16 for any key.
                if (Game.teams[currentIndex].computerControlled) {
                    enterWaitState();
                } else {
                    waitingForPlayer = true;
                    state = 16;
                }
                stop = true;
            }

            // Team health totals are refreshed once the next team is chosen.
            for (int i = 0; i < Game.teamCount; i++) {
                Game.teams[i].updateTotalHealth();
            }
        }
        System.gc();
    }

    /**
     * Draws the sight 30 px from the worm along the launch angle from getAimAngle, for weapons 0,
     * 1, 2 and 4. y is negated because screen y grows downward, so 90 degrees puts the sight above
     * the worm and 0 to its right.
     */
    private void drawAimIndicator(Graphics g) {
        switch (Game.teams[currentIndex].weapon) {
            case 0:
            case 1:
            case 2:
            case 4:
                // The fixed-point degrees over 360, times 2, scaled by Game.pi, give the
                // angle for Fixed.cos and Fixed.sin. At 90 degrees the factor before scaling is
                // 0.5.
                int deg = Fixed.fromInt(getAimAngle());
                int angle = Fixed.multiply((deg / 360) * 2, Game.pi);
                int l = Fixed.fromInt(30);
                int x = Fixed.multiply(l, Fixed.cos(angle));
                int y = Fixed.multiply(l, -Fixed.sin(angle));
                g.drawImage(game.aimImage, Game.teams[currentIndex].currentWorm.screenX + 2 + Fixed.toInt(x),
                        Game.teams[currentIndex].currentWorm.screenY + 6 + Fixed.toInt(y), Graphics.LEFT | Graphics.TOP);
                break;
        }
    }

    /**
     * Maps aimAngle (-90..90) to 0..359 and mirrors it about 90 when the worm faces left (flag 1).
     * Examples: 30 gives 30 facing right and 150 facing left; -30 becomes 330, or 180 + 30 = 210
     * facing left.
     */
    private int getAimAngle() {
        int angle = 0;

        if (aimAngle < 0) {
            angle = 360 + aimAngle;
        } else {
            angle = aimAngle;
        }

        if ((Game.teams[currentIndex].currentWorm.flags & 1) == 1) {
            if (angle < 180) {
                angle = 180 - angle;
            } else {
                angle = 180 + ((360) - angle);
            }
        }
        return angle;
    }

    /**
     * Folds a launch angle back into -90..90 for aimAngle. 45 gives 45; 150 becomes -30 and then
     * 30; 200 becomes 20 and then -20; 300 gives -60. 360 or more counts as 0, and a negative
     * input matches no branch and gives 0.
     */
    private int normalizeAngle(int angle) {
        int deg = 0;

        if (angle >= 360) {
            angle = 0;
        }

        if (angle >= 0 && angle <= 90) {
            deg = angle;
        }

        if (angle > 90 && angle <= 180) {
            angle -= 180;
            deg = Fixed.abs(angle);
        }

        if (angle > 180 && angle <= 270) {
            angle -= 180;
            deg = -angle;
        }

        if (angle > 270 && angle <= 359) {
            angle -= 360;
            deg = angle;
        }
        return deg;
    }

    /**
     * Maps weapon slot to projectile kind: 0 to 13, 1 to 14, 2 to 16, 4 to 1. While lastKey is
     * still the fire key, power rises 10 per update and the shot goes off by itself on reaching
     * 400, 40 updates from 0; any other key fires at the power reached, e.g. 250 after 25 updates.
     * Either way the shot starts 12 px above the worm, becomes selectedSprite and focusSprite, and
     * state 7 follows.
     */
    private void fire(int type) {
        switch (type) {
            case 0:
                type = 13;
                break;
            case 1:
                type = 14;
                break;
            case 2:
                type = 16;
                break;
            case 4:
                type = 1;
                break;
        }

        if (lastKey == -5 || lastKey == '5') {
            powerLevel += 10;

            if (powerLevel >= 400) {
                powerLevel = 400;
                Worm shot = new Worm(app, game, type, Fixed.toInt(Game.teams[currentIndex].currentWorm.trajectory.position.x),
                        Fixed.toInt(Game.teams[currentIndex].currentWorm.trajectory.position.y) - 12, 0, (byte) 0);
                selectedSprite = (focusSprite = shot);
                shot.launch(Fixed.fromInt(powerLevel), Fixed.fromInt(getAimAngle()));
                world.add(shot);
                state = 7;
                shotCount++;
            }
        } else {
            Worm shot = new Worm(app, game, type, Fixed.toInt(Game.teams[currentIndex].currentWorm.trajectory.position.x),
                    Fixed.toInt(Game.teams[currentIndex].currentWorm.trajectory.position.y) - 12, 0, (byte) 0);
            selectedSprite = (focusSprite = shot);
            shot.launch(Fixed.fromInt(powerLevel), Fixed.fromInt(getAimAngle()));
            world.add(shot);
            state = 7;
            shotCount++;
        }
    }

    /**
     * Returns true when no active worm with a sprite has damage pending. Otherwise it works on the
     * first such worm in team and worm order across calls, and returns false until that hit is
     * done.
     */
    private boolean showDamage(Graphics g) {
        for (int i = 0; i < Game.teamCount; i++) {
            for (int j = 0; j < Game.teams[i].worms.size(); j++) {
                if ((Game.teams[i].activeMask & (1 << j)) == (1 << j)) {
                    Worm worm = ((Worm) Game.teams[i].worms.elementAt(j));

                    if (worm.sprite != null && worm.pendingDamage != 0) {
                        selectedSprite = worm;
                        showCursor = false;
                        // First call: starts the 2000 ms clock and updates the health bar. tick
                        // runs with the damage applied, clamped at 0, then health is set back so
                        // the figure floats over the old value. Example: 80 with -25 ticks at 55
                        // and holds 80 again.
                        if (hitStartTime == 0) {
                            hitStartTime = System.currentTimeMillis();
                            applyDamage(worm, i);
                            worm.health += worm.pendingDamage;

                            if (worm.health < 0) {
                                worm.health = 0;
                            }
                            worm.tick();
                            worm.health -= worm.pendingDamage;
                        } else if (System.currentTimeMillis() - hitStartTime <= 2000) {
                            int w = (Game.font.stringWidth("" + (-worm.pendingDamage)));

                            int textY = Game.interpolate(System.currentTimeMillis(), hitStartTime,
                                    2000, (worm.screenY - 13), (worm.screenY - 60));

                            game.drawText(g, ((worm.screenX + (worm.sprite.width >> 1)) - (w >> 1)) - 4, textY,
                                    "" + (-worm.pendingDamage), 0xFFFFFF, false);
                        } else {
                            worm.health += worm.pendingDamage;

                            if (worm.health <= 0) {
                                worm.setAnimation(4);
                            }
                            worm.pendingDamage = 0;
                            hitStartTime = 0;
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Lowers the health row of the worm's team slot by the damage, but a lethal hit removes only
     * the health the worm had left. Example: health 20 with -30 lowers the row by 20; health 80
     * with -25 by 25. Called before the worm's health changes.
     */
    public final void applyDamage(Worm w, int teamIndex) {
        for (int i = 0; i < healthBars.length; i++) {
            if (healthBars[i][1] == Game.teams[teamIndex].teamSlot) {
                if ((w.health + w.pendingDamage) <= 0) {
                    healthBars[i][0] -= w.health;
                } else {
                    healthBars[i][0] += w.pendingDamage;
                }
            }
        }
    }

    /**
     * Starts a computer turn; render passes through 17 to 18, where decideAi runs.
     */
    private void enterWaitState() {
        state = 17;
    }

    private void enterRetreat() {
        state = 18;
    }

    /**
     * Computer turn: shoot if chooseAttack found a shot (state 29). Otherwise make one walk per
     * turn, guarded by walked, and end the turn (state 15) if there is no target or no walk is
     * possible.
     */
    private void decideAi() {
        if (findTarget()) {
            // Attack if a shot was found, otherwise walk
            if (chooseAttack()) {
                state = 29;
            } else {
                // walked limits the computer to one walk per turn; a later decision without a shot
                // ends the turn.
                if (!Game.teams[currentIndex].walked) {
                    Game.teams[currentIndex].walked = true;
                    // Works on the worm at selectedIndex, the one findTarget measured from.
                    Worm current = ((Worm) Game.teams[currentIndex].worms.elementAt(Game.teams[currentIndex].selectedIndex));
                    boolean left = false;

                    // For walkSide 0 or 1 both branches give the same result: left when 0, right
                    // when 1, then the value flips. Successive walks therefore alternate sides
                    // whatever the target's position.
                    if (Fixed.toInt(Game.teams[currentIndex].aiTarget.trajectory.position.x) < Fixed.toInt(current.trajectory.position.x)) {
                        if (Game.teams[currentIndex].walkSide == 1) {
                            left = false;
                            Game.teams[currentIndex].walkSide = 0;
                        } else {
                            left = true;
                            Game.teams[currentIndex].walkSide = 1;
                        }
                    } else {
                        if (Game.teams[currentIndex].walkSide == 0) {
                            left = true;
                            Game.teams[currentIndex].walkSide = 1;
                        } else {
                            left = false;
                            Game.teams[currentIndex].walkSide = 0;
                        }
                    }

                    // tryWalk simulates the walk and stores finishX; if that side gives no
                    // movement the other side is tried, and state 20 walks left, 21 right. No
                    // movement either way ends the turn.
                    if (tryWalk(current, left)) {
                        if (left) {
                            state = 20;
                        } else {
                            state = 21;
                        }
                    } else {
                        if (tryWalk(current, !left)) {
                            if (!left) {
                                state = 20;
                            } else {
                                state = 21;
                            }
                        } else {
                            state = 15;
                        }
                    }
                } else {
                    state = 15;
                    return;
                }
            }
        } else {
            state = 15;
        }
    }

    /**
     * team.targetDistance holds the nearest distance found, starting at 1000. Only enemies
     * of another teamSlot closer than 1000 px and not retired count. The nearest becomes aiTarget.
     */
    private boolean findTarget() {
        // Reset to 1000 first, so only enemies nearer than that count; if none is, found stays
        // false and decideAi ends the turn.
        Game.teams[currentIndex].targetDistance = 1000;
        boolean found = false;

        Worm current = ((Worm) Game.teams[currentIndex].worms.elementAt(Game.teams[currentIndex].selectedIndex));

        for (int i = 0; i < Game.teamCount; i++) {
            if (Game.teams[i].teamSlot != Game.teams[currentIndex].teamSlot) {
                for (int j = 0; j < Game.teams[i].worms.size(); j++) {
                    Worm next = ((Worm) Game.teams[i].worms.elementAt(j));

                    // Flag 0x1000 marks worms the retirement passes have already removed.
                    if ((next.flags & 0x1000) != 0x1000) {
                        int distance = Fixed.abs(Fixed.toInt(Vec2.distance(current.trajectory.position,
                                next.trajectory.position)));

                        if (distance < Game.teams[currentIndex].targetDistance) {
                            Game.teams[currentIndex].targetDistance = distance;
                            found = true;
                            Game.teams[currentIndex].aiTarget = next;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Simulates a walk on a throwaway Worm at w's position, not added to the world, after turning
     * both w and the copy toward the requested side. The walk counts as possible when finishX
     * differs from w's x in whole pixels.
     */
    private boolean tryWalk(Worm w, boolean left) {
        Worm fake = new Worm(app, game, game.teamNames[0], 0,
                Fixed.toInt(w.trajectory.position.x),
                Fixed.toInt(w.trajectory.position.y),
                100, (byte) 0);
        fake.teamSlot = w.teamSlot;

        if (left) {
            w.flags |= 1;
            fake.flags |= 1;
            fake.setAnimation(1);
            Game.teams[currentIndex].finishX = simulateWalk(fake, frameStep);
        } else {
            w.flags &= ~1;
            fake.flags &= ~1;
            fake.setAnimation(1);
            Game.teams[currentIndex].finishX = simulateWalk(fake, frameStep);
        }

        if (Fixed.toInt(Game.teams[currentIndex].finishX) != Fixed.toInt(w.trajectory.position.x)) {
            return true;
        }
        return false;
    }

    /**
     * Moves w at speed 60 in the direction given by flag 1, under gravity, in sub-steps; each stop
     * condition puts w back at its position before that step and sets flag 8, and the next outer
     * pass returns that x.
     */
    public final int simulateWalk(Worm w, int dt) {
        int stepTime = dt;
        int lastX = w.trajectory.position.x;
        int count = 0;

        while ((w.flags & 0x800) != 0x800) {
            // The divide below overwrites dt, so it is reset from stepTime at the start of
            // every outer pass. Without this each pass would use an ever smaller step.
            dt = stepTime;

            if ((w.flags & 1) == 1) {
                w.trajectory.velocity.x = -Fixed.fromInt(60);
            } else {
                w.trajectory.velocity.x = Fixed.fromInt(60);
            }

            // Flag 8 is how each stop below reports back; seeing it here turns it into the loop's
            // exit flag 0x800.
            if ((w.flags & 8) == 8) {
                w.flags |= 0x800;
                return w.trajectory.position.x;
            }

            if ((w.flags & 0x80) != 0x80) {
                // Split the time step into smaller sub-steps
                int steps = Fixed.toInt(Fixed.divide(dt, Game.maxStep)) + 1;

                // Example: if Fixed.divide(dt, maxStep) converts to 2, there are 3 sub-steps, each
                // dt / 3.
                if (steps != 0) {
                    dt = Fixed.divide(dt, Fixed.fromInt(steps));
                }

                for (int i = 0; i < steps; i++) {
                    w.trajectory.clearForce();

                    if ((w.flags & 0x40) != 0x40) {
                        w.trajectory.addForce(World.gravity);
                    }

                    // count tallies sub-steps that begin at the same raw x as the one before; 20
                    // of them stop the walk as stuck.
                    if (w.trajectory.position.x == lastX) {
                        count++;
                    }
                    lastX = w.trajectory.position.x;
                    int lastY = w.trajectory.position.y;

                    w.trajectory.step(w, dt);

                    if ((w.flags & 0x80) == 0x80) {
                        w.trajectory.position.x = lastX;
                        w.trajectory.position.y = lastY;
                        w.flags |= 8;
                        break;
                    }

                    // A vertical velocity above 80 after a step ends the walk at the previous
                    // position.
                    if ((Fixed.toInt(w.trajectory.velocity.y)) > 80) {
                        w.trajectory.position.x = lastX;
                        w.trajectory.position.y = lastY;
                        w.flags |= 8;
                        break;
                    }

                    // Both flag-0x400000 checks stop the walk at the previous position; the first
                    // also requires no movement in whole pixels.
                    if ((Fixed.toInt(w.trajectory.position.x) == Fixed.toInt(lastX)
                            && (Fixed.toInt(w.trajectory.position.y) == Fixed.toInt(lastY)))
                            && (w.flags & 0x400000) == 0x400000) {
                        w.trajectory.position.x = lastX;
                        w.trajectory.position.y = lastY;
                        w.flags |= 8;
                        break;
                    }

                    if ((w.flags & 0x400000) == 0x400000) {
                        w.trajectory.position.x = lastX;
                        w.trajectory.position.y = lastY;
                        w.flags |= 8;
                        break;
                    }

                    if (count >= 20) {
                        w.trajectory.position.x = lastX;
                        w.trajectory.position.y = lastY;
                        w.flags |= 8;
                        break;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Sweeps angles and powers for each usable weapon and keeps the shot that lands closest to
     * aiTarget. The result is stored on the team: aiAngle, aiPower, aiFuse as fuse
     * in ms, and weapon.
     */
    private boolean chooseAttack() {
        boolean success = false;
        // bestForce is the priority of the plan kept so far, -1 for none: weapon 0 rates 25,
        // weapon 1 35, weapon 3 100. A weapon is tried only while its priority is at least
        // bestForce, and for weapons 0 and 1 bestDistance must shrink for a new plan to replace an
        // old one.
        int bestForce = -1;
        int bestAngle = 0;
        int bestDistance = 1000;

        Worm current = ((Worm) Game.teams[currentIndex].worms.elementAt(Game.teams[currentIndex].selectedIndex));
        int j = 0;
        byte weaponIndex = 0;

        // Weapons whose count is exactly 0 are skipped; negative counts pass. ammo must have
        // at least 6 entries.
        for (weaponIndex = 0; weaponIndex < 6; weaponIndex++) {
            if (Game.teams[currentIndex].ammo[weaponIndex] >= 0
                    && Game.teams[currentIndex].ammo[weaponIndex] <= 0) {
                continue;
            }

            // Only slots 0, 1 and 3 have a plan; other slots pass through the switch.
            switch (weaponIndex) {
                case 0:
                    // Weapon 0 is tried only when the target is more than 40 px away. The sweep
                    // starts at -5 facing right or 185 facing left and moves 10 degrees before
                    // each try, covering 5 to 315 or 175 down to -135 over 32 angles, each at
                    // powers 200, 150, 100 and 50.
                    if (bestForce <= 25 && Game.teams[currentIndex].targetDistance > 40) {
                        int angle;

                        if (!(current.trajectory.position.x > Game.teams[currentIndex].aiTarget.trajectory.position.x)) {
                            current.flags &= ~1;
                            angle = -5;
                        } else {
                            current.flags |= 1;
                            angle = 180 + 5;
                        }
                        Worm fake = new Worm(app, game, 13, Fixed.toInt(current.trajectory.position.x),
                                Fixed.toInt(current.trajectory.position.y) - 12, 0, (byte) 0);

                        for (int i = 0; i < 32; i++) {
                            if ((current.flags & 1) == 1) {
                                angle -= 10;
                            } else {
                                angle += 10;
                            }

                            for (j = 200; j > 0; j -= 50) {
                                fake.launch(Fixed.fromInt(j), Fixed.fromInt(angle));

                                fake.trajectory.position.x = current.trajectory.position.x;
                                fake.trajectory.position.y = current.trajectory.position.y;
                                // estimateFlightTime loops until flag 0x800 and leaves 8 or 0x800
                                // set on exit. These flags must be cleared before every reuse of
                                // the same dummy, or the next estimate returns at once from the
                                // old position.
                                fake.flags &= ~4;
                                fake.flags &= ~8;
                                fake.flags &= ~0x80;
                                fake.flags &= ~0x800;

                                estimateFlightTime(fake, frameStep);

                                int distance = Fixed.abs(Fixed.toInt(Vec2.distance(fake.trajectory.position,
                                        Game.teams[currentIndex].aiTarget.trajectory.position)));

                                // A landing counts only if it is nearer the target than the best
                                // so far, within 100 px of it, and more than 100 px from the
                                // shooter.
                                if (distance < bestDistance) {
                                    if (distance < 100) {
                                        int selfDistance = Fixed.abs(Fixed.toInt(Vec2.distance(fake.trajectory.position,
                                                current.trajectory.position)));

                                        if (selfDistance > 100) {
                                            int priority = 25;

                                            if (priority >= bestForce) {
                                                bestForce = priority;
                                                bestDistance = distance;
                                                Game.teams[currentIndex].aiAngle = angle;
                                                Game.teams[currentIndex].aiPower = j;
                                                Game.teams[currentIndex].aiFuse = 3000;
                                                Game.teams[currentIndex].weapon = weaponIndex;
                                                success = true;

                                                // Angles above 90 up to 270 point left, so the worm
                                                // is turned to match the plan.
                                                if (angle > 90 && angle <= 270) {
                                                    current.flags |= 1;
                                                } else {
                                                    current.flags &= ~1;
                                                }

                                                // A landing within 32 px is good enough: break
                                                // leaves the power loop and i = 32 ends the angle
                                                // loop.
                                                if (bestDistance <= 32) {
                                                    j = 350;
                                                    i = 32;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 1:
                    // Weapon 1 (kind 14) sweeps 16 angles, 5 to 155 facing right or 175 down to 25
                    // facing left, and accepts landings more than 80 px from the shooter.
                    if (bestForce <= 35 && Game.teams[currentIndex].targetDistance > 40) {
                        int angle;

                        if (!(current.trajectory.position.x > Game.teams[currentIndex].aiTarget.trajectory.position.x)) {
                            current.flags &= ~1;
                            angle = -5;
                        } else {
                            current.flags |= 1;
                            angle = 180 + 5;
                        }

                        Worm fake = new Worm(app, game, 14, Fixed.toInt(Game.teams[currentIndex].currentWorm.trajectory.position.x),
                                Fixed.toInt(Game.teams[currentIndex].currentWorm.trajectory.position.y) - 12, 0, (byte) 0);

                        for (int i = 0; i < 16; i++) {
                            if ((current.flags & 1) == 1) {
                                angle -= 10;
                            } else {
                                angle += 10;
                            }

                            for (j = 200; j > 0; j -= 50) {
                                fake.launch(Fixed.fromInt(j), Fixed.fromInt(angle));

                                fake.trajectory.position.x = current.trajectory.position.x;
                                fake.trajectory.position.y = current.trajectory.position.y;
                                fake.flags &= ~4;
                                fake.flags &= ~8;
                                fake.flags &= ~0x80;
                                fake.flags &= ~0x800;

                                int flightTime = estimateFlightTime(fake, frameStep);
                                int distance = Fixed.abs(Fixed.toInt(Vec2.distance(fake.trajectory.position,
                                        Game.teams[currentIndex].aiTarget.trajectory.position)));

                                if (distance < bestDistance) {
                                    if (distance < 100) {
                                        int selfDistance = Fixed.abs(Fixed.toInt(Vec2.distance(fake.trajectory.position,
                                                current.trajectory.position)));

                                        if (selfDistance > 80) {
                                            int priority = 35;

                                            if (priority >= bestForce) {
                                                bestForce = priority;
                                                bestDistance = distance;
                                                Game.teams[currentIndex].aiAngle = angle;
                                                Game.teams[currentIndex].aiPower = j;
                                                // The fuse follows the estimated flight time, kept
                                                // within 1000 to 5000 ms: 0 becomes 1000, 7000
                                                // becomes 5000.
                                                Game.teams[currentIndex].aiFuse = flightTime;

                                                if (Game.teams[currentIndex].aiFuse <= 0) {
                                                    Game.teams[currentIndex].aiFuse = 1000;
                                                }

                                                if (Game.teams[currentIndex].aiFuse > 5000) {
                                                    Game.teams[currentIndex].aiFuse = 5000;
                                                }
                                                Game.teams[currentIndex].weapon = weaponIndex;
                                                success = true;

                                                if (bestDistance <= 32) {
                                                    j = 350;
                                                    i = 16;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    // Weapon 3 needs a target within 15 px and takes priority 100. aiPower gets
                    // whatever j holds: 0 unless a sweep stopped early, which leaves 350.
                    if (bestForce <= 100 && Game.teams[currentIndex].targetDistance <= 15) {
                        if (current.trajectory.position.x <= Game.teams[currentIndex].aiTarget.trajectory.position.x) {
                            current.flags &= ~1;
                        } else {
                            current.flags |= 1;
                        }

                        bestForce = 100;
                        Game.teams[currentIndex].aiAngle = 0;
                        Game.teams[currentIndex].aiPower = j;
                        Game.teams[currentIndex].aiFuse = 3000;
                        Game.teams[currentIndex].weapon = weaponIndex;
                        success = true;
                    }
                    break;
            }
        }
        return success;
    }

    private int getAimHold() {
        return 0;
    }

    /**
     * Returns state 33 to 17, so after the first weapon-4 shot the computer searches for a target
     * and plans its second shot from scratch.
     */
    private void restartWait() {
        enterWaitState();
    }

    /**
     * Per-update logic for the computer's turn states, the counterpart of updatePlayerTurn.
     */
    public final void updateComputerTurn() {
        switch (state) {
            case 19:
                return;

            // Walking left to finishX: the walk stops at finishX + 8 when reached or when flag
            // 0x400000 shows on the worm, with speed zeroed, and the turn ends in 15. Example: a
            // finishX of 200 px stops the worm at 208.
            case 20:
                if ((Game.teams[currentIndex].currentWorm.flags & 0x400000) == 0x400000) {
                    Game.teams[currentIndex].currentWorm.setAnimation(0);
                    Game.teams[currentIndex].currentWorm.trajectory.position.x = Fixed.add(Game.teams[currentIndex].finishX, Fixed.fromInt(8));
                    Game.teams[currentIndex].currentWorm.trajectory.velocity.x = Fixed.fromInt(0);
                    Game.teams[currentIndex].currentWorm.trajectory.velocity.y = Fixed.fromInt(0);
                    state = 15;
                    return;
                }

                if (Game.teams[currentIndex].currentWorm.trajectory.position.x <= Fixed.add(Game.teams[currentIndex].finishX, Fixed.fromInt(8))) {
                    Game.teams[currentIndex].currentWorm.setAnimation(0);
                    Game.teams[currentIndex].currentWorm.trajectory.position.x = Fixed.add(Game.teams[currentIndex].finishX, Fixed.fromInt(8));
                    Game.teams[currentIndex].currentWorm.trajectory.velocity.x = Fixed.fromInt(0);
                    Game.teams[currentIndex].currentWorm.trajectory.velocity.y = Fixed.fromInt(0);
                    state = 15;
                    return;
                }

                // Otherwise the worm is kept facing left and walking each update while flag 2 is
                // set.
                if ((Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                    Game.teams[currentIndex].currentWorm.flags |= 1;
                    Game.teams[currentIndex].currentWorm.setAnimation(1);
                }
                break;

            // Mirror of state 20 for walking right, stopping at finishX - 8.
            case 21:
                if ((Game.teams[currentIndex].currentWorm.flags & 0x400000) == 0x400000) {
                    Game.teams[currentIndex].currentWorm.setAnimation(0);
                    Game.teams[currentIndex].currentWorm.trajectory.position.x = Fixed.add(Game.teams[currentIndex].finishX, Fixed.fromInt(8));
                    Game.teams[currentIndex].currentWorm.trajectory.velocity.x = Fixed.fromInt(0);
                    Game.teams[currentIndex].currentWorm.trajectory.velocity.y = Fixed.fromInt(0);
                    state = 15;
                    return;
                }

                if (Game.teams[currentIndex].currentWorm.trajectory.position.x >= Fixed.subtract(Game.teams[currentIndex].finishX, Fixed.fromInt(8))) {
                    Game.teams[currentIndex].currentWorm.setAnimation(0);
                    Game.teams[currentIndex].currentWorm.trajectory.position.x = Fixed.subtract(Game.teams[currentIndex].finishX, Fixed.fromInt(8));
                    Game.teams[currentIndex].currentWorm.trajectory.velocity.x = Fixed.fromInt(0);
                    Game.teams[currentIndex].currentWorm.trajectory.velocity.y = Fixed.fromInt(0);
                    state = 15;
                    return;
                }

                if ((Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                    Game.teams[currentIndex].currentWorm.flags &= ~1;
                    Game.teams[currentIndex].currentWorm.setAnimation(1);
                }
                break;

            case 28:
                return;

            // aimAngle is set for the sight only; the shot itself uses aiAngle directly. One
            // update later state 30 fires.
            case 29:
                aimAngle = normalizeAngle(Game.teams[currentIndex].aiAngle);

                switch (Game.teams[currentIndex].weapon) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        state = 30;
                        break;
                }
                elapsed = 0;
                return;

            // Weapon 3 is a strike without a projectile; the others launch the planned shot.
            case 30:
                switch (Game.teams[currentIndex].weapon) {
                    case 0:
                        Game.firingWorm = Game.teams[currentIndex].currentWorm;
                        aiFire(0);
                        break;
                    case 1:
                        Game.firingWorm = Game.teams[currentIndex].currentWorm;
                        aiFire(1);
                        break;
                    case 2:
                        Game.firingWorm = Game.teams[currentIndex].currentWorm;
                        aiFire(2);
                        break;
                    case 3:
                        aiStrike(3);
                        break;
                    case 4:
                        Game.firingWorm = Game.teams[currentIndex].currentWorm;
                        aiFire(4);
                        break;
                }
                return;

            case 31:
                // Only while no damage is pending and the battle continues; checkEndOfTurn may
                // itself move to 15.
                if (!hasPendingDamage() && !checkEndOfTurn()) {
                    switch (Game.teams[currentIndex].weapon) {
                        case 0:
                        case 1:
                        case 2:
                        case 4: {
                            int hold = getAimHold();

                            if (hold == -1 && (Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                                selectedSprite = Game.teams[currentIndex].currentWorm;
                                Game.teams[currentIndex].currentWorm.flags |= 1;
                                Game.teams[currentIndex].currentWorm.setAnimation(1);
                            }

                            if (hold == 1 && (Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                                selectedSprite = Game.teams[currentIndex].currentWorm;
                                Game.teams[currentIndex].currentWorm.flags &= ~1;
                                Game.teams[currentIndex].currentWorm.setAnimation(1);
                            }
                            break;
                        }
                    }
                    return;
                }
                break;

            case 32:
                if (!hasPendingDamage() && !checkEndOfTurn()) {
                    switch (Game.teams[currentIndex].weapon) {
                        case 0:
                        case 1:
                        case 2:
                        case 4: {
                            int hold = getAimHold();

                            if (hold == -1 && (Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                                selectedSprite = Game.teams[currentIndex].currentWorm;
                                Game.teams[currentIndex].currentWorm.flags |= 1;
                                Game.teams[currentIndex].currentWorm.setAnimation(1);
                            }

                            if (hold == 1 && (Game.teams[currentIndex].currentWorm.flags & 2) == 2) {
                                selectedSprite = Game.teams[currentIndex].currentWorm;
                                Game.teams[currentIndex].currentWorm.flags &= ~1;
                                Game.teams[currentIndex].currentWorm.setAnimation(1);
                            }
                            break;
                        }
                    }
                    return;
                }
                break;

            case 33:
                restartWait();
                break;
        }
    }

    /**
     * Flies w with gravity (unless flag 0x40) and wind (unless 0x20) in sub-steps until a step
     * leaves flag 0x80 or 4 set, then returns stepTime × rounds × 1000. Example: stepTime 0.05 in
     * fixed point and 40 rounds give toInt(2.0) × 1000 = 2000. The result is a multiple of 1000
     * because toInt yields a whole number first. A null w, more than 200 rounds, or leaving the
     * loop without flag 8 give 3000.
     */
    public final int estimateFlightTime(Worm w, int stepTime) {
        int rounds = 0;

        if (w == null) {
            return 3000;
        }

        while ((w.flags & 0x800) != 0x800) {
            int subTime = stepTime;

            if ((w.flags & 8) == 8) {
                w.flags |= 0x800;
                return Fixed.toInt(Fixed.multiply(stepTime, Fixed.fromInt(rounds))) * 1000;
            }

            if ((w.flags & 0x80) != 0x80) {
                // Split the time step into smaller sub-steps
                int steps = Fixed.toInt(Fixed.divide(subTime, Game.maxStep)) + 1;

                if (steps != 0) {
                    subTime = Fixed.divide(subTime, Fixed.fromInt(steps));
                }

                for (int i = 0; i < steps; i++) {
                    w.trajectory.clearForce();

                    if ((w.flags & 0x40) != 0x40) {
                        w.trajectory.addForce(World.gravity);
                    }

                    if ((w.flags & 0x20) != 0x20) {
                        w.trajectory.addForce(World.wind);
                    }

                    // Only kinds 1, 13 and 14 are stepped; other kinds are not moved, so they run
                    // to the 200-round limit and get 3000.
                    switch (w.kind) {
                        case 1:
                        case 13:
                        case 14:
                            w.trajectory.stepSimple(w, subTime);

                            if ((w.flags & 0x80) != 0x80 && (w.flags & 4) != 4) {
                                break;
                            }
                            w.flags |= 8;
                            break;
                    }
                }

                if (++rounds > 200) {
                    return 3000;
                }
            }
        }
        return 3000;
    }

    /**
     * Weapon 3 for the computer: animation 15 on the worm, no projectile, and the turn resolves
     * through 31 and 32.
     */
    private void aiStrike(int type) {
        Game.teams[currentIndex].currentWorm.setAnimation(15);
        state = 31;
        shotCount++;
    }

    /**
     * Same slot-to-kind mapping as fire. The shot starts 12 px above the worm, becomes
     * selectedSprite and focusSprite, and state 31 follows it.
     */
    private void aiFire(int type) {
        switch (type) {
            case 0:
                type = 13;
                break;
            case 1:
                type = 14;
                break;
            case 2:
                type = 16;
                break;
            case 4:
                type = 1;
                break;
        }

        Worm shot = new Worm(app, game, type, Fixed.toInt(Game.teams[currentIndex].currentWorm.trajectory.position.x),
                Fixed.toInt(Game.teams[currentIndex].currentWorm.trajectory.position.y) - 12, 0, (byte) 0);
        selectedSprite = (focusSprite = shot);
        // Uses the plan from chooseAttack: team.aiPower as power, aiAngle as angle, aiFuse
        // as fuse in ms.
        shot.launch(Fixed.fromInt(Game.teams[currentIndex].aiPower), Fixed.fromInt(Game.teams[currentIndex].aiAngle));
        shot.fuse = Game.teams[currentIndex].aiFuse;
        world.add(shot);
        state = 31;
        shotCount++;
    }
}
