/*
 * Runs a rhythm dance game on a fixed 176 by 220 canvas as one screen-state machine. The integer
 * state picks which screen run updates and paint draws. The key callbacks only record input, and
 * the game thread acts on it once per frame. Each frame it handles the pending key, advances the
 * current screen, paints into the off-screen buffer, flushes it, starts or stops the MIDI player,
 * then sleeps out a 50 ms frame. Gameplay comes from the Board created in initResources, while
 * this class draws the menus, curtain, decorations and result table. Two record stores hold
 * five-entry tables of best scores and best combos, reloaded in sorted order through compare after
 * every write.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Serves both as the game canvas and as the RecordComparator used when reading score records, so
 * the order of the score tables is set by compare below.
 */
public final class DanceCanvas extends GameCanvas implements Runnable, RecordComparator {

    /**
     * Owning MIDlet; run calls its destroyApp once the loop ends.
     */
    private GameMidlet midlet;
    /**
     * Loop flag for run. It is cleared by YES on the exit screen or by the right soft key on
     * screen 50, and the thread then stops the music and shuts down.
     */
    public boolean running;
    private Thread gameThread;
    /**
     * Screen code: -2 sound question, -1 splash, 0 main menu, 1 pause menu, 2 sounds, 3 a two-row
     * menu, 4 game level, 5 high scores, 10 help, 11 about, 12 name entry, 20 playing, 21 round
     * summary, 22 quit confirm, 23 exit confirm, 30 resume notice, 50 expired. Codes 0 to 5 also
     * index menuItems.
     */
    public int state;
    /**
     * introFrame indexes splashImages during the splash. The soft key positions are pixels, and
     * softKeyY is fixed from the bold font height at construction.
     */
    private int softKeyLeftX, softKeyRightX, softKeyY, introFrame;
    private Image[] splashImages;
    /**
     * Time of the last splash image change, compared against 2000 ms in run.
     */
    private long lastTickTime;

    private int lastKeyCode;
    /**
     * Volatile because keyPressed writes it on the event thread and run reads it on the game
     * thread. run clears it after acting on lastKeyCode, so a second press inside one frame
     * replaces the first and only the later key is handled.
     */
    private volatile boolean keyPending;

    private static Font titleFont;
    /**
     * Set by drawWrappedText during paint and read by the DOWN handler in run, so the scroll limit
     * follows the page size of the last painted frame.
     */
    private static int linesPerPage;
    /**
     * Number of lines wrapText produced for the text of the current popup or prompt.
     */
    private static int lineCount;
    /**
     * Output buffer of wrapText, reallocated with 150 slots on every call and read by
     * drawWrappedText.
     */
    private static String[] wrappedLines;
    /**
     * Every applyFont call overwrites charWidth and lineHeight, so each layout step uses whichever
     * font was applied last. scrollOffset is the index of the first wrapped line on the page.
     */
    private static int charWidth, lineHeight, scrollOffset;
    // The following variables are related to Menu
    private boolean showScores = false;
    /**
     * On the high score screen these pick which table is shown. With both false, only the two
     * choices are listed.
     */
    private boolean showCombos = false;
    private int selectionIndex = 0;
    /**
     * One row per menu screen, indexed by state 0 to 5. resetMenu and drawMenu read
     * menuItems[state], so they may only run while state is in that range.
     */
    private String[][] menuItems = {
        {"PLAY GAME", "GAME OPTIONS", "HIGH SCORES", "SOUNDS", "HELP", "ABOUT", "EXIT"},
        {"RESUME", "SOUNDS", "QUIT"},
        {"OFF", "LOW", "MEDIUM", "HIGH"},
        {"PLAY GAME", "GAME LEVEL"},
        {"SLOWEST", "SLOW", "MEDIUM", "FAST", "FASTEST"},
        {"MAX SCORES", "MAX COMBOS"}
    };
    /**
     * '~' forces a line break in wrapText. A '~' that directly follows another one adds no blank
     * line, because wrapText skips it when its line counter is 1.
     */
    private String helpText =
            "Description: ~ Are you eagerly waiting to dance with Aishwarya in Zor ka Jhatka - Action Replayy? Then here you can dance with her!~"
            + "Build you hand-eye coordination as this Aishwarya dances for your pleasure.~"
            + "~HOW TO PLAY ~ "
            + "Try to press the direction or the Number key when the corresponding arrows overlaps perfectly."
            + "~~~~";
    private String aboutText =
            "Action Replayy"
            + "  ~"
            + "Zor Ka Jhatka~"
            + " Version 1.0~"
            + "\u00a9 2010 Bluefield Media Inc~"
            + "All Rights Reserved~"
            + "Publisher : Bluefield Media~"
            + "Co-Publisher : Tinpot Mobile~"
            + "Developed By : Lantern Studio~"
            + "Build on: 20-10-2010~"
            + "~~~";
    /**
     * Each prompt is wrapped by wrapText when its screen opens, then drawn by the branch of paint
     * shared by screens -2, 22 and 23.
     */
    private String quitPrompt = "ARE YOU SURE YOU WANT TO QUIT THE GAME?";
    private String exitPrompt = "ARE YOU SURE YOU WANT TO EXIT THE GAME?";
    private String soundPrompt = "DO YOU WANT SOUND IN THE GAME?";
    /**
     * resetMenu computes itemCount and menuTop from menuItems[state]. selectedItem is the
     * highlighted row, and it also serves as the level choice on screen 4 and the sound choice on
     * screen 2.
     */
    private int itemCount, menuTop, selectedItem;
    /**
     * The score tables hold five entries, highest first, once loadScores has run. Index 4 is the
     * lowest and is the slot a new entry overwrites.
     */
    private String[] highScoreNames;
    private int[] highScores;
    private String[] comboNames;
    private int[] comboScores;
    /**
     * Opened in the constructor. writeScores and loadScores close them, and the save methods
     * reopen them before reloading.
     */
    private RecordStore highScoreStore, comboStore;

    // The following are related to high score and name input	
    private char[] initials = {'A', 'A', 'A'};
    /**
     * Which of the three initials LEFT and RIGHT select on screen 12; it wraps from 0 to 2 and
     * back.
     */
    private byte initialIndex = 0;
    /**
     * Letters for each number key, from row 0 for key 2 to row 7 for key 9. run uses only the
     * first letter of a row when a digit is pressed on screen 12.
     */
    private char[][] keypadLetters = new char[][]{
        {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}
    };
    // The following are image variables	
    private Image arrowsImage, tileImage, panelImage;
    private Image lineImageTop, lineImageBottom;
    // The following are sound Variables
    private int savedSelection;
    /**
     * Holds a single player, replaced by switchMusic, and index 0 is the only one started. The
     * savedSelection field above is the sound setting: 0 means music off, and 1 to 3 match the
     * LOW, MEDIUM and HIGH rows of the sounds menu.
     */
    private Player[] musicPlayers;
    /**
     * Tracks picked through nextRandom. switchMusic retries until it draws an index other than the
     * last, so it needs at least two entries to finish.
     */
    private String[] musicFiles = {"/baladi.mid", "/baladi.mid", "/baladi.mid"};
    /**
     * Index of the last started player, or -1 before any has started; stopMusic does nothing while
     * it is -1.
     */
    private int playingPlayer;
    /**
     * resumedFromPause decides where the back key of the sounds screen goes: 1 returns to the
     * pause menu and 0 to the main menu. savedState is the screen that hideNotify replaced with
     * the resume notice.
     */
    private int resumedFromPause, savedState;
    /**
     * Animated markers that drawMenu places beside the highlighted row, stepped every frame by run
     * on screens 0 to 5. drawText also uses selectorLeft's y to decide which text row blinks.
     */
    private Sprite selectorLeft, selectorRight;
    /**
     * Position of each of the 15 glitter images, updated by updateGlitter while the combo is above
     * 80.
     */
    private int[] glitterX;
    private int[] glitterY;
    private Image[] glitterImages;
    /**
     * Used to place decorations; the music choice uses the separate nextRandom generator.
     */
    private Random random;
    // The following are background images variables	
    private Image backgroundImage, curtainImage, dancerImage;
    // The following are sprite variables	
    private Sprite[] floorSprites;
    private Sprite dancerSprite;
    private Sprite[] starSprites;
    private Sprite[] pillarSprites;
    private Sprite discoSprite;
    private Sprite curtainSprite;
    /**
     * slideOffset is how far each curtain half has moved out, from 0 (closed) to 88 (open).
     * litPillars counts the pillar lights drawn, growing to four while the combo stays above 15.
     */
    private int starCount = 5,  slideOffset = 0,  litPillars = 0;
    public int currentRating;
    /**
     * The code of each rating, which Board.judge puts in currentRating.
     */
    public static int ratingPerfect = 1, ratingMissed = 2, ratingGood = 3, ratingOkay = 4, ratingGreat = 5;
    /**
     * Turns true once the splash has painted, so the sound question shown before the splash is
     * drawn without the background image.
     */
    private boolean splashShown = false;
    /**
     * Length of nameChars; a stored name is padded with spaces to this length.
     */
    private static int maxNameLength = 6;  // variables for the names
    /**
     * Gates the multi-tap input in keyReleased. It is set when the name screen opens.
     */
    private boolean enteringName;
    private char[] nameChars = {' ', ' ', ' ', ' ', ' ', ' '};
    /**
     * nameCursor is the next free slot in nameChars. repeatCount counts extra presses of the same
     * digit, and lastDigit is the key being cycled, or -1 when none is.
     */
    private int nameCursor = 0,  repeatCount,  lastDigit = -1;
    /**
     * A repeated digit cycles the current letter only if it arrives before keyDeadline, which is
     * set keyTimeout (1000 ms) after each digit.
     */
    private long keyDeadline;
    private static long keyTimeout = 1000;
    /**
     * volumeLevel 1 to 3 is scaled by 30 in setVolume. lastMusicIndex lets switchMusic avoid
     * repeating a track.
     */
    private int lastMusicIndex,  volumeLevel;
    private VolumeControl volumeControl;
    private LayerManager layerManager;
    private Board scoreKeeper;
    /**
     * keyStatesNow and keyStatesPrev are the getKeyStates bits of this game frame and the previous
     * one, read by isKeyDown. frameCounter counts game frames and paces the animations. animTick
     * drives the menu text blink, and blinkColor holds its current color.
     */
    private int keyStatesNow,  keyStatesPrev,  frameCounter,  animTick = 0,  blinkColor = 0x00ff48;

