/*
 * Runs a single game thread and routes each frame by the byte state: updateState advances or
 * loads, paint draws, and key events are passed on. Each pass of run updates, sleeps to fill 35
 * ms, repaints and records frameTime, which the battle state turns into its fixed-point frameStep.
 * States run from 0 (language choice) through loading and the menu states to battle loading (9,
 * 10) and battle (11); 12 and 13 lead back to 8. Pausing stops battle updates and adds the paused
 * time to Game.pausedTime.
 */
package unnamed;

import Worms.WormsMidlet;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

// Main canvas: runs the game loop thread and dispatches updates, painting and keys by state
public final class WormsCanvas extends FullCanvas implements Runnable {
    /**
     * Checked once per frame after painting; when set, run releases the menu and battle, calls
     * destroyApp and ends the thread.
     */
    public boolean stopRequested;
    public long pauseStart = 0L;
    public boolean ready;
    /**
     * run keeps looping only while the running thread is this one, so replacing the reference
     * stops the old loop after its current pass; volatile makes the new value visible to that
     * thread.
     */
    private volatile Thread gameThread;
    private WormsMidlet midlet;
    private long frameStart;
    private long frameEnd;
    /**
     * Milliseconds of the last whole pass, from before the update to after the repaint, sleep
     * included.
     */
    public long frameTime;
    public byte state;
    public int screenHeight;
    public int screenWidth;
    private TitleScreen mainMenu;
    public Game game;
    private Scene scene;
    public BattleScreen battle;
    public static boolean paused;
    public static boolean quitPromptVisible;

    /**
     * Only the MIDlet and flags are stored here; initialize must run before the loop, because
     * updateState and paint use scene, game and mainMenu.
     */
    public WormsCanvas(WormsMidlet midlet) {
        this.midlet = midlet;
        this.ready = false;
        this.stopRequested = false;
        this.game = null;
        this.mainMenu = null;
        this.scene = null;
        paused = false;
    }

    public final void initialize() {
        this.screenHeight = getHeight();
        this.screenWidth = getWidth();
        this.scene = new Scene(this);
        this.game = new Game(this);
        this.mainMenu = new TitleScreen(this, this.game);
        this.state = 0;
    }

    /**
     * frameStart is taken before the update, so frameTime covers update, sleep and paint.
     * serviceRepaints waits until this frame's paint has run before the next update starts.
     */
    public final void run() {
        while (Thread.currentThread() == this.gameThread) {
            this.frameStart = System.currentTimeMillis();
            waitForFrame();
            repaint(0, 0, this.screenWidth, this.screenHeight);
            serviceRepaints();
            this.frameEnd = System.currentTimeMillis();
            this.frameTime = this.frameEnd - this.frameStart;
            if (!this.stopRequested) {
                continue;
            }
            if (this.mainMenu != null) {
                this.mainMenu.collectGarbage();
            }
            if (this.battle != null) {
                this.battle.dispose();
            }
            this.midlet.destroyApp(false);
            return;
        }
    }

