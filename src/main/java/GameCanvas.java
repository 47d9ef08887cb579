/*
 * Runs a 240 by 320 full-screen game: a title and main menu, settings, help, score, shop, storage
 * and promo screens, and a falling-note rhythm round that ends in a results tally. A Timer task
 * fires every 83 ms and drives everything in one fixed order: it advances frameCounter, passes any
 * held key to onKey, steps the slide transition, calls update, clears the key mask except during
 * play, then repaints. Screens are integer ids kept in the screen field. startTransition slides
 * toward a target id, changeScreen puts up a loading screen and loads the target's images on a
 * worker thread, and switchScreen then resets the target's state and makes it current. Much of the
 * state is static and shared by the paint, input and update paths, so a handler and the next paint
 * see the same counters.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas {
    
    public MainMidlet midlet;
    public InviteClient scoreClient;
    public Timer timer;
    public static SoundPlayer soundPlayer;
    public byte menuIndex;
    public byte paused;
    public byte menuCursor;
    public byte promoIndex;
    /**
     * Tick counter advanced by the timer task; animations, blink rates and delays all key off it.
     * Several screens reset it on entry (0 for a new round, the results, lists and About, 80 for
     * the main menu), so thresholds such as "> 20" or "> 40" count ticks since that screen began.
     */
    public static int frameCounter;
    public static int score;
    /**
     * Width in pixels of each black panel drawn from the left and right edges during the pause
     * fade; 0 is fully open and 120 fully closed, since two 120 px panels cover the 240 px screen.
     */
    public static int fadeOffset;
    public static int perfectCount;
    public static int goodCount;
    public static int badCount;
    /**
     * Divisor used for the count-up effect on the results screen; it drops by one per frame down
     * to 1, so each figure climbs toward its true value.
     */
    public static int statDivisor;
    public static int scrollY;
    public static int scrollLimit;
    /**
     * Curtain state for the round screen and loading screens: negative values step an opening
     * curtain from -1 to -7, positive values step a closing curtain up to 7, and 0 draws none.
     */
    public static int transition;
    /**
     * Ticks since every note of the round was resolved; 0 means the round is still running, and at
     * 30 the round is marked finished.
     */
    public static int songEndTimer;
    /**
     * Frame index of the results screen; each stat gets a five-frame window (0-4, 5-9 and so on)
     * and the grade is fixed from 40 on.
     */
    public static int resultPhase;
    /**
     * Volume step from 0 to 4, turned into the player level 30 + (5 << musicVolume), so 1 gives 40
     * and 4 gives 110.
     */
    public static int musicVolume = 1;
    public static int girlX;
    public static int pageCount;
    /**
     * Button positions shared by every screen; update moves buttonY between 300 and 299 every two
     * ticks so the soft-key images bob.
     */
    public static int leftButtonX = 15;
    public static int rightButtonX = 225;
    public static int buttonY = 300;
    /**
     * Difficulty preset 1 to 3; updateMode turns it into a mode and speed, and updateDifficulty
     * derives it back from them.
     */
    public static int difficulty;
    /**
     * Mode 1 to 5. It picks which note slots move, sets the slot count in a normal round, and
     * multiplies the combo bonus on each hit.
     */
    public static int gameMode;
    public static int settingsRow;
    /**
     * Dance animation cursor: segmentPos walks segmentOrder, segmentIndex is the entry found
     * there, and segmentWidth is the width of that entry's strip in danceImage, taken from two
     * neighbouring segmentOffsets values.
     */
    public static int segmentIndex;
    public static int segmentCount;
    /**
     * Equalizer bars behind the round are drawn as abs(random % barRange) + barBase; after the
     * round these two shrink so the bars die down.
     */
    public static int barRange;
    public static int barBase;
    public static int segmentWidth;
    public static int segmentPos = 0;
    /**
     * Ticks between dance frames, set to 3 - speedLevel / 2, which gives 3, 2, 2, 1, 1 for speeds
     * 1 to 5; it is never 0, so the modulo in update is safe.
     */
    public static int beatInterval = 2;
    public static Graphics graphics;
    public static Image logoImage;
    public static Image promoImage;
    public static Image comboImage;
    public static Image accurateImage;
    public static Image menuTitleImage;
    public static Image barEffectImage;
    public static Image danceImage;
    public static Image optionImage;
    public static Image optionMode04Image;
    public static Image optionMode03Image;
    public static Image promoImage2;
    public static Image promoImage3;
    public static Image promoImage4;
    public static Image waveImage;
    public static Image barImage;
    public static Image button01Image;
    public static Image button02Image;
    public static Image hit3Image;
    public static Image hit2Image;
    public static Image hit1Image;
    public static Image mainGirlImage;
    public static Image selection1Image;
    public static Image selection2Image;
    public static Image lrudImage;
    public static Image lrud2Image;
    public static Image menu01Image;
    public static Image menu02Image;
    public static Image menu03Image;
    public static Image musicImage;
    public static Image scoreboardImage;
    public static Image lifebarImage;
    public static Image[] buttonImages;
    public static boolean songFinished;
    public static boolean cheatMode;
    /**
     * segmentOrder lists segment indexes in play order; segmentOffsets holds the left edge of each
     * segment in danceImage, with one more entry than there are segments so the last width can be
     * taken.
     */
    public static int[] segmentOrder;
    public static int[] segmentOffsets;
    public static int[] barHeights;
    public String[] helpLines;
    public String[] menuItems;
    public String[] pauseItems;
    public String[] optionItems;
    public boolean fadingOut;
    public boolean fadeIn;
    public boolean confirmDialog;
    public static boolean vibrationEnabled = true;
    public static boolean vibrationSupported;
    public static boolean optionsInGame;
    public static boolean tournamentMode;
    /**
     * Current screen id; 30, 31 and 32 are loading states set by changeScreen, during which the
     * timer passes no keys on.
     */
    public int screen;
    /**
     * Pixel offset that slides a highlight bar toward its new row; a move sets it to plus or minus
     * one row, and setPanelColor takes it back to 0.
     */
    public int slideOffset;
    public int pauseItemCount;
    public String[][] scoreRows;
    public boolean showError = false;
    public String errorMessage = "";
    public String userEmail = "";
    public String[] strings;
    public Random random = new Random(System.currentTimeMillis());
    /**
     * laneIds maps each note slot to one of the five columns 0 to 4; slots 5 and up reuse a
     * column, so two slots can fall in the same column.
     */
    public static int[] laneIds;
    /**
     * Y position of each note slot. 420 or more means idle and ready to spawn; negative values
     * wait above the screen before they appear.
     */
    public static int[] noteY;
    /**
     * Speed 1 to 5; a moving note falls (speedLevel + 1) * 2 px per tick, so speed 3 falls 8 px.
     */
    public int speedLevel = 1;
    public int laneCount = 5;
    public int randomValue = 0;
    public int barHeight = 0;
    /**
     * Per-column hit flash frame: 0 is off, a hit sets 1, and updateNote advances it so the flash
     * shows frames 1 to 4 and then clears.
     */
    public int[] laneStates = new int[5];
    public String rankGrade;
    public int hitCount = 0;
    public int missCount = 0;
    public int spawnCount = 0;
    public int resolvedCount = 0;
    /**
     * Number of notes to spawn and resolve before the round ends: 50 + 10 * mode in a normal
     * round, 200 in a tournament.
     */
    public int noteTarget = 50;
    /**
     * Kind of the last judged note, used as the row of accurateImage: 0 perfect, 1 good, 2 miss, 3
     * bad, -1 none yet.
     */
    public int lastHitType = -1;
    public int hitEffectTimer = 0;
    public int comboCount;
    public int maxCombo = 0;
    /**
     * Per-column countdown set to 5 on a key press; while above 0 the round screen draws the
     * pressed button and hit art for that column.
     */
    public int[] laneHitTimers = new int[5];
    public int[] laneKeyBits = { 2, 5, 6, 7, 4 };
    /**
     * Slide transition: transitionOffset rises 15 per tick while transitionPhase is 0, the screen
     * switches at 240, and then it falls back to 0 in phase 1.
     */
    public int transitionOffset;
    public int transitionTarget;
    public int transitionPhase;
    public boolean transitionActive = false;
    public int settingsRowHeight = 30;
    public int randomBarHeight = 0;
    public int lrudOffset = 0;
    /**
     * Heights, in 8 px units, of the seven static background bars, chosen at random from 4 to 21
     * each time a list screen opens.
     */
    public int[] barLengths = new int[7];
    /**
     * Visible window of a song list: rows firstVisible up to but not including lastVisible, with
     * songIndex as the highlighted row.
     */
    public int firstVisible;
    public int lastVisible;
    public int songIndex;
    public int itemsPerPage;
    public int rowHeight;
    /**
     * Music shop state: 1 shows the save-slot list, 2 asks update to reset the list and switch to
     * 1, 3 shows the downloading dialog, and any other value browses the shop.
     */
    public int listMode;
    public int selectedSongIndex;
    public boolean downloadPending;
    public byte[] songData;
    public Thread loaderThread;
    /**
     * Round-exit state: 1 asks "back to main menu", 2 asks to exit, and 3 means the round is
     * leaving and a loading dialog covers it; 0 means none.
     */
    public int pendingAction = 0;

    public GameCanvas(final MainMidlet mainMidlet) {
        this.midlet = mainMidlet;
        // Advances the splash progress bar once while the canvas is being built.
        mainMidlet.splash.advanceProgress();
        if (this.timer == null) {
            this.timer = new Timer();
            // One fixed-delay task every 83 ms, about 12 ticks a second, runs input, transitions,
            // update and paint in that order, so those steps never overlap each other.
            this.timer.schedule(new TimerTask() {
                public int key;
                
                public final void run() {
                    // Restarting at 49 instead of 0 keeps checks such as frameCounter > 20 or > 40
                    // true after the counter wraps.
                    if (++GameCanvas.frameCounter == 9999) {
                        GameCanvas.frameCounter = 49;
                    }
                    // Asks for a garbage collection every 100 ticks, about every 8 seconds.
                    if (GameCanvas.frameCounter % 100 == 0) {
                        System.gc();
                    }
                    this.key = KeyMask.getKeyState();
                    // Keys are ignored while a slide transition runs and on the loading screens
                    // 30, 31 and 32, so a press cannot start a second screen change mid-switch.
                    if (this.key > 0 && !GameCanvas.this.transitionActive && (GameCanvas.this.screen != 30 && GameCanvas.this.screen != 31 && GameCanvas.this.screen != 32)) {
                        GameCanvas.this.onKey(this.key);
                    }
                    if (GameCanvas.this.transitionActive) {
                        // Phase 0 rises 15 per tick; a normal start reaches exactly 240 after 16
                        // ticks, and a start at 150 gets there after 6. It then jumps to 250 and
                        // switches screens, so phase 1 counts down 250, 235 and so on to -5, which
                        // is clamped to 0 and ends the transition.
                        if (GameCanvas.this.transitionPhase == 0) {
                            GameCanvas.this.transitionOffset += 15;
                            if (GameCanvas.this.transitionOffset == 240) {
                                GameCanvas.this.transitionOffset = 250;
                                GameCanvas.this.changeScreen(GameCanvas.this.transitionTarget);
                                GameCanvas.this.transitionPhase = 1;
                            }
                        }
                        else {
                            GameCanvas.this.transitionOffset -= 15;
                            if (GameCanvas.this.transitionOffset < 0) {
                                GameCanvas.this.transitionOffset = 0;
                                GameCanvas.this.transitionActive = false;
                            }
                        }
                    }
                    // update runs after input and the transition step, so it sees the key bits and
                    // the screen that were set this tick.
                    GameCanvas.this.update();
                    // During play the key mask is kept so scoreHits can read and clear each
                    // column's bit itself; on every other screen a press lasts only one tick.
                    if (GameCanvas.this.screen != 90) {
                        KeyMask.keyState = 0;
                    }
                    GameCanvas.this.repaint();
                    GameCanvas.this.serviceRepaints();
                }
            }, 0L, 83L);
        }
        try {
            // Reads the optional "email" app property; on an exception the field falls back to an
            // empty string so later text drawing never gets null from here.
            this.userEmail = mainMidlet.getAppProperty("email");
        }
        catch (Exception ex) {
            this.userEmail = "";
        }
        this.setFullScreenMode(true);
    }
    
    /**
     * Stores the Graphics in a static field so every draw helper can use it, then picks one drawer
     * by screen id. The game screen and the splash, menu and loading screens come before the
     * transition check, so they draw themselves while a slide runs, while other screens show
     * drawLoading instead.
     */
    public final void paint(final Graphics g) {
        GameCanvas.graphics = g;
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        if (this.screen == 90) {
            this.drawGame();
            // Opening curtain after a switch: panel width is 240 / (1 - transition), so -1 gives
            // 120 per side (fully closed), -2 gives 80, down to -7 giving 30; after the -7 frame
            // the value reaches -8 and is reset to 0.
            if (GameCanvas.transition < 0) {
                GameCanvas.graphics.setColor(0, 0, 0);
                GameCanvas.graphics.fillRect(0, 0, 240 / (1 - GameCanvas.transition), 320);
                GameCanvas.graphics.fillRect(240 - 240 / (1 - GameCanvas.transition), 0, 240 / (1 - GameCanvas.transition), 320);
                --GameCanvas.transition;
                if (GameCanvas.transition < -7) {
                    GameCanvas.transition = 0;
                }
            }
            else if (GameCanvas.songFinished && GameCanvas.transition > 0) {
                // Closing curtain once the round is over: width is 240 / (8 - transition), so 2
                // gives 40 per side and 7, the cap, gives 240 and covers the screen; the cap also
                // keeps the divisor at 1 or more.
                ++GameCanvas.transition;
                if (GameCanvas.transition >= 7) {
                    GameCanvas.transition = 7;
                }
                GameCanvas.graphics.setColor(0, 0, 0);
                GameCanvas.graphics.fillRect(0, 0, 240 / (8 - GameCanvas.transition), 320);
                GameCanvas.graphics.fillRect(240 - 240 / (8 - GameCanvas.transition), 0, 240 / (8 - GameCanvas.transition), 320);
            }
        }
        else if (this.screen == 10 || this.screen == 11 || this.screen == 12) {
            this.drawSplash();
        }
        else if (this.screen == 31 || this.screen == 32) {
            this.drawFadeOut();
        }
        else if (this.transitionActive && this.pendingAction == 0) {
            // Screens not handled above show the animated bar backdrop for the whole slide instead
            // of their own content, but only when no round exit is pending.
            this.drawLoading();
        }
        else if (this.screen == 89) {
            this.drawSettings();
        }
        else if (this.screen == 70 || GameCanvas.optionsInGame) {
            this.drawOptions();
        }
        else if (this.screen == 83) {
            this.drawMusicShop();
        }
        else if (this.screen == 82) {
            this.drawMoreGames();
        }
        else if (this.screen == 81) {
            this.drawInviteResult();
        }
        else if (this.screen == 42 || this.screen == 41 || this.screen == 60) {
            this.drawHelp();
        }
        else if (this.screen == 84) {
            this.drawSavedSongs();
        }
        else if (this.screen == 50) {
            this.drawScores(0);
        }
        else if (this.screen == 51) {
            this.drawScores(1);
        }
        else if (this.screen == 20) {
            this.drawAbout();
        }
        // Marks the screen with a "cheat" label while cheatMode is set; scoreHits auto-plays in
        // that state.
        if (GameCanvas.cheatMode) {
            FontRenderer.drawText("cheat", 240, 300, 1, 2);
        }
        // Resets the clip last, since drawers leave it set to small regions, and then draws a
        // one-pixel frame around the whole screen.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.setColor(188, 202, 213);
        GameCanvas.graphics.drawRect(0, 0, 239, 319);
    }
    
    /**
     * On return to the foreground an unfinished round restarts its music; any other screen clears
     * fadingOut, which lets update run again.
     */
    public final void showNotify() {
        if (this.screen == 90 && !GameCanvas.songFinished) {
            playSound(0);
        }
        else {
            this.fadingOut = false;
        }
        this.repaint();
    }
    
    /**
     * Going to the background closes the side panels at once (fadeOffset 120), stops all sound and
     * pauses an unfinished round. fadingOut makes update return early until the player resumes.
     */
    public final void hideNotify() {
        this.fadingOut = true;
        this.fadeIn = true;
        if (!GameCanvas.songFinished) {
            this.paused = 1;
        }
        GameCanvas.fadeOffset = 120;
        stopSounds();
        this.repaint();
    }
    
    /**
     * Only records the key in KeyMask; the timer task polls that state each tick and calls onKey,
     * so input is handled on the timer thread.
     */
    public final void keyPressed(final int keyCode) {
        KeyMask.pressKey(keyCode);
    }
    
    /**
     * Routes the tick's keys to the current screen's handler and then releases keyCode in KeyMask.
     * Options take priority over the game screen while optionsInGame is set, and the title and
     * menu screens ignore keys during a transition.
     */
    public final void onKey(final int keyCode) {
        if (this.screen == 70 || GameCanvas.optionsInGame) {
            this.handleOptionsInput();
        }
        else if (this.screen == 90) {
            this.handleGameInput();
        }
        else if (this.screen == 89) {
            this.handleSettingsInput();
        }
        else if (this.screen == 82) {
            this.handleMoreGamesInput();
        }
        else if (this.screen != 10 && this.screen != 11 && this.screen != 12) {
            if (this.screen == 84) {
                this.handleSavedSongsInput();
            }
            else if (this.screen == 50) {
                // The high score screen only has a back action (bit 17), which slides to the main
                // menu.
                if (KeyMask.isPressed(17)) {
                    this.startTransition(12);
                }
            }
            else if (this.screen == 83) {
                this.handleMusicShopInput();
            }
            else if (this.screen == 51) {
                // While an upload error is shown, any key closes it and restores the ranking rows
                // cached by scoreClient before anything else is handled.
                if (this.showError) {
                    this.showError = false;
                    this.scoreRows = this.scoreClient.rows;
                }
                else if (KeyMask.isPressed(17)) {
                    this.startTransition(12);
                }
                else if (KeyMask.isPressed(16)) {
                    System.out.println("Press upload--" + this.scoreClient.isSessionValid());
                    // Bit 16 starts an upload only when the score client reports a valid session;
                    // changeScreen(80) runs the upload and then opens the ranking screen.
                    if (this.scoreClient.isSessionValid()) {
                        this.changeScreen(80);
                    }
                }
            }
            else if (this.screen == 81) {
                // The invite result screen closes on any key and returns to the main menu.
                this.showError = false;
                this.startTransition(12);
            }
            else if (this.screen == 42 || this.screen == 41 || this.screen == 60) {
                this.handleHelpInput();
            }
        }
        else if (!this.transitionActive) {
            this.handleMenuInput();
        }
        // Releases the key even if no handler used it, so a held key is dispatched only once per
        // press.
        KeyMask.releaseKey(keyCode);
    }
    
    public final void keyRepeated(final int keyCode) {
    }
    
    public final void keyReleased(final int keyCode) {
        KeyMask.releaseKey(keyCode);
    }
    
    /**
     * Advances per-tick state for the current screen. It does nothing while a fade is under way
     * (which includes the whole pause menu) and on loading screen 30, so a round cannot advance
     * while paused.
     */
    public final void update() {
        if (this.fadingOut || this.screen == 30) {
            return;
        }
        // frameCounter % 4 / 2 is 0 for two ticks and 1 for the next two, so soft-key buttons bob
        // 1 px at about 3 Hz.
        GameCanvas.buttonY = 300 - GameCanvas.frameCounter % 4 / 2;
        if (this.screen == 90) {
            if (!GameCanvas.songFinished) {
                // For the first 20 ticks of a round, and while fading, the dancer and equalizer
                // stay still; notes also wait for tick 21.
                if (!this.fadeIn && GameCanvas.frameCounter > 20) {
                    // Every beatInterval ticks the dancer moves to the next frame. segmentPos
                    // wraps to 0 once it passes segmentCount - 8, so the last eight entries are
                    // kept for the end of the round. With segment 0 the strip is 76 - 0 = 76 px
                    // wide, and segment 1 gives 156 - 76 = 80.
                    if (GameCanvas.frameCounter % GameCanvas.beatInterval == 0) {
                        GameCanvas.segmentPos = ((GameCanvas.segmentPos < GameCanvas.segmentCount - 8) ? (GameCanvas.segmentPos + 1) : 0);
                        GameCanvas.segmentIndex = GameCanvas.segmentOrder[GameCanvas.segmentPos];
                        GameCanvas.segmentWidth = GameCanvas.segmentOffsets[GameCanvas.segmentIndex + 1] - GameCanvas.segmentOffsets[GameCanvas.segmentIndex];
                    }
                    // Seven random bar heights; with the starting barRange 30 and barBase 10 each
                    // is 10 to 39 units, drawn at 5 px per unit.
                    for (int i = 0; i < 7; ++i) {
                        GameCanvas.barHeights[i] = Math.abs(this.random.nextInt() % GameCanvas.barRange) + GameCanvas.barBase;
                    }
                }
                if (GameCanvas.frameCounter > 20) {
                    // Only some slots move, based on mode: mode 1 moves slots 1 and 3, mode 2
                    // moves slots 1 to 3, and any other mode moves them all. In a tournament,
                    // modes 3 and 4 limit this to slots below 5 and 8, and mode 5 uses all ten.
                    for (int lane = 0; lane < this.laneCount; ++lane) {
                        if (GameCanvas.gameMode == 1) {
                            if (lane == 1 || lane == 3) {
                                this.updateNote(lane);
                            }
                        }
                        else if (GameCanvas.gameMode == 2) {
                            if (lane == 1 || lane == 2 || lane == 3) {
                                this.updateNote(lane);
                            }
                        }
                        else if (GameCanvas.tournamentMode) {
                            if ((GameCanvas.gameMode != 3 || lane >= 5) && (GameCanvas.gameMode != 4 || lane >= 8) && GameCanvas.gameMode != 5) {
                                continue;
                            }
                            this.updateNote(lane);
                        }
                        else {
                            this.updateNote(lane);
                        }
                    }
                    this.scoreHits();
                }
                // The round ends once hits plus misses reach noteTarget. Since spawns stop at
                // noteTarget and each note resolves once, this happens when the last spawned note
                // is hit or missed.
                if (GameCanvas.songEndTimer == 0) {
                    if (this.resolvedCount >= this.noteTarget) {
                        GameCanvas.songEndTimer = 1;
                        GameCanvas.statDivisor = 5;
                        // The grade depends mostly on the longest combo. maxCombo 120 gives S, 80
                        // gives A and 40 gives B. maxCombo 30 gives C. maxCombo 15 with score 1500
                        // gives D, and maxCombo 8 with score 400 gives E.
                        if (this.maxCombo > 100) {
                            this.rankGrade = "S";
                        }
                        else if (this.maxCombo > 75) {
                            this.rankGrade = "A";
                        }
                        else if (this.maxCombo > 35) {
                            this.rankGrade = "B";
                        }
                        else if (this.maxCombo <= 20 && GameCanvas.score <= 2000) {
                            if (this.maxCombo <= 10 && GameCanvas.score <= 500) {
                                this.rankGrade = "E";
                            }
                            else {
                                this.rankGrade = "D";
                            }
                        }
                        else {
                            this.rankGrade = "C";
                        }
                        // Raising a zero combo to 1 keeps the results screen, which shows maxCombo
                        // - 1, from showing -1.
                        if (this.maxCombo == 0) {
                            this.maxCombo = 1;
                        }
                    }
                }
                else {
                    // After 29 more ticks, about 2.4 s, the round is marked finished, music stops,
                    // and frameCounter restarts so the results screen can time its 40-tick key
                    // delay.
                    ++GameCanvas.songEndTimer;
                    if (GameCanvas.songEndTimer == 30) {
                        GameCanvas.songFinished = true;
                        stopSounds();
                        GameCanvas.frameCounter = 0;
                        GameCanvas.songEndTimer = 0;
                        GameCanvas.resultPhase = 0;
                    }
                }
            }
            else {
                if (GameCanvas.frameCounter % GameCanvas.beatInterval == 0) {
                    // After the round the dancer jumps into the final eight entries of
                    // segmentOrder and steps through them once, then holds on the last.
                    if (GameCanvas.segmentPos < GameCanvas.segmentCount - 8) {
                        GameCanvas.segmentPos = GameCanvas.segmentCount - 8;
                    }
                    else if (GameCanvas.segmentPos < GameCanvas.segmentCount - 1) {
                        ++GameCanvas.segmentPos;
                    }
                    GameCanvas.segmentIndex = GameCanvas.segmentOrder[GameCanvas.segmentPos];
                    GameCanvas.segmentWidth = GameCanvas.segmentOffsets[GameCanvas.segmentIndex + 1] - GameCanvas.segmentOffsets[GameCanvas.segmentIndex];
                }
                // The bars die down: barBase falls 10, 8, ... to 0 and barRange falls 30, 27, ...
                // to 3 and then 1. Since x % 1 is 0, the bars end at height 0.
                if (GameCanvas.barBase > 0) {
                    GameCanvas.barBase -= 2;
                }
                if (GameCanvas.barRange > 3) {
                    GameCanvas.barRange -= 3;
                }
                else if (GameCanvas.barRange <= 3) {
                    GameCanvas.barRange = 1;
                }
                for (int i = 0; i < 7; ++i) {
                    GameCanvas.barHeights[i] = Math.abs(this.random.nextInt() % GameCanvas.barRange) + GameCanvas.barBase;
                }
            }
        }
        else if (this.screen == 31 || this.screen == 32) {
            if (this.midlet.splash != null) {
                this.midlet.splash.repaint();
            }
        }
        else if (this.screen == 60) {
            // The help text scrolls up by 2 px per tick until it reaches scrollLimit.
            if (GameCanvas.scrollY > GameCanvas.scrollLimit) {
                GameCanvas.scrollY -= 2;
            }
        }
        else if (this.screen == 83) {
            // A finished download sets listMode 2 from its worker thread; this resets the
            // save-slot list to its first five rows and shows it on the timer thread.
            if (this.listMode == 2) {
                this.firstVisible = 0;
                this.lastVisible = this.firstVisible + 5;
                this.songIndex = 0;
                this.listMode = 1;
            }
        }
        else if (this.screen == 20) {
            // The About screen shows for 40 ticks, about 3.3 s, and then the application closes
            // itself.
            if (GameCanvas.frameCounter > 40) {
                stopSounds();
                this.midlet.destroyApp(false);
                this.midlet.notifyDestroyed();
            }
        }
    }
    
    /**
     * Spawns or moves one note slot. An idle slot (y 420 or more) tries to spawn only every fifth
     * tick and only while fewer than noteTarget notes have spawned. In any other case it advances
     * its column's hit flash and falls by (speedLevel + 1) * 2 px.
     */
    private void updateNote(final int lane) {
        if (GameCanvas.noteY[lane] >= 420 && GameCanvas.frameCounter % 5 == 0 && this.spawnCount < this.noteTarget) {
            // A random value 0 to 99 spawns a note only when above 80, so about 19 tries in 100
            // succeed.
            this.randomValue = Math.abs(this.random.nextInt() % 100);
            if (this.randomValue > 80) {
                // The spawn height is 0 or a negative multiple of three bar heights picked by
                // value % 5, so notes start staggered above the visible lane. Example: value 87
                // gives 87 % 5 = 2 and a start of -6 bar heights.
                GameCanvas.noteY[lane] = 0 - this.randomValue % 5 * this.barHeight * 3;
                // Slots 5 and up take the column of one of the first five slots, chosen by the
                // same random value.
                if (lane > 4) {
                    GameCanvas.laneIds[lane] = GameCanvas.laneIds[this.randomValue % 5];
                }
                ++this.spawnCount;
                // In a tournament every 40th spawn raises speed, up to 5, and changes the dance
                // rate. Any other 20th spawn raises the mode, up to 5, which brings more slots
                // into play. From mode 1 speed 2: spawn 20 gives mode 2, 40 gives speed 3, 60
                // gives mode 3, and so on.
                if (GameCanvas.tournamentMode) {
                    if (this.spawnCount % 40 == 0 && this.speedLevel < 5) {
                        ++this.speedLevel;
                        GameCanvas.beatInterval = 3 - this.speedLevel / 2;
                        return;
                    }
                    if (this.spawnCount % 20 == 0 && GameCanvas.gameMode < 5) {
                        ++GameCanvas.gameMode;
                        return;
                    }
                }
            }
        }
        else {
            // The flash is advanced once for every slot mapped to that column, so a column shared
            // by two slots flashes faster.
            if (this.laneStates[GameCanvas.laneIds[lane]] > 0) {
                ++this.laneStates[GameCanvas.laneIds[lane]];
                if (this.laneStates[GameCanvas.laneIds[lane]] > 4) {
                    this.laneStates[GameCanvas.laneIds[lane]] = 0;
                }
            }
            GameCanvas.noteY[lane] += (this.speedLevel + 1) * 2;
        }
    }
    
    /**
     * Reads the five lane keys, scores notes inside the hit window, and counts misses for notes
     * that fell past it. KeyMask bits 2, 5, 6, 7 and 4 map to columns 0 to 4. laneKeyBits holds
     * the same bits in column order so presses can be cleared by column.
     */
    private void scoreHits() {
        // Kept per call, so a press counts only for this tick; keys held in KeyMask are cleared
        // below once used.
        final boolean[] pressed = new boolean[5];
        if (KeyMask.isPressed(2)) {
            pressed[0] = true;
            this.laneHitTimers[0] = 5;
        }
        if (KeyMask.isPressed(4)) {
            pressed[4] = true;
            this.laneHitTimers[4] = 5;
        }
        if (KeyMask.isPressed(5)) {
            pressed[1] = true;
            this.laneHitTimers[1] = 5;
        }
        if (KeyMask.isPressed(6)) {
            pressed[2] = true;
            this.laneHitTimers[2] = 5;
        }
        if (KeyMask.isPressed(7)) {
            pressed[3] = true;
            this.laneHitTimers[3] = 5;
        }
        // In cheat mode every column counts as pressed, and every slot, idle or not, is moved to y
        // 289 inside the perfect band, so each slot scores a perfect hit on every tick.
        if (GameCanvas.cheatMode) {
            for (int i = 0; i < 5; ++i) {
                pressed[i] = true;
            }
        }
        for (int note = 0; note < this.laneCount; ++note) {
            if (GameCanvas.cheatMode) {
                GameCanvas.noteY[note] = 289;
            }
            // Hit window is y 280 to 299. Perfect is 288 to 292, good is 282 to 297, and the edges
            // 280, 281, 298 and 299 are bad.
            if (GameCanvas.noteY[note] >= 280 && GameCanvas.noteY[note] < 300) {
                final int lane = GameCanvas.laneIds[note];
                // Only a press in the note's own column counts; several slots can share a column,
                // but the press is used up by the first slot that scores.
                if (pressed[lane]) {
                    ++this.hitCount;
                    // A perfect adds 4 and a good adds 2, and both extend the combo. A bad adds 1
                    // and leaves the combo as it is.
                    if (GameCanvas.noteY[note] >= 288 && GameCanvas.noteY[note] <= 292) {
                        this.lastHitType = 0;
                        GameCanvas.score += 4;
                        ++this.comboCount;
                        ++GameCanvas.perfectCount;
                    }
                    else if (GameCanvas.noteY[note] >= 282 && GameCanvas.noteY[note] < 298) {
                        this.lastHitType = 1;
                        GameCanvas.score += 2;
                        ++this.comboCount;
                        ++GameCanvas.goodCount;
                    }
                    else {
                        this.lastHitType = 3;
                        ++GameCanvas.score;
                        ++GameCanvas.badCount;
                    }
                    if (this.comboCount > this.maxCombo) {
                        this.maxCombo = this.comboCount;
                    }
                    // The combo bonus is comboCount times mode, added after the base points.
                    // Example: mode 3, a perfect that makes the combo 3 scores 4 + 3 * 3 = 13.
                    GameCanvas.score += this.comboCount * GameCanvas.gameMode;
                    this.hitEffectTimer = 15;
                    this.laneStates[lane] = 1;
                    // Returning the slot to 420 marks it idle for respawn, and clearing the key
                    // bit stops the press from scoring again on a later tick.
                    GameCanvas.noteY[note] = 420;
                    KeyMask.clearBit(this.laneKeyBits[lane]);
                    pressed[lane] = false;
                }
            }
            else if (GameCanvas.noteY[note] > 290 + this.barHeight && GameCanvas.noteY[note] < 420) {
                // A note that falls past the bar without a hit is a miss: the combo resets, 2
                // points are taken off with a floor of 0, and the slot goes back to idle.
                this.comboCount = 0;
                this.lastHitType = 2;
                this.hitEffectTimer = 15;
                ++this.missCount;
                GameCanvas.score -= 2;
                if (GameCanvas.score < 0) {
                    GameCanvas.score = 0;
                }
                GameCanvas.noteY[note] = 420;
            }
        }
        // Presses that hit nothing are cleared from KeyMask too; the timer does not clear keys on
        // the game screen, so they would otherwise score on a later tick.
        for (int i = 0; i < 5; ++i) {
            if (pressed[i]) {
                pressed[i] = false;
                KeyMask.clearBit(this.laneKeyBits[i]);
            }
        }
        // hitCount and missCount only grow during a round, so resolvedCount never goes down and
        // update's end check cannot be missed.
        this.resolvedCount = this.hitCount + this.missCount;
    }
    
    /**
     * Sets up a fresh round before the game screen is shown: pause menu, slot count and note
     * target from the mode, all counters, the dance tables and bars, then starts the music. Slot
     * arrays are rebuilt each time because laneCount changes with the mode.
     */
    private void resetGame() {
        this.paused = 0;
        // The Sound entry (index 2) shows the current player state, and toggleSound keeps it in
        // step later.
        this.pauseItems = new String[] { "Resume", "Main Menu", "Sound Off", "Exit" };
        this.pauseItemCount = this.pauseItems.length;
        if (GameCanvas.soundPlayer.ready) {
            this.pauseItems[2] = "Sound On";
        }
        stopSounds();
        // A tournament always uses ten slots and 200 notes and lets updateNote raise mode and
        // speed as it goes. A normal round uses 4 slots for modes 1 and 2, 5 for mode 3, and mode
        // * 2 for modes 4 and 5, with 50 + 10 * mode notes (mode 3 gives 80).
        if (GameCanvas.tournamentMode) {
            this.noteTarget = 200;
            this.laneCount = 10;
        }
        else {
            if (GameCanvas.gameMode < 3) {
                this.laneCount = 4;
            }
            else if (GameCanvas.gameMode == 3) {
                this.laneCount = 5;
            }
            else {
                this.laneCount = GameCanvas.gameMode * 2;
            }
            this.noteTarget = 50 + GameCanvas.gameMode * 10;
        }
        GameCanvas.laneIds = new int[this.laneCount];
        GameCanvas.noteY = new int[this.laneCount];
        // Slots 0 to 4 map to columns 0 to 4, and later slots start on the column five places
        // earlier. All start idle at 420, so the first notes spawn once update begins moving
        // slots.
        for (int i = 0; i < this.laneCount; ++i) {
            GameCanvas.laneIds[i] = ((i < 5) ? i : GameCanvas.laneIds[i - 5]);
            GameCanvas.noteY[i] = 420;
        }
        GameCanvas.statDivisor = 0;
        GameCanvas.score = 0;
        this.comboCount = 0;
        this.maxCombo = 0;
        this.spawnCount = 0;
        this.resolvedCount = 0;
        this.hitCount = 0;
        this.lastHitType = -1;
        this.pendingAction = 0;
        this.rankGrade = "E";
        this.hitEffectTimer = 0;
        this.missCount = 0;
        GameCanvas.perfectCount = 0;
        GameCanvas.goodCount = 0;
        GameCanvas.badCount = 0;
        // Speed to dance rate: speed 1 gives 3 ticks per frame, speeds 2 and 3 give 2, speeds 4
        // and 5 give 1.
        GameCanvas.beatInterval = 3 - this.speedLevel / 2;
        // Play order of dance segments; each value indexes segmentOffsets, so it must stay below
        // the segmentOffsets length minus one.
        GameCanvas.segmentOrder = new int[] { 14, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 15, 13, 12, 11, 10, 9, 16, 17, 18, 19, 20, 21, 22, 23, 14, 3, 2, 1, 0, 9, 10, 11, 15, 15, 13, 12, 16, 18, 19, 20, 21, 20, 19, 3, 18, 17, 16, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 14, 23, 22, 21, 20, 19, 3, 18, 9, 10, 11, 12, 13, 15, 15, 13, 12, 11, 10, 9, 16, 7, 8, 7, 6, 7, 8, 9, 10, 11, 12, 11, 10, 9, 8, 9, 16, 17, 18, 3, 19, 20, 21, 22, 23, 12, 13, 15, 15, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 6, 7, 8, 10, 11, 12, 23 };
        // Left edges of the segments in danceImage, in increasing order; segment n spans from
        // entry n to entry n + 1, so segment 23 spans 2493 to 2566, 73 px.
        GameCanvas.segmentOffsets = new int[] { 0, 76, 156, 236, 339, 427, 515, 603, 707, 801, 923, 1031, 1130, 1201, 1270, 1381, 1448, 1605, 1772, 1903, 2025, 2209, 2376, 2493, 2566 };
        GameCanvas.barRange = 30;
        GameCanvas.barBase = 10;
        GameCanvas.segmentPos = 0;
        GameCanvas.segmentIndex = GameCanvas.segmentOrder[0];
        GameCanvas.segmentCount = GameCanvas.segmentOrder.length;
        // The first strip width is set here because update only recomputes it on a beat tick.
        GameCanvas.segmentWidth = GameCanvas.segmentOffsets[GameCanvas.segmentOrder[0] + 1] - GameCanvas.segmentOffsets[GameCanvas.segmentOrder[0]];
        GameCanvas.barHeights = new int[7];
        GameCanvas.songFinished = false;
        System.gc();
        this.fadingOut = false;
        this.fadeIn = false;
        GameCanvas.optionsInGame = false;
        // frameCounter restarts at 0 so the 20-tick hold before notes move counts from the start
        // of the round.
        GameCanvas.frameCounter = 0;
        playSound(0);
    }
    
    /**
     * Fills helpLines for help screens 41, 42 and 60; any other id leaves the previous lines in
     * place.
     */
    private void loadHelpText(final int screenId) {
        if (screenId == 42) {
            this.helpLines = new String[] { "", "", "", "Developed by:", "Groove Studio", "www.groove-studio.example" };
        }
        else if (screenId == 60) {
            this.helpLines = new String[] { "Press the right key at", "the right moment. Get", "as many perfect as you", "can to get hype combo.", "The more combos you", "get, the higher you'll", "score! You can upload", "the score into the", "groovy hall of fame." };
        }
        else if (screenId == 41) {
            this.helpLines = new String[] { " ", "Join Mika in the world", "of funky and groovy", "music. Mika needs your", "help to be the best", "performer. What you", "have to do is to hit", "the right tune. Don't", "be shoddy! Let's boost", "up Mika's performance!", " ", "Key Config", "Press 1/3/4/5/6", "accordingly when the", "bar touches the", "bottom bar." };
        }
    }
    
    /**
     * Sizes the list rows from the large font. Example: a 13 px font gives 20 px rows and 240 / 20
     * = 12 rows, which is capped at 10. The visible window is then rows 0 up to itemsPerPage with
     * the first row selected.
     */
    public final void initSongList() {
        this.rowHeight = FontRenderer.largeCharHeight + 7;
        this.itemsPerPage = 240 / this.rowHeight;
        if (this.itemsPerPage > 10) {
            this.itemsPerPage = 10;
        }
        this.firstVisible = 0;
        this.lastVisible = this.firstVisible + this.itemsPerPage;
        this.songIndex = 0;
    }
    
    /**
     * Starts a slide toward the target screen; the timer advances it and calls changeScreen when
     * the offset reaches 240. Callers that set transitionOffset right after this shorten the
     * slide.
     */
    private void startTransition(final int target) {
        this.transitionOffset = 0;
        this.transitionTarget = target;
        this.transitionActive = true;
        this.transitionPhase = 0;
    }
    
    /**
     * Moves to a loading state at once, then loads the target's resources on a new thread and ends
     * with switchScreen. Keys are cleared so a press made on the old screen cannot act on the
     * loading screen.
     */
    public final void changeScreen(final int screenId) {
        this.fadingOut = true;
        this.screen = 30;
        KeyMask.keyState = 0;
        this.fadingOut = false;
        // The round (90) and title (11) show loading screen 31; upload (80) and invite (81) show
        // 32 with other text; all others use 30, which draws nothing over the last frame.
        if (screenId == 90 || screenId == 11) {
            this.screen = 31;
        }
        else if (screenId == 80 || screenId == 81) {
            this.screen = 32;
        }
        // loads the resources of the target screen in the background, then switches to it
        new Thread() {
            public int action = screenId;
            
            public final void run() {
                try {
                    // Starts the closing curtain that drawFadeOut draws on loading screens 31 and
                    // 32.
                    GameCanvas.transition = 1;
                    GameCanvas.releaseImages();
                    if (this.action == 90) {
                        // Each image is loaded only when its field is still null, so entering a
                        // screen again reuses images already held.
                        if (GameCanvas.barImage == null) {
                            // barHeight is set only when the bar image is first loaded; note spawn
                            // heights, the miss line and note culling all use it.
                            GameCanvas.barImage = Image.createImage("/b_a.png");
                            GameCanvas.this.barHeight = GameCanvas.barImage.getHeight();
                        }
                        if (GameCanvas.button01Image == null) {
                            GameCanvas.button01Image = Image.createImage("/button01.png");
                        }
                        if (GameCanvas.button02Image == null) {
                            GameCanvas.button02Image = Image.createImage("/button02.png");
                        }
                        if (GameCanvas.hit3Image == null) {
                            GameCanvas.hit3Image = Image.createImage("/hit3.png");
                        }
                        if (GameCanvas.hit2Image == null) {
                            GameCanvas.hit2Image = Image.createImage("/hit2.png");
                        }
                        if (GameCanvas.hit1Image == null) {
                            GameCanvas.hit1Image = Image.createImage("/hit1.png");
                        }
                        if (GameCanvas.barEffectImage == null) {
                            GameCanvas.barEffectImage = Image.createImage("/bar_effect.png");
                        }
                        if (GameCanvas.danceImage == null) {
                            GameCanvas.danceImage = Image.createImage("/dance.png");
                        }
                        if (GameCanvas.accurateImage == null) {
                            GameCanvas.accurateImage = Image.createImage("/accurate.png");
                        }
                        if (GameCanvas.comboImage == null) {
                            GameCanvas.comboImage = Image.createImage("/combo.png");
                        }
                        if (GameCanvas.scoreboardImage == null) {
                            GameCanvas.scoreboardImage = Image.createImage("/scoreboard.png");
                        }
                        if (GameCanvas.lifebarImage == null) {
                            GameCanvas.lifebarImage = Image.createImage("/lifebar.png");
                        }
                    }
                    else if (this.action == 10) {
                        if (GameCanvas.logoImage == null) {
                            GameCanvas.logoImage = Image.createImage("/mainlogo.png");
                        }
                        if (GameCanvas.waveImage == null) {
                            GameCanvas.waveImage = Image.createImage("/wave.png");
                        }
                        if (GameCanvas.mainGirlImage == null) {
                            GameCanvas.mainGirlImage = Image.createImage("/maingirl.png");
                        }
                        if (GameCanvas.selection1Image == null) {
                            GameCanvas.selection1Image = Image.createImage("/selection1.png");
                        }
                        if (GameCanvas.selection2Image == null) {
                            GameCanvas.selection2Image = Image.createImage("/selection2.png");
                        }
                        if (GameCanvas.lrudImage == null) {
                            GameCanvas.lrudImage = Image.createImage("/lrud.png");
                        }
                        if (GameCanvas.lrud2Image == null) {
                            GameCanvas.lrud2Image = Image.createImage("/lrud2.png");
                        }
                        if (GameCanvas.menu01Image == null) {
                            GameCanvas.menu01Image = Image.createImage("/menu01.png");
                        }
                        if (GameCanvas.menu03Image == null) {
                            GameCanvas.menu03Image = Image.createImage("/menu03.png");
                        }
                        if (GameCanvas.menu02Image == null) {
                            GameCanvas.menu02Image = Image.createImage("/menu02.png");
                        }
                        if (GameCanvas.menuTitleImage == null) {
                            GameCanvas.menuTitleImage = Image.createImage("/menutitle.png");
                        }
                        // Sets vibrationSupported when the standard microedition.profiles property
                        // contains "2". That flag also gates the vibration on toggle and the link
                        // action on the promo screen.
                        if (System.getProperty("microedition.profiles").indexOf("2", 0) >= 0) {
                            GameCanvas.vibrationSupported = true;
                        }
                        else {
                            GameCanvas.vibrationSupported = false;
                        }
                    }
                    else if (this.action == 12) {
                        if (GameCanvas.waveImage == null) {
                            GameCanvas.waveImage = Image.createImage("/wave.png");
                        }
                        if (GameCanvas.mainGirlImage == null) {
                            GameCanvas.mainGirlImage = Image.createImage("/maingirl.png");
                        }
                        if (GameCanvas.selection1Image == null) {
                            GameCanvas.selection1Image = Image.createImage("/selection1.png");
                        }
                        if (GameCanvas.selection2Image == null) {
                            GameCanvas.selection2Image = Image.createImage("/selection2.png");
                        }
                        if (GameCanvas.lrudImage == null) {
                            GameCanvas.lrudImage = Image.createImage("/lrud.png");
                        }
                        if (GameCanvas.lrud2Image == null) {
                            GameCanvas.lrud2Image = Image.createImage("/lrud2.png");
                        }
                        if (GameCanvas.menu01Image == null) {
                            GameCanvas.menu01Image = Image.createImage("/menu01.png");
                        }
                        if (GameCanvas.menu02Image == null) {
                            GameCanvas.menu02Image = Image.createImage("/menu02.png");
                        }
                        if (GameCanvas.menu03Image == null) {
                            GameCanvas.menu03Image = Image.createImage("/menu03.png");
                        }
                        if (GameCanvas.menuTitleImage == null) {
                            GameCanvas.menuTitleImage = Image.createImage("/menutitle.png");
                        }
                    }
                    else if (this.action == 80) {
                        try {
                            // Uploads the pending score. A first cell of "true" counts as success
                            // and is saved with the returned rows; any other reply shows row 0
                            // column 1 as the error. In every case the flow ends on ranking screen
                            // 51.
                            GameCanvas.this.scoreRows = GameCanvas.this.scoreClient.fetchList(GameCanvas.this.scoreClient.pendingScore, 5);
                            if (GameCanvas.this.scoreRows[0][0].equals("true")) {
                                GameCanvas.this.showError = false;
                                GameCanvas.this.scoreClient.saveState(GameCanvas.this.scoreClient.scores[1], GameCanvas.this.scoreRows);
                            }
                            else {
                                GameCanvas.this.showError = true;
                                GameCanvas.this.errorMessage = GameCanvas.this.scoreRows[0][1];
                            }
                        }
                        catch (final Exception ex) {
                            GameCanvas.this.showError = true;
                            GameCanvas.this.errorMessage = "Connection error...";
                        }
                        this.action = 51;
                    }
                    else if (this.action == 81) {
                        try {
                            // Sends the phone number and message typed in the midlet's form. The
                            // reply text is shown either way, and showError stays set unless the
                            // first cell is "true".
                            final String[][] reply = GameCanvas.this.scoreClient.sendInvite(GameCanvas.this.midlet.phoneText, GameCanvas.this.midlet.messageText);
                            GameCanvas.this.showError = true;
                            if (reply[0][0].equals("true")) {
                                GameCanvas.this.showError = false;
                            }
                            GameCanvas.this.errorMessage = reply[0][1];
                        }
                        catch (final Exception ex) {
                            GameCanvas.this.showError = true;
                            GameCanvas.this.errorMessage = "Connection error...";
                        }
                    }
                    else if (this.action == 83) {
                        // Resets the list window, then fetches the shop list from the "shop" app
                        // property URL with "list.xml" added.
                        GameCanvas.this.initSongList();
                        SongStore.fetchSongList(GameCanvas.this.midlet.getAppProperty("shop") + "list.xml");
                    }
                    else if (this.action == 70 || this.action == 89) {
                        if (GameCanvas.musicImage == null) {
                            GameCanvas.musicImage = Image.createImage("/music.png");
                        }
                        if (GameCanvas.optionImage == null) {
                            GameCanvas.optionImage = Image.createImage("/option.png");
                        }
                        if (GameCanvas.optionMode04Image == null) {
                            GameCanvas.optionMode04Image = Image.createImage("/optionmode04.png");
                        }
                        if (GameCanvas.optionMode03Image == null) {
                            GameCanvas.optionMode03Image = Image.createImage("/optionmode03.png");
                        }
                    }
                }
                catch (final Exception ex) {
                    ex.printStackTrace();
                }
                // Runs even after a load exception, so the screen always switches, possibly
                // without its images.
                GameCanvas.this.switchScreen(this.action);
            }
        }.start();
    }
    
    /**
     * Flips the sound player on or off. Turning off sets volume 0 and stops all players. Turning
     * on raises volume 0 to 1 and plays sound 2 as a sample. The pause menu's Sound entry is
     * updated when that menu exists.
     */
    private void toggleSound() {
        try {
            if (GameCanvas.soundPlayer.ready) {
                GameCanvas.musicVolume = 0;
                stopSounds();
                GameCanvas.soundPlayer.ready = false;
                if (this.pauseItems != null) {
                    this.pauseItems[2] = "Sound Off";
                }
            }
            else {
                if (GameCanvas.musicVolume == 0) {
                    GameCanvas.musicVolume = 1;
                }
                GameCanvas.soundPlayer.ready = true;
                if (this.pauseItems != null) {
                    this.pauseItems[2] = "Sound On";
                }
                playSound(2);
            }
        }
        catch (final Exception ex) {}
    }
    
    /**
     * Turning vibration on gives a 300 ms buzz as feedback, but only when vibrationSupported was
     * set during menu loading.
     */
    private void toggleVibration() {
        if (GameCanvas.vibrationEnabled) {
            GameCanvas.vibrationEnabled = false;
        }
        else {
            GameCanvas.vibrationEnabled = true;
            if (GameCanvas.vibrationSupported) {
                this.midlet.display.vibrate(300);
            }
        }
    }
    
    /**
     * Stops all three player slots, 0 to 2; playSound calls this first so only one sound plays at
     * a time.
     */
    private static void stopSounds() {
        try {
            for (int i = 0; i < 3; ++i) {
                GameCanvas.soundPlayer.stopPlayer(i);
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Plays one sound at the level 30 + (5 << musicVolume): volume 0 gives 35, 2 gives 50, 4 gives
     * 110. Sound 0 passes 10 as the last argument and other sounds pass 1.
     */
    private static void playSound(final int soundId) {
        stopSounds();
        if (soundId == 0) {
            GameCanvas.soundPlayer.playSound(0, 30 + (5 << GameCanvas.musicVolume), 10);
        }
        else {
            try {
                GameCanvas.soundPlayer.playSound(soundId, 30 + (5 << GameCanvas.musicVolume), 1);
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private static final void createSoundPlayer() {
        GameCanvas.soundPlayer = new SoundPlayer();
    }
    
    /**
     * Finishes a screen change on the loader thread: resets the target screen's state, sets the
     * opening curtain, sets the screen id, and forces an immediate paint.
     */
    public final void switchScreen(final int screenId) {
        if (screenId == 90) {
            this.resetGame();
        }
        else if (screenId == 10) {
            // First entry after start-up: builds the sound player while the splash bar advances,
            // puts this canvas on the display, and drops the splash and its logo so they can be
            // collected.
            this.midlet.splash.advanceProgress();
            this.midlet.splash.advanceProgress();
            createSoundPlayer();
            this.midlet.splash.advanceProgress();
            this.midlet.splash.advanceProgress();
            this.midlet.splash.advanceProgress();
            this.midlet.splash.advanceProgress();
            this.midlet.display.setCurrent(this.midlet.canvas);
            this.midlet.splash.logo = null;
            this.midlet.splash = null;
        }
        else if (screenId == 11) {
            // Title screen entry: loads saved songs and sets the default preset (difficulty 2 with
            // mode 3 and speed 3, as updateMode would set them), creates the score client and
            // starts menu music.
            SongStore.loadSongList();
            GameCanvas.difficulty = 2;
            this.speedLevel = 3;
            GameCanvas.gameMode = 3;
            GameCanvas.frameCounter = 0;
            // Centers the girl image horizontally: (240 - width) >> 1, since the shift has lower
            // precedence than the subtraction.
            GameCanvas.girlX = 240 - GameCanvas.mainGirlImage.getWidth() >> 1;
            this.scoreClient = new InviteClient(this.midlet);
            this.scoreRows = this.scoreClient.rows;
            playSound(1);
        }
        else if (screenId == 12) {
            // The menu item list is built on first entry only, and later entries restart the menu
            // music; frameCounter 80 makes drawSplash show the logo fully open at once.
            if (this.menuItems == null) {
                this.menuItems = new String[] { "Play", "Tournament", "Music Shop", "High Score", "Ranking", "Storage", "Help", "Options", "Invite", "About", "Exit" };
            }
            else {
                playSound(1);
            }
            this.pendingAction = 0;
            GameCanvas.frameCounter = 80;
        }
        else if (screenId == 42 || screenId == 81 || screenId == 83 || screenId == 84 || screenId == 41 || screenId == 60 || screenId == 50 || screenId == 51 || screenId == 70 || screenId == 89) {
            // Help texts are loaded for every list screen except scores and options, so settings,
            // shop and storage screens also reset helpLines.
            if (screenId != 50 && screenId != 51 && screenId != 70) {
                this.loadHelpText(screenId);
            }
            GameCanvas.optionsInGame = false;
            this.menuIndex = 0;
            GameCanvas.scrollY = 0;
            this.slideOffset = 0;
            if (screenId == 84) {
                this.initSongList();
                this.firstVisible = 0;
                this.lastVisible = this.firstVisible + 5;
                this.songIndex = 0;
            }
            // Page count for the scroll indicator on help screens 41 and 42: 16 lines give 16 / 11
            // + 1 = 2 pages.
            if (screenId == 41 || screenId == 42) {
                GameCanvas.pageCount = this.helpLines.length / 11 + 1;
            }
            // New random background bar heights for this screen, each 4 to 21 units.
            for (int i = 0; i < 7; ++i) {
                this.barLengths[i] = Math.abs(this.random.nextInt() % 18) + 4;
            }
            if (screenId == 89) {
                this.optionItems = new String[] { "Mode", "Level", "Speed", "Sound", "Volumn" };
                GameCanvas.settingsRow = 0;
                // Shop and storage lists move songIndex too; here it picks one of three songs.
                if (this.songIndex > 2) {
                    this.songIndex = 0;
                }
            }
            else if (screenId == 83) {
                this.downloadPending = false;
                // The shop page count comes from the number of song names loaded from the store.
                GameCanvas.pageCount = SongStore.songNames.length / 11 + 1;
            }
            GameCanvas.frameCounter = 0;
        }
        else if (screenId == 20) {
            stopSounds();
            GameCanvas.frameCounter = 0;
        }
        // Every switch ends by setting the opening curtain, though paint only draws it on the game
        // screen.
        GameCanvas.transition = -1;
        this.screen = screenId;
        this.repaint();
        this.serviceRepaints();
        System.gc();
    }
    
    public static void releaseImages() {
        try {
            if (GameCanvas.barImage == null) {
                GameCanvas.barImage = null;
            }
            if (GameCanvas.button01Image == null) {
                GameCanvas.button01Image = null;
            }
            if (GameCanvas.button02Image == null) {
                GameCanvas.button02Image = null;
            }
            if (GameCanvas.hit3Image == null) {
                GameCanvas.hit3Image = null;
            }
            if (GameCanvas.hit2Image == null) {
                GameCanvas.hit2Image = null;
            }
            if (GameCanvas.hit1Image == null) {
                GameCanvas.hit1Image = null;
            }
            if (GameCanvas.barEffectImage == null) {
                GameCanvas.barEffectImage = null;
            }
            if (GameCanvas.danceImage == null) {
                GameCanvas.danceImage = null;
            }
            if (GameCanvas.lifebarImage == null) {
                GameCanvas.lifebarImage = null;
            }
            if (GameCanvas.scoreboardImage == null) {
                GameCanvas.scoreboardImage = null;
            }
            if (GameCanvas.accurateImage == null) {
                GameCanvas.accurateImage = null;
            }
            if (GameCanvas.comboImage == null) {
                GameCanvas.comboImage = null;
            }
            if (GameCanvas.musicImage == null) {
                GameCanvas.musicImage = null;
            }
            if (GameCanvas.optionImage == null) {
                GameCanvas.optionImage = null;
            }
            if (GameCanvas.optionMode04Image == null) {
                GameCanvas.optionMode04Image = null;
            }
            if (GameCanvas.optionMode03Image == null) {
                GameCanvas.optionMode03Image = null;
            }
            if (GameCanvas.logoImage == null) {
                GameCanvas.logoImage = null;
            }
            if (GameCanvas.promoImage == null) {
                GameCanvas.promoImage = null;
            }
            if (GameCanvas.promoImage2 == null) {
                GameCanvas.promoImage2 = null;
            }
            if (GameCanvas.promoImage3 == null) {
                GameCanvas.promoImage3 = null;
            }
            if (GameCanvas.promoImage4 == null) {
                GameCanvas.promoImage4 = null;
            }
            if (GameCanvas.waveImage == null) {
                GameCanvas.waveImage = null;
            }
            if (GameCanvas.mainGirlImage == null) {
                GameCanvas.mainGirlImage = null;
            }
            if (GameCanvas.selection1Image == null) {
                GameCanvas.selection1Image = null;
            }
            if (GameCanvas.selection2Image == null) {
                GameCanvas.selection2Image = null;
            }
            if (GameCanvas.lrudImage == null) {
                GameCanvas.lrudImage = null;
            }
            if (GameCanvas.lrud2Image == null) {
                GameCanvas.lrud2Image = null;
            }
            if (GameCanvas.menu01Image == null) {
                GameCanvas.menu01Image = null;
            }
            if (GameCanvas.menu03Image == null) {
                GameCanvas.menu03Image = null;
            }
            if (GameCanvas.menu02Image == null) {
                GameCanvas.menu02Image = null;
            }
            if (GameCanvas.menuTitleImage == null) {
                GameCanvas.menuTitleImage = null;
            }
        }
        catch (final Exception ex) {}
        System.gc();
    }
    
    /**
     * Moves slideOffset toward 0 by step each call, and picks the darker green while it is still
     * moving and the lighter green once it rests. Callers pass a step that divides their move size
     * (5 for 20 px rows, 6 for 18 px rows) so it lands on 0.
     */
    private void setPanelColor(final int step) {
        if (this.slideOffset > 0) {
            this.slideOffset -= step;
        }
        else if (this.slideOffset < 0) {
            this.slideOffset += step;
        }
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        if (this.slideOffset != 0) {
            GameCanvas.graphics.setColor(168, 208, 121);
        }
        else {
            GameCanvas.graphics.setColor(188, 228, 141);
        }
    }
    
    /**
     * Settings screen: five option rows, each 30 px high, then a song picker. The highlight bar
     * sits at y 87 + settingsRow * 30 plus the slide offset; row 5 covers the "Music" line.
     */
    private void drawSettings() {
        this.drawBackground();
        drawTitle("SETTINGS");
        this.setPanelColor(5);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.fillRect(12, 87 + this.slideOffset + GameCanvas.settingsRow * this.settingsRowHeight, 216, this.settingsRowHeight);
        // optionImage is a stack of 21 px labels. Row i clips a 21 px band at y 90 + 30i and
        // shifts the image up by 21i, so label i shows in row i.
        for (int i = 0; i < this.optionItems.length; ++i) {
            GameCanvas.graphics.setClip(0, 90 + i * this.settingsRowHeight, 240, 21);
            GameCanvas.graphics.drawImage(GameCanvas.optionImage, 110, 90 + i * this.settingsRowHeight - i * 21, 24);
        }
        GameCanvas.graphics.setClip(0, 93, 240, 15);
        // optionMode03Image holds 15 px tall labels, one for each difficulty, and the one for the
        // current difficulty is shifted into the clip. optionMode04Image does the same with two
        // labels for sound on and off.
        GameCanvas.graphics.drawImage(GameCanvas.optionMode03Image, 120, 93 - (GameCanvas.difficulty - 1) * 15, 20);
        GameCanvas.graphics.setClip(0, 183, 240, 15);
        GameCanvas.graphics.drawImage(GameCanvas.optionMode04Image, 120, 183 - (GameCanvas.soundPlayer.ready ? 0 : 15), 20);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        // Mode, speed and volume are drawn as rows of note icons 18 px apart, each bobbing up to 2
        // px, with a different phase per icon.
        for (int i = 0; i < GameCanvas.gameMode; ++i) {
            GameCanvas.graphics.drawImage(GameCanvas.musicImage, 120 + i * 18, 123 - (GameCanvas.frameCounter + i) % 3, 20);
        }
        for (int i = 0; i < this.speedLevel; ++i) {
            GameCanvas.graphics.drawImage(GameCanvas.musicImage, 120 + i * 18, 153 - (GameCanvas.frameCounter + i) % 3, 20);
        }
        for (int i = 0; i < GameCanvas.musicVolume; ++i) {
            GameCanvas.graphics.drawImage(GameCanvas.musicImage, 120 + i * 18, 213 - (GameCanvas.frameCounter + i) % 3, 20);
        }
        FontRenderer.drawText("Music", 60, 242, 3, 1);
        FontRenderer.drawText("Song" + (this.songIndex + 1), 125, 243, 2, 0);
        GameCanvas.graphics.drawImage(GameCanvas.buttonImages[2], GameCanvas.leftButtonX, GameCanvas.buttonY, 20);
        GameCanvas.graphics.drawImage(GameCanvas.buttonImages[1], GameCanvas.rightButtonX, GameCanvas.buttonY, 24);
    }
    
    /**
     * Draws the round or its results, then the pause fade and pause menu on top. During play it
     * also advances the column hit timers and the hit caption timer, so those effects are timed by
     * paint calls.
     */
    private void drawGame() {
        GameCanvas.graphics.setColor(0, 0, 0);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        GameCanvas.graphics.drawImage(GameCanvas.lifebarImage, 0, 0, 20);
        GameCanvas.graphics.drawImage(GameCanvas.scoreboardImage, 0, 20, 20);
        // Each bar clips the bottom of waveImage to height * 5 px in a 30 px wide column; columns
        // are 34 px apart.
        for (int i = 0; i < 7; ++i) {
            GameCanvas.graphics.setClip(i * 34 + 1, 320 - GameCanvas.barHeights[i] * 5, 30, GameCanvas.barHeights[i] * 5);
            GameCanvas.graphics.drawImage(GameCanvas.waveImage, i * 34 + 1, 320, 36);
        }
        // Clips danceImage to the current segment's width, centered on screen, and shifts the
        // sheet left by that segment's offset. Example: segment 1 is 80 px wide, so the clip
        // starts at x 80 and the image is drawn at 80 - 76 = 4.
        GameCanvas.graphics.setClip(240 - GameCanvas.segmentWidth >> 1, 0, GameCanvas.segmentWidth, 320);
        GameCanvas.graphics.drawImage(GameCanvas.danceImage, (240 - GameCanvas.segmentWidth >> 1) - GameCanvas.segmentOffsets[GameCanvas.segmentIndex], 68, 20);
        if (!GameCanvas.songFinished) {
            for (int note = 0; note < this.laneCount; ++note) {
                // Notes are drawn only between y 46 and the miss line; spawning notes above and
                // resolved ones below are hidden.
                if (GameCanvas.noteY[note] >= 290 + this.barHeight || GameCanvas.noteY[note] <= 45) {
                    continue;
                }
                // Columns are 48 px apart and each note is an 8 px tall clip of barImage. The
                // middle column uses the first 50 px of the sheet, columns 1 and 3 the second, and
                // columns 0 and 4 the third.
                if (GameCanvas.laneIds[note] == 2) {
                    GameCanvas.graphics.setClip(GameCanvas.laneIds[note] * 48, GameCanvas.noteY[note], 50, 8);
                    GameCanvas.graphics.drawImage(GameCanvas.barImage, GameCanvas.laneIds[note] * 48, GameCanvas.noteY[note], 20);
                }
                else {
                    if (GameCanvas.laneIds[note] != 1 && GameCanvas.laneIds[note] != 3) {
                        if (GameCanvas.laneIds[note] != 0 && GameCanvas.laneIds[note] != 4) {
                            continue;
                        }
                        GameCanvas.graphics.setClip(GameCanvas.laneIds[note] * 48, GameCanvas.noteY[note], 50, 8);
                        GameCanvas.graphics.drawImage(GameCanvas.barImage, GameCanvas.laneIds[note] * 48 - 100, GameCanvas.noteY[note], 20);
                    }
                    else {
                        GameCanvas.graphics.setClip(GameCanvas.laneIds[note] * 48, GameCanvas.noteY[note], 50, 8);
                        GameCanvas.graphics.drawImage(GameCanvas.barImage, GameCanvas.laneIds[note] * 48 - 50, GameCanvas.noteY[note], 20);
                    }
                }
            }
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            GameCanvas.graphics.drawImage(GameCanvas.button01Image, 0, 290, 20);
            // A pressed column shows its hit art and, by clipping button02Image to that 48 px
            // column, a pressed button over the idle row. The timer then counts down, so the
            // effect lasts five frames.
            for (int lane = 0; lane < 5; ++lane) {
                if (this.laneHitTimers[lane] > 0 && (lane == 0 || lane == 4)) {
                    GameCanvas.graphics.drawImage(GameCanvas.hit3Image, 4 + lane * 48, 293, 36);
                    GameCanvas.graphics.setClip(lane * 48, 290, 48, 30);
                    GameCanvas.graphics.drawImage(GameCanvas.button02Image, 0, 290, 20);
                }
                else if (this.laneHitTimers[lane] > 0 && lane == 2) {
                    GameCanvas.graphics.drawImage(GameCanvas.hit1Image, lane * 48, 293, 36);
                    GameCanvas.graphics.setClip(lane * 48, 290, 48, 30);
                    GameCanvas.graphics.drawImage(GameCanvas.button02Image, 0, 290, 20);
                }
                else if (this.laneHitTimers[lane] > 0 && (lane == 1 || lane == 3)) {
                    GameCanvas.graphics.drawImage(GameCanvas.hit2Image, 3 + lane * 48, 293, 36);
                    GameCanvas.graphics.setClip(lane * 48, 290, 48, 30);
                    GameCanvas.graphics.drawImage(GameCanvas.button02Image, 0, 290, 20);
                }
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                if (this.laneHitTimers[lane] > 0) {
                    --this.laneHitTimers[lane];
                }
            }
            // Hit flashes come from barEffectImage: each flash frame is 46 px tall, and the three
            // column styles sit 56 px apart horizontally, matched to columns like the note art.
            for (int note = 0; note < this.laneCount; ++note) {
                if (this.laneStates[GameCanvas.laneIds[note]] > 0) {
                    GameCanvas.graphics.setClip(GameCanvas.laneIds[note] * 48 - 4, 267, 56, 46);
                    if (GameCanvas.laneIds[note] == 2) {
                        GameCanvas.graphics.drawImage(GameCanvas.barEffectImage, GameCanvas.laneIds[note] * 48 - 4, 267 - (this.laneStates[GameCanvas.laneIds[note]] - 1) * 46, 20);
                    }
                    else if (GameCanvas.laneIds[note] == 1 || GameCanvas.laneIds[note] == 3) {
                        GameCanvas.graphics.drawImage(GameCanvas.barEffectImage, GameCanvas.laneIds[note] * 48 - 4 - 56, 267 - (this.laneStates[GameCanvas.laneIds[note]] - 1) * 46, 20);
                    }
                    else {
                        if (GameCanvas.laneIds[note] != 0 && GameCanvas.laneIds[note] != 4) {
                            continue;
                        }
                        GameCanvas.graphics.drawImage(GameCanvas.barEffectImage, GameCanvas.laneIds[note] * 48 - 4 - 112, 267 - (this.laneStates[GameCanvas.laneIds[note]] - 1) * 46, 20);
                    }
                }
            }
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            // The target line blinks off for 2 of every 12 ticks.
            if (GameCanvas.frameCounter % 12 > 1) {
                GameCanvas.graphics.setColor(255, 255, 255);
                GameCanvas.graphics.fillRect(5, 283, 230, 5);
                GameCanvas.graphics.setColor(255, 0, 0);
                GameCanvas.graphics.fillRect(5, 284, 230, 3);
            }
            // The judgement caption is row lastHitType of accurateImage (28 px rows) and rises 2
            // px per frame for 15 frames; the combo counter shows one less than comboCount and
            // only once it exceeds 1.
            if (this.hitEffectTimer > 0) {
                GameCanvas.graphics.setClip(0, 80 + this.hitEffectTimer * 2, 240, 28);
                GameCanvas.graphics.drawImage(GameCanvas.accurateImage, 120, 80 - this.lastHitType * 28 + this.hitEffectTimer * 2, 17);
                --this.hitEffectTimer;
                if (this.comboCount > 1) {
                    drawCombo(this.comboCount - 1, 50, 40 + this.hitEffectTimer * 2, 20);
                }
            }
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            FontRenderer.drawText("" + GameCanvas.score, 75, 25, 2, 2);
            GameCanvas.graphics.setColor(67, 53, 86);
            // The progress bar grows leftward from x 235. Example: 25 of 50 resolved gives 231 *
            // 25 / 50 = 115 px starting at x 120.
            GameCanvas.graphics.fillRect(235 - 231 * this.resolvedCount / this.noteTarget, 5, 231 * this.resolvedCount / this.noteTarget, 10);
        }
        else {
            FontRenderer.drawText("Correct: ", 145, 80, 2, 2);
            FontRenderer.drawText("Max Combo: ", 145, 105, 2, 2);
            FontRenderer.drawText("Perfect: ", 145, 130, 2, 2);
            FontRenderer.drawText("Good: ", 145, 155, 2, 2);
            FontRenderer.drawText("Bad: ", 145, 180, 2, 2);
            FontRenderer.drawText("Miss: ", 145, 205, 2, 2);
            FontRenderer.drawText("Score: ", 145, 230, 2, 2);
            FontRenderer.drawText("Grade: ", 145, 255, 2, 2);
            // Results count up one line at a time: each window of five frames shows the next
            // figure divided by statDivisor, which falls by one per frame, so 1200 shows as 240,
            // 300, 400, 600 and then 1200. At a window's last frame the divisor is set back to 5,
            // and the decrement below leaves 4 for the next figure. resolvedCount is at least
            // noteTarget here, so the percentage never divides by zero.
            if (GameCanvas.resultPhase < 5) {
                FontRenderer.drawText(this.hitCount * 100 / this.resolvedCount / GameCanvas.statDivisor + "%", 155, 80, 2, 0);
                if (GameCanvas.resultPhase == 4) {
                    GameCanvas.statDivisor = 5;
                }
            }
            else if (GameCanvas.resultPhase < 10) {
                FontRenderer.drawText(this.hitCount * 100 / this.resolvedCount + "%", 155, 80, 2, 0);
                FontRenderer.drawText("" + (this.maxCombo - 1) / GameCanvas.statDivisor, 155, 105, 2, 0);
                if (GameCanvas.resultPhase == 9) {
                    GameCanvas.statDivisor = 5;
                }
            }
            else if (GameCanvas.resultPhase < 15) {
                FontRenderer.drawText(this.hitCount * 100 / this.resolvedCount + "%", 155, 80, 2, 0);
                FontRenderer.drawText("" + (this.maxCombo - 1), 155, 105, 2, 0);
                FontRenderer.drawText("" + GameCanvas.perfectCount / GameCanvas.statDivisor, 155, 130, 2, 0);
                if (GameCanvas.resultPhase == 14) {
                    GameCanvas.statDivisor = 5;
                }
            }
            else if (GameCanvas.resultPhase < 20) {
                FontRenderer.drawText(this.hitCount * 100 / this.resolvedCount + "%", 155, 80, 2, 0);
                FontRenderer.drawText("" + (this.maxCombo - 1), 155, 105, 2, 0);
                FontRenderer.drawText("" + GameCanvas.perfectCount, 155, 130, 2, 0);
                FontRenderer.drawText("" + GameCanvas.goodCount / GameCanvas.statDivisor, 155, 155, 2, 0);
                if (GameCanvas.resultPhase == 19) {
                    GameCanvas.statDivisor = 5;
                }
            }
            else if (GameCanvas.resultPhase < 25) {
                FontRenderer.drawText(this.hitCount * 100 / this.resolvedCount + "%", 155, 80, 2, 0);
                FontRenderer.drawText("" + (this.maxCombo - 1), 155, 105, 2, 0);
                FontRenderer.drawText("" + GameCanvas.perfectCount, 155, 130, 2, 0);
                FontRenderer.drawText("" + GameCanvas.goodCount, 155, 155, 2, 0);
                FontRenderer.drawText("" + GameCanvas.badCount / GameCanvas.statDivisor, 155, 180, 2, 0);
                if (GameCanvas.resultPhase == 24) {
                    GameCanvas.statDivisor = 5;
                }
            }
            else if (GameCanvas.resultPhase < 30) {
                FontRenderer.drawText(this.hitCount * 100 / this.resolvedCount + "%", 155, 80, 2, 0);
                FontRenderer.drawText("" + (this.maxCombo - 1), 155, 105, 2, 0);
                FontRenderer.drawText("" + GameCanvas.perfectCount, 155, 130, 2, 0);
                FontRenderer.drawText("" + GameCanvas.goodCount, 155, 155, 2, 0);
                FontRenderer.drawText("" + GameCanvas.badCount, 155, 180, 2, 0);
                FontRenderer.drawText("" + this.missCount / GameCanvas.statDivisor, 155, 205, 2, 0);
                if (GameCanvas.resultPhase == 29) {
                    GameCanvas.statDivisor = 5;
                }
            }
            else if (GameCanvas.resultPhase < 35) {
                FontRenderer.drawText(this.hitCount * 100 / this.resolvedCount + "%", 155, 80, 2, 0);
                FontRenderer.drawText("" + (this.maxCombo - 1), 155, 105, 2, 0);
                FontRenderer.drawText("" + GameCanvas.perfectCount, 155, 130, 2, 0);
                FontRenderer.drawText("" + GameCanvas.goodCount, 155, 155, 2, 0);
                FontRenderer.drawText("" + GameCanvas.badCount, 155, 180, 2, 0);
                FontRenderer.drawText("" + this.missCount, 155, 205, 2, 0);
                FontRenderer.drawText("" + GameCanvas.score / GameCanvas.statDivisor, 155, 230, 2, 0);
                if (GameCanvas.resultPhase == 34) {
                    GameCanvas.statDivisor = 5;
                }
            }
            else {
                FontRenderer.drawText(this.hitCount * 100 / this.resolvedCount + "%", 155, 80, 2, 0);
                FontRenderer.drawText("" + (this.maxCombo - 1), 155, 105, 2, 0);
                FontRenderer.drawText("" + GameCanvas.perfectCount, 155, 130, 2, 0);
                FontRenderer.drawText("" + GameCanvas.goodCount, 155, 155, 2, 0);
                FontRenderer.drawText("" + GameCanvas.badCount, 155, 180, 2, 0);
                FontRenderer.drawText("" + this.missCount, 155, 205, 2, 0);
                FontRenderer.drawText("" + GameCanvas.score, 155, 230, 2, 0);
                if (GameCanvas.resultPhase < 40) {
                    // Until phase 40 the grade slot cycles through A to E each frame as a roll
                    // effect. After that the grade fixed at song end is shown.
                    FontRenderer.drawText((GameCanvas.frameCounter % 5 == 0) ? "A" : ((GameCanvas.frameCounter % 5 == 1) ? "B" : ((GameCanvas.frameCounter % 5 == 2) ? "C" : ((GameCanvas.frameCounter % 5 == 3) ? "D" : "E"))), 155, 255, 3, 0);
                }
                else {
                    FontRenderer.drawText(this.rankGrade, 155, 255, 3, 0);
                }
            }
            if (GameCanvas.statDivisor > 1) {
                --GameCanvas.statDivisor;
            }
            ++GameCanvas.resultPhase;
            GameCanvas.graphics.drawImage(GameCanvas.buttonImages[0], GameCanvas.leftButtonX, GameCanvas.buttonY, 20);
        }
        // Pause fade: while fadeIn is set the panels close 8 px per frame up to 120. Otherwise
        // they open 8 px per frame, and on reaching 0 fadingOut is cleared, which lets update
        // resume the round.
        if (this.fadingOut) {
            if (this.fadeIn && GameCanvas.fadeOffset < 120) {
                GameCanvas.fadeOffset += 8;
            }
            else if (!this.fadeIn && GameCanvas.fadeOffset > 0) {
                GameCanvas.fadeOffset -= 8;
                if (GameCanvas.fadeOffset <= 0) {
                    this.fadingOut = false;
                }
            }
            GameCanvas.graphics.setColor(0, 0, 0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.fadeOffset, 320);
            GameCanvas.graphics.fillRect(240 - GameCanvas.fadeOffset, 0, GameCanvas.fadeOffset, 320);
        }
        // The pause menu appears only once the panels are fully closed. A pending exit choice
        // replaces it with its dialog: 1 asks to return to the menu, 2 asks to exit, and 3 shows
        // the loading dialog.
        if (this.paused == 1 && GameCanvas.fadeOffset >= 120) {
            if (this.pendingAction > 0) {
                if (this.pendingAction == 1) {
                    this.drawDialog(12);
                }
                else if (this.pendingAction == 2) {
                    this.drawDialog(20);
                }
                else {
                    this.drawDialog(2);
                }
                return;
            }
            this.setPanelColor(6);
            GameCanvas.graphics.fillRect(10, 70 + this.menuIndex * 30 - 6 + this.slideOffset, 220, 30);
            FontRenderer.drawText("PAUSE", 120, 30, 3, 1);
            for (int i = 0; i < this.pauseItemCount; ++i) {
                if (i != this.menuIndex) {
                    FontRenderer.drawText(this.pauseItems[i], 120, 70 + i * 30, 2, 1);
                }
            }
            FontRenderer.drawText(this.pauseItems[this.menuIndex], 120, 70 + this.menuIndex * 30 - 2, 3, 1);
            GameCanvas.graphics.drawImage(GameCanvas.buttonImages[2], GameCanvas.leftButtonX, GameCanvas.buttonY, 20);
            GameCanvas.graphics.drawImage(GameCanvas.buttonImages[1], GameCanvas.rightButtonX, GameCanvas.buttonY, 24);
        }
    }
    
    /**
     * Draws a combo count from comboImage, whose 23 px cells hold the digits 0 to 9 in order, then
     * "combo" or "combos". From 100 up, hundreds, tens and units sit left of, at, and right of x.
     * Example 123: the hundreds cell clips x - 23 and shifts the sheet to x - 46 so digit 1 shows.
     * Below 100 the tens digit is drawn only from 10 up.
     */
    private static void drawCombo(final int value, final int x, final int y, final int anchor) {
        String s;
        int textX;
        if (value >= 100) {
            GameCanvas.graphics.setClip(x - 23, y, 23, 28);
            GameCanvas.graphics.drawImage(GameCanvas.comboImage, x - 23 - value / 100 * 23, y, anchor);
            GameCanvas.graphics.setClip(x, y, 23, 28);
            GameCanvas.graphics.drawImage(GameCanvas.comboImage, x - value % 100 / 10 * 23, y, anchor);
            GameCanvas.graphics.setClip(x + 23, y, 23, 28);
            GameCanvas.graphics.drawImage(GameCanvas.comboImage, x + 23 - value % 10 * 23, y, anchor);
            s = ((value > 1) ? "combos" : "combo");
            textX = x + 46;
        }
        else {
            if (value >= 10) {
                GameCanvas.graphics.setClip(x - 23, y, 23, 28);
                GameCanvas.graphics.drawImage(GameCanvas.comboImage, x - 23 - value / 10 * 23, y, anchor);
            }
            GameCanvas.graphics.setClip(x, y, 23, 28);
            GameCanvas.graphics.drawImage(GameCanvas.comboImage, x - value % 10 * 23, y, anchor);
            s = ((value > 1) ? "combos" : "combo");
            textX = x + 23;
        }
        FontRenderer.drawText(s, textX, y, 3, 0);
    }
    
    /**
     * Screen 10 asks whether to enable sound. Screens 11 and 12 share a backdrop of random bars,
     * the logo and the girl, and the main menu selector is drawn over it.
     */
    private void drawSplash() {
        if (this.screen == 10) {
            GameCanvas.graphics.setColor(0, 0, 0);
            GameCanvas.graphics.fillRect(0, 0, 240, 320);
            FontRenderer.drawText("Enable Sound?", 120, 160 - FontRenderer.smallCharHeight / 2, 2, 1);
            GameCanvas.graphics.drawImage(GameCanvas.buttonImages[2], GameCanvas.leftButtonX, GameCanvas.buttonY, 20);
            GameCanvas.graphics.drawImage(GameCanvas.buttonImages[3], GameCanvas.rightButtonX, GameCanvas.buttonY, 24);
        }
        else {
            GameCanvas.graphics.setColor(0, 0, 0);
            GameCanvas.graphics.fillRect(0, 0, 240, 320);
            if (!this.confirmDialog) {
                // The title bars get new random heights on every frame (4 to 28 units), so they
                // flicker rather than move smoothly.
                for (int i = 0; i < 7; ++i) {
                    this.randomBarHeight = Math.abs(this.random.nextInt() % 25) + 4;
                    GameCanvas.graphics.setClip(i * 34 + 1, 320 - this.randomBarHeight * 5, 30, this.randomBarHeight * 5);
                    GameCanvas.graphics.drawImage(GameCanvas.waveImage, i * 34 + 1, 320, 36);
                }
                // From tick 21 the logo is revealed from the center out, 2 px per side per tick,
                // until fully open at tick 80. The girl appears from tick 61.
                if (GameCanvas.frameCounter > 20) {
                    GameCanvas.graphics.setClip(120 - (GameCanvas.frameCounter - 20) * 2, 0, (GameCanvas.frameCounter - 20) * 4, 320);
                    GameCanvas.graphics.drawImage(GameCanvas.logoImage, 120, 0 - this.transitionOffset, 17);
                }
                if (GameCanvas.frameCounter > 60) {
                    GameCanvas.graphics.drawImage(GameCanvas.mainGirlImage, GameCanvas.girlX - this.transitionOffset, 320, 36);
                }
            }
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            if (this.screen == 11) {
                if (GameCanvas.frameCounter % 10 < 5) {
                    FontRenderer.drawText(this.strings[12], 120, 280, 2, 1);
                }
            }
            else if (this.screen == 12) {
                if (this.confirmDialog) {
                    this.drawDialog(20);
                }
                else {
                    // On the menu the girl slides left 8 px per frame until she reaches x 0.
                    if (GameCanvas.girlX != 0) {
                        GameCanvas.girlX -= 8;
                        if (GameCanvas.girlX < 0) {
                            GameCanvas.girlX = 0;
                        }
                    }
                    // A menu move sets lrudOffset to -1 or 1; it then grows by 5 per frame in that
                    // direction and resets at 30, giving a short roll of the selector strip.
                    if (this.lrudOffset > 0) {
                        this.lrudOffset += 5;
                        if (this.lrudOffset >= 30) {
                            this.lrudOffset = 0;
                        }
                    }
                    else if (this.lrudOffset < 0) {
                        this.lrudOffset -= 5;
                        if (this.lrudOffset <= -30) {
                            this.lrudOffset = 0;
                        }
                    }
                    // The arrow in the direction of the roll is the one nudged by 2 px. While idle
                    // both arrows bob together every four ticks, and transitionOffset pushes the
                    // whole selector down during a slide.
                    if (this.lrudOffset < 0) {
                        GameCanvas.graphics.drawImage(GameCanvas.lrudImage, 120, 235 - ((GameCanvas.frameCounter % 2 == 0) ? 2 : 0), 33);
                        GameCanvas.graphics.drawImage(GameCanvas.lrud2Image, 120, 285, 17);
                    }
                    else if (this.lrudOffset > 0) {
                        GameCanvas.graphics.drawImage(GameCanvas.lrud2Image, 120, 285 + ((GameCanvas.frameCounter % 2 == 0) ? 2 : 0), 17);
                        GameCanvas.graphics.drawImage(GameCanvas.lrudImage, 120, 235, 33);
                    }
                    else {
                        GameCanvas.graphics.drawImage(GameCanvas.lrudImage, 120, 235 - ((GameCanvas.frameCounter % 8 > 3) ? 2 : 0) + this.transitionOffset, 33);
                        GameCanvas.graphics.drawImage(GameCanvas.lrud2Image, 120, 285 + ((GameCanvas.frameCounter % 8 > 3) ? 2 : 0) + this.transitionOffset, 17);
                    }
                    GameCanvas.graphics.drawImage(GameCanvas.selection2Image, 120, 260 + this.transitionOffset, 17);
                    GameCanvas.graphics.drawImage(GameCanvas.selection2Image, 120, 260 + this.transitionOffset, 33);
                    GameCanvas.graphics.setClip(0, 245 + this.transitionOffset, 240, 30);
                    GameCanvas.graphics.drawImage(GameCanvas.selection1Image, 120, 275 + this.lrudOffset + this.transitionOffset, 17);
                    GameCanvas.graphics.drawImage(GameCanvas.selection1Image, 120, 215 + this.lrudOffset + this.transitionOffset, 17);
                    GameCanvas.graphics.drawImage(GameCanvas.selection1Image, 120, 245 + this.lrudOffset + this.transitionOffset, 17);
                    GameCanvas.graphics.setClip(0, 252 + this.transitionOffset, 240, 14);
                    // The item name is a 14 px row of menuTitleImage picked by menuCursor, drawn
                    // only when the roll has finished.
                    if (this.lrudOffset == 0) {
                        GameCanvas.graphics.drawImage(GameCanvas.menuTitleImage, 120, 252 - this.menuCursor * 14 + this.transitionOffset, 17);
                    }
                }
            }
        }
    }
    
    /**
     * Draws a small framed box with one or two lines of text for the given dialog id. The question
     * dialogs (20, 83, 12) also show the two soft-key buttons; the progress dialogs (1, 2) do not.
     */
    private void drawDialog(final int dialogId) {
        // The color string gives a white outer fill and a green fill one pixel inside it, which
        // leaves a one-pixel white border.
        drawPanel(GameCanvas.graphics, 45, 120, 150, 80, "255|255|255|124|197|0|&");
        if (dialogId == 20) {
            FontRenderer.drawText(this.strings[50], 120, 130, 1, 1);
            FontRenderer.drawText(this.strings[51], 120, 150, 1, 1);
        }
        else if (dialogId == 83) {
            FontRenderer.drawText("Download", 120, 130, 1, 1);
            FontRenderer.drawText("this song?", 120, 150, 1, 1);
        }
        else if (dialogId == 12) {
            FontRenderer.drawText("Back to main", 120, 130, 1, 1);
            FontRenderer.drawText("menu?", 120, 150, 1, 1);
        }
        else if (dialogId == 1) {
            FontRenderer.drawText("Downloading", 120, 150, 1, 1);
        }
        else if (dialogId == 2) {
            FontRenderer.drawText("Loading", 120, 150, 1, 1);
        }
        if (dialogId == 20 || dialogId == 83 || dialogId == 12) {
            GameCanvas.graphics.drawImage(GameCanvas.buttonImages[2], 60, 180 - GameCanvas.frameCounter % 3, 20);
            GameCanvas.graphics.drawImage(GameCanvas.buttonImages[3], 180, 180 - GameCanvas.frameCounter % 3, 24);
        }
    }
    
    /**
     * Shows the invite reply wrapped at 18 characters per line; on failure the configured email is
     * shown below it.
     */
    private void drawInviteResult() {
        GameCanvas.graphics.setColor(0, 0, 0);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        drawWrappedText(this.errorMessage, 120, 130, 2, 1, 15, 18);
        if (this.showError) {
            drawWrappedText(this.userEmail, 120, 170, 2, 1, 15, 18);
        }
    }
    
    /**
     * Shared backdrop for list screens: the seven bars sized by barLengths at 8 px per unit, then
     * the menu frame pieces along the bottom, made of seven middle pieces 30 px apart between two
     * end caps.
     */
    private void drawBackground() {
        GameCanvas.graphics.setColor(0, 0, 0);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        for (int i = 0; i < 7; ++i) {
            GameCanvas.graphics.setClip(i * 34 + 1, 320 - this.barLengths[i] * 8, 30, this.barLengths[i] * 8);
            GameCanvas.graphics.drawImage(GameCanvas.waveImage, i * 34 + 1, 320, 36);
        }
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.drawImage(GameCanvas.menu01Image, 9, 320, 36);
        GameCanvas.graphics.drawImage(GameCanvas.menu03Image, 231, 320, 40);
        for (int i = 0; i < 7; ++i) {
            GameCanvas.graphics.drawImage(GameCanvas.menu02Image, 15 + 30 * i, 320, 36);
        }
    }
    
    /**
     * Mode 0 shows two stored score figures; mode 1 shows the ranking table. Without an upload
     * error, the upload button appears only with a valid session. With an error, only the error
     * text and email are drawn.
     */
    private void drawScores(final int mode) {
        this.drawBackground();
        drawTitle((mode == 0) ? "High Scores" : "Ranking");
        if (this.showError) {
            FontRenderer.drawText(this.strings[22], 120, 60, 2, 1);
            drawWrappedText(this.errorMessage, 120, 150, 2, 1, 15, 18);
            drawWrappedText(this.userEmail, 120, 190, 2, 1, 15, 18);
        }
        else {
            if (mode == 0) {
                FontRenderer.drawText(this.strings[52], 120, 110, 2, 1);
                FontRenderer.drawText("" + this.scoreClient.scores[0], 120, 135, 3, 1);
                FontRenderer.drawText(this.strings[25], 120, 175, 2, 1);
                FontRenderer.drawText("" + this.scoreClient.scores[1], 120, 200, 3, 1);
            }
            else {
                FontRenderer.drawText(this.strings[23], 60, 85, 2, 1);
                FontRenderer.drawText(this.strings[24], 180, 85, 2, 1);
                // Ranking rows start at index 2 of scoreRows, since rows 0 and 1 hold the reply
                // status and an extra value shown at the bottom.
                for (int i = 0; i < this.scoreClient.slotCount; ++i) {
                    FontRenderer.drawText(this.scoreRows[i + 2][0], 60, 120 + i * 20, 1, 1);
                    FontRenderer.drawText(this.scoreRows[i + 2][1], 180, 120 + i * 20, 1, 1);
                }
                FontRenderer.drawText(this.strings[25] + this.scoreClient.scores[1], 120, 250, 2, 1);
                FontRenderer.drawText(this.strings[26] + this.scoreRows[1][1], 120, 275, 2, 1);
            }
            if (this.scoreClient.isSessionValid()) {
                GameCanvas.graphics.drawImage(GameCanvas.buttonImages[4], GameCanvas.leftButtonX, GameCanvas.buttonY, 20);
            }
            GameCanvas.graphics.drawImage(GameCanvas.buttonImages[1], GameCanvas.rightButtonX, GameCanvas.buttonY, 24);
        }
    }
    
    public static String[] loadLines(final String path) {
        final InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
        int lineCount = 1;
        final StringBuffer sb = new StringBuffer();
        try {
            if (resourceAsStream != null) {
                int read;
                while ((read = resourceAsStream.read()) != -1) {
                    if (read != '\r') {
                        sb.append((char)read);
                    }
                    if (read == '\n') {
                        ++lineCount;
                    }
                }
                resourceAsStream.close();
            }
        }
        catch (final IOException ex) {
            System.out.println("Error " + ex);
        }
        final String[] lines = new String[lineCount];
        final int length = sb.length();
        StringBuffer line = new StringBuffer();
        int lineIndex = 0;
        for (int i = 0; i < length; ++i) {
            if (sb.charAt(i) == '\n') {
                lines[lineIndex++] = line.toString();
                line = new StringBuffer();
            }
            else if (i == length - 1) {
                line.append(sb.charAt(i));
                lines[lineIndex++] = line.toString();
                line = new StringBuffer();
            }
            else if (sb.charAt(i) == '\\' && sb.charAt(i + 1) == 'u') {
                // \\uXXXX escape
                final StringBuffer hex = new StringBuffer();
                hex.append(new char[] { sb.charAt(i + 2), sb.charAt(i + 3), sb.charAt(i + 4), sb.charAt(i + 5) });
                final char c = (char)Integer.parseInt(hex.toString(), 16);
                i += 5;
                line.append(c);
            }
            else {
                line.append(sb.charAt(i));
            }
        }
        return lines;
    }
    
    /**
     * Draws text in lines of at most lineChars characters, each lineHeight px below the last. It
     * breaks after the last space that fits, dropping that space. With no space it breaks after an
     * '@', which is kept. Failing both it cuts the word. Example: "Connection error..." with 18
     * chars breaks at the space at index 10, giving "Connection" and "error...".
     */
    private static void drawWrappedText(final String s, final int x, final int y, final int size, final int align, final int lineHeight, final int lineChars) {
        try {
            final int length = s.length();
            int pos = 0;
            int offsetY = 0;
            int startX = x;
            int textX;
            if (align != 0) {
                if (align == 1) {
                    textX = startX - (x - startX) / 2;
                }
                else {
                    textX = startX - (x - startX);
                }
            }
            else {
                textX = startX;
            }
            while (pos < length) {
                if (pos + lineChars < length) {
                    final int spaceIndex = s.lastIndexOf(' ', pos + lineChars);
                    if (spaceIndex >= pos) {
                        FontRenderer.drawText(s.substring(pos, spaceIndex), textX, y + offsetY, size, align);
                        pos = spaceIndex + 1;
                        offsetY += lineHeight;
                        continue;
                    }
                    int breakIndex = s.lastIndexOf('@', pos + lineChars);
                    if (breakIndex < pos) {
                        // no break point in this line: cut the word at the line width
                        breakIndex = pos + lineChars - 1;
                    }
                    FontRenderer.drawText(s.substring(pos, breakIndex + 1), textX, y + offsetY, size, align);
                    pos = breakIndex + 1;
                    offsetY += lineHeight;
                }
                else {
                    FontRenderer.drawText(s.substring(pos), textX, y + offsetY, size, align);
                    pos = length;
                }
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private static void drawTitle(final String s) {
        FontRenderer.drawText(s, 120, 22, 3, 1);
    }
    
    /**
     * Draws up to 11 help lines starting at line -scrollY / 20, 20 px apart, then the page
     * indicator and scroll arrows. Help 42 draws lines at the smaller size by default and the
     * others at the larger one.
     */
    private void drawHelp() {
        this.drawBackground();
        drawTitle((this.screen == 60) ? this.strings[39] : ((this.screen == 42) ? this.strings[20] : this.strings[15]));
        int lastLine = -GameCanvas.scrollY / 20 + 11;
        if (lastLine > this.helpLines.length) {
            lastLine = this.helpLines.length;
        }
        for (int i = -GameCanvas.scrollY / 20; i < lastLine; ++i) {
            // A line that follows an empty line is drawn 2 px higher and at the other size, so it
            // stands out as a heading.
            if (i != 0 && this.helpLines[i - 1].equals("")) {
                FontRenderer.drawText(this.helpLines[i], 120, 88 + 20 * i + GameCanvas.scrollY - 1, (this.screen != 42) ? 2 : 1, 1);
            }
            else {
                FontRenderer.drawText(this.helpLines[i], 120, 90 + 20 * i + GameCanvas.scrollY, (this.screen != 42) ? 1 : 2, 1);
            }
        }
        if (GameCanvas.pageCount > 1) {
            GameCanvas.graphics.setColor(124, 197, 0);
            GameCanvas.graphics.drawRect(210, 149, 11, 100 / GameCanvas.pageCount * GameCanvas.pageCount + 1);
            GameCanvas.graphics.setColor(184, 226, 133);
            GameCanvas.graphics.fillRect(211, 150, 10, 100 / GameCanvas.pageCount * GameCanvas.pageCount);
            GameCanvas.graphics.setColor(88, 139, 3);
            GameCanvas.graphics.fillRect(211, 150 + -GameCanvas.scrollY / 20 / (this.helpLines.length / GameCanvas.pageCount) * (100 / GameCanvas.pageCount), 10, 100 / GameCanvas.pageCount);
        }
        // The down arrow shows while lines remain below the 11 in view, and the up arrow while
        // scrolled down.
        if (10 - GameCanvas.scrollY / 20 < this.helpLines.length - 1) {
            GameCanvas.graphics.drawImage(GameCanvas.lrud2Image, 120, 315 + ((GameCanvas.frameCounter % 8 > 3) ? 2 : 0), 33);
        }
        if (GameCanvas.scrollY < 0) {
            GameCanvas.graphics.drawImage(GameCanvas.lrudImage, 120, 303 + ((GameCanvas.frameCounter % 8 > 3) ? 2 : 0), 33);
        }
        if (this.screen == 60) {
            GameCanvas.graphics.drawImage(GameCanvas.buttonImages[0], GameCanvas.leftButtonX, GameCanvas.buttonY, 20);
        }
        GameCanvas.graphics.drawImage(GameCanvas.buttonImages[1], GameCanvas.rightButtonX, GameCanvas.buttonY, 24);
    }
    
    /**
     * Options screen with two rows, sound at the top and vibration below; the selected row blinks
     * off for 5 of every 10 ticks. Volume is shown as note icons 30 px apart.
     */
    private void drawOptions() {
        this.drawBackground();
        drawTitle(this.strings[16]);
        for (int i = 0; i < GameCanvas.musicVolume; ++i) {
            GameCanvas.graphics.drawImage(GameCanvas.musicImage, 40 + i * 30, 140 + (GameCanvas.frameCounter + i) % 3, 20);
        }
        FontRenderer.drawText("Warning: Setting might", 120, 250, 1, 1);
        FontRenderer.drawText("not function properly", 120, 270, 1, 1);
        FontRenderer.drawText("on some phones", 120, 290, 1, 1);
        if (this.menuIndex != 0 || GameCanvas.frameCounter % 10 < 5) {
            FontRenderer.drawText(new StringBuffer().append(this.strings[27]).append(GameCanvas.soundPlayer.ready ? this.strings[28] : this.strings[29]).toString(), 17, 100, 2, 0);
        }
        if (this.menuIndex != 1 || GameCanvas.frameCounter % 10 < 5) {
            FontRenderer.drawText(new StringBuffer().append(this.strings[38]).append(GameCanvas.vibrationEnabled ? this.strings[28] : this.strings[29]).toString(), 17, 200, 2, 0);
        }
        GameCanvas.graphics.drawImage(GameCanvas.buttonImages[1], GameCanvas.rightButtonX, GameCanvas.buttonY, 24);
    }
    
    /**
     * Lists the five saved song titles in a five-row window with a sliding highlight; an up arrow
     * shows when scrolled and a down arrow until the window ends at row 5.
     */
    private void drawSavedSongs() {
        this.drawBackground();
        drawTitle("Saved Song");
        this.setPanelColor(5);
        GameCanvas.graphics.fillRect(15, 88 + this.slideOffset + this.rowHeight * (this.songIndex - this.firstVisible), 210, this.rowHeight);
        for (int i = this.firstVisible; i < this.lastVisible; ++i) {
            FontRenderer.drawText(SongStore.titles[i], 17, 95 + this.rowHeight * (i - this.firstVisible), 1, 0);
        }
        if (this.firstVisible != 0) {
            GameCanvas.graphics.drawImage(GameCanvas.lrudImage, GameCanvas.rightButtonX, 140 - GameCanvas.frameCounter % 2, 40);
        }
        if (this.lastVisible != 5) {
            GameCanvas.graphics.drawImage(GameCanvas.lrud2Image, GameCanvas.rightButtonX, 180 + GameCanvas.frameCounter % 2, 24);
        }
        GameCanvas.graphics.drawImage(GameCanvas.buttonImages[2], GameCanvas.leftButtonX, GameCanvas.buttonY, 20);
        GameCanvas.graphics.drawImage(GameCanvas.buttonImages[1], GameCanvas.rightButtonX, GameCanvas.buttonY, 24);
    }
    
    /**
     * Shop browsing draws song names from the store, and save mode draws the five saved titles
     * into the same list. A confirm or downloading dialog is drawn over the list when one is
     * pending.
     */
    private void drawMusicShop() {
        this.drawBackground();
        drawTitle((this.listMode != 1) ? "Music Shop" : "Save Song");
        this.setPanelColor(5);
        GameCanvas.graphics.fillRect(11, 73 + this.slideOffset + this.rowHeight * (this.songIndex - this.firstVisible), 218, this.rowHeight);
        if (this.listMode != 1) {
            for (int i = this.firstVisible; i < this.lastVisible; ++i) {
                FontRenderer.drawText(SongStore.songNames[i], 17, 80 + this.rowHeight * (i - this.firstVisible), 1, 0);
            }
        }
        else {
            for (int i = this.firstVisible; i < this.lastVisible; ++i) {
                FontRenderer.drawText(SongStore.titles[i], 17, 80 + this.rowHeight * (i - this.firstVisible), 1, 0);
            }
        }
        if (this.firstVisible != 0) {
            GameCanvas.graphics.drawImage(GameCanvas.lrudImage, GameCanvas.rightButtonX, 140 - GameCanvas.frameCounter % 2, 40);
        }
        if (this.lastVisible != 10) {
            GameCanvas.graphics.drawImage(GameCanvas.lrud2Image, GameCanvas.rightButtonX, 180 + GameCanvas.frameCounter % 2, 24);
        }
        if (this.downloadPending) {
            this.drawDialog(83);
        }
        else if (this.listMode == 3) {
            this.drawDialog(1);
        }
        GameCanvas.graphics.drawImage(GameCanvas.buttonImages[1], GameCanvas.rightButtonX, GameCanvas.buttonY, 24);
    }
    
    /**
     * Shows one of four promo images chosen by promoIndex, with arrows while another image lies in
     * either direction. The red prompt box blinks, and its text depends on vibrationSupported, the
     * same flag that gates the link action.
     */
    private void drawMoreGames() {
        GameCanvas.graphics.setColor(255, 255, 255);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        FontRenderer.drawText(this.strings[19], 120, 15, 3, 1);
        if (this.promoIndex == 0) {
            GameCanvas.graphics.drawImage(GameCanvas.promoImage, 120, 175, 3);
        }
        else if (this.promoIndex == 1) {
            GameCanvas.graphics.drawImage(GameCanvas.promoImage2, 120, 175, 3);
        }
        else if (this.promoIndex == 2) {
            GameCanvas.graphics.drawImage(GameCanvas.promoImage3, 120, 175, 3);
        }
        else {
            GameCanvas.graphics.drawImage(GameCanvas.promoImage4, 120, 80, 17);
        }
        if (GameCanvas.vibrationSupported) {
            if (GameCanvas.frameCounter % 10 < 5) {
                GameCanvas.graphics.setColor(255, 0, 0);
                GameCanvas.graphics.fillRect(60, 278, 120, 24);
                if (this.promoIndex < 3) {
                    FontRenderer.drawText(this.strings[44], 120, 280, 1, 1);
                    FontRenderer.drawText(this.strings[45], 120, 290, 1, 1);
                }
                else {
                    FontRenderer.drawText(this.strings[44], 120, 280, 1, 1);
                    FontRenderer.drawText(this.strings[46], 120, 290, 1, 1);
                }
            }
        }
        else if (GameCanvas.frameCounter % 15 < 10) {
            GameCanvas.graphics.setColor(255, 0, 0);
            GameCanvas.graphics.fillRect(20, 148, 200, 60);
            FontRenderer.drawText(new StringBuffer().append(this.strings[47]).append(" http://www.groove-studio.example").toString(), 120, 5, 1, 1);
        }
        if (this.promoIndex > 0) {
            GameCanvas.graphics.drawImage(GameCanvas.lrud2Image, 120, 300 + ((GameCanvas.frameCounter % 8 > 3) ? 2 : 0), 17);
        }
        if (this.promoIndex < 3) {
            GameCanvas.graphics.drawImage(GameCanvas.lrudImage, 120, 260 - ((GameCanvas.frameCounter % 8 > 3) ? 2 : 0), 33);
        }
        GameCanvas.graphics.drawImage(GameCanvas.buttonImages[1], GameCanvas.rightButtonX, GameCanvas.buttonY, 24);
    }
    
    /**
     * Loading screens 31 and 32 close a curtain from both sides. Once fully closed they show a
     * caption picked by screen id, followed by a line whose last three characters appear one at a
     * time every 3 ticks.
     */
    private void drawFadeOut() {
        ++GameCanvas.transition;
        if (GameCanvas.transition >= 7) {
            GameCanvas.transition = 7;
        }
        GameCanvas.graphics.setColor(0, 0, 0);
        GameCanvas.graphics.fillRect(0, 0, 240 / (8 - GameCanvas.transition), 320);
        GameCanvas.graphics.fillRect(240 - 240 / (8 - GameCanvas.transition), 0, 240 / (8 - GameCanvas.transition), 320);
        final String s = this.strings[34];
        if (GameCanvas.transition > 6) {
            FontRenderer.drawText((this.screen == 32) ? this.strings[35] : this.strings[36], 120, 155, 2, 1);
            FontRenderer.drawText(s.substring(0, s.length() - 3 + GameCanvas.frameCounter % 12 / 3), 120 - FontRenderer.measureWidth(s, 1) / 2, 170, 1, 0);
        }
    }
    
    /**
     * Shows the logo and three text lines; update closes the application 40 ticks after this
     * screen opens.
     */
    private void drawAbout() {
        GameCanvas.graphics.setColor(0, 0, 0);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        GameCanvas.graphics.drawImage(GameCanvas.logoImage, 120, 0, 17);
        FontRenderer.drawText(this.strings[30], 120, 180, 2, 1);
        FontRenderer.drawText(this.strings[41], 120, 200, 2, 1);
        FontRenderer.drawText(this.strings[42], 120, 215, 2, 1);
    }
    
    /**
     * Slide backdrop for menu screens: the seven bars appear one every 3 ticks, and the frame
     * pieces drop with transitionOffset.
     */
    private void drawLoading() {
        GameCanvas.graphics.setColor(0, 0, 0);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        for (int i = 0; i < 7 && i * 3 < GameCanvas.frameCounter; ++i) {
            GameCanvas.graphics.setClip(i * 34 + 1, 320 - this.barLengths[i] * 8, 30, this.barLengths[i] * 8);
            GameCanvas.graphics.drawImage(GameCanvas.waveImage, i * 34 + 1, 320, 36);
        }
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.drawImage(GameCanvas.menu01Image, 9, 320 + this.transitionOffset, 36);
        GameCanvas.graphics.drawImage(GameCanvas.menu03Image, 231, 320 + this.transitionOffset, 40);
        for (int i = 0; i < 7; ++i) {
            GameCanvas.graphics.drawImage(GameCanvas.menu02Image, 15 + 30 * i, 320 + this.transitionOffset, 36);
        }
    }
    
    // colors are given as "r|g|b|r|g|b|...&"; each color fills a rectangle one pixel smaller than the previous
    private static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final String colors) {
        graphics.setClip(x, y, width, height);
        String number = "";
        int pos = 0;
        final short[] rgb = new short[3];
        int component = 0;
        int inset = 0;
        // Reads numbers up to each '|'; every third number completes a color, which fills a
        // rectangle inset one more pixel on each side. The '&' marks the end of the string.
        while (colors.charAt(pos) != '&') {
            if (colors.charAt(pos) == '|') {
                rgb[component++] = Short.parseShort(number);
                number = "";
                if (component == 3) {
                    graphics.setColor(rgb[0], rgb[1], rgb[2]);
                    GameCanvas.graphics.fillRect(x + inset, y + inset, width - inset * 2, height - inset * 2);
                    component = 0;
                    ++inset;
                }
            }
            else {
                number = number + colors.charAt(pos);
            }
            ++pos;
        }
    }
    
    /**
     * Screen 10 turns on sound (bit 17) or leaves it unchanged (bit 16), then loads the title. On
     * the title any key opens the menu. On the menu, an open exit dialog takes bit 16 to exit and
     * bit 17 to cancel. Otherwise the selection bits (15, 6, 16) open the highlighted entry and
     * any other key moves the cursor.
     */
    private void handleMenuInput() {
        if (this.screen != 10) {
            if (this.screen == 11) {
                if (KeyMask.keyState > 0) {
                    this.switchScreen(12);
                }
            }
            else if (this.confirmDialog) {
                if (KeyMask.isPressed(16)) {
                    this.changeScreen(20);
                }
                else if (KeyMask.isPressed(17)) {
                    this.confirmDialog = false;
                }
            }
            else if (!KeyMask.isPressed(15) && !KeyMask.isPressed(6) && !KeyMask.isPressed(16)) {
                // menu entries 2, 4, 5 and 8 are skipped when moving
                if (KeyMask.isPressed(11) || KeyMask.isPressed(3)) {
                    // Example moving up from entry 6: it drops to 5, which jumps by two to 3.
                    // Moving up from 0 wraps to the last entry.
                    --this.menuCursor;
                    if (this.menuCursor < 0) {
                        this.menuCursor = (byte)(this.menuItems.length - 1);
                    }
                    if (this.menuCursor == 2 || this.menuCursor == 4 || this.menuCursor == 8) {
                        --this.menuCursor;
                    }
                    else if (this.menuCursor == 5) {
                        this.menuCursor -= 2;
                    }
                    this.lrudOffset = -1;
                    this.repaint();
                }
                else if (KeyMask.isPressed(12) || KeyMask.isPressed(9)) {
                    ++this.menuCursor;
                    if (this.menuCursor > this.menuItems.length - 1) {
                        this.menuCursor = 0;
                    }
                    if (this.menuCursor == 2 || this.menuCursor == 5 || this.menuCursor == 8) {
                        ++this.menuCursor;
                    }
                    else if (this.menuCursor == 4) {
                        this.menuCursor += 2;
                    }
                    this.lrudOffset = 1;
                    this.repaint();
                }
            }
            else if (this.menuCursor == 0) {
                // Entry 0 opens settings before play, and entry 1 opens the help page whose bit 16
                // starts a tournament.
                this.startTransition(89);
            }
            else if (this.menuCursor == 1) {
                this.startTransition(60);
            }
            else if (this.menuCursor == 2) {
                this.startTransition(83);
            }
            else if (this.menuCursor == 3) {
                this.startTransition(50);
            }
            else if (this.menuCursor == 4) {
                this.startTransition(51);
            }
            else if (this.menuCursor == 5) {
                this.startTransition(84);
            }
            else if (this.menuCursor == 6) {
                this.startTransition(41);
            }
            else if (this.menuCursor == 7) {
                this.startTransition(70);
            }
            else if (this.menuCursor == 8) {
                this.midlet.phoneField = new TextField(this.strings[31], this.midlet.phoneText, 27, TextField.PHONENUMBER);
                this.midlet.messageField = new TextField(this.strings[32], this.midlet.messageText, 40, TextField.ANY);
                this.midlet.form = new Form(this.strings[6]);
                this.midlet.form.append(this.midlet.phoneField);
                this.midlet.form.append(this.midlet.messageField);
                this.midlet.form.append(this.strings[33]);
                this.midlet.form.addCommand(this.midlet.okCommand);
                this.midlet.form.addCommand(this.midlet.backCommand);
                this.midlet.form.setCommandListener(this.midlet);
                this.midlet.display.setCurrent(this.midlet.form);
            }
            else if (this.menuCursor == 9) {
                this.startTransition(42);
            }
            else {
                // The last entry opens the exit question, drawn by drawSplash, instead of exiting
                // at once.
                this.confirmDialog = true;
            }
        }
        else if (KeyMask.isPressed(16)) {
            // Skipping toggleSound here leaves the sound player as it is; bit 17 flips it before
            // the title loads.
            this.changeScreen(11);
        }
        else if (KeyMask.isPressed(17)) {
            this.toggleSound();
            this.changeScreen(11);
        }
    }
    
    /**
     * Back returns to the menu and selection plays the highlighted saved song. Up and down move
     * through five fixed rows: the window follows the cursor and its first row never goes below 0.
     */
    private void handleSavedSongsInput() {
        if (KeyMask.isPressed(17)) {
            this.startTransition(12);
        }
        else if (KeyMask.isPressed(16) || KeyMask.isPressed(15) || KeyMask.isPressed(6)) {
            // Loads the chosen slot's song data into the player, marks it ready and plays sound 0
            // at level 10.
            GameCanvas.soundPlayer.loadSoundData(SongStore.songData[this.songIndex]);
            GameCanvas.soundPlayer.ready = true;
            GameCanvas.soundPlayer.playSound(0, 10, 1);
        }
        else if (KeyMask.isPressed(12) || KeyMask.isPressed(9)) {
            // Example: with the cursor on row 4 and the window 0 to 5, moving down keeps the
            // cursor at 4, since it is clamped, and no slide is started.
            if (this.songIndex < 4) {
                this.slideOffset = -this.rowHeight;
            }
            ++this.songIndex;
            if (this.songIndex >= 5) {
                this.songIndex = 4;
            }
            if (this.lastVisible <= this.songIndex + 1) {
                this.lastVisible = this.songIndex + 1;
            }
            this.firstVisible = this.lastVisible - 5;
            if (this.firstVisible < 0) {
                this.firstVisible = 0;
            }
        }
        else if (KeyMask.isPressed(11) || KeyMask.isPressed(3)) {
            if (this.songIndex > 0) {
                this.slideOffset = this.rowHeight;
            }
            --this.songIndex;
            if (this.songIndex < 0) {
                this.songIndex = 0;
            }
            if (this.firstVisible > this.songIndex) {
                this.firstVisible = this.songIndex;
            }
            this.lastVisible = this.firstVisible + 5;
        }
    }
    
    /**
     * Left and right step through the four promos, stopping at either end. Bit 6 opens the link
     * for the current promo through the platform only when vibrationSupported is set, and failures
     * are ignored.
     */
    private void handleMoreGamesInput() {
        if (KeyMask.isPressed(17)) {
            this.changeScreen(12);
        }
        else if (KeyMask.isPressed(13) || KeyMask.isPressed(5)) {
            if (this.promoIndex > 0) {
                --this.promoIndex;
            }
        }
        else if (KeyMask.isPressed(14) || KeyMask.isPressed(7)) {
            if (this.promoIndex < 3) {
                ++this.promoIndex;
            }
        }
        else if (KeyMask.isPressed(6) && GameCanvas.vibrationSupported) {
            try {
                if (this.promoIndex == 0) {
                    this.midlet.platformRequest("http://www.games-portal.example/index-wap.php?m=game&c=shw_gamedetail&gameId=10546");
                }
                else if (this.promoIndex == 1) {
                    this.midlet.platformRequest("http://www.games-portal.example/index-wap.php?m=game&c=shw_gamedetail&gameId=10641");
                }
                else if (this.promoIndex == 2) {
                    this.midlet.platformRequest("http://www.games-portal.example/index-wap.php?m=game&c=shw_gamedetail&gameId=10543");
                }
                else {
                    this.midlet.platformRequest("http://www.groove-studio.example");
                }
            }
            catch (final Exception ex) {}
        }
    }
    
    /**
     * Sound and vibration settings screen. Also used in-game while optionsInGame is set, where back
     * returns to the pause menu at its Sound entry.
     */
    private void handleOptionsInput() {
        // Outside a round, back slides to the main menu.
        if (KeyMask.isPressed(17)) {
            if (GameCanvas.optionsInGame) {
                GameCanvas.optionsInGame = false;
                this.menuIndex = 2;
                this.fadingOut = true;
            }
            else {
                this.startTransition(12);
            }
        }
        else if (KeyMask.isPressed(11) || KeyMask.isPressed(3) || KeyMask.isPressed(12) || KeyMask.isPressed(9)) {
            // Up or down flips between row 0 and row 1, since 1 - 0 = 1 and 1 - 1 = 0.
            this.menuIndex = (byte)(1 - this.menuIndex);
        }
        else if (this.menuIndex == 0) {
            if (KeyMask.isPressed(16) || KeyMask.isPressed(15) || KeyMask.isPressed(6)) {
                this.toggleSound();
            }
            // Lowering volume to 0 turns sound off, and raising it from 0 to 1 calls toggleSound.
            // Volume stops at 0 and 4, and each change plays sound 2 as a sample.
            if ((KeyMask.isPressed(5) || KeyMask.isPressed(13)) && GameCanvas.musicVolume > 0) {
                --GameCanvas.musicVolume;
                if (GameCanvas.musicVolume == 0) {
                    this.toggleSound();
                }
                playSound(2);
            }
            else if (KeyMask.isPressed(7) || KeyMask.isPressed(14)) {
                ++GameCanvas.musicVolume;
                if (GameCanvas.musicVolume == 1) {
                    this.toggleSound();
                }
                if (GameCanvas.musicVolume > 4) {
                    GameCanvas.musicVolume = 4;
                }
                playSound(2);
            }
        }
        else if (this.menuIndex == 1 && (KeyMask.isPressed(7) || KeyMask.isPressed(14) || KeyMask.isPressed(5) || KeyMask.isPressed(13) || KeyMask.isPressed(15) || KeyMask.isPressed(6))) {
            this.toggleVibration();
        }
        this.repaint();
    }
    
    /**
     * Back slides to the menu. On help 60, bit 16 starts a tournament at mode 1 and speed 2. Up
     * and down page by 11 lines.
     */
    private void handleHelpInput() {
        if (KeyMask.isPressed(17)) {
            this.startTransition(12);
            return;
        }
        if (KeyMask.isPressed(16) && this.screen == 60) {
            GameCanvas.gameMode = 1;
            this.speedLevel = 2;
            GameCanvas.tournamentMode = true;
            this.changeScreen(90);
            return;
        }
        if (KeyMask.isPressed(12) || KeyMask.isPressed(9)) {
            // Scrolls down only while lines remain past the 11 in view. Example: 16 lines allow
            // one page down to -220, after which 11 + 11 = 22 is not below 16.
            if (11 - GameCanvas.scrollY / 20 < this.helpLines.length) {
                GameCanvas.scrollY -= 220;
            }
        }
        else if ((KeyMask.isPressed(11) || KeyMask.isPressed(3)) && GameCanvas.scrollY < 0) {
            GameCanvas.scrollY += 220;
        }
        this.repaint();
    }
    
    /**
     * Bit 16 starts a normal round with the chosen song, bit 17 returns to the menu, up and down
     * move the row, and left (13) or right (14) change the row's value.
     */
    private void handleSettingsInput() {
        if (KeyMask.isPressed(16)) {
            GameCanvas.tournamentMode = false;
            // Songs 0 to 2 load built-in sounds by name; higher indexes would play stored song
            // data.
            if (this.songIndex < 3) {
                GameCanvas.soundPlayer.loadSound("background" + this.songIndex);
            }
            else {
                GameCanvas.soundPlayer.loadSoundData(SongStore.songData[this.songIndex]);
            }
            this.changeScreen(90);
        }
        else if (KeyMask.isPressed(17)) {
            this.startTransition(12);
        }
        else if (KeyMask.isPressed(11)) {
            // The row moves one step, from 0 to 5, with a 20 px slide that setPanelColor takes
            // back to 0 in four frames.
            if (GameCanvas.settingsRow > 0) {
                this.slideOffset = 20;
            }
            --GameCanvas.settingsRow;
            if (GameCanvas.settingsRow < 0) {
                GameCanvas.settingsRow = 0;
            }
        }
        else if (KeyMask.isPressed(12)) {
            if (GameCanvas.settingsRow < 5) {
                this.slideOffset = -20;
            }
            ++GameCanvas.settingsRow;
            if (GameCanvas.settingsRow > 5) {
                GameCanvas.settingsRow = 5;
            }
        }
        else if (KeyMask.isPressed(13)) {
            // Difficulty, mode and speed wrap around at their ends and keep each other in step:
            // changing the difficulty applies its preset, and changing mode or speed recomputes
            // the difficulty. Song choice wraps through 0 to 2.
            switch (GameCanvas.settingsRow) {
                case 5: {
                    --this.songIndex;
                    if (this.songIndex < 0) {
                        this.songIndex = 2;
                        break;
                    }
                    break;
                }
                case 0: {
                    --GameCanvas.difficulty;
                    if (GameCanvas.difficulty < 1) {
                        GameCanvas.difficulty = 3;
                    }
                    this.updateMode();
                    break;
                }
                case 1: {
                    --GameCanvas.gameMode;
                    if (GameCanvas.gameMode < 1) {
                        GameCanvas.gameMode = 5;
                    }
                    this.updateDifficulty();
                    break;
                }
                case 2: {
                    --this.speedLevel;
                    if (this.speedLevel < 1) {
                        this.speedLevel = 5;
                    }
                    this.updateDifficulty();
                    break;
                }
                case 3: {
                    this.toggleSound();
                    break;
                }
                case 4: {
                    if (GameCanvas.musicVolume > 0) {
                        --GameCanvas.musicVolume;
                        if (GameCanvas.musicVolume == 0) {
                            this.toggleSound();
                        }
                    }
                    playSound(2);
                    break;
                }
            }
        }
        else if (KeyMask.isPressed(14)) {
            switch (GameCanvas.settingsRow) {
                case 5: {
                    ++this.songIndex;
                    if (this.songIndex > 2) {
                        this.songIndex = 0;
                        break;
                    }
                    break;
                }
                case 0: {
                    ++GameCanvas.difficulty;
                    if (GameCanvas.difficulty > 3) {
                        GameCanvas.difficulty = 1;
                    }
                    this.updateMode();
                    break;
                }
                case 1: {
                    ++GameCanvas.gameMode;
                    if (GameCanvas.gameMode > 5) {
                        GameCanvas.gameMode = 1;
                    }
                    this.updateDifficulty();
                    break;
                }
                case 2: {
                    ++this.speedLevel;
                    if (this.speedLevel > 5) {
                        this.speedLevel = 1;
                    }
                    this.updateDifficulty();
                    break;
                }
                case 3: {
                    this.toggleSound();
                    break;
                }
                case 4: {
                    ++GameCanvas.musicVolume;
                    if (GameCanvas.musicVolume == 1) {
                        this.toggleSound();
                    }
                    if (GameCanvas.musicVolume > 4) {
                        GameCanvas.musicVolume = 4;
                    }
                    playSound(2);
                    break;
                }
            }
        }
    }
    
    /**
     * Derives the difficulty from mode + speed: 4 or less gives 1, 5 to 7 gives 2, and 8 or more
     * gives 3. Example: mode 3 with speed 3 gives 6, so difficulty 2.
     */
    private void updateDifficulty() {
        final int n = GameCanvas.gameMode + this.speedLevel;
        int difficulty;
        if (n <= 4) {
            difficulty = 1;
        }
        else if (n <= 7) {
            difficulty = 2;
        }
        else {
            difficulty = 3;
        }
        GameCanvas.difficulty = difficulty;
    }
    
    /**
     * Presets for each difficulty: 1 sets mode 1 and speed 2, 2 sets mode 3 and speed 3, 3 sets
     * mode 5 and speed 4. Their sums are 3, 6 and 9, which updateDifficulty maps back to the same
     * difficulty.
     */
    private void updateMode() {
        if (GameCanvas.difficulty == 1) {
            GameCanvas.gameMode = 1;
            this.speedLevel = 2;
        }
        else if (GameCanvas.difficulty == 2) {
            GameCanvas.gameMode = 3;
            this.speedLevel = 3;
        }
        else {
            GameCanvas.gameMode = 5;
            this.speedLevel = 4;
        }
    }
    
    /**
     * Browsing: selection asks to download the highlighted song, and confirming starts a download
     * thread. When the download ends the list switches to the five save slots, where selection
     * saves the downloaded data under the downloaded song's name. Back from the slots returns to
     * browsing without saving.
     */
    private void handleMusicShopInput() {
        if (this.listMode != 1) {
            if (this.downloadPending) {
                if (KeyMask.isPressed(16)) {
                    // The download runs off the timer thread. It sets listMode 3 so the
                    // downloading dialog shows, keeps the chosen index for the name, and waits an
                    // extra second once the data is back. It then sets listMode 2, which update
                    // turns into the save list.
                    this.loaderThread = new Thread() {
                        public final void run() {
                            GameCanvas.this.listMode = 3;
                            GameCanvas.this.selectedSongIndex = GameCanvas.this.songIndex;
                            GameCanvas.this.songData = SongStore.downloadSong(GameCanvas.this.songIndex);
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (final Exception ex) {}
                            GameCanvas.this.listMode = 2;
                        }
                    };
                    this.loaderThread.start();
                    this.downloadPending = false;
                }
                else if (KeyMask.isPressed(17)) {
                    this.downloadPending = false;
                }
            }
            else if (KeyMask.isPressed(17)) {
                this.startTransition(12);
            }
            else if (KeyMask.isPressed(12) || KeyMask.isPressed(9)) {
                // The shop list has ten rows (0 to 9) and the window is itemsPerPage rows. Example
                // with 5 per page: moving from row 4 to 5 makes the window rows 1 to 6.
                if (this.songIndex < 9) {
                    this.slideOffset = -this.rowHeight;
                }
                ++this.songIndex;
                if (this.songIndex >= 10) {
                    this.songIndex = 9;
                }
                if (this.lastVisible <= this.songIndex + 1) {
                    this.lastVisible = this.songIndex + 1;
                }
                this.firstVisible = this.lastVisible - this.itemsPerPage;
            }
            else if (KeyMask.isPressed(11) || KeyMask.isPressed(3)) {
                if (this.songIndex > 0) {
                    this.slideOffset = this.rowHeight;
                }
                --this.songIndex;
                if (this.songIndex < 0) {
                    this.songIndex = 0;
                }
                if (this.firstVisible > this.songIndex) {
                    this.firstVisible = this.songIndex;
                }
                this.lastVisible = this.firstVisible + this.itemsPerPage;
            }
            else if (KeyMask.isPressed(15) || KeyMask.isPressed(6)) {
                // Only asks for confirmation here; the download starts on bit 16 while this dialog
                // is up.
                this.downloadPending = true;
            }
        }
        else if (KeyMask.isPressed(17)) {
            // Back from the save list drops the downloaded data choice and returns to shop
            // browsing.
            this.listMode = 0;
        }
        else if (KeyMask.isPressed(15) || KeyMask.isPressed(6)) {
            // Saves into the highlighted slot and rebuilds the list window, so the next browse
            // starts from the top.
            SongStore.saveSong(this.songData, this.songIndex, SongStore.songNames[this.selectedSongIndex]);
            this.initSongList();
            this.listMode = 0;
        }
        else if (KeyMask.isPressed(12) || KeyMask.isPressed(9)) {
            if (this.songIndex < 4) {
                this.slideOffset = -this.rowHeight;
            }
            ++this.songIndex;
            if (this.songIndex >= 5) {
                this.songIndex = 4;
            }
            if (this.lastVisible <= this.songIndex + 1) {
                this.lastVisible = this.songIndex + 1;
            }
            this.firstVisible = this.lastVisible - 5;
            if (this.firstVisible < 0) {
                this.firstVisible = 0;
            }
        }
        else if (KeyMask.isPressed(11) || KeyMask.isPressed(3)) {
            if (this.songIndex > 0) {
                this.slideOffset = this.rowHeight;
            }
            --this.songIndex;
            if (this.songIndex < 0) {
                this.songIndex = 0;
            }
            if (this.firstVisible > this.songIndex) {
                this.firstVisible = this.songIndex;
            }
            this.lastVisible = this.firstVisible + 5;
        }
        this.repaint();
    }
    
    /**
     * During play only bit 16 acts, opening the pause menu. While paused, the menu or its confirm
     * dialog takes the keys. Once the results have shown for 40 ticks, any key saves the score and
     * leaves for the menu.
     */
    private void handleGameInput() {
        if (!GameCanvas.songFinished) {
            if (this.paused == 0) {
                if (KeyMask.isPressed(16)) {
                    // Pausing stops sound and closes the panels from 0. fadingOut also makes
                    // update skip the round until the player resumes.
                    stopSounds();
                    GameCanvas.fadeOffset = 0;
                    this.fadeIn = true;
                    this.menuIndex = 0;
                    this.paused = 1;
                    this.fadingOut = true;
                    KeyMask.keyState = 0;
                }
            }
            else {
                // A pending question takes bit 17 to cancel and bit 16 to confirm. Confirming
                // "main menu" starts a slide from offset 150, so the switch comes after 6 ticks,
                // and stopSounds runs first so music ends at once.
                if (this.pendingAction > 0) {
                    if (KeyMask.isPressed(17)) {
                        this.pendingAction = 0;
                    }
                    else if (KeyMask.isPressed(16)) {
                        if (this.pendingAction == 1) {
                            this.pendingAction = 3;
                            stopSounds();
                            this.startTransition(12);
                            this.transitionOffset = 150;
                        }
                        else {
                            this.changeScreen(20);
                        }
                    }
                }
                else if (KeyMask.isPressed(17)) {
                    // Back resumes directly. With fadeIn cleared the panels open, and update
                    // restarts once they reach 0.
                    this.fadeIn = false;
                    this.paused = 0;
                    playSound(0);
                }
                else if (KeyMask.isPressed(13) || KeyMask.isPressed(5) || KeyMask.isPressed(11) || KeyMask.isPressed(3)) {
                    // Pause menu moves wrap at both ends, with an 18 px slide that setPanelColor
                    // takes back to 0 in three frames.
                    if (this.menuIndex > 0) {
                        this.slideOffset = 18;
                    }
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = (byte)(this.pauseItems.length - 1);
                    }
                }
                else if (KeyMask.isPressed(14) || KeyMask.isPressed(7) || KeyMask.isPressed(12) || KeyMask.isPressed(9)) {
                    if (this.menuIndex < 4) {
                        this.slideOffset = -18;
                    }
                    ++this.menuIndex;
                    if (this.menuIndex > this.pauseItems.length - 1) {
                        this.menuIndex = 0;
                    }
                }
                else if ((KeyMask.isPressed(15) || KeyMask.isPressed(6) || KeyMask.isPressed(16)) && GameCanvas.fadeOffset >= 120) {
                    // Menu actions work only once the panels are fully closed. Resume reopens
                    // them, "Main Menu" and "Exit" ask for confirmation first, and the Sound entry
                    // toggles at once.
                    if (this.menuIndex == 0) {
                        this.fadeIn = false;
                        this.paused = 0;
                        playSound(0);
                    }
                    else if (this.menuIndex == 1) {
                        this.pendingAction = 1;
                    }
                    else if (this.menuIndex == 2) {
                        this.toggleSound();
                    }
                    else {
                        this.pendingAction = 2;
                    }
                }
                // Keys are cleared after every paused-menu check because the timer does not clear
                // them on the game screen.
                KeyMask.keyState = 0;
            }
        }
        else if (GameCanvas.frameCounter > 40) {
            // Records and saves the final score, then slides to the menu from offset 150, so the
            // switch comes after 6 ticks. pendingAction 3 keeps the round screen drawn with a
            // loading dialog until then.
            GameCanvas.transition = 1;
            this.scoreClient.pendingScore = GameCanvas.score;
            this.scoreClient.saveState(GameCanvas.score, this.scoreRows);
            this.pendingAction = 3;
            this.startTransition(12);
            this.transitionOffset = 150;
        }
        this.repaint();
    }
}