    /**
     * loadImages creates boldFont and plainFont, and applyFont reads them, so applyFont cannot run
     * before loadImages(1).
     */
    private Font comboFont, boldFont, plainFont;
    /**
     * Speed level 1 to 5, chosen on screen 4; restartRound passes it to setSpeedLevel before each
     * round.
     */
    private int gameLevel;

    /**
     * Builds every resource up front and leaves the canvas on the sound question screen.
     * loadImages(1) has to come before applyFont(0) because it creates the fonts that applyFont
     * measures.
     */
    public DanceCanvas(GameMidlet midlet) {
        super(false);
        this.midlet = midlet;
        //Initialising the canvas	
        this.random = new Random();
        // setFullScreenMode will make the canvas take up the full screen area
        this.setFullScreenMode(true);
        //  creates a new image array of size 3 for the splash images
        splashImages = new Image[3];
        //  loads the splash images to be shown at initial state
        this.loadImages(1);
        //  sets the basic font
        applyFont(0);
        // sets the positions of the soft key labels
        softKeyY = 220 - lineHeight - 3;
        softKeyLeftX = 3;
        softKeyRightX = 170;
        // Seeds nextRandom from the clock, so the first track that startMusic picks below depends
        // on launch time.
        randomSeed = (int) System.currentTimeMillis();
        // gameLevel is still 0 here and is set to 1 only at the end of the constructor.
        // setSpeedLevel therefore just resets energy now, and restartRound applies the real level
        // before each round.
        this.initResources();
        highScoreNames = new String[5];
        highScores = new int[5];
        comboNames = new String[5];
        comboScores = new int[5];

        // Both stores are created if absent. If opening fails, loadScores in finally still runs
        // and catches its own failure. The tables then keep zero scores and null names, which the
        // score screens skip because they draw only entries above zero.
        try {
            highScoreStore = RecordStore.openRecordStore("HighScoreSnake", true);
            comboStore = RecordStore.openRecordStore("HighCombosSnake", true);
        } catch (RecordStoreNotFoundException rsnfex) {
        } catch (RecordStoreException rse) {
            System.out.println("Record Store Exception " + rse);
        } finally {
            loadScores("HighScoreSnake", highScoreNames, highScores, highScoreStore);
            loadScores("HighCombosSnake", comboNames, comboScores, comboStore);
        }
        // The sound prompt is wrapped here because state -2 is painted from wrappedLines before
        // any menu action has filled it.
        lineCount = wrapText(soundPrompt, 166, 1);
        scrollOffset = 0;
        //  Sets the state. This is for the splash images
        state = -2;
        // This function plays music in the game
        startMusic();
        gameLevel = 1;
    }

    // This will start the thread of the main game
    public final void start() {
        // running must be true before gameThread.start(), or the loop in run would exit at once.
        gameThread = new Thread(this);
        running = true;
        gameThread.start();
    }

    // Implementing the run method of the Runnable Interface
    public final void run() {

        // One pass per frame acts on at most one pending key, updates the current screen,
        // repaints, manages music, then sleeps so that a pass lasts at least 50 ms, about 20
        // frames per second. Once running is false, the loop stops the music, destroys the MIDlet
        // and frees images.
        Graphics g = this.getGraphics();
        long thisTime;
        int timeTaken;
        try {
            while (running) {
                thisTime = System.currentTimeMillis();
                // If any key is pending
                if (keyPending) {
                    // The left soft key always goes to selectAction. That is how YES is answered
                    // on screens -2, 22 and 23, where FIRE is ignored.
                    if (lastKeyCode == -6) { // left soft key
                        selectAction();
                    } else if (lastKeyCode == -7) { // right soft key
                        // The right soft key acts as back, NO, PAUSE or CONTINUE depending on the
                        // screen; screens not listed ignore it.
                        if (state == 10 || state == 11) {
                            state = 0;
                            this.resetMenu();
                        } else if (state == 20) {
                            state = 1;
                            this.resetMenu();
                        } else if (state == 12 && nameCursor > 0) {
                            resumedFromPause = 1;
                            if (qualifiesHighScore(scoreKeeper.getScore())) {
                                saveHighScore(scoreKeeper.getScore());
                            }
                            if (qualifiesCombo(scoreKeeper.getBestCombo())) {
                                saveComboScore(scoreKeeper.getBestCombo());
                            }
                            state = 5;
                            showScores = false;
                            showCombos = false;
                            this.resetMenu();
                        } else if (state == 5) {
                            state = 0;
                            showScores = false;
                            showCombos = false;
                            this.resetMenu();
                        } else if (state == 50) {
                            running = false;
                        } else if (state == 22) {
                            state = 1;
                            this.resetMenu();
                        } else if (state == 23 || state == 3) {
                            state = 0;
                            this.resetMenu();
                        } else if (state == -2) {
                            savedSelection = 0;
                            state = -1;
                            introFrame = 0;
                            lastTickTime = System.currentTimeMillis();
                        } else if (state == 2) {
                            // Back from the sounds screen returns to wherever it was opened from.
                            if (resumedFromPause == 1) {
                                state = 1;
                                this.resetMenu();
                            } else {
                                state = 0;
                                this.resetMenu();
                            }
                        } else if (state == 21) {
                            // CONTINUE on the summary loads a new track, then asks for a name if
                            // either table would take the result. nameChars is blanked so the new
                            // name starts empty.
                            switchMusic();
                            if (qualifiesHighScore(scoreKeeper.getScore()) || qualifiesCombo(scoreKeeper.getBestCombo())) {
                                initialIndex = 0;
                                state = 12;
                                for (int i = maxNameLength - 1; i >= 0; i--) {
                                    nameChars[i] = ' ';
                                }
                                nameCursor = 0;
                                enteringName = true;
                            } else {
                                state = 5;
                                showScores = false;
                                showCombos = false;
                                this.resetMenu();
                            }
                        } else if (state == 4) {
                            // Leaving the level screen commits the highlighted row, so the five
                            // speed rows give levels 1 to 5.
                            gameLevel = selectedItem + 1;
                            state = 0;
                            this.resetMenu();
                        }
                    } else if (state == 12 && lastKeyCode >= Canvas.KEY_NUM2 && lastKeyCode <= Canvas.KEY_NUM9) {
                        initials[initialIndex] = keypadLetters[lastKeyCode - Canvas.KEY_NUM2][0];
                    } else if (state != 20) {
                        switch (getGameAction(lastKeyCode)) {
                            case Canvas.LEFT: {
                                if (state == 12) {
                                    initialIndex--;
                                    if (initialIndex < 0) {
                                        initialIndex = 2;
                                    }
                                }
                            }
                            break;
                            case Canvas.RIGHT: {
                                if (state == 12) {
                                    initialIndex++;
                                    if (initialIndex > 2) {
                                        initialIndex = 0;
                                    }
                                }
                            }
                            break;

                            case Canvas.UP: {
                                // UP wraps from the first row to the last. On the sounds screen
                                // each move applies the highlighted row at once: row 0 turns music
                                // off, and rows 1 to 3 also set the volume.
                                if (state >= 0 && state <= 5) {
                                    if (selectedItem <= 0) {
                                        selectedItem = itemCount - 1;
                                    } else {
                                        selectedItem--;
                                    }
                                    if (state == 2) {
                                        savedSelection = selectedItem;
                                        if (savedSelection >= 1) {
                                            volumeLevel = savedSelection;
                                            this.setVolume(0);
                                        }
                                    }
                                }
                                if (state == 10 || state == 11) {
                                    if (scrollOffset > 0) {
                                        scrollOffset--;
                                    }
                                }
                                // Initials cycle backwards through the alphabet, wrapping from A
                                // to Z.
                                if (state == 12) {
                                    if (initials[initialIndex] == 'A') {
                                        initials[initialIndex] = 'Z';
                                    } else {
                                        initials[initialIndex] = (char) (initials[initialIndex] - 1);
                                    }
                                }
                            }
                            break;

                            case Canvas.DOWN: {
                                if (state >= 0 && state <= 5) {
                                    if (selectedItem >= itemCount - 1) {
                                        selectedItem = 0;
                                    } else {
                                        selectedItem++;
                                    }
                                    if (state == 2) {
                                        savedSelection = selectedItem;
                                        if (savedSelection >= 1) {
                                            volumeLevel = savedSelection;
                                            this.setVolume(0);
                                        }
                                    }
                                }
                                if (state == 10 || state == 11) {
                                    // Scrolling stops once the last wrapped line is on the page,
                                    // using linesPerPage from the last paint; for example 12 lines
                                    // at 7 per page allow offsets 0 to 5.
                                    if (scrollOffset + linesPerPage < lineCount) {
                                        scrollOffset++;
                                    }
                                }
                                if (state == 12) {
                                    if (initials[initialIndex] == 'Z') {
                                        initials[initialIndex] = 'A';
                                    } else {
                                        initials[initialIndex] = (char) (initials[initialIndex] + 1);
                                    }
                                }
                            }
                            break;
                            case Canvas.FIRE: {
                                // FIRE does nothing on these screens, so a confirmation needs the
                                // soft keys.
                                if (state == 20 || state == 12 || state == 22 || state == 23 || state == -2) {
                                } else {
                                    selectAction();
                                }
                            }
                            break;
                        }
                    }
                    // Cleared only after the key is handled, so at most one key is acted on per
                    // frame.
                    keyPending = false;
                }
                //Handling the following states	
                switch (state) {
                    // Each splash image stays for about 2000 ms. After the third, the main menu
                    // opens and the first image is released, while splashImages[2] is kept because
                    // it is the menu background.
                    case -1: {
                        if ((System.currentTimeMillis() - lastTickTime) > 2000) {
                            introFrame++;
                            if (introFrame >= 3) {
                                state = 0;
                                this.resetMenu();
                                this.unloadImages(1);
                            }
                            lastTickTime = System.currentTimeMillis();
                        }
                    }
                    break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    // The selector sprites animate only on menu screens.
                    case 5: {
                        selectorLeft.nextFrame();
                        selectorRight.nextFrame();
                    }
                    break;
                    case 20: {
                        // The round ends when the board reports no remaining notes after at least
                        // one spawn. The previous key state is saved before reading the new one so
                        // that isKeyDown can detect fresh presses.
                        boolean anyChance = ((scoreKeeper.getTotalNotes() != 0) || (scoreKeeper.getSpawnCount() == 0));
                        //If there is no chance
                        if (!anyChance) {
                            // Switches to the summary; its paint closes the curtain before the
                            // scores appear.
                            state = 21;
                        } else {
                            // Updating the frame counter
                            frameCounter++;
                            // Getting the previous key states
                            keyStatesPrev = keyStatesNow;
                            // Getting the current key state
                            keyStatesNow = this.getKeyStates();
                            // Updating the board
                            scoreKeeper.update();
                        }
                    }
                    break;
                }
                this.paint(g);
                this.flushGraphics();
                // Music plays only while the canvas is shown, sound is on, and the game or summary
                // screen is active; otherwise a started player is stopped. The player is
                // prefetched again if stopping left it below PREFETCHED.
                if (this.isShown()) {
                    if (savedSelection >= 1) {
                        if ((state == 20 || state == 21)) {
                            if (musicPlayers[0].getState() != Player.STARTED) {
                                if (playingPlayer != -1 && playingPlayer != 0) {
                                    this.stopMusic();
                                }
                                try {
                                    if (musicPlayers[0].getState() != Player.PREFETCHED) {
                                        musicPlayers[0].prefetch();
                                    }
                                    musicPlayers[0].start();
                                    playingPlayer = 0;
                                } catch (Exception e) {
                                    System.out.println(" Play sound exception " + e.getMessage());
                                }
                            }
                        } else {
                            if (musicPlayers[0].getState() == Player.STARTED) {
                                this.stopMusic();
                            }
                        }
                    }
                }//isShown()
                // With sound off, a player that has been started at least once is stopped, even
                // while the canvas is hidden.
                if ((savedSelection == 0) && (playingPlayer != -1)) {
                    if (musicPlayers[0].getState() == Player.STARTED) {
                        this.stopMusic();
                    }
                }
                // This code is for the thread sleep
                if ((timeTaken = (int) (System.currentTimeMillis() - thisTime)) <= 50) {// 50 ms per frame
                    int diff = 50 - timeTaken;
                    try {
                        Thread.sleep(diff);
                    } catch (Exception e) {
                        System.out.println(" Thread Sleep Problem" + e.getMessage());
                    }
                }
            }
            // Shutdown order: silence the player, let the MIDlet exit, then release images.
            this.stopMusic();
            midlet.destroyApp(true);
            this.unloadImages(2);
        } catch (Exception e) {
            System.out.println(" Exception in the main thread " + e.getMessage());
        }
    }