    /**
     * The state update runs before the sleep, which fills the frame up to 35 ms from its start.
     */
    public final void waitForFrame() {
        updateState();
        long spent = System.currentTimeMillis() - this.frameStart;
        try {
            if (spent < 35L) {
                // throttle to about 28 frames per second
                Thread.sleep(35L - spent);
            } else {
                // yield if frame took longer
                Thread.yield();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One step per frame. Transition states change state and return, states 5 and 8 do nothing,
     * and states 2, 10 and 11 update a subsystem.
     */
    private void updateState() {
        switch (this.state) {
            case 1:
                // Scene 88 is started once; state 2 then updates game and scene on every frame,
                // and this class never moves out of it.
                this.scene.show(88);
                this.state = 2;
                return;
            case 2:
                this.game.update();
                this.scene.update();
                return;
            case 3:
                this.state = 4;
                return;
            case 4:
                Game.splashFirst = Game.loadResource("/res/7");
                Game.splashSecond = Game.loadResource("/res/8");
                Game.splashThird = Game.loadResource("/res/9");
                this.state = 5;
                return;
            case 5:
                return;
            case 6:
                // Drops the three splash references and runs System.gc before the menu states;
                // state 7 only passes one frame on to 8.
                Game.splashFirst = null;
                Game.splashSecond = null;
                Game.splashThird = null;
                System.gc();
                this.state = 7;
                return;
            case 7:
                this.state = 8;
                return;
            case 8:
                return;
            case 9:
                // Each battle gets a new Terrain, and scene 16 or 15 depending on Game.soundOn.
                this.game.terrain = new Terrain(this, this.game);
                if (Game.soundOn) {
                    this.scene.show(16);
                } else {
                    this.scene.show(15);
                }
                this.battle = new BattleScreen(this, this.game);
                this.state = 10;
                return;
            case 10:
                // advanceLoading is called once per frame until it returns true; until then only
                // the scene is updated.
                if (this.battle.advanceLoading()) {
                    this.state = 11;
                    return;
                } else {
                    this.scene.update();
                    return;
                }
            case 11:
                // Nothing updates while paused. Computer-controlled teams use updateComputerTurn, the others
                // updatePlayerTurn.
                if (Game.teams[BattleScreen.currentIndex].computerControlled) {
                    if (!WormsCanvas.paused) {
                        this.battle.updateComputerTurn();
                    }
                } else if (!WormsCanvas.paused) {
                    this.battle.updatePlayerTurn();
                }
                // The frame step is frameTime/1000 in fixed point, so a 35 ms frame gives 0.035.
                this.battle.frameStep = Fixed.fromInt((int) this.frameTime);
                this.battle.frameStep = Fixed.divide(this.battle.frameStep,
                        Fixed.fromInt(1000));
                return;
            case 12:
                // State 12 goes back to 7, skipping the splash release in 6; state 13 resets the
                // menu and goes straight to 8.
                this.state = 7;
                return;
            case 13:
                this.mainMenu.reset();
                this.state = 8;
                return;
            default:
                return;
        }
    }

    /**
     * Once ready is set, the screen is cleared and the state picks what to draw: 2 and 10 draw the
     * scene, 5 and 8 the menu, and 11 the battle.
     */
    public final void paint(Graphics g) {
        if (this.ready) {
            /* 0xee, 0xee, 0xee */
            g.setColor(15658734);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            switch (this.state) {
                case 0:
                    /* "ENGLISH" */
                    String label = "ENGLISH";
                    if (Game.selectedLanguage == 0) {
                        /* 0xff, 0, 0 */
                        g.setColor(16711680);
                        g.drawRect((this.screenWidth >> 1)
                                - (Game.font.stringWidth(label) >> 1) - 3, 15,
                                Game.font.stringWidth(label) + 5, 14);
                    }
                    g.setColor(0);
                    g.drawRect((this.screenWidth >> 1)
                            - (Game.font.stringWidth(label) >> 1) - 1, 17,
                            Game.font.stringWidth(label) + 1, 10);
                    Game.font.drawString(g, label,
                            (this.screenWidth >> 1)
                                    - (Game.font.stringWidth(label) >> 1),
                            18);
                    /* "FRANÇAIS" */
                    String label2 = "FRAN\u00c7AIS";
                    if (Game.selectedLanguage == 1) {
                        g.setColor(16711680);
                        g.drawRect((this.screenWidth >> 1)
                                - (Game.font.stringWidth(label2) >> 1) - 3, 31,
                                Game.font.stringWidth(label2) + 5, 14);
                    }
                    g.setColor(0);
                    g.drawRect((this.screenWidth >> 1)
                            - (Game.font.stringWidth(label2) >> 1) - 1, 33,
                            Game.font.stringWidth(label2) + 1, 10);
                    Game.font.drawString(g, label2,
                            (this.screenWidth >> 1)
                                    - (Game.font.stringWidth(label2) >> 1),
                            34);
                    /* "ITALIANO" */
                    String label3 = "ITALIANO";
                    if (Game.selectedLanguage == 2) {
                        g.setColor(16711680);
                        g.drawRect((this.screenWidth >> 1)
                                - (Game.font.stringWidth(label3) >> 1) - 3, 47,
                                Game.font.stringWidth(label3) + 5, 14);
                    }
                    g.setColor(0);
                    g.drawRect((this.screenWidth >> 1)
                            - (Game.font.stringWidth(label3) >> 1) - 1, 49,
                            Game.font.stringWidth(label3) + 1, 10);
                    Game.font.drawString(g, label3,
                            (this.screenWidth >> 1)
                                    - (Game.font.stringWidth(label3) >> 1),
                            50);
                    /* "DEUTSCH" */
                    String label4 = "DEUTSCH";
                    if (Game.selectedLanguage == 3) {
                        g.setColor(16711680);
                        g.drawRect((this.screenWidth >> 1)
                                - (Game.font.stringWidth(label4) >> 1) - 3, 63,
                                Game.font.stringWidth(label4) + 5, 14);
                    }
                    g.setColor(0);
                    g.drawRect((this.screenWidth >> 1)
                            - (Game.font.stringWidth(label4) >> 1) - 1, 65,
                            Game.font.stringWidth(label4) + 1, 10);
                    Game.font.drawString(g, label4,
                            (this.screenWidth >> 1)
                                    - (Game.font.stringWidth(label4) >> 1),
                            66);
                    /* "ESPAÑOL" */
                    String label5 = "ESPA\u00d1OL";
                    if (Game.selectedLanguage == 4) {
                        g.setColor(16711680);
                        g.drawRect((this.screenWidth >> 1)
                                - (Game.font.stringWidth(label5) >> 1) - 3, 79,
                                Game.font.stringWidth(label5) + 5, 14);
                    }
                    g.setColor(0);
                    g.drawRect((this.screenWidth >> 1)
                            - (Game.font.stringWidth(label5) >> 1) - 1, 81,
                            Game.font.stringWidth(label5) + 1, 10);
                    Game.font.drawString(g, label5,
                            (this.screenWidth >> 1)
                                    - (Game.font.stringWidth(label5) >> 1),
                            82);
                    // game.render draws last, on top of the language list.
                    this.game.render(g);
                    return;
                case 1:
                case 3:
                case 4:
                case 6:
                case 7:
                case 9:
                case 12:
                default:
                    return;
                case 2:
                    this.scene.render(g);
                    return;
                case 5:
                    this.mainMenu.paint(g);
                    return;
                case 8:
                    this.mainMenu.paint(g);
                    return;
                case 10:
                    this.scene.render(g);
                    return;
                case 11:
                    this.battle.render(g);
                    return;
            }
        }
    }

    /**
     * Keys act only in state 0, 8 and 11.
     */
    public final void keyPressed(int code) {
        switch (this.state) {
            case 0:
                // keypad 2 or up: previous language
                if ((code == 50 || code == -1) && --Game.selectedLanguage < 0) {
                    Game.selectedLanguage = 4;
                }
                // keypad 8 or down: next language
                if ((code == 56 || code == -2) && ++Game.selectedLanguage > 4) {
                    Game.selectedLanguage = 0;
                }
                // keypad 5, soft key or fire: confirm
                if (code == 53 || code == -7 || code == -5) {
                    // The language is applied before loading starts, and state 1 takes over on the
                    // next frame.
                    Game.applyLanguage();
                    this.game.startLoading();
                    this.state = 1;
                    return;
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            default:
                return;
            case 8:
                this.mainMenu.handleKey(code);
                return;
            case 11:
                this.battle.onKey(code);
                return;
        }
    }

    public final void keyReleased(int code) {
        switch (this.state) {
            case 11:
                this.battle.clearKey(code);
                return;
            default:
                return;
        }
    }

    /**
     * Each call starts a new thread and replaces gameThread, which makes any older loop exit after
     * its current pass.
     */
    public final synchronized void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final synchronized void yieldThread() {
        if (this.gameThread != null) {
            Thread.yield();
        }
    }

    public final void hideNotify() {
        // Called by the system when the canvas is hidden
        pauseGame();
    }

    public final void pauseGame() {
        // Set the paused flag and record the current time if not already paused and the game state permits
        if (!paused && (state == 11 || state == 8)) {
            // Pausing works only in states 11 and 8, and a second pause while paused keeps the
            // first start time.
            paused = true;
            quitPromptVisible = false;
            pauseStart = System.currentTimeMillis();
        }
    }

    public final void resumeGame() {
        // Clear the paused flag and add the paused duration to pausedTime if the game is paused
        if (paused) {
            paused = false;
            // pauseStart now holds the paused duration; for example, pausing at 10000 ms and
            // resuming at 13500 ms adds 3500 to Game.pausedTime.
            pauseStart = System.currentTimeMillis() - pauseStart;
            Game.pausedTime += pauseStart;
            quitPromptVisible = false;
        }
    }
}