    //This method Draws the state of the game
    public final void paint(Graphics g) {
        // Clears the whole 176 by 220 area every frame, then draws the screen for the current
        // state, leaving other states blank. paint also changes animTick, slideOffset and
        // splashShown, so the blink rate and curtain speed depend on how often it runs; run calls
        // it once per frame.
        g.setColor(0x03146a);
        g.fillRect(0, 0, 176, 220);
        switch (state) {
            case -1: { // case of introduction
                splashShown = true;
                g.drawImage(splashImages[introFrame], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
            case 0: // game menu
            case 1:
            case 2:
            case 3:
            case 4: {
                // animTick advances only on menu screens, so the blink pauses elsewhere.
                ++animTick;
                g.drawImage(splashImages[2], 0, 0, Graphics.LEFT | Graphics.TOP);
                drawMenu(g);
            }
            break;
            case 5: { // high score screen
                g.drawImage(splashImages[2], 0, 0, Graphics.LEFT | Graphics.TOP);
                drawMenu(g);
                if (showScores) {
                    applyFont(1);
                    for (int sc = 0; sc < 5; sc++) {
                        if (highScores[sc] > 0) {
                            // Names are right-aligned at x 78 and scores left-aligned at x 118,
                            // one row every lineHeight + 2 pixels, and zero-score slots are
                            // skipped.
                            drawText(g, ("" + highScoreNames[sc]), 78, (65 + lineHeight * 3 - 6) + (sc * (lineHeight + 2)), Graphics.RIGHT | Graphics.TOP, 1, false);
                            drawText(g, ("" + highScores[sc]), 118, (65 + lineHeight * 3 - 6) + (sc * (lineHeight + 2)), Graphics.LEFT | Graphics.TOP, 1, false);
                        }
                    }
                } else if (showCombos) {
                    drawComboTable(g);
                }
                drawSoftKeys(g, "SELECT", "BACK");
            }
            break;
            case -2: // sound question screen
            case 10: // Help popup screen
            case 11:
            case 22: // quit screen
            case 23: { // exit screen
                applyFont(1);
                if (splashShown) {
                    g.drawImage(splashImages[2], 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                if (state == 10 || state == 11) {
                    String title = "";
                    if (state == 10) {
                        // Setting animTick to 18 makes drawText choose the second blink color on
                        // every frame (18 % 10 is not 0, 18 % 18 is), so popup text does not
                        // blink.
                        animTick = 18;
                        title = "HELP";
                    }
                    if (state == 11) {
                        animTick = 18;
                        title = "ABOUT";
                    }
                    g.translate(5, 0);
                    applyFont(0);
                    drawText(g, title, 88, 95, Graphics.HCENTER | Graphics.TOP, 0, true);
                    applyFont(1);
                    // The body starts one line below y 110 and may use the space above the soft
                    // keys. drawWrappedText turns that height into linesPerPage.
                    drawWrappedText(g, 88, (110 + lineHeight), Graphics.HCENTER | Graphics.TOP, 1, 0, (220 - (100 + lineHeight + 3)));
                    g.translate(-5, 0);
                    drawSoftKeys(g, null, "BACK");
                } else {
                    g.translate(5, 0);
                    drawWrappedText(g, 88, (110 - lineHeight), Graphics.HCENTER | Graphics.TOP, 1, 0, (220 - (85 + lineHeight + 3)));
                    g.translate(-5, 0);
                    drawSoftKeys(g, "YES", "NO");
                }
                if (scrollOffset > 0) {
                    // The clip shows only the right half of arrowsImage, left of center, when
                    // lines are hidden above. The next block shows only its left half, right of
                    // center, when lines remain below.
                    g.setClip(83 - (arrowsImage.getWidth() / 2), (220 - arrowsImage.getHeight()), arrowsImage.getWidth() / 2, arrowsImage.getHeight());
                    g.drawImage(arrowsImage, 83, (220 - arrowsImage.getHeight()), Graphics.RIGHT | Graphics.TOP);
                }
                if (scrollOffset + linesPerPage < lineCount) {
                    g.setClip(93, (220 - arrowsImage.getHeight()), arrowsImage.getWidth() / 2, arrowsImage.getHeight());
                    g.drawImage(arrowsImage, 93, (220 - arrowsImage.getHeight()), Graphics.LEFT | Graphics.TOP);
                }
                // Restores the full clip so later drawing is not cut to the arrow area.
                g.setClip(0, 0, 176, 220);
            }
            break;
            case 12: { //Text box letter screen
                g.drawImage(splashImages[2], 0, 0, Graphics.LEFT | Graphics.TOP);
                //Drawing the title
                applyFont(0);
                drawText(g, "ENTER NAME ", 88, (110 - 3 * lineHeight), Graphics.HCENTER | Graphics.TOP, 0, true);
                applyFont(1);
                drawText(g, new String(nameChars), 88, (110 - lineHeight / 2), Graphics.HCENTER | Graphics.TOP, 1, false);
                //Drawing the cursor
                drawText(g, "_", (88 + (3 * nameCursor)), ((110 - lineHeight / 2) + 3), Graphics.HCENTER | Graphics.TOP, 1, false);
                g.setClip(0, 0, 176, 220);
                if (nameCursor > 0) {
                    drawSoftKeys(g, "CLEAR", "NEXT");
                }
            }
            break;
            case 20: { //Game Screen
                //We need to implement the slide effect that the curtain opens.
                if (slideOffset == 88) {
                    drawGameScreen(g);
                } else { //The curtains would overlap on top of gamescreen
                    //We would still be sliding the curtain.
                    ++slideOffset;
                    slideOffset++;
                    drawGameScreen(g);
                    drawCurtain(g);
                }
            }
            break;
            case 21: {
                // On the summary the curtain closes one pixel per frame, 88 frames, before the
                // score table and CONTINUE appear.
                if (slideOffset == 0) {
                    drawGameScreen(g);
                    drawCurtain(g);
                    drawScoreScreen(g);
                    drawSoftKeys(g, null, "CONTINUE");
                } else {
                    --slideOffset;
                    drawGameScreen(g);
                    drawCurtain(g);
                }
            }
            break;
            case 30: { // hide Notify paint case
                applyFont(1);
                g.drawImage(splashImages[2], 0, 0, Graphics.LEFT | Graphics.TOP);
                drawText(g, "PRESS SELECT TO", 88, (110 - lineHeight), Graphics.HCENTER | Graphics.TOP, 1, false);
                drawText(g, "CONTINUE GAME", 88, (110 + lineHeight + 2), Graphics.HCENTER | Graphics.TOP, 1, false);
                drawSoftKeys(g, "SELECT", null);
            }
            break;
            case 50: { // game expired case
                drawText(g, "GAME EXPIRED", 88, 110, Graphics.HCENTER | Graphics.TOP, 0, false);
                drawSoftKeys(g, null, "EXIT");
            }
            break;
            default:
                break;
        }
    }

    /**
     * Runs on the event thread and only records the key, so every state change happens on the game
     * thread in run.
     */
    protected final void keyPressed(int keycode) {
        lastKeyCode = keycode;
        keyPending = true;
    }

    /**
     * Multi-tap name entry, handled on key release. A digit pressed again within keyTimeout
     * replaces the last character with the next one in that key's cycle; otherwise it appends the
     * key's first letter. Example: pressing 2 five times quickly gives A, B, C, '2', then A again.
     */
    protected final void keyReleased(int keyCode) {
        if (state != 20 && enteringName == true) {
            // Codes 49 to 57 are the digits 1 to 9.
            if ((keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9)) //check for number keys 1 to 9
            {
                // A repeat needs the same digit, an open window and an existing character to
                // replace.
                if ((lastDigit == keyCode) && (System.currentTimeMillis() < keyDeadline) && (nameCursor > 0)) {
                    nameCursor--;
                    repeatCount++;
                    keyDeadline = System.currentTimeMillis() + keyTimeout;
                    lastDigit = keyCode;
                    switch (keyCode) {
                        // Key 7 has four letters, P to S, so it shows the digit at repeatCount 4
                        // instead of 3. (char) keyCode is the digit itself because MIDP number key
                        // codes equal their character codes, '7' being 55.
                        case Canvas.KEY_NUM7:
                            if (repeatCount < 4) {
                                // For keys 2 to 7, keyCode + 15 + (keyCode - KEY_NUM2) * 2 is the
                                // first letter: key 2 (50) gives 65 'A', key 7 (55) gives 80 'P'.
                                nameChars[nameCursor] = (char) ((keyCode + 15 + ((keyCode - Canvas.KEY_NUM2) * 2)) + repeatCount);
                                nameCursor++;
                            } else {
                                if (repeatCount == 4) {
                                    nameChars[nameCursor] = (char) keyCode;
                                    nameCursor++;
                                } else {
                                    repeatCount = 0;
                                    nameChars[nameCursor] = (char) ((keyCode + 15 + ((keyCode - Canvas.KEY_NUM2) * 2)));
                                    nameCursor++;
                                }
                            }
                            break;
                        // The shared formula would give 'S' for key 8 (56 + 15 + 12 = 83), so its
                        // cycle T, U, V is written out.
                        case Canvas.KEY_NUM8:
                            if (repeatCount < 3) {
                                nameChars[nameCursor] = (char) (('T') + repeatCount);
                                nameCursor++;
                            } else {
                                if (repeatCount == 3) {
                                    nameChars[nameCursor] = (char) keyCode;
                                    nameCursor++;
                                } else {
                                    repeatCount = 0;
                                    nameChars[nameCursor] = 'T';
                                    nameCursor++;
                                }
                            }
                            break;
                        // Key 9 cycles W, X, Y, Z, then the digit, then back to W.
                        case Canvas.KEY_NUM9:
                            if (repeatCount < 4) {
                                nameChars[nameCursor] = (char) ('W' + repeatCount);
                                nameCursor++;
                            } else {
                                if (repeatCount == 4) {
                                    nameChars[nameCursor] = (char) keyCode;
                                    nameCursor++;
                                } else {
                                    repeatCount = 0;
                                    nameChars[nameCursor] = 'W';
                                    nameCursor++;
                                }
                            }
                            break;
                        default:
                            if (repeatCount < 3) {
                                nameChars[nameCursor] = (char) ((keyCode + 15 + ((keyCode - Canvas.KEY_NUM2) * 2)) + repeatCount);
                                nameCursor++;
                            } else {
                                if (repeatCount == 3) {
                                    nameChars[nameCursor] = (char) keyCode;
                                    nameCursor++;
                                } else {
                                    repeatCount = 0;
                                    nameChars[nameCursor] = (char) ((keyCode + 15 + ((keyCode - Canvas.KEY_NUM2) * 2)));
                                    nameCursor++;
                                }
                            }
                            break;
                    }
                } else {
                    // A new character is added only while fewer than maxNameLength (6) are typed;
                    // further new digits are ignored.
                    if (nameCursor < maxNameLength) {
                        repeatCount = 0;
                        keyDeadline = System.currentTimeMillis() + keyTimeout;
                        lastDigit = keyCode;
                        switch (keyCode) {
                            case Canvas.KEY_NUM1:
                                // Key 1 has no letters to cycle, so each press adds a new '-'.
                                lastDigit = -1;
                                nameChars[nameCursor] = '-';
                                nameCursor++;
                                break;
                            case Canvas.KEY_NUM8:
                                nameChars[nameCursor] = 'T';
                                nameCursor++;
                                break;
                            case Canvas.KEY_NUM9:
                                nameChars[nameCursor] = 'W';
                                nameCursor++;
                                break;
                            default:
                                nameChars[nameCursor] = ((char) (keyCode + 15 + ((keyCode - Canvas.KEY_NUM2) * 2)));
                                nameCursor++;
                                break;
                        }
                    }
                }
            } else {
                // Codes -6, the CLEAR soft key, and -8 remove the last character and close the
                // multi-tap window, so the next digit starts a fresh character.
                if ((keyCode == -8) || (keyCode == -6)) {
                    if (nameCursor > 0) {
                        nameCursor--;
                        nameChars[nameCursor] = ' ';
                        keyDeadline = System.currentTimeMillis();
                    }
                } else {
                    // -4 only closes the window. Code 8 ends multi-tap entry once at least one
                    // character exists.
                    if (keyCode == -4) {
                        keyDeadline = System.currentTimeMillis();
                    } else if ((keyCode == 8) && (nameCursor >= 1)) {
                        enteringName = false;
                    }
                }
            }
        }
    }

    /**
     * When shown again on the pause menu, the first row is highlighted.
     */
    protected final void showNotify() {
        if(state == 1) {
            resetMenu();
        }
    }

    /**
     * Silences music whenever the canvas is hidden. A running round drops into the pause menu. Any
     * other screen except the pause menu and the notice itself is replaced by the resume notice
     * (30).
     */
    protected final void hideNotify() {
    	//Stopping the music 
    	stopMusic();
    	//If the game is being played
    	if(state == 20) {
    		//To be put in pause mode
    		state = 1;
    		resetMenu();
    		return;
    	}
    	if((state == 30) || (state == 1)) {
    		return;
    	}
		// Otherwise hideNotify has been called from a different screen other than pause 
    	savedState = state;
		state = 30;
    }

    /**
     * Stage 1 loads the splash images, the shared menu images and the fonts. Images behind a null
     * check load only once, so a repeat call reloads only the splash images and fonts. Other
     * stages load nothing, and any failure stops loading at that point and is only logged.
     */
    private void loadImages(int stage) {
        try {
            switch (stage) {
                case 1: {
                    splashImages[0] = Image.createImage("/sflogo.png");
                    splashImages[1] = Image.createImage("/lg.png");
                    splashImages[2] = Image.createImage("/splashscreen.png");
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/background.png");
                    }
                    if (arrowsImage == null) {
                        arrowsImage = Image.createImage("/arrows.png");
                    }
                    if (tileImage == null) {
                        tileImage = Image.createImage("/a2.png");
                    }
                    if (panelImage == null) {
                        panelImage = Image.createImage("/a1.png");
                    }
                    if (selectorLeft == null) {
                        selectorLeft = new Sprite(Image.createImage("/selector.png"), 17, 15);
                    }
                    if (selectorRight == null) {
                        selectorRight = new Sprite(Image.createImage("/selector.png"), 17, 15);
                    }
                    // The line images are needed only by drawScoreScreen. Their failure is caught
                    // here so the fonts below are still created.
                    try {
                        lineImageTop = Image.createImage("/line1.png");
                        lineImageBottom = Image.createImage("/line2.png");
                    } // End of try statement	
                    catch (Exception err) {
                        System.out.println("Error opening font image");
                    } // End of catch statement

                    titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

                }
                break;
            }
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage() + " in state " + stage);
        }
    }

    /**
     * Stage 1 drops the first splash image after the intro. Any stage then asks for garbage
     * collection.
     */
    private void unloadImages(int stage) {
        try {
            switch (stage) {
                case 1: {
                    splashImages[0] = null;
                }
                break;

            }
            System.gc();
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage() + " in state " + stage);
        }
    }

    /**
     * Handles SELECT, FIRE and the left soft key for the current screen. Each handled case returns
     * at once, so the later checks never see a state set here. Main menu rows 0 to 6 are play,
     * level, scores, sounds, help, about and exit.
     */
    private void selectAction() {
        if (state == 30) {
            state = savedState;
            return;
        }
        if (state == 0) {
            switch (selectedItem) {
                case 0: {
                    // Starting a round loads a new track, resets the board at the chosen level and
                    // closes the curtains (slideOffset 0) before entering state 20.
                    switchMusic();
                    loadImages(2);
                    restartRound();
                    scoreKeeper.resetArrows();
                    state = 20;
                    slideOffset = 0;
                }
                return;
                case 1: {
                    state = 4;
                    this.resetMenu();
                    // resetMenu zeroes selectedItem, so the current level can only be highlighted
                    // after it.
                    selectedItem = gameLevel - 1;
                }
                return;

                case 2: {
                    resumedFromPause = 0;
                    state = 5;
                    this.resetMenu();
                }
                return;
                case 3: {
                    state = 2;
                    this.resetMenu();
                    resumedFromPause = 0;
                    // Highlights the current sound setting; when the setting is 1, the row for
                    // volumeLevel is highlighted instead.
                    selectedItem = savedSelection;
                    if (selectedItem == 1) {
                        selectedItem = volumeLevel;
                    }
                }
                return;
                case 4: { // Help text screen entry
                    // Help is wrapped to 166 pixels, and the popup draws it from the first line.
                    lineCount = wrapText(helpText, 166, 1);
                    scrollOffset = 0;
                    state = 10;
                }
                return;
                case 5: { // About option help screen entry
                    lineCount = wrapText(aboutText, 166, 1);
                    scrollOffset = 0;
                    state = 11;
                }
                return;
                case 6: {
                    lineCount = wrapText(exitPrompt, 166, 1);
                    scrollOffset = 0;
                    state = 23;
                }
                return;
            }
        }
        if (state == 1) {
            switch (selectedItem) {
                case 0: {
                    // Resuming returns straight to play with the board and slideOffset as they
                    // were at the pause.
                    state = 20;
                }
                return;
                case 1: {
                    state = 2;
                    this.resetMenu();
                    selectedItem = savedSelection;
                    if (selectedItem == 1) {
                        selectedItem = volumeLevel;
                    }
                    resumedFromPause = 1;
                }
                return;
                case 2: {
                    lineCount = wrapText(quitPrompt, 166, 1);
                    scrollOffset = 0;
                    state = 22;
                }
                return;
            }
        }
        if (state == 3) {
            return;
        }
        // YES on quit abandons the paused round; the next PLAY GAME resets the board.
        if (state == 22) { // for quit
            state = 0;
            this.resetMenu();
            return;
        }
        if (state == 23) { // for exit
            running = false;
            return;
        }
        if (state == -2) {
            // YES on the sound question turns sound on at the setting that startMusic's volume
            // matches.
            savedSelection = 1;
            state = -1;
            introFrame = 0;
            lastTickTime = System.currentTimeMillis();
            return;
        }
        if (state == 5) {
            // Row 0 shows the score table and row 1 the combo table.
            if (selectedItem == 0) {
                showScores = true;
                showCombos = false;
                return;
            } else if (selectedItem == 1) {
                showScores = false;
                showCombos = true;
                return;
            }
        }
    }

    /**
     * Type 0 measures the bold font and type 1 the plain one. charWidth is the width of 'B', used
     * in layout as an approximate width for every character; other types leave both values
     * unchanged.
     */
    private void applyFont(int type) {
        if (type == 0) {
            charWidth = boldFont.charWidth('B');
            lineHeight = boldFont.getHeight();
            return;
        } else if (type == 1) {
            lineHeight = plainFont.getHeight();
            charWidth = plainFont.charWidth('B');
        }
    }


    /**
     * Splits text into wrappedLines and returns the line count. Each character counts as charWidth
     * + 1 pixels. When a line reaches maxWidth it is cut after the last space or punctuation mark,
     * or before the overflowing character if there is none, and '~' forces a break. Example: with
     * charWidth 7 a line reaches 166 at 21 characters (21 * 8 = 168), so an unbroken word yields
     * 20-character lines.
     */
    private int wrapText(String text, int maxWidth, int cropped) {
        applyFont(1);
        String word = "";
        wrappedLines = new String[150];
        int size = 0,  wordPos = 0,  eachLetter = 0,  j = 0;
        int width;
        char currentChar;
        for (int i = 0; i < (text.length()); i++) {
            currentChar = text.charAt(i);
            j++;
            word = word + text.charAt(i);
            width = word.length() * (charWidth + 1);
            // These characters are the allowed break points; eachLetter remembers how many
            // characters up to and including the latest one stay on the line.
            if (currentChar == ' ' || currentChar == '.' || currentChar == '!' || currentChar == '?' || currentChar == ',' || currentChar == '-' || currentChar == '=') {
                wordPos = i;
                eachLetter = j;
            }
            // '~' ends the line without keeping itself. j is 1 only when '~' starts the text or
            // directly follows another '~', and then no empty line is stored.
            if (currentChar == '~') {
                if (j != 1) {
                    if (word.length() > 0) {
                        wrappedLines[size] = word.substring(0, word.length() - 1);
                    } else {
                        wrappedLines[size] = "";
                    }
                    size++;
                }
                word = "";
                j = 0;
                eachLetter = 0;
                wordPos = 0;
            }
            // At the end of the text the remainder becomes the last line, and the returned count
            // includes it.
            if (width >= maxWidth || (i >= text.length() - 1)) {
                if (eachLetter <= 0) {
                    if (width >= maxWidth) {
                        if (word.length() > 0) {
                            wrappedLines[size] = word.substring(0, word.length() - 1);
                        } else {
                            wrappedLines[size] = "";
                        }
                        // i-- makes the loop revisit the character that overflowed, so it begins
                        // the next line.
                        i--;
                        size++;
                        word = "";
                        j = 0;
                        eachLetter = 0;
                        wordPos = 0;
                    } else {
                        wrappedLines[size] = word.substring(0, word.length()); //put everything now
                        return (size + 1);
                    }
                } else {
                    if (width >= maxWidth) {
                        wrappedLines[size] = word.substring(0, eachLetter);
                        size++;
                        // Setting i to wordPos makes scanning restart just after the break mark
                        // once the loop increments i.
                        i = wordPos;
                        word = "";
                        j = 0;
                        eachLetter = 0;
                        wordPos = 0;
                    } else {
                        wrappedLines[size] = word.substring(0, word.length()); //put everything now
                        return (size + 1);
                    }
                }
            }
        }
        return (size);
    }

    /**
     * Draws the page of wrappedLines that starts at scrollOffset, fitting as many lines into
     * areaHeight as allow lineHeight + 1 pixels each; for example lineHeight 13 and areaHeight 104
     * give 7 lines. Each line gets four black copies offset one pixel diagonally, with a colored
     * copy on top as an outline.
     */
    private void drawWrappedText(Graphics g, int x, int y, int anchor, int font, int startLine, int areaHeight) {
        applyFont(1);
        g.setFont(plainFont);
        int lineLineHeight = lineHeight + 1;
        linesPerPage = areaHeight / (lineLineHeight);
        for (int i = scrollOffset; i < scrollOffset + linesPerPage; i++) {
            // Null slots are skipped when the page runs past the last wrapped line.
            if (wrappedLines[i] != null) {
                drawText(g, wrappedLines[i], 89, y + (i - scrollOffset) * (lineLineHeight) + 1, Graphics.HCENTER | Graphics.TOP, 1, true);
                drawText(g, wrappedLines[i], 89, y + (i - scrollOffset) * (lineLineHeight) - 1, Graphics.HCENTER | Graphics.TOP, 1, true);
                drawText(g, wrappedLines[i], 87, y + (i - scrollOffset) * (lineLineHeight) - 1, Graphics.HCENTER | Graphics.TOP, 1, true);
                drawText(g, wrappedLines[i], 87, y + (i - scrollOffset) * (lineLineHeight) + 1, Graphics.HCENTER | Graphics.TOP, 1, true);
                drawText(g, wrappedLines[i], 88, y + (i - scrollOffset) * (lineLineHeight), Graphics.HCENTER | Graphics.TOP, 1, false);
            }
        }
    }

    /**
     * Draws all 15 glitter images at the positions updateGlitter keeps.
     */
    private void drawGlitter( Graphics g) {
        for (int i = 0; i < 15; i++) {
            if (glitterImages[i] != null) {
                g.drawImage(glitterImages[i], glitterX[i], glitterY[i], Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Moves each glitter image down 4 to 18 pixels per call. Once one is lower than the screen
     * bottom plus its own height, it restarts at y -10 with a new random x. All start at y 0,
     * since initResources sets only their x.
     */
    private void updateGlitter() {
        int newY;
        for (int i = 0; i < 15; i++) {
            newY = 4 + Math.abs(random.nextInt() % 15);
            glitterY[i] = glitterY[i] + newY;
            if (glitterY[i] > (220 + glitterImages[i].getHeight())) {
                glitterY[i] = -10;
                glitterX[i] = Math.abs((random.nextInt() % 176 - glitterImages[i].getWidth()));
            }
        }
    }

    /**
     * Draws both curtain halves from one 88-pixel-wide sprite: a mirrored copy slides left from x
     * 0 and a plain copy slides right from x 88. So slideOffset 0 covers the screen and 88 moves
     * both fully off.
     */
    private void drawCurtain(Graphics g) {
        curtainSprite.setTransform(Sprite.TRANS_MIRROR);
        curtainSprite.setPosition(0 - slideOffset, 0);
        curtainSprite.paint(g);

        curtainSprite.setTransform(Sprite.TRANS_NONE);
        curtainSprite.setPosition(88 + slideOffset, 0);
        curtainSprite.paint(g);
    }

    /**
     * Type 0 draws bold text over a one-pixel black outline in a fixed color. Type 1 draws plain
     * text, black when shadowed. Otherwise text whose y lies from 2 pixels above the left selector
     * to its width below blinks, taking the first color when animTick is a multiple of 10 and the
     * second at multiples of 18 (not of 10), e.g. first at 10, 20, 30 and second at 18, 36. It
     * also calls applyFont, which changes the caller's charWidth and lineHeight.
     */
    private void drawText(Graphics g, String text, int x, int y, int anchor, int type, boolean shadowed) {
        applyFont(type);
        if (type == 0) { //Bold with outline
            g.setFont(boldFont);
            g.setColor(0x00000000);
            g.drawString(text, x + 1, y + 1, anchor);
            g.drawString(text, x + 1, y - 1, anchor);
            g.drawString(text, x - 1, y - 1, anchor);
            g.drawString(text, x - 1, y + 1, anchor);
            g.setColor(0xeffe);
        } else {
            //Plain and small
            g.setFont(plainFont);
            if (!shadowed) {
                // text on the selector's line blinks
                if (y > selectorLeft.getY() - 2 && y < (selectorLeft.getY() + selectorLeft.getWidth())) {
                    if (animTick % 10 == 0) {
                        blinkColor = 0x00ffffff;
                    } else if (animTick % 18 == 0) {
                        blinkColor = 0x0000ff48;
                    }
                    g.setColor(blinkColor);
                } else {
                    g.setColor(0x0000ff48);
                }
            } else {
                g.setColor(0x00000000);
            }
        }
        g.drawString(text, x, y, anchor);
    }

    /**
     * Centers the menu around y 110 with a 10-pixel downward shift and highlights the first row.
     * For example seven rows at lineHeight 13 give menuTop 110 - 39 + 10 = 81, so the first row is
     * drawn at 81 + 15 = 96.
     */
    private void resetMenu() {
        itemCount = menuItems[state].length;
        applyFont(1);
        menuTop = 110 - (lineHeight * (itemCount - 1)) / 2 + 10;
        selectedItem = 0;
    }

    /**
     * Draws the labels in bold in the bottom corners and skips a null label. The right label is
     * right-aligned by estimating its width as length times charWidth; for example "BACK" with
     * charWidth 7 starts at 176 - 28 - 5 = 143. It leaves the bold metrics applied.
     */
    private void drawSoftKeys(Graphics g, String softKeyLeft, String softKeyRight ) {
        applyFont(1);
        g.setFont(plainFont);
        if (softKeyLeft != null) {
            softKeyLeftX = 2;
            drawText(g, softKeyLeft, (softKeyLeftX), softKeyY + 2, Graphics.LEFT | Graphics.TOP, 0, false);
        }
        if (softKeyRight != null) {
            softKeyRightX = 176 - softKeyRight.length() * charWidth - 5;
            drawText(g, softKeyRight, (softKeyRightX), softKeyY + 2, Graphics.LEFT | Graphics.TOP, 0, false);
        }
        applyFont(0);
    }

    /**
     * Draws the rows of menuItems[state] centered at x 88, one every lineHeight + 2 pixels below
     * menuTop. The two selector sprites sit beside the highlighted row: the left one 18 pixels
     * before the estimated start of the text, the right one at its estimated end. The high score
     * screen uses its own, higher layout, and the soft key labels depend on the screen.
     */
    private void drawMenu(Graphics g) {
        int savedMenuTop = menuTop;
        applyFont(0);
        if (state == 2) { //State 2 is Sound
            drawText(g, "SOUNDS", 88, menuTop + 8, Graphics.HCENTER | Graphics.TOP, 0, true);
            // On the sounds screen, menuTop is pushed below the title for the rows and put back at
            // the end of this method, so resetMenu's value survives.
            savedMenuTop = menuTop; // items are shifted below the title for now
            menuTop = menuTop + 5 + lineHeight;
            applyFont(1);
        }
        if (state == 4) {
            drawText(g, "GAME OPTIONS", 88, menuTop, Graphics.HCENTER | Graphics.TOP, 0, true);
            applyFont(1);
        }
        if (state == 5) {
            drawText(g, "HIGH SCORE", 88, menuTop + (-2 * lineHeight) - 40, Graphics.HCENTER | Graphics.TOP, 0, true);
            // While a table is shown only the first row label is drawn, and the selectors stay
            // where they were last placed.
            if (showScores) {
                drawText(g, menuItems[state][0], 88, (menuTop + (-2 * lineHeight) + 8), Graphics.HCENTER | Graphics.TOP, 1, false);
            }
            for (int i = 0; i < itemCount; i++) {
                if (showScores) { // This is only for high score
                    if (i == selectedItem) {
                        selectorLeft.paint(g);
                        selectorRight.paint(g);
                    }
                } else {
                    if (i == selectedItem) {
                        // For "MAX SCORES" (10 characters) with charWidth 6, the left selector
                        // sits at x 88 - 30 - 18 = 40 and the right one at 118.
                        selectorLeft.setPosition(88 - (menuItems[state][i].length() * charWidth) / 2 - 18, (menuTop + (-2 * lineHeight) + 8) + i * (lineHeight + 2) - 2);
                        selectorRight.setPosition(88 + (menuItems[state][i].length() * charWidth) / 2, (menuTop + (-2 * lineHeight) + 8) + i * (lineHeight + 2) - 2);
                        selectorLeft.paint(g);
                        selectorRight.paint(g);
                    }
                    drawText(g, menuItems[state][i], 88, (menuTop + (-2 * lineHeight) + 8) + i * (lineHeight + 2), Graphics.HCENTER | Graphics.TOP, 1, false);
                }
            }
        } else {
            for (int i = 0; i < itemCount; i++) {
                if (i == selectedItem) {
                    selectorLeft.setPosition(88 - (menuItems[state][i].length() * charWidth) / 2 - 18, menuTop + (i + 1) * (lineHeight + 2) - 2);
                    selectorRight.setPosition(88 + (menuItems[state][i].length() * charWidth) / 2, menuTop + (i + 1) * (lineHeight + 2) - 2);
                    selectorLeft.paint(g);
                    selectorRight.paint(g);
                }
                // Four black copies one pixel off diagonally, then the colored text on top, form
                // the outline.
                drawText(g, menuItems[state][i], 87, menuTop + (i + 1) * (lineHeight + 2) - 1, Graphics.HCENTER | Graphics.TOP, 1, true);
                drawText(g, menuItems[state][i], 87, menuTop + (i + 1) * (lineHeight + 2) + 1, Graphics.HCENTER | Graphics.TOP, 1, true);
                drawText(g, menuItems[state][i], 89, menuTop + (i + 1) * (lineHeight + 2) - 1, Graphics.HCENTER | Graphics.TOP, 1, true);
                drawText(g, menuItems[state][i], 89, menuTop + (i + 1) * (lineHeight + 2) + 1, Graphics.HCENTER | Graphics.TOP, 1, true);
                drawText(g, menuItems[state][i], 88, menuTop + (i + 1) * (lineHeight + 2), Graphics.HCENTER | Graphics.TOP, 1, false);
            }
        }
        if (state == 0 || state == 1) {
            drawSoftKeys(g,"SELECT", null);
        } else if (state == 3) {
            drawSoftKeys(g, "SELECT", "BACK");
        } else {
            drawSoftKeys(g, null, "BACK");
        }
        if (state == 2) {
            menuTop = savedMenuTop;
        }
    }

    /**
     * Fills the arrays from a store. An empty store is seeded with five "XXX" entries of score 0.
     * Otherwise records are read in ascending score order through compare and stored from index 4
     * down, so index 0 ends up with the highest. The store is closed afterwards on both paths, and
     * any failure is only logged.
     */
    private void loadScores(String recordName, String[] scoreEntries, int[] highScores, RecordStore theRecords) {
        try {
            if (theRecords.getNumRecords() == 0) {
                writeScores(true, recordName, scoreEntries, highScores, theRecords);
            } else {
                RecordEnumeration rEnum = theRecords.enumerateRecords(null, this, false);
                int i = 4;
                while (rEnum.hasNextElement()) {
                    byte[] rData = rEnum.nextRecord();
                    DataInputStream istream = new DataInputStream(new ByteArrayInputStream(rData, 0, rData.length));
                    highScores[i] = istream.readInt();
                    scoreEntries[i] = istream.readUTF();
                    istream.close();
                    i--;
                }
                theRecords.closeRecordStore();
            }

        } catch (Exception err) {
            System.out.println("Record Store problem " + err);
        }
    }

    /**
     * With resetting true, it overwrites both arrays with defaults and writes them to the already
     * open store. With false, it deletes and recreates the store, so the five records mirror the
     * arrays in index order. Each record holds an int score followed by a UTF name, the layout
     * that loadScores and compare read.
     */
    private static void writeScores(boolean resetting, String recordName, String[] scoreEntries, int[] highScores, RecordStore theRecords) {
        try {
            if (!resetting) {
                RecordStore.deleteRecordStore(recordName);
                theRecords = RecordStore.openRecordStore(recordName, true);
            }
            
            for (int i = 0; i < 5; i++) {
                if (resetting) {
                    scoreEntries[i] = "XXX";
                    highScores[i] = 0;
                }
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                DataOutputStream ds = new DataOutputStream(bas);
                ds.writeInt(highScores[i]);
                ds.writeUTF(scoreEntries[i]);
                ds.close();
                byte[] recordData = bas.toByteArray();
                theRecords.addRecord(recordData, 0, recordData.length);
            }
            theRecords.closeRecordStore();

        } catch (Exception err) {
            System.out.println("Record Store Writing exception " + err);
        }
    }

    /**
     * A score qualifies when it at least ties the lowest stored entry, so while default entries
     * remain, any score, 0 included, qualifies.
     */
    private boolean qualifiesHighScore(int score) {
        if (score >= highScores[4]) {
            return true;
        }
        return false;
    }

    /**
     * Same rule for combos, except that a combo of 0 never qualifies.
     */
    private boolean qualifiesCombo(int combo) {
        if (combo == 0) {
            return false;
        } else if (combo >= comboScores[4]) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites the lowest entry, rewrites the store and reloads it, and the sorted reload moves
     * the new entry into rank. Example: scores 90, 70, 50, 30, 10 and a new 60 are stored as 90,
     * 70, 50, 30, 60, read back ascending as 30, 50, 60, 70, 90, and refilled as 90, 70, 60, 50,
     * 30.
     */
    private void saveHighScore(int score) {
        highScores[4] = score;
        highScoreNames[4] = new String(nameChars);
        try {
            writeScores( false, "HighScoreSnake", highScoreNames, highScores, highScoreStore );

            highScoreStore = RecordStore.openRecordStore("HighScoreSnake", true);
            loadScores("HighScoreSnake", highScoreNames, highScores, highScoreStore);
        } catch (Exception err) {
            System.out.println(" Exception at record store " + err.getMessage());
        }
    }

    /**
     * Same replace, rewrite and reload cycle as saveHighScore, for the combo table.
     */
    private void saveComboScore(int combo) {
        comboScores[4] = combo;
        comboNames[4] = new String(nameChars);
        try {
            writeScores(false, "HighCombosSnake", comboNames, comboScores, comboStore);
            comboStore = RecordStore.openRecordStore("HighCombosSnake", true);
            loadScores("HighCombosSnake", comboNames, comboScores, comboStore);
        } catch (Exception err) {
            System.out.println(" Exception at record store " + err.getMessage());
        }
    }

    /**
     * Draws the nonzero combo entries, names at x 58 and values at x 118, starting at y 65 + 4 *
     * lineHeight with a row every lineHeight + 2 pixels.
     */
    private void drawComboTable(Graphics g) { //Drawing the combo table
        applyFont(1);
        for (int sc = 0; sc < 5; sc++) {
            if (comboScores[sc] > 0) {
                drawText(g, ("" + comboNames[sc]), 58, (65 + lineHeight * 4) + (sc * (lineHeight + 2)), 0, 1, false);
                drawText(g, ("" + comboScores[sc]), 118, (65 + lineHeight * 4) + (sc * (lineHeight + 2)), 0, 1, false);
            }
        }
    }

    /**
     * Orders records by their leading int score, smaller first, which gives loadScores ascending
     * order. A record too short to hold an int counts as score 0.
     */
    public final int compare(byte[] a, byte[] b) {

        // put these (a and b) byte arrays into an
        // input stream so we can read ints and longs.
        ByteArrayInputStream Abas = new ByteArrayInputStream(a);
        DataInputStream Ads = new DataInputStream(Abas);
        ByteArrayInputStream Bbas = new ByteArrayInputStream(b);
        DataInputStream Bds = new DataInputStream(Bbas);
        int oneScore = 0;
        int twoScore = 0;
        try {
            oneScore = Ads.readInt(); // assuming score is saved as an int
            twoScore = Bds.readInt();
        } catch (EOFException ex) {
            System.out.println(ex);
            ex.printStackTrace();
        } catch (IOException ex) {
            System.out.println(ex);
            ex.printStackTrace();
        }
        if (oneScore == twoScore) {
            return RecordComparator.EQUIVALENT;
        } else if (oneScore < twoScore) {
            return RecordComparator.PRECEDES;
        } else {
            return RecordComparator.FOLLOWS;
        }
    }

    /**
     * Creates one MIDI player for a randomly chosen track and prefetches it without starting; run
     * starts it when a round is on screen. playingPlayer -1 tells stopMusic that nothing has
     * played yet, and volume level 1 is applied. lastMusicIndex is recorded even if loading fails.
     */
    private void startMusic() {
        int nextMusicIndex = nextRandom(musicFiles.length);
        try {
            musicPlayers = new Player[1];
            for (int i = 0; i < 1; i++) {
                InputStream in = this.getClass().getResourceAsStream(musicFiles[nextMusicIndex]);
                musicPlayers[i] = Manager.createPlayer(in, "audio/midi");
                musicPlayers[i].realize();
                musicPlayers[i].prefetch();
            }
            playingPlayer = -1;
            volumeLevel = 1;
            setVolume(0);

        } catch (Exception e) {
            System.out.println(" Exception at loading sound " + e.getMessage());
        }
        lastMusicIndex = nextMusicIndex;
    }

    /**
     * Replaces the player with a new, prefetched one for a track other than the last, at the
     * current volume. run starts it once state 20 or 21 is active.
     */
    private void switchMusic() {
        int nextMusicIndex = nextRandom(musicFiles.length);
        // pick a track different from the last one
        while (nextMusicIndex == lastMusicIndex) {
            nextMusicIndex = nextRandom(musicFiles.length);
        }
        try {
            musicPlayers[0].stop();
            musicPlayers[0].close();
            InputStream in = this.getClass().getResourceAsStream(musicFiles[nextMusicIndex]);
            musicPlayers[0] = Manager.createPlayer(in, "audio/midi");
            musicPlayers[0].realize();
            musicPlayers[0].prefetch();
            setVolume(0);
        } catch (Exception e) {
            System.out.println(" Exception in reinitialising sounds " + e.getMessage());
        }
        lastMusicIndex = nextMusicIndex;
    }

    /**
     * Sets the player level to volumeLevel * 30 on VolumeControl's 0 to 100 scale: 30, 60 or 90
     * for LOW, MEDIUM and HIGH. Level 0 leaves the volume as it is; muting is done by run stopping
     * the player.
     */
    private void setVolume(int playerIndex) {
        if (volumeLevel != 0) {
            volumeControl = (VolumeControl) musicPlayers[0].getControl("VolumeControl");
            volumeControl.setLevel(volumeLevel * 30);
        }
    }

    /**
     * Stops the last started player unless it is closed. playingPlayer keeps its value, so later
     * calls try again.
     */
    private void stopMusic() {
        int statusOfPlayer;
        try {
            if (playingPlayer != -1) { // -1 means no player has been started yet
                statusOfPlayer = musicPlayers[playingPlayer].getState();
                if (statusOfPlayer != Player.CLOSED) {
                    musicPlayers[playingPlayer].stop();
                }
            }
        } catch (Exception e) {
            System.out.println(" Stop sound exception " + e.getMessage());
        }
    }

    /**
     * Creates the board, sprites and decoration images once, at construction, then prepares a
     * first round. A failure is only logged and leaves the resources after it unset.
     */
    private void initResources() {
        try {
            layerManager = new LayerManager();
            scoreKeeper = new Board(this);
            this.setSpeedLevel(gameLevel);
            scoreKeeper.init();
           
            dancerImage = Image.createImage("/dancer_allsteps.png");
            dancerSprite = new Sprite(dancerImage, 78, 136);
            // The 78 by 136 dancer frame sits 10 pixels from the right edge and 35 pixels above
            // the bottom, at x 88, y 49.
            dancerSprite.setPosition(176 - dancerSprite.getWidth() - 10, 220 - dancerSprite.getHeight() - 35);

            floorSprites = new Sprite[1];
            floorSprites[0] = new Sprite(Image.createImage("/floor-light.png"), 176, 59);
            floorSprites[0].setPosition(0, 161);

            starSprites = new Sprite[ starCount ];
            Image sImg = Image.createImage("/star.png");
            for (int i = 0; i < starCount; i++) {
                starSprites[i] = new Sprite(sImg, 15, 11);
            }
            curtainImage = Image.createImage("/pinkcurtain.png");
            curtainSprite = new Sprite(curtainImage, 88, 220);
            glitterImages = new Image[15];
            glitterY = new int[15];
            glitterX = new int[15];
            frameCounter = 0;
            for (int i = 0; i < 15; i++) {
                // Each glitter gets its own image and a random x, taken from the absolute value of
                // a random remainder minus the image width.
                glitterImages[i] = Image.createImage("/glitter.png");
                glitterX[i] = Math.abs((random.nextInt() % 176 - glitterImages[i].getWidth()));
            }
            comboFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
            this.restartRound();
        } catch (Exception ex) {
            System.err.println(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Applies the current level, resets the board and snapshots the key states. The first game
     * frame copies this snapshot into keyStatesPrev, so a key already down at round start does not
     * count as a fresh press.
     */
    private void restartRound() {
        //Setting the speed level
        this.setSpeedLevel(gameLevel);
        scoreKeeper.reset();

        keyStatesPrev = 0;
        keyStatesNow = this.getKeyStates();

    }

    /**
     * Always resets energy to 100. Hold delays per level: 1 gives riseSpeed 2 and delay 12, 2
     * gives 2 and 10, 3 gives 4 and 8, 4 gives 5 and 7, 5 gives 6 and 6. Other values leave the
     * board settings unchanged.
     */
    private void setSpeedLevel(int speedLevel) {
        scoreKeeper.resetEnergy(100);
        switch (speedLevel) {
            case 1:
            case 2:// both levels use the same riseSpeed
                scoreKeeper.setRiseSpeed(2);
                scoreKeeper.setHoldDelay(14 - (speedLevel << 1));
                break;
            case 3:
                scoreKeeper.setRiseSpeed(4);
                scoreKeeper.setHoldDelay(14 - (speedLevel << 1));
                break;
            case 4:
                scoreKeeper.setRiseSpeed(5);
                // Levels 4 and 5 use larger constants, so the hold delay drops by one per level
                // rather than two.
                scoreKeeper.setHoldDelay(15 - (speedLevel << 1));
                break;
            case 5:
                scoreKeeper.setRiseSpeed(6);
                scoreKeeper.setHoldDelay(16 - (speedLevel << 1));
                break;
            default:
                break;
        }
    }
    /**
     * Shared by every caller of nextRandom, including drawGameScreen, so any call shifts the
     * tracks that switchMusic picks later.
     */
    private static int randomSeed;
    /**
     * Linear congruential step kept to 24 bits. The result uses bits 8 to 23 reduced modulo
     * upperLimit, giving 0 to upperLimit - 1 for a positive limit.
     */
    public static int nextRandom(int upperLimit) {
        randomSeed = (randomSeed * -554899859 + 11) & 0x00ffffff;
        return (randomSeed >>> 8) % upperLimit;
    }

    /**
     * Draws back to front: background, floor and dancer, combo decorations, the board, the layer
     * manager, then the soft key. On the summary (21) only the background, the layers and the soft
     * key are drawn, so the scene behind the closing curtain stays still.
     */
    private void drawGameScreen(Graphics g) {

        // Adding the background images. First the background, the floor and then the dancer
        g.drawImage(backgroundImage, 0, 0, 0);
        if (state != 21) {
            // On every fifth frame the floor advances one image and is hidden for that frame,
            // which makes it flash.
            if (frameCounter % 5 == 0) {
                floorSprites[0].nextFrame();
                floorSprites[0].setVisible(false);
            } else {
                floorSprites[0].setVisible(true);
            }
            floorSprites[0].paint(g);
            if (frameCounter % 5 == 0) {
                dancerSprite.nextFrame();
            }
            dancerSprite.paint(g);
        }
        // From a combo of 5 the decorations and a combo counter appear, and the counter's color
        // steps up at 10, 20, 30 and 40.
        if (state != 21 && scoreKeeper.combo >= 5) {
            this.drawDecorations(g);
            nextRandom(3);
            int combocolor;
            if (scoreKeeper.combo < 10) {
                combocolor = 0x888888;
            } else if (scoreKeeper.combo < 20) {
                combocolor = 0xaaaaaa;
            } else if (scoreKeeper.combo < 30) {
                combocolor = 0x00ffffff;
            } else if (scoreKeeper.combo < 40) {
                combocolor = 0x0055cc55;
            } else {
                combocolor = 0x0000ff00;
            }

            Font fnt = g.getFont();
            g.setColor(combocolor);
            g.setFont(comboFont);
            g.drawString("Combo: " + scoreKeeper.combo, 30, 110, 0);
            // Restores the previous font and sets a fixed color so drawing after this is not left
            // in the combo style.
            g.setFont(fnt);
            g.setColor(0x00ffffff);
        }
        if (state != 21) {
            scoreKeeper.paint(g);
        }
        layerManager.paint(g, 0, 0);
        if(state == 21)
            drawSoftKeys(g,null,"CONTINUE");
        else
            drawSoftKeys(g,null,"PAUSE");        
    }

    /**
     * Draws the result table over the closed curtain: the first line image at y 72 and 188, the
     * second filling the band between every 2 pixels (y 73 to 187), and rows for score, energy,
     * max combo and the five rating counts with their values in a column at x 148.
     */
    private void drawScoreScreen(Graphics g) {
        animTick = 18;
        g.drawImage(lineImageTop, 0, 188, 0);
        for (int i = 1; i < 116; i = i + 2) {
            g.drawImage(lineImageBottom, 0, i + 72, 0);
        }
        g.drawImage(lineImageTop, 0, 72, 0);

        drawText(g, "SCORE: " + scoreKeeper.getScore(), 88, 81, Graphics.HCENTER | Graphics.TOP, 1, false);
        drawText(g, " FROM " + scoreKeeper.getEnergy() + ".", 88, 97, Graphics.HCENTER | Graphics.TOP, 1, false);

        drawText(g, "MAX COMBO :", 88, 110-1, Graphics.HCENTER | Graphics.TOP, 1, false);
        drawText(g, " " + scoreKeeper.getBestCombo(), 87 + 61, 110-1, Graphics.HCENTER | Graphics.TOP, 1, false);
        
        drawText(g, "PERFECTS  :", 85, 123-1, Graphics.HCENTER | Graphics.TOP, 1, false);
        drawText(g, " " + scoreKeeper.getPerfectCount(), 87 + 61, 123-1, Graphics.HCENTER | Graphics.TOP, 1, false);
        
        drawText(g, "GREATS    :", 88, 136-1, Graphics.HCENTER | Graphics.TOP, 1, false);
        drawText(g, " " + scoreKeeper.getGreatCount(), 87 + 61, 136-1, Graphics.HCENTER | Graphics.TOP, 1, false);
        
        drawText(g, "GOODS     :", 85, 149-1, Graphics.HCENTER | Graphics.TOP, 1, false);
        drawText(g, " " + scoreKeeper.getGoodCount(), 87 + 61, 149-1, Graphics.HCENTER | Graphics.TOP, 1, false);
        
        drawText(g, "OKAYS     :", 88, 163-1, Graphics.HCENTER | Graphics.TOP, 1, false);
        drawText(g, " " + scoreKeeper.getOkayCount(), 87 + 61, 163-1, Graphics.HCENTER | Graphics.TOP, 1, false);
        
        drawText(g, "MISSES    :", 85, 176-1, Graphics.HCENTER | Graphics.TOP, 1, false);
        drawText(g, " " + scoreKeeper.getMissedCount(), 87 + 61, 176-1, Graphics.HCENTER | Graphics.TOP, 1, false);        
    }

    /**
     * Adds effects by combo thresholds: above 15 pillar lights, above 30 twinkling stars, above 50
     * a disco ball, above 80 falling glitter. Pillars are created on first use and light up one at
     * a time, and a combo of 15 or less turns them all off again.
     */
    private void drawDecorations(Graphics g) {
        int combo = scoreKeeper.combo;
        if (combo > 15) {
            if (pillarSprites == null) {
                pillarSprites = new Sprite[4];
                for (int i = 0; i < pillarSprites.length; i++) {
                    try {
                        pillarSprites[i] = new Sprite(Image.createImage("/light.png"), 13, 12);
                    } catch (Exception e) {
                        System.out.println("cannot create pillar light");
                    }
                }

                pillarSprites[0].setPosition(26 - pillarSprites[0].getWidth() / 2, 46 - pillarSprites[0].getHeight());
                pillarSprites[1].setPosition(61 - pillarSprites[0].getWidth() / 2, 46 - pillarSprites[0].getHeight());
                pillarSprites[2].setPosition(110 - pillarSprites[0].getWidth() / 2, 46 - pillarSprites[0].getHeight());
                pillarSprites[3].setPosition(146 - pillarSprites[0].getWidth() / 2, 46 - pillarSprites[0].getHeight());
            } else if (litPillars < pillarSprites.length) {
                if (frameCounter % pillarSprites.length == 0) {
                    // One more light on every fourth frame, so all four are lit within about 16
                    // frames, under a second.
                    litPillars++;
                }
            }

            for (int i = 0; i < pillarSprites.length; i++) {
                if (frameCounter % 3 == 0) {
                    pillarSprites[i].nextFrame();
                }
            }

            for (int i = 0; i < litPillars; i++) {
                pillarSprites[i].paint(g);
            }
            // The dancer is painted again so it stays in front of the pillar lights.
            dancerSprite.paint(g);

        } else {
            litPillars = 0;
        }
        if (combo > 50) {
            if (discoSprite == null) {
                try {
                    discoSprite = new Sprite(Image.createImage("/disco-ball.png"), 35, 35);
                    discoSprite.setPosition(88 - discoSprite.getWidth() / 2, 0);
                } catch (Exception e) {
                    System.out.println("cannot create disco sprite");
                }
            }
            discoSprite.paint(g);
            if (frameCounter % 3 == 0) {
                discoSprite.nextFrame();
            }
        }

        if (combo > 30) {
            if (frameCounter % 3 == 0) {
                for (int i = 0; i < starCount / 2; i++) {
                    // After Math.abs the remainder modulo starCount - 1 gives 0 to 3, and 0 is
                    // skipped, so only stars 1 to 3 change frame.
                    int nextIdx = Math.abs(random.nextInt() % (starCount - 1));
                    if (nextIdx != 0) {
                        starSprites[nextIdx].nextFrame();
                    }
                }
            }
            if (frameCounter % 50 == 0) {
                for (int i = 0; i < starCount; i++) {
                    // Every 50 frames, about 2.5 s, each star jumps to a random spot with y from 2
                    // to 61.
                    starSprites[i].setPosition(Math.abs(random.nextInt() % 176 - starSprites[i].getWidth()), 2 + Math.abs(random.nextInt() % 60));
                }
            }
            for (int i = 0; i < starCount; i++) {
                starSprites[i].paint(g);
            }
        }

        if (combo > 80) {
            this.updateGlitter();
            this.drawGlitter(g);
        }

    }

    /**
     * Exposes the layer manager that drawGameScreen paints at the origin each frame.
     */
    public final LayerManager getLayerManager() {
        return layerManager;
    }

    /**
     * True only on the frame a key goes down: its bit must be set in this frame's states and clear
     * in the previous frame's. Example: UP held for three game frames returns true on the first
     * frame only.
     */
    public final boolean isKeyDown(int keyCode) {
        if ((keyStatesNow & keyCode) != 0) {
            if ((keyStatesPrev & keyCode) == 0) {
                return true;
            }
        }
        return false;
    }

}
