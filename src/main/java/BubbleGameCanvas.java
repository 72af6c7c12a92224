/*
 * Runs a MIDP bubble game as a state machine over numbered screens. One thread drives it: run
 * paces frames, advances the logic for the current screenState and requests repaints. paint draws
 * the current screen, and keyPressed/keyReleased turn keys into flags and per-screen actions. A
 * screen change is a slide: handlers set slidePhase to 2, slideIndex to the last curve entry and
 * pendingTransition, and advanceTransition, called from paint, counts down and then calls
 * changeScreen. changeScreen frees and loads resources, sets up the new screen and usually starts
 * its slide-in. The screens share static state: profile (a Level), sound, the high score and text
 * pager objects, and the two text buffers. start must be called to load settings and begin in the
 * loading state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

final class BubbleGameCanvas extends GameCanvas implements Runnable, Widget {
    /**
     * The run loop continues only while this field refers to the thread executing it. Assigning
     * another thread or null ends the loop after its current pass. start creates the one thread
     * used here.
     */
    Thread gameThread;
    /**
     * Shared story and arcade state. Several handlers create it lazily when it is null.
     * changeScreen destroys and nulls it on the way to the main menu from game over, a
     * confirmation or the in-game options, so code on menu screens cannot assume it exists.
     */
    static Level profile = null;
    /**
     * Particle pool shared by the logo reveal and the trophy finale. The loading state creates and
     * clears it.
     */
    static ParticleSystem particles = null;
    /**
     * Created on demand by initHighScoreScreen. It is set back to null on leaving screen 10, and
     * on reaching the main menu after game over or the finale.
     */
    private static HighScoreScreen highScoreScreen = null;
    /**
     * A new pager is made on every layoutText call; its font height sets the line spacing of the
     * help, dialog and level text panels.
     */
    private static TextPager textPanel = null;
    static SoundManager sound = null;
    /**
     * Current screen id; run, paint and both key handlers switch on it. changeScreen holds it at 0
     * while setting up a new screen and stores the target only at the end of setup.
     */
    static int screenState;
    /**
     * Milliseconds the logo stays up once fully revealed; run subtracts 30 per pass, so the 2000
     * set after choosing a language lasts about 67 passes.
     */
    private static int introTimer;
    /**
     * Screen that help returns to on the right soft key: 3 when opened from the main menu, 9 when
     * opened from the in-game options.
     */
    private static int pendingScreen = 3;
    /**
     * Wrapped lines from the text pager. All page, scroll and centring arithmetic here takes
     * size() minus 2 as the number of lines to show.
     */
    private Vector messageLines;
    /**
     * Lines that fit on one page of the current text panel. layoutText sets it, and so do the fit
     * loops of the achievement screens and the single-page shrink in changeScreen.
     */
    private int linesPerPage;
    /**
     * Parallel to statValues: index i of both vectors forms one row. Labels containing "#m" mark
     * rows that getStatsHeight measures with the icon line height instead of the text line height.
     */
    Vector statLabels;
    Vector statValues;
    /**
     * Geometry of the text or dialog panel. changeScreen and the menu handlers set it before the
     * panel slides in; layoutText overwrites the width and height.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Current page of a paged text panel and the page total, both kept by layoutText and the
     * paging keys.
     */
    private int pageIndex;
    private int pageCount;
    /**
     * Cursor shared by every menu on every screen. changeScreen resets it for most targets. It
     * also picks the achievement cell on screen 5, and it carries the arcade variant into the
     * setup of screen 16, which passes it to prepareArcade.
     */
    private int selectedIndex;
    /**
     * Menu texts built once from the loaded language. The language names are built during loading,
     * and the three menus once the logo has finished.
     */
    private Vector languageNames = null;
    private Vector mainMenuItems = null;
    private Vector statsMenuItems = null;
    private Vector gameMenuItems = null;
    /**
     * Row count of the main menu, and also of the language list while screen 33 shows. The screen
     * 33 handler wraps over this count.
     */
    private int mainMenuCount;
    private int statsMenuCount;
    /**
     * The arcade variant screen draws exactly three entries; its cursor is clamped to this count
     * rather than wrapped.
     */
    private int arcadeMenuCount = 3;
    /**
     * Top of the goal text on screen 40. It is chosen so the text block is centred vertically.
     */
    private static int goalTextY;
    /**
     * Scratch text shared by the popups, stats and the finale score. Code reads it straight after
     * Level.formatTime to get the formatted time, so anything written here between those two steps
     * would change the time shown.
     */
    static final StringBuffer textBuffer = new StringBuffer();
    /**
     * Source text for layoutText and some ScrollText calls. loadText and loadAbout fill it, and
     * the dialog, intro, instruction and game-over screens lay it out or rebuild it.
     */
    private static StringBuffer messageBuffer = new StringBuffer();
    // a popup or effect slot holding -1979 is free
    private int[] popX = new int[5];
    /**
     * Popup y in quarter pixels: the add methods shift y left by 2 and drawPops shifts back, so
     * subtracting 2 per frame raises the text half a pixel per frame.
     */
    private int[] popY = new int[5];
    /**
     * Frames left before a popup slot is freed; each new popup gets 30.
     */
    private int[] popTimer = new int[5];
    /**
     * Text of each popup, written only with digits and "x", the characters the digit sheets hold.
     */
    private String[] popText = new String[5];
    /**
     * True draws from the yellow digit sheet nmsyImage, false from the red nmsrImage.
     */
    private boolean[] popBig = new boolean[5];
    /**
     * Busy popup slots, raised when a slot is filled and lowered when a popup expires.
     */
    int popCount;
    /**
     * Frames a sprite effect lives. drawSpriteEffects also spreads the remaining frames over a
     * full 360 turn, so the wave completes one cycle over the effect's life.
     */
    private static int effectLifeFrames = 40;
    /**
     * Only one effect slot exists, so each new effect replaces the one showing.
     */
    private int[] effectX = new int[1];
    private int[] effectY = new int[1];
    private int[] effectTimer = new int[1];
    private Sprite[] effectSprite = new Sprite[1];
    /**
     * paint clears this while it draws a frame and sets it again at the end, so a paint call
     * arriving before the previous one finished draws nothing. The loading branch also sets it
     * before returning.
     */
    private static boolean needsRepaint = true;
    /**
     * While true, paint draws only the animated slider in the lower right corner and returns;
     * changeScreen(38) turns it on.
     */
    static boolean loading = false;
    /**
     * Frame of the loading slider, cycling 0, 1, 2, 3.
     */
    private int animFrame = 0;
    /**
     * Trophy grid size for the achievement screen, computed once in computeLayout from the screen
     * width.
     */
    private int gridColumns;
    private int gridRows;
    private int gridWidth;
    /**
     * Milliseconds counted down by 30 per pass during play; when it runs out the achievement
     * popup, screen 24, opens and the delay resets to 0.
     */
    int achievementDelay = 0;
    /**
     * Achievement shown on screen 24. It selects the text key "TR" plus the index and trophy frame
     * 6 or 7 by parity.
     */
    int achievementIndex;
    /**
     * Heading drawn above the trophy on screen 24.
     */
    String messageText;
    /**
     * Zero means the layout has not been computed; computeLayout uses it as its run-once guard.
     */
    private int itemTextHeight = 0;
    private int footerTextHeight = 0;
    /**
     * Height of a menu item: one small-font line plus the top and bottom border tiles of a button
     * sprite. The footer height uses the same rule.
     */
    private int itemHeight = 0;
    private int footerHeight = 0;
    /**
     * Menu items start one eighth of the screen width from the left and span the middle three
     * quarters.
     */
    private int itemX = 0;
    private int itemWidth = 0;
    /**
     * Baselines inside an item and a footer, derived from the bitmap font's glyph height so the
     * text sits centred in the box.
     */
    private int itemTextY = 0;
    private int footerTextY = 0;
    /**
     * Position in slideCurve for the running slide; it counts up while sliding in and down while
     * sliding out.
     */
    int slideIndex = 0;
    // 0 = idle, 1 = sliding in, 2 = sliding out towards pendingTransition
    int slidePhase = 1;
    /**
     * Screen handed to changeScreen once a slide-out reaches index 0.
     */
    private int pendingTransition = 0;
    /**
     * Wobble of the selected menu row, stepping from -10 up to 10 and wrapping; its absolute value
     * widens the row.
     */
    private int wobbleOffset = 0;
    /**
     * Action screen 23 performs on the left soft key: 0 restarts the story level, 1 restarts
     * arcade, 2 resets the story and opens the map, 3 opens the map, 4 wipes progress and scores,
     * 5 goes to the main menu, 6 quits.
     */
    private int confirmAction;
    /**
     * Screen that screen 23 slides back to on the right soft key, set to the screen that asked.
     */
    private int returnScreen;
    /**
     * Percent of each box's travel for one slide step, passed over 100 with the travel distance to
     * GameLayout.proportion. Entries above 100 overshoot and the last ones settle on 100. With 17
     * entries a slide in either direction takes 17 painted frames.
     */
    final int[] slideCurve = {-20, -10, 0, 10, 30, 50, 80, 105, 110, 120, 115, 95, 80, 95, 105, 100, 100};
    /**
     * Bitmap font whose glyph height centres text in computeLayout.
     */
    static BitmapFont font = null;
    /**
     * Pixels of the logo revealed so far; paint adds 3 per frame, and run waits for it to reach
     * the logo width.
     */
    private int introSlide = 0;
    /**
     * Largest canvas height seen so far, updated on every paint.
     */
    private static int maxCanvasHeight;
    /**
     * Milliseconds until music restarts after the canvas is shown again; run counts it down by the
     * measured frame time.
     */
    private static int resumeTimer = 0;
    /**
     * One entry per achievement, 12 in all. The finale gives each unlocked one a start distance
     * and paint shrinks it by 2 per frame; zero or less means the trophy is not moving.
     */
    int[] trophyDistances = new int[12];
    /**
     * Score shown on the finale. It starts at the profile total, and each trophy adds its bonus
     * when it arrives.
     */
    private int totalScore;
    /**
     * Game action of the last key, or 9999 for none. Soft keys keep 9999 so they never count as a
     * direction or fire.
     */
    private static int lastGameAction = 9999;
    /**
     * Bitmask of GameCanvas *_PRESSED bits kept by keyPressed and keyReleased. Left and right
     * exclude each other: setting one clears the other.
     */
    static int keyFlags = 0;
    /**
     * True from a press until its release; updateKeyFlags reports every flag as false while it is
     * false.
     */
    private static boolean keyHeld = false;
    private static int lastKeyCode = 0;
    /**
     * Soft key codes. The constructor swaps them to -6 and -7, and the tests compare absolute
     * values, so either sign matches.
     */
    private static int softKeyLeft = -7;
    private static int softKeyRight = -6;
    /**
     * Flags for the current key event, rebuilt by updateKeyFlags. The key handler reads these
     * rather than the raw codes.
     */
    private static boolean leftSoftPressed;
    private static boolean rightSoftPressed;
    private static boolean firePressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean key1Pressed;
    /**
     * Set by requestRetry. If it is true when screen 40 opens, the level is rebuilt there before
     * the goal text shows.
     */
    private static boolean retryPending = false;
    /**
     * Stars earned on the last level, read in the win setup; win texts exist for 1, 2 and 3.
     */
    private static int starRating = 1;
    /**
     * Upper-cased heading of the win screen, matched to the star count.
     */
    private static String winText;
    /**
     * Frame pacing: 1000 / 40 gives 25 ms per frame in integer arithmetic.
     */
    private static int targetFps = 40;
    private static int frameMillis = 1000 / targetFps;
    private static long lastFrameTime = 0L;
    /**
     * Time between the starts of two loop passes, sleep included.
     */
    private static long elapsedMillis = 0L;
    private static long frameDelta;
    /**
     * Sleep for the next pass, carried between frames. Each pass adds frameMillis minus the
     * measured time, so a slow frame shortens later sleeps; it is never allowed below zero.
     */
    private static long sleepBudget;
    /**
     * Width of the widest stats label and of the widest value, each plus padding, set by
     * measureStats.
     */
    private int labelWidth = 0;
    private int valueWidth = 0;
    /**
     * First help line shown, kept between 0 and the line count minus the page size.
     */
    private static int helpScroll = 0;
    private int gameMenuCount;
    /**
     * Guards so hideNotify and showNotify each act once per change of visibility.
     */
    private boolean hidden = false;
    private boolean shown = false;
    /**
     * Rise of the ground image in pixels. At -1 it stays hidden; from 0 it rises by 10 per frame
     * up to the image height.
     */
    private int groundY = -1;
    /**
     * Rise of the second foreground image. At -1 it stays put; otherwise it grows by 7 per frame
     * while the intro scroll runs and is below the screen height.
     */
    private int dropY = -1;
    /**
     * Top of the ground tiles, recomputed each background draw as the screen height minus the
     * scroll.
     */
    private int skyBottomY = 0;
    /**
     * Intro scroll progress. The scroll stops when it reaches bg1ThirdHeight; resetIntro starts it
     * again.
     */
    private int introProgress = 0;
    /**
     * Pixels the sky and clouds have scrolled up. Nothing here lowers it, so each new intro scroll
     * continues from where the last stopped.
     */
    private int scrollOffset = 0;
    private boolean introActive = false;
    /**
     * Y of the next row in drawLevelList, reset at the start of each call.
     */
    private static int listY = 0;
    private static int iconPad = 10;
    /**
     * Width of a target row. A quarter of it, 21, is the starting shake amount.
     */
    private static int bubbleWidth = 85;
    private static int rowHeight = 34;
    private static int iconOffsetY;
    private static int textOffsetY;
    /**
     * Signed shift for the target rows. updateShake turns a positive value negative after 2000 ms,
     * and the left soft key flips it during play.
     */
    private static int shakeAmount = bubbleWidth >> 2;
    private static int shakeTime = 0;
    /**
     * X of the win or lose figure. The win setup parks it at the right edge, from where it slides
     * left.
     */
    static int scrollX = 0;
    /**
     * Y of the win figure, fixed once the stars are done.
     */
    private static int finalY = 0;
    /**
     * Win animation state, advanced by run on screen 21 and drawn by paint. winStage 0 moves the
     * board, 1 shows the won banner for 750 ms, 2 reveals a star every 500 ms, 3 slides the figure
     * in and 4 shows the texts.
     */
    private boolean winActive = false;
    private boolean starShaking = false;
    /**
     * Distance in pixels the board must move up in win mode 0 before stage 0 ends; moveDelta holds
     * the distance moved so far.
     */
    private int targetDist = 0;
    private int moveDelta = 0;
    private int winStage = 0;
    /**
     * Milliseconds accumulated within the current win stage, reset when the stage advances.
     */
    private int stageTimer = 0;
    private int starsShown = 0;
    /**
     * How win stage 0 ends: mode 0 after moving targetDist, 1 when the board reaches its top, 2
     * when arena.dropRowsStep returns true.
     */
    private int winMode = 0;

    /**
     * Compares absolute values, so a key code reported with the opposite sign still matches.
     */
    static boolean isSoftLeft(int keyCode) {
        return Math.abs(keyCode) == Math.abs(softKeyLeft);
    }

    static boolean isSoftRight(int keyCode) {
        return Math.abs(keyCode) == Math.abs(softKeyRight);
    }

    /**
     * Each flag is true only while a key is held and either its digit key or its game action
     * matches, so 2, 4, 6, 8 and 5 work as up, left, right, down and fire. The action comes from
     * the field, not the argument.
     */
    private static void updateKeyFlags(int keyCode) {
        leftSoftPressed = false;
        rightSoftPressed = false;
        leftSoftPressed = keyHeld && isSoftLeft(keyCode);
        rightSoftPressed = keyHeld && isSoftRight(keyCode);
        firePressed = keyHeld && (keyCode == KEY_NUM5 || lastGameAction == FIRE);
        leftPressed = keyHeld && (keyCode == KEY_NUM4 || lastGameAction == LEFT);
        rightPressed = keyHeld && (keyCode == KEY_NUM6 || lastGameAction == RIGHT);
        upPressed = keyHeld && (keyCode == KEY_NUM2 || lastGameAction == UP);
        downPressed = keyHeld && (keyCode == KEY_NUM8 || lastGameAction == DOWN);
        key1Pressed = keyHeld && keyCode == KEY_NUM1;
    }

    /**
     * 9999 is the no-key value for both the code and the action, so afterwards every flag is false
     * until the next press.
     */
    static final void clearKeys() {
        lastKeyCode = 9999;
        lastGameAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Starts a slide-out. The index begins at the last curve entry, and advanceTransition walks it
     * down during paint and then calls changeScreen(target). Many handlers set the same three
     * fields inline.
     */
    private void beginTransition(int target) {
        slidePhase = 2;
        slideIndex = slideCurve.length - 1;
        pendingTransition = target;
    }

    /**
     * Places the table one green button height plus one line below the top, with its height
     * rounded down to whole font lines. Example: screen height 320, footer 30, top 40 and font 14
     * give (320 - 30 - 40 - 4) / 14 * 14 = 238. The text and box then move down 10, and the table
     * starts one line below the box border.
     */
    private void initHighScoreScreen() {
        int lineHeight = TextResources.fontHeight + 2;
        int width = GameAssets.buttonGreen.getWidth();
        int top = GameAssets.buttonGreen.getHeight() + lineHeight + 2;
        int tableHeight = (GameLayout.screenHeight - footerHeight - top - 4) / TextResources.fontHeight * TextResources.fontHeight;
        highScoreScreen = new HighScoreScreen(GameLayout.appTitle, this, TextResources.currentFont, width, top, GameLayout.screenWidth - (width << 1), tableHeight);
        highScoreScreen.textY += 10;
        highScoreScreen.boxY += 10;
        highScoreScreen.setTableTop(highScoreScreen.boxY + 6 + TextResources.currentFont.getHeight());
    }

    /**
     * Widget drawing for the high score screen. The green panel slides down from above while a
     * slide runs; once settled, a banner names the arcade table for tableIndex 0, 1 or 2, and any
     * other index shows no banner. The small font is then set and handed to the screen.
     */
    public final void draw(Graphics graphics) {
        drawBackground(graphics);
        int boxHeight = GameLayout.screenHeight - itemHeight;
        int offsetY = 0;
        if (slidePhase != 0) {
            // The offset is minus the part of the box height not yet covered, so it is zero when
            // the curve value is 100.
            offsetY = 0 - (boxHeight - GameLayout.proportion(slideCurve[slideIndex], 100, boxHeight));
        }
        graphics.setColor(15262930);
        drawBox(graphics, GameAssets.buttonGreen, 0, offsetY, GameLayout.screenWidth, boxHeight);
        graphics.setColor(77105);
        if (slidePhase == 0) {
            TextResources.setFontSize(Font.SIZE_SMALL);
            int lineHeight = TextResources.fontHeight + 2;
            int bannerY = GameAssets.buttonGreen.getHeight() + lineHeight;
            graphics.setColor(15262930);
            GameAssets.buttonGreen.getWidth();
            graphics.setColor(77105);
            if (highScoreScreen.tableIndex == 0) {
                TextResources.drawCentered(GameMidlet.texts.getString("ARCADE_1"), bannerY, graphics, 0);
            } else if (highScoreScreen.tableIndex == 1) {
                TextResources.drawCentered(GameMidlet.texts.getString("ARCADE_2"), bannerY, graphics, 0);
            } else if (highScoreScreen.tableIndex == 2) {
                TextResources.drawCentered(GameMidlet.texts.getString("ARCADE_3"), bannerY, graphics, 0);
            }
        }
        TextResources.setFontSize(Font.SIZE_SMALL);
        highScoreScreen.font = TextResources.currentFont;
    }

    /**
     * Fills inside a 2 pixel inset and outlines 1 pixel in, then leaves the text colour set for
     * the caller.
     */
    public final void drawInputBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(15653834);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        graphics.setColor(5261894);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(77105);
    }

    /**
     * The widget counts as ready once no slide is running.
     */
    public final boolean isDone() {
        return slidePhase == 0;
    }

    /**
     * Row background for the widget: selected beats filled, and filled beats empty. The colour
     * left set afterwards is for the caller's text: red for filled rows, dark grey for the rest.
     */
    public final void drawState(Graphics graphics, int y, int width, int height, boolean filled, boolean selected) {
        if (selected) {
            graphics.setColor(13495416);
        } else if (filled) {
            graphics.setColor(15653834);
        } else {
            graphics.setColor(16710636);
        }
        graphics.fillRect(2, y + 2, width - 4, height - 4);
        if (filled) {
            graphics.setColor(16711680);
            return;
        }
        graphics.setColor(5261894);
    }

    /**
     * Maps the widget's message ids 0 to 13 to localized texts; any other id gives null.
     */
    public final String describe(int index) {
        switch (index) {
            case 0:
                return GameMidlet.texts.getString("SC_ENTERNAME");
            case 1:
                return GameMidlet.texts.getString("SC_ENTERPASS");
            case 2:
                return GameMidlet.texts.getString("SC_OK");
            case 3:
                return GameMidlet.texts.getString("SC_CLEAR");
            case 4:
                return GameMidlet.texts.getString("SC_SEND");
            case 5:
                return GameMidlet.texts.getString("SC_ENTER_PASS_FOR_USERNAME");
            case 6:
                return GameMidlet.texts.getString("SC_VERIFYING_USER_PASS");
            case 7:
                return GameMidlet.texts.getString("SC_CANNOT_CONNECT_TO_SRV");
            case 8:
                return GameMidlet.texts.getString("SC_WRONG_PASSWORD");
            case 9:
                return GameMidlet.texts.getString("SC_SENDING_SCORE");
            case 10:
                return GameMidlet.texts.getString("BACK");
            case 11:
                return GameMidlet.texts.getString("SC_SYNCHRONIZE");
            case 12:
                return GameMidlet.texts.getString("SC_SYNCHRONIZING");
            case 13:
                return GameMidlet.texts.getString("BUY_GAME_TEXT");
            default:
                return null;
        }
    }

    /**
     * Widget callback: restarts the main music and slides out to the game menu, screen 35.
     */
    public final void returnToMenu() {
        sound.playMainMusic();
        slidePhase = 2;
        slideIndex = slideCurve.length - 1;
        pendingTransition = 35;
    }

    /**
     * Handles a press in two passes. The first switch serves menus and dialogs whether or not a
     * slide runs. The second, only once slidePhase is 0, serves the map, story text, play and
     * result screens. The flags are rebuilt first so both passes read the same key state.
     */
    protected final void keyPressed(int keyCode) {
        keyHeld = true;
        lastKeyCode = keyCode;
        lastGameAction = 9999;
        // Soft keys skip getGameAction, so they never double as a direction or fire.
        if (!isSoftLeft(lastKeyCode) && !isSoftRight(lastKeyCode)) {
            lastGameAction = getGameAction(lastKeyCode);
        }
        // Only one bit changes per press, tested in the order down, up, left, right, fire.
        if (keyCode != KEY_NUM8 && lastGameAction != DOWN) {
            if (keyCode != KEY_NUM2 && lastGameAction != UP) {
                if (keyCode != KEY_NUM4 && lastGameAction != LEFT) {
                    if (keyCode != KEY_NUM6 && lastGameAction != RIGHT) {
                        if (keyCode == KEY_NUM5 || lastGameAction == FIRE) {
                            keyFlags += FIRE_PRESSED;
                        }
                    } else {
                        // Setting right clears left, and setting left clears right.
                        keyFlags = (keyFlags | RIGHT_PRESSED) & ~LEFT_PRESSED;
                    }
                } else {
                    keyFlags = (keyFlags | LEFT_PRESSED) & ~RIGHT_PRESSED;
                }
            } else {
                keyFlags |= UP_PRESSED;
            }
        } else {
            keyFlags |= DOWN_PRESSED;
        }

        updateKeyFlags(lastKeyCode);
        switch (screenState) {
            // Music prompt. Left soft turns music and sound on, restoring volume 75 and music
            // level 50 when they were zero or less; right soft turns everything off. Either answer
            // slides to the main menu, starts the ground rise and restarts the intro scroll.
            case 2:
                if (leftSoftPressed) {
                    SoundManager.midiEnabled = true;
                    if (SoundManager.volume <= 0) {
                        SoundManager.volume = 75;
                    }

                    SoundManager.enabled = true;
                    if (SoundManager.musicLevel <= 0) {
                        SoundManager.musicLevel = 50;
                    }
                } else if (rightSoftPressed) {
                    SoundManager.midiEnabled = false;
                    SoundManager.volume = 0;
                    SoundManager.enabled = false;
                    SoundManager.musicLevel = 0;
                }

                if (!leftSoftPressed && !rightSoftPressed) {
                    break;
                }
                slidePhase = 2;
                slideIndex = slideCurve.length - 1;
                pendingTransition = 3;
                groundY = 0;
                resetIntro();
                break;
            case 3:
                // The main menu cursor wraps at both ends.
                if (upPressed) {
                    if (selectedIndex > 0) {
                        --selectedIndex;
                    } else {
                        selectedIndex = mainMenuCount - 1;
                    }
                }

                if (downPressed) {
                    if (selectedIndex < mainMenuCount - 1) {
                        ++selectedIndex;
                    } else {
                        selectedIndex = 0;
                    }
                }

                // Item 0 opens the game menu, item 1 opens help with the main menu as its return,
                // item 2 opens the options.
                if (firePressed) {
                    if (selectedIndex == 0) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 35;
                    } else if (selectedIndex == 1) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 7;
                        pendingScreen = 3;
                    }

                    if (selectedIndex == 2) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 8;
                    }
                }

                // Right soft asks through the dialog whether to quit (action 6) and comes back
                // here on cancel.
                if (rightSoftPressed) {
                    slidePhase = 2;
                    slideIndex = slideCurve.length - 1;
                    pendingTransition = 23;
                    confirmAction = 6;
                    returnScreen = screenState;
                    GameMidlet.texts.loadText("QUIT_CONF", messageBuffer);
                }
                break;
            case 4:
                if (upPressed) {
                    if (selectedIndex > 0) {
                        --selectedIndex;
                    } else {
                        selectedIndex = statsMenuCount - 1;
                    }
                }

                if (downPressed) {
                    if (selectedIndex < statsMenuCount - 1) {
                        ++selectedIndex;
                    } else {
                        selectedIndex = 0;
                    }
                }

                // Back returns to the main menu with item 2 preselected, because changeScreen(3)
                // leaves the cursor alone.
                if (rightSoftPressed) {
                    selectedIndex = 2;
                    slidePhase = 2;
                    slideIndex = slideCurve.length - 1;
                    pendingTransition = 3;
                } else if (firePressed) {
                    // Items 0 and 1 fill the stats rows and open screen 6; item 2 opens the
                    // achievements with the first trophy text; item 3 asks to wipe progress with
                    // action 4.
                    switch (selectedIndex) {
                        case 0:
                            selectedIndex = 2;
                            slidePhase = 2;
                            slideIndex = slideCurve.length - 1;
                            pendingTransition = 6;
                            // The vectors are cleared first so the rows never pile up. The arcade
                            // rows are bubbles, time, runs and best score, and the time text is
                            // read from textBuffer after formatTime.
                            statLabels.removeAllElements();
                            statValues.removeAllElements();
                            statLabels.addElement(GameMidlet.texts.getString("TBUBBLES"));
                            statValues.addElement("" + profile.totalBubbles);
                            Level.formatTime(profile.totalTime);
                            statLabels.addElement(GameMidlet.texts.getString("TTIME"));
                            statValues.addElement(textBuffer.toString());
                            statLabels.addElement(GameMidlet.texts.getString("GAMES_PLAYED"));
                            statValues.addElement("" + profile.arcadeRuns);
                            statLabels.addElement(GameMidlet.texts.getString("TSCORE"));
                            statValues.addElement("" + profile.bestArcade);
                            measureStats();
                            break;
                        case 1:
                            selectedIndex = 2;
                            slidePhase = 2;
                            slideIndex = slideCurve.length - 1;
                            pendingTransition = 6;
                            statLabels.removeAllElements();
                            statValues.removeAllElements();
                            statLabels.addElement(GameMidlet.texts.getString("TBUBBLES"));
                            statValues.addElement("" + profile.getTotalPoints());
                            Level.formatTime(profile.getTotalTime());
                            statLabels.addElement(GameMidlet.texts.getString("TTIME"));
                            statValues.addElement(textBuffer.toString());
                            // The "#m0" to "#m2" labels stand in for icon rows, each paired with
                            // countStars for index 0, 1 and 2.
                            statLabels.addElement("#m0");
                            statValues.addElement("x" + profile.countStars(0));
                            statLabels.addElement("#m1");
                            statValues.addElement("x" + profile.countStars(1));
                            statLabels.addElement("#m2");
                            statValues.addElement("x" + profile.countStars(2));
                            statLabels.addElement(GameMidlet.texts.getString("ASCORE"));
                            statValues.addElement("" + profile.getTotalScore());
                            // A finished story shows 100% instead of the computed percentage.
                            if (profile.storyComplete) {
                                statLabels.addElement(GameMidlet.texts.getString("COMPLETED_AT"));
                                statValues.addElement("100%");
                            } else {
                                statLabels.addElement(GameMidlet.texts.getString("COMPLETED_AT"));
                                statValues.addElement(profile.getCompletionPercent() + "%");
                            }

                            measureStats();
                            break;
                        case 2:
                            // Lays out the first achievement text for the panel, then centres the
                            // panel vertically including its borders.
                            panelX = 0;
                            panelWidth = GameLayout.screenWidth - 2 * (GameAssets.buttonBlue.getWidth() + panelX);
                            GameMidlet.texts.loadText("TR0", messageBuffer);
                            layoutText(gridWidth - 2 * GameAssets.buttonBlue.getWidth(), -1);
                            panelY = (GameLayout.screenHeight - (panelHeight + 2 * GameAssets.buttonBlue.getHeight())) / 2;
                            slidePhase = 2;
                            slideIndex = slideCurve.length - 1;
                            pendingTransition = 5;
                            break;
                        case 3:
                            slidePhase = 2;
                            slideIndex = slideCurve.length - 1;
                            pendingTransition = 23;
                            confirmAction = 4;
                            returnScreen = screenState;
                            GameMidlet.texts.loadText("CNF3", messageBuffer);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 5:
                // Up and down scroll the achievement text. Left and right step through the 12
                // achievements, wrapping between 0 and 11, and reload that text at the grid's
                // inner width.
                if (upPressed) {
                    ScrollText.scrollUp();
                    repaint();
                }

                if (downPressed) {
                    ScrollText.scrollDown();
                    repaint();
                }

                if (leftPressed) {
                    if (selectedIndex > 0) {
                        --selectedIndex;
                    } else {
                        selectedIndex = 11;
                    }

                    ScrollText.setText(GameMidlet.texts.getString("TR" + selectedIndex), gridWidth - 2 * GameAssets.buttonBlue.getWidth(), 100, 0);
                }

                if (rightPressed) {
                    if (selectedIndex < 11) {
                        ++selectedIndex;
                    } else {
                        selectedIndex = 0;
                    }

                    ScrollText.setText(GameMidlet.texts.getString("TR" + selectedIndex), gridWidth - 2 * GameAssets.buttonBlue.getWidth(), 100, 0);
                }
                // falls through to the back key handling of screen 6
            case 6:
                // Right soft on screens 5 and 6 returns to the game menu.
                if (rightSoftPressed) {
                    slidePhase = 2;
                    slideIndex = slideCurve.length - 1;
                    pendingTransition = 35;
                }
                break;
            case 7:
                // Help scroll is kept within 0 to size - 2 - linesPerPage. Example: 30 entries and
                // 10 lines per page allow scrolling to 18, while text that fits one page never
                // scrolls down.
                if (downPressed) {
                    if (messageLines.size() - 2 > linesPerPage) {
                        ++helpScroll;
                        if (helpScroll >= messageLines.size() - 2 - linesPerPage) {
                            helpScroll = messageLines.size() - 2 - linesPerPage;
                        }
                    }
                } else if (upPressed) {
                    --helpScroll;
                    if (helpScroll <= 0) {
                        helpScroll = 0;
                    }
                }

                // Back returns to the screen that opened help, with item 1 preselected.
                if (rightSoftPressed) {
                    selectedIndex = 1;
                    slidePhase = 2;
                    slideIndex = slideCurve.length - 1;
                    pendingTransition = pendingScreen;
                }
                break;
            case 8:
            // Screens 8 and 9 share this handler but not the rows. Indexes of absent rows stay -1,
            // which no cursor value equals. Example: in-game story has restart 0, map 1, menu 2,
            // help 3 and option 4 (count 5); in-game arcade drops the map, so option is 3 (count
            // 4); the main options screen has option 0 and reset 1 (count 2).
            case 9: {
                int count = 0;
                int restartIndex = -1;
                int mapIndex = -1;
                int menuIndex = -1;
                int helpIndex = -1;
                int resetIndex = -1;
                if (screenState == 9) {
                    ++count;
                    restartIndex = 0;
                    if (!profile.arcadeMode) {
                        ++count;
                        mapIndex = 1;
                    }

                    menuIndex = count++;
                    helpIndex = count++;
                }

                int optionIndex = count;
                ++count;
                // Music and sound both use the option row, so acting on that row flips both.
                int musicIndex = optionIndex;
                int soundIndex = optionIndex;
                if (screenState != 9) {
                    ++count;
                    resetIndex = 1;
                }

                if (upPressed) {
                    if (selectedIndex > 0) {
                        --selectedIndex;
                    } else {
                        selectedIndex = count - 1;
                    }
                }

                if (downPressed) {
                    if (selectedIndex < count - 1) {
                        ++selectedIndex;
                    } else {
                        selectedIndex = 0;
                    }
                }

                // Right works like fire only on the option row; the other rows react to fire
                // alone.
                if (firePressed || rightPressed) {
                    if (selectedIndex == helpIndex && firePressed) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 7;
                        pendingScreen = 9;
                        break;
                    }

                    if (selectedIndex == resetIndex && firePressed) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 23;
                        confirmAction = 4;
                        returnScreen = screenState;
                        GameMidlet.texts.loadText("CNF3", messageBuffer);
                        break;
                    }

                    // Restart confirms with action 1 in arcade and 0 in the story.
                    if (selectedIndex == restartIndex && firePressed) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 23;
                        confirmAction = profile.arcadeMode ? 1 : 0;
                        returnScreen = screenState;
                        GameMidlet.texts.loadText("CNF1", messageBuffer);
                        break;
                    }

                    // Map saves the settings before confirming with action 3.
                    if (selectedIndex == mapIndex && firePressed) {
                        SettingsStore.saveSettings();
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 23;
                        confirmAction = 3;
                        returnScreen = screenState;
                        GameMidlet.texts.loadText("CNF2", messageBuffer);
                        break;
                    }

                    // Menu first saves a running arcade game of variant 0 under "ARCADE", which
                    // lets the arcade list offer to continue it later.
                    if (selectedIndex == menuIndex && firePressed) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        if (profile.arcadeMode) {
                            selectedIndex = 1;
                            if (profile.arcadeVariant == 0) {
                                profile.saveGame("ARCADE", false);
                            }

                            pendingTransition = 23;
                            confirmAction = 5;
                            returnScreen = screenState;
                            GameMidlet.texts.loadText("CNF2", messageBuffer);
                            break;
                        }

                        pendingTransition = 23;
                        confirmAction = 5;
                        returnScreen = screenState;
                        GameMidlet.texts.loadText("CNF2", messageBuffer);
                        break;
                    }

                    // Switching music resets the volume to 75, and switching it off stops the
                    // current tune. The main tune only starts outside a running game.
                    if (selectedIndex == musicIndex) {
                        SoundManager.midiEnabled = !SoundManager.midiEnabled;
                        SoundManager.volume = 75;
                        SoundManager.setVolume(75);
                        if (!SoundManager.midiEnabled) {
                            SoundManager.stopMidi();
                        }

                        if (SoundManager.midiEnabled && screenState != 9) {
                            sound.playMainMusic();
                        }
                    }

                    if (selectedIndex == soundIndex) {
                        SoundManager.enabled = !SoundManager.enabled;
                    }
                }

                // Back saves the settings. In game it releases the hero's held input and resumes
                // play on screen 20; otherwise it returns to the main menu with item 2
                // preselected.
                if (rightSoftPressed) {
                    SettingsStore.saveSettings();
                    slidePhase = 2;
                    slideIndex = slideCurve.length - 1;
                    if (screenState == 9) {
                        profile.hero.clearHeld();
                        pendingTransition = 20;
                    } else {
                        selectedIndex = 2;
                        pendingTransition = 3;
                    }
                }

                // Left also flips the option row, so left and right both toggle it.
                if (leftPressed) {
                    if (selectedIndex == musicIndex) {
                        SoundManager.midiEnabled = !SoundManager.midiEnabled;
                        SoundManager.setVolume(SoundManager.volume);
                    }

                    if (selectedIndex == soundIndex) {
                        SoundManager.enabled = !SoundManager.enabled;
                    }
                }
                break;
            }
            // The high score screens take the raw key code.
            case 10:
            case 26:
            case 27:
                highScoreScreen.handleKey(lastKeyCode);
                break;
            // Confirmation dialog: right soft goes back to returnScreen, left soft carries out
            // confirmAction.
            case 23:
                if (rightSoftPressed) {
                    slidePhase = 2;
                    slideIndex = slideCurve.length - 1;
                    pendingTransition = returnScreen;
                } else if (leftSoftPressed) {
                    // Restart the story level. Levels with intro text go to screen 14, the rest
                    // retry through the goal screen, and the profile is told of the restart
                    // afterwards.
                    if (confirmAction == 0) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        if (hasLevelText(profile.levelIndex)) {
                            changeScreen(14);
                        } else {
                            requestRetry(true);
                        }

                        profile.onStoryRestart();
                    } else if (confirmAction == 1) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 16;
                        if (profile == null) {
                            profile = new Level();
                            profile.init();
                        }
                        selectedIndex = profile.arcadeVariant;
                        profile.onArcadeRestart();
                    } else if (confirmAction == 2) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 11;
                        if (profile == null) {
                            profile = new Level();
                            profile.init();
                        }

                        profile.resetStory();
                        SettingsStore.savedMapLevel = -1979;
                    } else if (confirmAction == 3) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 11;
                    } else if (confirmAction == 5) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 3;
                    } else if (confirmAction == 4) {
                        if (profile == null) {
                            profile = new Level();
                            profile.init();
                        }

                        profile.resetStory();
                        SettingsStore.savedMapLevel = -1979;
                        Level.deleteSavedGame("STATS");
                        profile.resetStats();
                        profile.chapter = 0;
                        profile.mapColumn = 0;
                        profile.mapRow = 0;
                        initHighScoreScreen();
                        highScoreScreen.resetScores();
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 3;
                    } else if (confirmAction == 6) {
                        SoundManager.stopMidi();
                        GameMidlet.quit();
                    }
                }
                break;
            // Two-item continue/new menu; up and down both toggle the item. On 28, continue opens
            // the saved arcade game via 29; on 32 it goes to 16. New game confirms with action 1
            // on 28 and action 2 on 32.
            case 28:
            case 32:
                if (upPressed || downPressed) {
                    if (selectedIndex == 0) {
                        selectedIndex = 1;
                    } else {
                        selectedIndex = 0;
                    }
                }

                if (firePressed) {
                    if (selectedIndex == 0) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        if (screenState == 28) {
                            pendingTransition = 29;
                            break;
                        }
                        pendingTransition = 16;
                        break;
                    }
                    if (selectedIndex == 1) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 23;
                        if (screenState == 28) {
                            confirmAction = 1;
                            GameMidlet.texts.loadText("CNF1", messageBuffer);
                        } else {
                            confirmAction = 2;
                            GameMidlet.texts.loadText("CNF2", messageBuffer);
                        }

                        returnScreen = screenState;
                        break;
                    }
                }

                if (rightSoftPressed) {
                    selectedIndex = 1;
                    slidePhase = 2;
                    slideIndex = slideCurve.length - 1;
                    pendingTransition = 3;
                }
                break;
            // Language list. Fire sets the resource folder and the language file as that folder
            // plus "m.cs", then shows the logo for 2000 ms with a fresh intro scroll.
            case 33:
                if (upPressed) {
                    if (selectedIndex > 0) {
                        --selectedIndex;
                    } else {
                        selectedIndex = mainMenuCount - 1;
                    }
                } else if (downPressed) {
                    if (selectedIndex < mainMenuCount - 1) {
                        ++selectedIndex;
                    } else {
                        selectedIndex = 0;
                    }
                } else if (firePressed) {
                    if (selectedIndex == 0) {
                        TextResources.langPath = "/en/";
                    }

                    if (selectedIndex == 1) {
                        TextResources.langPath = "/de/";
                    }

                    if (selectedIndex == 2) {
                        TextResources.langPath = "/es/";
                    }

                    if (selectedIndex == 3) {
                        TextResources.langPath = "/fr/";
                    }

                    if (selectedIndex == 4) {
                        TextResources.langPath = "/pt/";
                    }

                    if (selectedIndex == 5) {
                        TextResources.langPath = "/en/";
                    }

                    TextResources.langFile = TextResources.langPath + "m.cs";
                    slidePhase = 2;
                    slideIndex = slideCurve.length - 1;
                    pendingTransition = 1;
                    introTimer = 2000;
                    resetIntro();
                }
                break;
            // Arcade variant list, clamped at its three entries. Variant 0 shows the continue/new
            // menu (28) only when a saved "ARCADE" game can be loaded; otherwise, and for the
            // other variants, arcade starts on 16 with the cursor as the variant.
            case 34:
                if (upPressed) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                }

                if (downPressed) {
                    ++selectedIndex;
                    if (selectedIndex > arcadeMenuCount - 1) {
                        selectedIndex = arcadeMenuCount - 1;
                    }
                }

                if (firePressed) {
                    if (selectedIndex == 0) {
                        beginTransition(SettingsStore.canLoadGame("ARCADE") ? 28 : 16);
                    } else {
                        beginTransition(16);
                    }
                }

                if (rightSoftPressed) {
                    selectedIndex = 1;
                    slidePhase = 2;
                    slideIndex = slideCurve.length - 1;
                    pendingTransition = 35;
                }
                break;
            // Game menu: 0 makes a fresh story profile and opens the map, 1 opens the arcade list,
            // 2 opens the achievements with the first trophy text, 3 opens the high scores; back
            // returns to the main menu.
            case 35:
                if (upPressed) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = gameMenuCount - 1;
                    }
                } else if (downPressed) {
                    ++selectedIndex;
                    if (selectedIndex > gameMenuCount - 1) {
                        selectedIndex = 0;
                    }
                } else if (rightSoftPressed) {
                    selectedIndex = 0;
                    slidePhase = 2;
                    slideIndex = slideCurve.length - 1;
                    pendingTransition = 3;
                } else if (firePressed) {
                    if (selectedIndex == 1) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 34;
                    } else if (selectedIndex == 0) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        profile = new Level();
                        profile.init();
                        pendingTransition = 11;
                    } else if (selectedIndex == 2) {
                        if (profile == null) {
                            profile = new Level();
                        }

                        panelX = 0;
                        panelWidth = GameLayout.screenWidth - 2 * (GameAssets.buttonBlue.getWidth() + panelX);
                        GameMidlet.texts.loadText("TR0", messageBuffer);
                        ScrollText.setText(messageBuffer.toString(), gridWidth - 2 * GameAssets.buttonBlue.getWidth(), 100, 0);
                        panelY = (GameLayout.screenHeight - (panelHeight + 2 * GameAssets.buttonBlue.getHeight())) / 2;
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 5;
                    } else if (selectedIndex == 3) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 10;
                    }
                }
                break;
            default:
                break;
        }

        // The screens below react only after their slide-in has finished.
        if (slidePhase == 0) {
            switch (screenState) {
                case 11:
                    // Map: fire on an unlocked level stores its index, forgets the saved map
                    // position and goes to intro text or the goal screen. The arrow keys move the
                    // selection.
                    if (firePressed && profile.isSelectedUnlocked()) {
                        profile.updateLevelIndex();
                        SettingsStore.savedMapLevel = -1979;
                        if (hasLevelText(profile.levelIndex)) {
                            changeScreen(14);
                        } else {
                            requestRetry(true);
                        }
                    }

                    if (rightPressed) {
                        profile.selectRight();
                    } else if (leftPressed) {
                        profile.selectLeft();
                    } else if (upPressed) {
                        profile.selectUp();
                    } else if (downPressed) {
                        profile.selectDown();
                    }

                    // Back stores the map cell, chapter and level in SettingsStore, then jumps to
                    // the game menu without a slide.
                    if (rightSoftPressed) {
                        SoundManager.stopMidi();
                        sound.playMainMusic();
                        SettingsStore.savedMapX = profile.mapColumn;
                        SettingsStore.savedMapY = profile.mapRow;
                        SettingsStore.savedChapter = profile.chapter;
                        SettingsStore.savedMapLevel = profile.levelIndex;
                        changeScreen(35);
                        return;
                    }
                    break;
                // Level sequence of ten steps that wraps at 0 and 9. The lock array is indexed
                // sequence * 10 + step, and 0 means playable; for example, sequence 2 step 3 reads
                // locked[23]. A finished story opens screen 13 instead.
                case 12:
                    if (leftSoftPressed) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        pendingTransition = 11;
                        return;
                    }
                    if (leftPressed) {
                        if (profile.sequenceStep > 0) {
                            profile.sequenceStep--;
                            return;
                        }
                        profile.sequenceStep = 9;
                        return;
                    }
                    if (rightPressed) {
                        if (profile.sequenceStep < 9) {
                            profile.sequenceStep++;
                            return;
                        }
                        profile.sequenceStep = 0;
                        return;
                    }
                    if (firePressed) {
                        if (profile.storyComplete) {
                            slidePhase = 2;
                            slideIndex = slideCurve.length - 1;
                            pendingTransition = 13;
                            return;
                        }

                        if (profile.locked[profile.sequence * 10 + profile.sequenceStep] == 0) {
                            changeScreen(14);
                        }
                        return;
                    }
                    break;
                case 13:
                    if (!firePressed && !leftSoftPressed) {
                        break;
                    }
                    slidePhase = 2;
                    slideIndex = slideCurve.length - 1;
                    pendingTransition = 12;
                    return;
                // Text before play. Fire on arcade text (16) goes through 17 to play. On story
                // text (14), level 0 first shows the instruction text on 36, and other levels go
                // to the goal screen. Up and down page through the text.
                case 14:
                case 16:
                    if (firePressed) {
                        if (screenState == 16) {
                            beginTransition(17);
                        }

                        if (screenState == 14) {
                            if (profile.levelIndex == 0) {
                                GameMidlet.texts.loadText("INSTRUCTION_1", messageBuffer);
                                beginTransition(36);
                                return;
                            }
                            requestRetry(false);
                        }
                        return;
                    }
                    if (downPressed) {
                        if (pageIndex < pageCount - 1) {
                            ++pageIndex;
                            return;
                        }
                        break;
                    }
                    if (upPressed && pageIndex > 0) {
                        --pageIndex;
                        return;
                    }
                    break;
                // The pass-through slide screens ignore keys.
                case 15:
                case 17:
                    return;
                case 18:
                case 20:
                    // During play, left soft flips the shake sign when the level has targets and
                    // opens screen 37 once it turns positive. For example, 21 becomes -21 and
                    // nothing opens; the next press gives 21 and opens 37.
                    if (leftSoftPressed && profile.hasTargets && (shakeAmount = -shakeAmount) > 0) {
                        screenState = 37;
                    }

                    // Right soft pauses straight to the in-game options; down swaps the bubbles.
                    if (rightSoftPressed) {
                        changeScreen(9);
                    } else if (downPressed) {
                        profile.swapPerls();
                    }

                    // Key 1 cycles Level.scrollUnits through 0, 1 and 2: the increment that would
                    // reach 3 resets it to 0.
                    if (key1Pressed && ++Level.scrollUnits > 2) {
                        Level.scrollUnits = 0;
                        return;
                    }
                    break;
                // Game over: a qualifying score is submitted and the entry screen 26 opens;
                // otherwise the high score screen and the cache are released and the main menu
                // opens.
                case 19:
                    if (rightSoftPressed) {
                        initHighScoreScreen();
                        highScoreScreen.tableIndex = profile.arcadeVariant;
                        if (highScoreScreen.canPost(profile.hero.score)) {
                            highScoreScreen.submitScore(profile.hero.score);
                            changeScreen(26);
                            return;
                        }
                        highScoreScreen = null;
                        MathUtil.clearCache();
                        changeScreen(3);
                        return;
                    }
                    break;
                // Result screens. On a win with the story finished, level number 59 or more opens
                // the trophy finale; otherwise a countStars(0) of 59 shows the second ending text;
                // every other win returns to the map through 38. On a loss, left soft retries the
                // level and right soft returns to the map, both dropping the lose figure.
                case 21:
                case 22:
                    if (leftSoftPressed) {
                        if (screenState == 21) {
                            if (profile.storyComplete) {
                                if (profile.arena.levelNumber >= 59) {
                                    changeScreen(30);
                                } else if (profile.countStars(0) == 59) {
                                    ScrollText.setText(GameMidlet.texts.getString("WIN_GAME_2"), GameAssets.scrollTextWidth, GameAssets.scrollTextHeight, 0);
                                    GameMidlet.screen.changeScreen(31);
                                } else {
                                    changeScreen(38);
                                }
                            } else {
                                changeScreen(38);
                            }
                        }

                        if (screenState == 22) {
                            profile.onStoryRestart();
                            if (hasLevelText(profile.levelIndex)) {
                                changeScreen(14);
                            } else {
                                requestRetry(true);
                            }

                            GameAssets.loseFigureSprite = null;
                        }
                    }

                    if (rightSoftPressed && screenState == 22) {
                        changeScreen(11);
                        GameAssets.loseFigureSprite = null;
                        return;
                    }
                    break;
                // Achievement popup: up and down page the text; back clears the unlocked flag,
                // releases held input and resumes play on 20.
                case 24:
                    if (upPressed && pageIndex > 0) {
                        --pageIndex;
                        repaint();
                    }

                    if (downPressed && pageIndex < pageCount - 1) {
                        ++pageIndex;
                        repaint();
                    }

                    if (rightSoftPressed) {
                        slidePhase = 2;
                        slideIndex = slideCurve.length - 1;
                        profile.achievementUnlocked = false;
                        profile.hero.clearHeld();
                        pendingTransition = 20;
                    }
                    break;
                // Finale: left soft opens the ending text on screen 31, choosing between the two
                // texts by whether countStars(0) equals 59.
                case 30:
                    if (leftSoftPressed) {
                        if (profile.countStars(0) != 59) {
                            ScrollText.setText(GameMidlet.texts.getString("WIN_GAME_1"), GameAssets.scrollTextWidth, GameAssets.scrollTextHeight, 0);
                        } else {
                            ScrollText.setText(GameMidlet.texts.getString("WIN_GAME_2"), GameAssets.scrollTextWidth, GameAssets.scrollTextHeight, 0);
                        }

                        GameMidlet.screen.changeScreen(31);
                        return;
                    }
                    break;
                case 31:
                    if (leftSoftPressed) {
                        highScoreScreen = null;
                        MathUtil.clearCache();
                        changeScreen(3);
                        return;
                    }
                    break;
                // Instruction text: fire goes on to the goal screen without rebuilding the level.
                case 36:
                    if (firePressed) {
                        requestRetry(false);
                    }

                    if (downPressed) {
                        if (pageIndex < pageCount - 1) {
                            ++pageIndex;
                            return;
                        }
                        break;
                    }
                    if (upPressed && pageIndex > 0) {
                        --pageIndex;
                        return;
                    }
                    break;
                // Target and goal screens: fire starts play through screen 15.
                case 39:
                    if (firePressed) {
                        beginTransition(15);
                        return;
                    }
                    break;
                case 40:
                    if (firePressed) {
                        beginTransition(15);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears the bits of the released key. Diagonal digits clear two bits each (9 clears right and
     * down, 3 right and up, 7 down and left, 1 up and left); other keys clear one bit, tested in
     * the order down, up, left, right, fire. The held flag drops last.
     */
    protected final void keyReleased(int keyCode) {
        lastGameAction = 9999;
        if (!isSoftLeft(keyCode) && !isSoftRight(keyCode)) {
            lastGameAction = getGameAction(keyCode);
        }

        if (keyCode == KEY_NUM9) {
            keyFlags &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == KEY_NUM3) {
            keyFlags &= ~(RIGHT_PRESSED | UP_PRESSED);
        } else if (keyCode == KEY_NUM7) {
            keyFlags &= ~(DOWN_PRESSED | LEFT_PRESSED);
        } else if (keyCode == KEY_NUM1) {
            keyFlags &= ~(UP_PRESSED | LEFT_PRESSED);
        } else if (keyCode != KEY_NUM8 && lastGameAction != DOWN) {
            if (keyCode != KEY_NUM2 && lastGameAction != UP) {
                if (keyCode != KEY_NUM4 && lastGameAction != LEFT) {
                    if (keyCode != KEY_NUM6 && lastGameAction != RIGHT) {
                        if (keyCode == KEY_NUM5 || lastGameAction == FIRE) {
                            keyFlags &= ~FIRE_PRESSED;
                        }
                    } else {
                        keyFlags &= ~RIGHT_PRESSED;
                    }
                } else {
                    keyFlags &= ~LEFT_PRESSED;
                }
            } else {
                keyFlags &= ~UP_PRESSED;
            }
        } else {
            keyFlags &= ~DOWN_PRESSED;
        }

        keyHeld = false;
        switch (screenState) {
            case 10:
            case 26:
            case 27:
                HighScoreScreen.release();
                break;
            default:
                break;
        }
    }

    /**
     * Works only while this canvas is the current displayable. Each pass measures the time since
     * the previous pass, sleeps for the carried budget, advances the logic of the current screen
     * and requests a repaint.
     */
    public final void run() {
        while (gameThread == Thread.currentThread()) {
            Display currentDisplay = Display.getDisplay(GameMidlet.instance);
            if (currentDisplay.getCurrent() == this) {
                // On the first pass lastFrameTime is 0, so the elapsed time is huge and the budget
                // is clamped to 0. Later, a 40 ms pass gives 25 - 40 = -15, taking 15 ms off the
                // next sleep.
                elapsedMillis = System.currentTimeMillis() - lastFrameTime;
                lastFrameTime = System.currentTimeMillis();
                frameDelta = frameMillis - elapsedMillis;
                sleepBudget += frameDelta;
                if (sleepBudget < 0L) {
                    sleepBudget = 0L;
                }

                try {
                    Thread.sleep(sleepBudget);
                } catch (Throwable ignored) {
                }

                int elapsed = (int) elapsedMillis;
                // After a show, music waits resumeTimer ms. When that runs out the players are
                // reset and resumeMusic, whose guard now passes, picks the tune for the screen.
                if (resumeTimer > 0) {
                    resumeTimer -= elapsed;
                    if (resumeTimer <= 0) {
                        SoundManager.stopMidi();
                        SoundManager.clearPlayers();
                        resumeMusic();
                    }
                }

                switch (screenState) {
                    // Logo: once it is fully revealed, its timer spent and the intro scroll
                    // finished, the menu texts are built in the loaded language and the music
                    // prompt slides in. screenState is set directly, so changeScreen's setup for
                    // screen 2 does not run here.
                    case 1:
                        updateIntro();
                        if (introSlide >= GameAssets.logoImage.getWidth()) {
                            if (introTimer > 0) {
                                introTimer -= 30;
                            } else if (!introActive) {
                                dropY = 0;
                                selectedIndex = 0;
                                mainMenuItems = new Vector();
                                mainMenuItems.addElement(GameMidlet.texts.getString("MENU_1"));
                                mainMenuItems.addElement(GameMidlet.texts.getString("MENU_2"));
                                mainMenuItems.addElement(GameMidlet.texts.getString("MENU_3"));
                                mainMenuCount = mainMenuItems.size();
                                statsMenuItems = new Vector();
                                statsMenuItems.addElement(GameMidlet.texts.getString("STATS_ARCADE"));
                                statsMenuItems.addElement(GameMidlet.texts.getString("STATS_STORY"));
                                statsMenuItems.addElement(GameMidlet.texts.getString("ACHIEVEMENTS"));
                                statsMenuItems.addElement(GameMidlet.texts.getString("RESET"));
                                statsMenuCount = statsMenuItems.size();
                                gameMenuItems = new Vector();
                                gameMenuItems.addElement(GameMidlet.texts.getString("STORY_MODE"));
                                gameMenuItems.addElement(GameMidlet.texts.getString("ARCADE_MODE"));
                                gameMenuItems.addElement(GameMidlet.texts.getString("ACHIEVEMENTS"));
                                gameMenuItems.addElement(GameMidlet.texts.getString("HIGHSCORE"));
                                gameMenuCount = gameMenuItems.size();
                                resetIntro();
                                slideIndex = 0;
                                slidePhase = 1;
                                screenState = 2;
                                pendingTransition = 2;
                            }
                        }

                        repaint();
                        break;
                    case 2:
                        updateIntro();
                        repaint();
                        break;
                    case 3:
                        updateIntro();
                        repaint();
                        break;
                    case 11:
                        // The map animates its own selection slide.
                        profile.updateSlide();
                        repaint();
                        break;
                    case 18:
                    case 20:
                        // Play: the shake timer and the level update by the real elapsed time, and
                        // a pending achievement popup opens after its delay.
                        updateShake(elapsed);
                        profile.update(elapsed);
                        if (achievementDelay > 0) {
                            achievementDelay -= 30;
                            if (achievementDelay <= 0) {
                                changeScreen(24);
                                achievementDelay = 0;
                            }
                        }

                        repaint();
                        break;
                    case 21:
                        // Win animation. Stage 0 moves the board up a quarter bubble height per
                        // frame, or waits on dropRowsStep in mode 2. Stage 1 holds for 750 ms.
                        // Stage 2 adds a star every 500 ms up to starRating. Stage 3 slides the
                        // figure left by a sixteenth of its width per frame until its right edge
                        // meets the screen edge, then plays a sound.
                        if (winActive) {
                            if (winStage == 0) {
                                if (winMode == 0) {
                                    if (targetDist != 0) {
                                        profile.arena.boardY -= GameAssets.perlHeight >> 2;
                                        moveDelta = profile.arena.boardY - profile.arena.boardTop;
                                        if (Math.abs(moveDelta) >= targetDist) {
                                            ++winStage;
                                        }
                                    }
                                } else if (winMode == 1) {
                                    profile.arena.boardY -= GameAssets.perlHeight >> 2;
                                    if (profile.arena.boardY <= profile.arena.boardTop) {
                                        ++winStage;
                                    }
                                } else if (winMode == 2 && profile.arena.dropRowsStep()) {
                                    ++winStage;
                                }
                            } else if (winStage == 1) {
                                stageTimer += elapsed;
                                if (stageTimer >= 750) {
                                    stageTimer = 0;
                                    ++winStage;
                                }
                            } else if (winStage == 2) {
                                stageTimer += elapsed;
                                if (stageTimer >= 500) {
                                    starShaking = true;
                                    // The star check comes before the increment, so the stage ends
                                    // on the tick after the last star, and addAzure runs on that
                                    // tick too. Example for 2 stars: the ticks show 1, then 2,
                                    // then end the stage, calling addAzure three times.
                                    if (starsShown == starRating) {
                                        starShaking = false;
                                        ++winStage;
                                        // finalY becomes the larger of two values: the height
                                        // below the stars and texts, and the height at which the
                                        // figure rests on the bottom edge.
                                        if ((finalY = 50 + GameAssets.awardHeight + (ScrollText.getImageLineHeight() >> 1) + (ScrollText.getImageLineHeight() << 1)) < GameLayout.screenHeight - GameAssets.figureHeight) {
                                            finalY = GameLayout.screenHeight - GameAssets.figureHeight;
                                        }
                                    }

                                    ++starsShown;
                                    starsShown = starsShown >= starRating ? starRating : starsShown;
                                    profile.addAzure();
                                    stageTimer = 0;
                                }
                            } else if (winStage == 3 && (scrollX -= GameAssets.figureWidth >> 4) <= GameLayout.screenWidth - GameAssets.figureWidth) {
                                scrollX = GameLayout.screenWidth - GameAssets.figureWidth;
                                sound.playInThread(2, 6, 10);
                                ++winStage;
                            }
                        }

                        repaint();
                        break;
                    case 25:
                        // Loading: the logo, core and first images, a new profile and the particle
                        // pool. Without a logo the language choice is skipped and the music prompt
                        // opens; otherwise the language list opens, with its count in
                        // mainMenuCount.
                        GameAssets.logoImage = MathUtil.loadImage("/l.png");
                        GameAssets.loadCoreImages();
                        GameAssets.loadInitialImages();
                        profile = new Level();
                        (particles = new ParticleSystem()).clear();
                        if (GameAssets.logoImage == null) {
                            screenState = 2;
                        } else {
                            languageNames = new Vector();
                            languageNames.addElement("ENGLISH");
                            languageNames.addElement("DEUTSCH");
                            languageNames.addElement("ESPA\u00d1OL");
                            languageNames.addElement("FRAN\u00c7AIS");
                            languageNames.addElement("PORTUGUESE");
                            mainMenuCount = languageNames.size();
                            screenState = 33;
                        }

                        repaint();
                        break;
                    case 34:
                    case 35:
                        repaint();
                        break;
                    case 37:
                        updateShake(elapsed);
                        repaint();
                        break;
                    case 38:
                        // After a win, level images and the win figure are released and the map
                        // opens.
                        GameAssets.releaseLevelImages();
                        GameAssets.winFigureImage = null;
                        changeScreen(11);
                        repaint();
                        break;
                    case 40:
                        repaint();
                        break;
                    default:
                        repaint();
                        break;
                }

                // Yields so paint and key events can run between passes.
                Thread.yield();
            }
        }
    }

    /**
     * Frees every popup slot; a slot is free when its x holds -1979.
     */
    final void clearPops() {
        IntArrays.clear(popX);
        popCount = 0;
    }

    /**
     * Fills the highest free slot with the text multiplier, "x", value (3 and 50 give "3x50") in
     * big digits with 30 frames of life. When all five slots are busy the popup is dropped.
     */
    final void addScorePopup(int x, int y, int multiplier, int value) {
        for (int i = popX.length - 1; i >= 0; --i) {
            if (popX[i] == -1979) {
                popX[i] = x;
                popY[i] = y << 2;
                popTimer[i] = 30;
                popBig[i] = true;
                textBuffer.setLength(0);
                textBuffer.append(multiplier);
                textBuffer.append("x");
                textBuffer.append(value);
                popText[i] = textBuffer.toString();
                layoutPop(i);
                ++popCount;
                return;
            }
        }
    }

    /**
     * Non-negative values use big digits. Negative ones use small digits with "x" in front, so -2
     * shows "x-2".
     */
    final void addSmallPopup(int x, int y, int value) {
        for (int i = popX.length - 1; i >= 0; --i) {
            if (popX[i] == -1979) {
                popX[i] = x;
                popY[i] = y << 2;
                popTimer[i] = 30;
                popBig[i] = value >= 0;
                textBuffer.setLength(0);
                if (value < 0) {
                    textBuffer.append("x");
                }

                textBuffer.append(value);
                popText[i] = textBuffer.toString();
                layoutPop(i);
                ++popCount;
                return;
            }
        }
    }

    /**
     * Combo text is "x" followed by the value, in big digits.
     */
    final void addComboPopup(int x, int y, int value) {
        for (int i = popX.length - 1; i >= 0; --i) {
            if (popX[i] == -1979) {
                popX[i] = x;
                popY[i] = y << 2;
                popTimer[i] = 30;
                popBig[i] = true;
                textBuffer.setLength(0);
                textBuffer.append("x");
                textBuffer.append(value);
                popText[i] = textBuffer.toString();
                layoutPop(i);
                ++popCount;
                return;
            }
        }
    }

    /**
     * Each digit sheet holds the 11 glyphs of "1234567890x", so a glyph is the sheet width divided
     * by 11. The popup is moved left so its text ends by screenWidth - 3, and down to 5 pixels
     * below the board top if it starts above it. Example: a 110-wide sheet makes "3x50" 40 wide,
     * so at x 300 on a 320 screen it moves to 277.
     */
    private void layoutPop(int index) {
        int charWidth = (popBig[index] ? GameAssets.nmsyImage.getWidth() : GameAssets.nmsrImage.getWidth()) / 11;
        int textWidth = textBuffer.length() * charWidth;
        int maxX = GameLayout.screenWidth - 3;
        if (textWidth + popX[index] > maxX) {
            popX[index] = maxX - textWidth;
        }

        if (popY[index] >> 2 <= profile.arena.boardTop) {
            popY[index] = profile.arena.boardTop + 5 << 2;
        }
    }

    /**
     * Draws each busy popup clamped between the arena edges, raises it half a pixel and frees the
     * slot when its timer reaches 0. The clamp width uses the small sheet's frame width even for
     * big text.
     */
    final void drawPops(Graphics graphics) {
        for (int i = popX.length - 1; i >= 0; --i) {
            if (popX[i] != -1979) {
                int x = popX[i];
                int y = popY[i];
                int textWidth = popText[i].length() * GameAssets.nmsrFrameWidth;
                if (x < profile.arena.leftEdge) {
                    x = profile.arena.leftEdge;
                }

                if (x + textWidth > profile.arena.rightEdge) {
                    x = profile.arena.rightEdge - textWidth;
                }

                TextResources.drawImageText(graphics, popBig[i] ? GameAssets.nmsyImage : GameAssets.nmsrImage, popText[i], x, y >> 2, "1234567890x");
                popY[i] -= 2;
                --popTimer[i];
                if (popTimer[i] <= 0) {
                    popX[i] = -1979;
                    --popCount;
                }
            }
        }
    }

    final void clearEffects() {
        IntArrays.clear(effectX);
    }

    /**
     * The position arguments are ignored: the effect is centred with all of its frames side by
     * side. The slot is freed first, so the new effect replaces whatever was showing.
     */
    final void addSpriteEffect(int unusedX, int unusedY, Sprite sprite) {
        IntArrays.clear(effectX);
        int x = (GameLayout.screenWidth - sprite.getRawFrameCount() * sprite.getWidth()) / 2;
        int y = (GameLayout.screenHeight - sprite.getHeight()) / 2;

        for (int i = effectX.length - 1; i >= 0; --i) {
            if (effectX[i] == -1979) {
                effectX[i] = x;
                effectY[i] = y;
                effectTimer[i] = effectLifeFrames;
                effectSprite[i] = sprite;
                return;
            }
        }
    }

    /**
     * Paints every frame of the effect sprite in a row. Each frame moves vertically by the cosine
     * of its own angle, and each angle is one step ahead of the previous frame's, so the row
     * waves; the base angle follows the remaining life.
     */
    final void drawSpriteEffects(Graphics graphics) {
        graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);

        for (int i = effectX.length - 1; i >= 0; --i) {
            if (effectX[i] != -1979) {
                int x = effectX[i];
                int y = effectY[i];
                Sprite sprite = effectSprite[i];
                int frameCount = sprite.getRawFrameCount();
                int step = GameLayout.proportion(1, 7, 360);
                int angle = GameLayout.proportion(effectTimer[i], effectLifeFrames, 360);

                for (int frame = 0; frame < frameCount; ++frame) {
                    sprite.setFrame(frame);
                    sprite.setPosition(x, y + MathUtil.cos(angle) / 80);
                    sprite.paint(graphics);
                    x += sprite.getWidth();
                    angle += step;
                }

                --effectTimer[i];
                if (effectTimer[i] <= 0) {
                    effectX[i] = -1979;
                }
            }
        }
    }

    public final void requestRepaint() {
        repaint();
    }

    /**
     * Draws nothing but the slider while loading, and nothing while a previous paint is still
     * running; otherwise it draws the screen for screenState. Sliding screens call
     * advanceTransition once per paint, so slide speed follows the paint rate rather than the
     * timer.
     */
    public final void paint(Graphics graphics) {
        int height;
        if ((height = getHeight()) > maxCanvasHeight) {
            maxCanvasHeight = height;
        }

        if (screenState == 25) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
        }

        if (loading) {
            Sprite loadingSprite;
            if ((loadingSprite = GameAssets.sliderSprite) == null) {
                needsRepaint = true;
                return;
            }

            if (animFrame < 3) {
                ++animFrame;
            } else {
                animFrame = 0;
            }

            loadingSprite.setFrame(animFrame);
            loadingSprite.setPosition(GameLayout.screenWidth - 5 - GameAssets.sliderWidth, GameLayout.screenHeight - 5 - GameAssets.sliderHeight);
            graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
            loadingSprite.paint(graphics);
            needsRepaint = true;
            Log.log("paint() - out [loading]");
            return;
        }

        if (!needsRepaint) {
            return;
        }

        needsRepaint = false;
        switch (screenState) {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                drawBackground(graphics);
                if (GameAssets.logoImage != null) {
                    int splashX = (GameLayout.screenWidth - GameAssets.logoImage.getWidth()) / 2;
                    int splashY = GameAssets.logoImage.getHeight() >> 1;
                    // While the logo is being revealed, the clip widens 3 pixels per frame.
                    // Particles spawn along the reveal edge every 8 rows and fall toward a floor
                    // at the logo's bottom, living 14 frames.
                    if (introSlide < GameAssets.logoImage.getWidth()) {
                        introSlide += 3;

                        for (int row = 0; row < GameAssets.logoImage.getHeight(); row += 8) {
                            particles.floorY = splashY + GameAssets.logoImage.getHeight();
                            int speedY = -MathUtil.random(5) << 1;
                            int index;
                            if ((index = particles.addParticle(splashX + introSlide + MathUtil.randomOffset(8), splashY + row + MathUtil.randomOffset(8), 0, speedY, 0,
                                    MathUtil.random(6) + 2, 2 + MathUtil.random(4), 16777215, MathUtil.random(7))) != -1) {
                                particles.sprites[index] = GameAssets.pointerSprite;
                                particles.life[index] = 14;
                            }
                        }
                    }

                    graphics.setClip(splashX, splashY, introSlide, GameLayout.screenHeight);
                    graphics.drawImage(GameAssets.logoImage, splashX, splashY, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                    // Particles are stepped here in paint. Velocity is in tenths of a pixel,
                    // acceleration is added after the move, y never passes floorY, and a slot
                    // holding -1979 is free. Frame numbers of 17 and above show frame 8.
                    for (int p = particles.posX.length - 1; p >= 0; p--) {
                        if (particles.posX[p] != -1979) {
                            if (particles.life[p] <= 0) {
                                particles.posX[p] = -1979;
                            } else {
                                particles.life[p]--;
                                particles.posX[p] += particles.velX[p] / 10;
                                particles.posY[p] += particles.velY[p] / 10;
                                if (particles.posY[p] > particles.floorY) {
                                    particles.posY[p] = particles.floorY;
                                }
                                particles.velX[p] += particles.accX[p];
                                particles.velY[p] += particles.accY[p];
                                int half = particles.size[p] / 2;
                                int px = particles.posX[p];
                                int py = particles.posY[p];
                                if (particles.sprites[p] != null) {
                                    particles.sprites[p].setPosition(px + half, py + half);
                                    particles.sprites[p].setFrame(particles.frame[p] >= 17 ? 8 : particles.frame[p]);
                                    particles.sprites[p].paint(graphics);
                                } else {
                                    graphics.setColor(particles.color[p]);
                                    graphics.fillRect(px - half, py - half, particles.size[p], particles.size[p]);
                                }
                            }
                        }
                    }
                }
                break;
            // Music prompt: the box is as wide as the question plus four border widths and slides
            // down into the vertical centre; the question appears once the slide ends.
            case 2: {
                computeLayout();
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                graphics.setColor(15262930);
                drawBackground(graphics);
                Sprite sprite = GameAssets.buttonYellow;
                String askText = GameMidlet.texts.getString("ASKMUSIC");
                int boxWidth = TextResources.measureWidth(askText, 0) + 4 * sprite.getWidth();
                int boxX = (GameLayout.screenWidth - boxWidth) / 2;
                int boxY = (GameLayout.screenHeight - itemHeight) / 2;
                if (slidePhase != 0) {
                    boxY -= boxY - GameLayout.proportion(slideCurve[slideIndex], 100, boxY);
                }

                graphics.setColor(15262930);
                drawBox(graphics, sprite, boxX, boxY, boxWidth, itemHeight);
                if (slidePhase == 0) {
                    sprite.getWidth();
                    graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                    graphics.setColor(77105);
                    TextResources.setFontSize(Font.SIZE_SMALL);
                    TextResources.drawCentered(askText, boxY + itemTextY, graphics, 0);
                }

                graphics.setColor(15262930);
                drawLeftSoftKey(graphics, 3);
                drawRightSoftKey(graphics, 4);
                advanceTransition();
                break;
            }
            // Main menu: the rows are centred as a block, and each row gets its own colour in the
            // same order as the language list.
            case 3: {
                computeLayout();
                drawBackground(graphics);
                graphics.setColor(16711680);
                Sprite sprite = GameAssets.buttonYellow;
                int startY = (GameLayout.screenHeight - mainMenuCount * (itemHeight + 3)) / 2;

                for (int i = 0; i < mainMenuCount; ++i) {
                    switch (i) {
                        case 0:
                            sprite = GameAssets.buttonPurple;
                            break;
                        case 1:
                            sprite = GameAssets.buttonPink;
                            break;
                        case 2:
                            sprite = GameAssets.buttonYellow;
                            break;
                        case 3:
                            sprite = GameAssets.buttonBlue;
                            break;
                        case 4:
                            sprite = GameAssets.buttonRed;
                            break;
                        case 5:
                            sprite = GameAssets.buttonGreen;
                            break;
                        case 6:
                            sprite = GameAssets.buttonPurple;
                            break;
                        default:
                            break;
                    }

                    int itemY = startY + i * (itemHeight + 3);
                    drawMenuItem(graphics, itemX, itemY, sprite, mainMenuItems.elementAt(i).toString(), i);
                }

                drawRightSoftKey(graphics, 1);
                advanceTransition();
                break;
            }
            // Stats menu, with a half-width back button at the lower right that slides in from the
            // right edge.
            case 4: {
                graphics.setColor(16711680);
                int count = statsMenuCount;
                Sprite itemSprite = GameAssets.buttonYellow;
                int startY = (GameLayout.screenHeight - count * (itemHeight + 3)) / 2;

                for (int i = 0; i < count; ++i) {
                    int itemY = startY + i * (itemHeight + 3);
                    drawMenuItem(graphics, itemX, itemY, itemSprite, statsMenuItems.elementAt(i).toString(), i);
                }

                Sprite sprite = GameAssets.buttonRed;
                String backText = GameMidlet.texts.getString("BACK");
                int halfWidth;
                int boxX = halfWidth = GameLayout.screenWidth / 2;
                int boxY = GameLayout.screenHeight - itemHeight;
                if (slidePhase != 0) {
                    boxX += halfWidth - GameLayout.proportion(slideCurve[slideIndex], 100, halfWidth);
                }

                graphics.setColor(15262930);
                drawBox(graphics, sprite, boxX, boxY, halfWidth, footerHeight);
                if (slidePhase == 0) {
                    int width = sprite.getWidth();
                    graphics.setClip(halfWidth + width, 0, halfWidth - 2 * width, GameLayout.screenHeight);
                    graphics.setColor(77105);
                    TextResources.setFontSize(Font.SIZE_SMALL);
                    TextResources.drawCentered(backText, boxY + footerTextY, graphics, 0);
                }

                advanceTransition();
                break;
            }
            // Achievements: a grid of 12 cells showing a lit trophy for each earned entry and a
            // green square otherwise, with a frame around the cursor cell. Below the grid is
            // either a locked notice or a text box sized to the remaining height.
            case 5: {
                drawBackground(graphics);
                int rowUnit = GameAssets.trophyHeight;
                int gridHeight = 2 * GameAssets.buttonRed.getHeight() + gridRows * rowUnit;
                int gridX = (GameLayout.screenWidth - gridWidth) / 2;
                int gridY = GameLayout.screenHeight / 2 - gridHeight;
                graphics.setColor(15262930);
                int offsetY = 0;
                if (slidePhase != 0) {
                    offsetY = -(gridY + gridHeight) + GameLayout.proportion(slideCurve[slideIndex], 100, gridY + gridHeight);
                }

                drawBox(graphics, GameAssets.buttonYellow, gridX, gridY + offsetY, gridWidth, gridHeight);
                if (slidePhase == 0) {
                    int cellX = gridX + GameAssets.buttonRed.getWidth();
                    int cellY = gridY + GameAssets.buttonRed.getHeight();
                    Sprite trophy = GameAssets.trophySprite;
                    int remaining = 12;

                    for (int row = 0; row < gridRows && remaining > 0; ++row) {
                        for (int col = 0; col < gridColumns && remaining > 0; --remaining, ++col) {
                            int cellIndex = row * gridColumns + col;
                            if (profile.achievements[cellIndex] > 0) {
                                trophy.setFrame(6 + cellIndex % 2);
                                trophy.setPosition(cellX, cellY);
                                trophy.paint(graphics);
                            } else {
                                graphics.drawImage(GameAssets.squareGreenButtonImage, cellX, cellY, Graphics.TOP | Graphics.LEFT);
                            }

                            if (selectedIndex == cellIndex && GameAssets.squareFrameButtonImage != null) {
                                graphics.drawImage(GameAssets.squareFrameButtonImage, cellX, cellY, Graphics.TOP | Graphics.LEFT);
                            }

                            cellX += GameAssets.trophyWidth;
                        }

                        cellX = gridX + GameAssets.buttonRed.getWidth();
                        cellY += rowUnit;
                    }
                }

                int detailY = gridY + (gridHeight + 5);
                int detailOffset = 0;
                int lineCount = ScrollText.getWrappedCount();
                int borderHeight = GameAssets.buttonRed.getHeight() << 1;
                int lineStep;
                int bodyHeight = (lineStep = ScrollText.getLineStep()) * lineCount;
                int arrowTop = detailY;
                int detailHeight;
                // When the text is too tall, lines are dropped until the borders plus the lines
                // fit above the footer, and that count becomes the page size. Example: 9 lines
                // with room for 4 give 9 / 4 = 2 pages plus 1 for the remainder, 3 pages.
                if (borderHeight + bodyHeight > GameLayout.screenHeight - footerHeight - detailY) {
                    int fitHeight;
                    do {
                        --lineCount;
                        fitHeight = borderHeight + lineStep * lineCount;
                    } while (fitHeight > GameLayout.screenHeight - footerHeight - detailY);

                    detailHeight = fitHeight;
                    linesPerPage = lineCount;
                    pageCount = ScrollText.getWrappedCount() / linesPerPage;
                    pageCount += ScrollText.getWrappedCount() % linesPerPage > 0 ? 1 : 0;
                } else {
                    detailHeight = borderHeight + lineStep * ScrollText.getWrappedCount();
                }

                if (slidePhase != 0) {
                    detailOffset = -(detailY + panelHeight) + GameLayout.proportion(slideCurve[slideIndex], 100, detailY + panelHeight);
                }

                graphics.setColor(15262930);
                if (profile.achievements[selectedIndex] == 0) {
                    drawBox(graphics, GameAssets.buttonYellow, gridX, detailY - detailOffset, gridWidth, itemHeight);
                    if (slidePhase == 0) {
                        graphics.setColor(77105);
                        int lockX = gridX + GameAssets.buttonRed.getWidth();
                        graphics.setClip(lockX, 0, GameLayout.screenWidth - (lockX << 1), GameLayout.screenHeight);
                        TextResources.setFontSize(Font.SIZE_SMALL);
                        TextResources.drawCentered(GameMidlet.texts.getString("AC_LOCKED"), detailY - detailOffset + itemTextY, graphics, 0);
                    }
                } else {
                    drawBox(graphics, GameAssets.buttonYellow, gridX, detailY - detailOffset, gridWidth, detailHeight);
                }

                if (slidePhase == 0 && profile.achievements[selectedIndex] > 0) {
                    int borderY = GameAssets.buttonBlue.getHeight();
                    graphics.setColor(5261894);
                    ScrollText.paintWindow(graphics, detailY + borderY, detailHeight - (borderY << 1));
                    graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                    if (pageCount > 1) {
                        Sprite arrows = GameAssets.arrowMenuSprite;
                        if (ScrollText.canScrollUp()) {
                            arrows.setFrame(0);
                            arrows.setPosition((GameLayout.screenWidth - arrows.getWidth()) / 2, arrowTop);
                            arrows.paint(graphics);
                        }

                        if (ScrollText.canScrollDown()) {
                            arrows.setFrame(1);
                            arrows.setPosition((GameLayout.screenWidth - arrows.getWidth()) / 2, arrowTop + detailHeight - arrows.getHeight() / 2);
                            arrows.paint(graphics);
                        }
                    }
                }

                drawRightSoftKey(graphics, 2);
                advanceTransition();
                break;
            }
            // Stats result: raises the stored stars of the current level to at least starRating,
            // then draws the figure, three award stars (frames 3 to 5 for stars shown, 0 to 2
            // otherwise), the texts and a back button.
            case 6: {
                graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                if (GameAssets.winFigureImage != null) {
                    graphics.drawImage(GameAssets.winFigureImage, scrollX, GameLayout.screenHeight - GameAssets.figureHeight, 0);
                }

                Level.levelStars[profile.getLevelIndex()] = Level.levelStars[profile.getLevelIndex()] > starRating ? Level.levelStars[profile.getLevelIndex()] : starRating;
                graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                int starX = GameLayout.screenWidth - GameAssets.awardWidth * 3 >> 1;
                if (GameAssets.awardSprite != null) {
                    for (int i = 0; i < 3; ++i) {
                        if (i < starsShown) {
                            GameAssets.awardSprite.setFrame(i + 3);
                        } else {
                            GameAssets.awardSprite.setFrame(i);
                        }

                        GameAssets.awardSprite.setPosition(starX + i * GameAssets.awardWidth, 50);
                        GameAssets.awardSprite.paint(graphics);
                    }
                }

                ScrollText.paintLines(graphics, 50 + GameAssets.awardHeight + (ScrollText.getImageLineHeight() >> 1));
                if (winText != null) {
                    ScrollText.drawCentered(graphics, winText, 50 - ScrollText.getImageLineHeight() - (ScrollText.getImageLineHeight() >> 1));
                }

                profile.drawStats(graphics);
                advanceTransition();
                drawBackButton(graphics, GameAssets.buttonRed, GameMidlet.texts.getString("BACK"));
                break;
            }
            // Help: a full-height blue box whose text starts at helpScroll, with arrows when there
            // are lines above or below.
            case 7: {
                drawBackground(graphics);
                computeLayout();
                int boxHeight = GameLayout.screenHeight - GameAssets.fnHeight - 2;
                int offsetY = 0;
                if (slidePhase != 0) {
                    offsetY = 0 - (boxHeight - GameLayout.proportion(slideCurve[slideIndex], 100, boxHeight));
                }

                graphics.setColor(15262930);
                drawBox(graphics, GameAssets.buttonBlue, 0, offsetY, GameLayout.screenWidth, boxHeight);
                drawRightSoftKey(graphics, 2);
                graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                if (slidePhase == 0) {
                    int width = GameAssets.buttonBlue.getWidth();
                    int borderHeight = GameAssets.buttonBlue.getHeight();
                    int lastScroll = messageLines.size() - 2 - linesPerPage;
                    boolean hasMore = messageLines.size() - 2 > linesPerPage;
                    textPanel.centered = true;
                    textPanel.drawPage(messageLines, helpScroll, width, borderHeight, panelWidth, panelHeight, graphics, 4);
                    textPanel.centered = false;
                    if (hasMore) {
                        Sprite arrows = GameAssets.sliderSprite;
                        if (helpScroll > 0) {
                            arrows.setFrame(0);
                            arrows.setPosition((GameLayout.screenWidth - arrows.getWidth()) / 2, 0);
                            arrows.paint(graphics);
                        }

                        if (helpScroll < lastScroll) {
                            arrows.setFrame(1);
                            arrows.setPosition((GameLayout.screenWidth - arrows.getWidth()) / 2, boxHeight - arrows.getHeight());
                            arrows.paint(graphics);
                        }
                    }
                }

                advanceTransition();
                break;
            }
            case 8:
                drawOptionsMenu(graphics);
                advanceTransition();
                break;
            case 9:
                drawOptionsMenu(graphics);
                advanceTransition();
                break;
            // High score screens: in mode 2 the table arrows show, the left one hidden on table 0
            // and the right one on table 2.
            case 10:
            case 26:
            case 27:
                highScoreScreen.paint(graphics);
                if (slidePhase == 0 && highScoreScreen.mode == 2) {
                    graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                    Sprite switchSprite = GameAssets.arrowsGreen;
                    int iconY = (GameLayout.screenHeight - itemHeight - switchSprite.getHeight()) / 2;
                    if (highScoreScreen.tableIndex != 0) {
                        switchSprite.setFrame(0);
                        switchSprite.setPosition(0, iconY);
                        switchSprite.paint(graphics);
                    }

                    if (highScoreScreen.tableIndex != 2) {
                        switchSprite.setFrame(1);
                        switchSprite.setPosition(GameLayout.screenWidth - switchSprite.getWidth(), iconY);
                        switchSprite.paint(graphics);
                    }
                }

                advanceTransition();
                break;
            case 11:
            case 12:
            case 13:
                profile.paintMenu(graphics);
                break;
            case 14:
            case 16:
            case 29:
            case 36:
                profile.paintMenu(graphics);
                drawTextPanel(graphics, true);
                advanceTransition();
                break;
            // The story and arcade pass-through screens show only the map while their slide plays.
            case 15:
            case 17: {
                profile.paintMenu(graphics);
                int quarter = slideCurve.length / 4;
                graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                if (slideIndex <= slideCurve.length - quarter * 3) {
                    Math.abs(GameLayout.proportion(slideIndex, slideCurve.length - quarter * 3, 5) - 3);
                }
                advanceTransition();
                break;
            }
            // Play: the profile draws the board, then the target rows with their shake offset and
            // the soft key icons.
            case 18:
            case 20:
                profile.paintMenu(graphics);
                graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                updateLevelBubbles();
                drawLevelList(graphics);
                GameAssets.drawRightKeyIcon(0, graphics);
                if (profile.hasTargets) {
                    GameAssets.drawRotatedLeftKeyIcon(graphics);
                }
                break;
            case 19:
                Level.paintMenuBackground(graphics);
                drawScrollBox(graphics);
                drawRightSoftKey(graphics, 3);
                advanceTransition();
                break;
            // Win screen: the banner in stage 1, stars from stage 2 with the newest one shaking by
            // up to 4 pixels, the figure from stage 3 and the texts from stage 4.
            case 21: {
                profile.paint(graphics);
                int starX = GameLayout.screenWidth - GameAssets.awardWidth * 3 >> 1;
                graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                graphics.setColor(16777215);
                if (winStage == 1) {
                    ScrollText.drawCentered(graphics, GameMidlet.texts.getString("LEVEL_WON").toUpperCase(), GameLayout.screenHeight - ScrollText.getImageLineHeight() >> 1);
                } else if (winStage >= 2) {
                    for (int i = 0; i < 3; ++i) {
                        if (i < starsShown) {
                            GameAssets.awardSprite.setFrame(i + 3);
                            if (i == starsShown - 1 && starShaking) {
                                GameAssets.awardSprite.setPosition(starX + i * GameAssets.awardWidth + MathUtil.randomOffset(4), 50 + MathUtil.randomOffset(4));
                            } else {
                                GameAssets.awardSprite.setPosition(starX + i * GameAssets.awardWidth, 50);
                            }

                            GameAssets.awardSprite.paint(graphics);
                        } else {
                            GameAssets.awardSprite.setFrame(i);
                            GameAssets.awardSprite.setPosition(starX + i * GameAssets.awardWidth, 50);
                            GameAssets.awardSprite.paint(graphics);
                        }
                    }
                }

                if (winStage >= 3 && GameAssets.winFigureImage != null) {
                    graphics.drawImage(GameAssets.winFigureImage, scrollX, finalY, 0);
                }

                if (winStage >= 4) {
                    ScrollText.paintLines(graphics, 50 + GameAssets.awardHeight + (ScrollText.getImageLineHeight() >> 1));
                    ScrollText.drawCentered(graphics, winText, 50 - ScrollText.getImageLineHeight() - (ScrollText.getImageLineHeight() >> 1));
                }

                advanceTransition();
                drawLeftSoftKey(graphics, 3);
                break;
            }
            // Lose screen: the mirrored figure moves a sixteenth of its width per frame toward its
            // rest spot. From x 0 or less it moves up to 0; otherwise it moves down to the right
            // edge.
            case 22:
                profile.paint(graphics);
                graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                if (GameAssets.loseFigureSprite != null) {
                    GameAssets.loseFigureSprite.setTransform(Sprite.TRANS_MIRROR);
                    GameAssets.loseFigureSprite.setFrame(0);
                    GameAssets.loseFigureSprite.setPosition(scrollX, GameLayout.screenHeight - GameAssets.figureHeight);
                    GameAssets.loseFigureSprite.paint(graphics);
                    GameAssets.loseFigureSprite.setTransform(Sprite.TRANS_NONE);
                }

                if (scrollX <= 0) {
                    scrollX += GameAssets.figureWidth >> 4;
                    if (scrollX >= 0) {
                        scrollX = 0;
                    }
                } else {
                    scrollX -= GameAssets.figureWidth >> 4;
                    if (scrollX <= GameLayout.screenWidth - GameAssets.figureWidth) {
                        scrollX = GameLayout.screenWidth - GameAssets.figureWidth;
                    }
                }

                ScrollText.paintLines(graphics, GameLayout.screenHeight - GameAssets.figureHeight - (ScrollText.getImageLineHeight() << 1));
                drawLeftSoftKey(graphics, 5);
                drawRightSoftKey(graphics, 2);
                advanceTransition();
                break;
            case 23:
                drawBackground(graphics);
                drawMessageBox(graphics, GameAssets.buttonYellow);
                drawLeftSoftKey(graphics, 3);
                drawRightSoftKey(graphics, 4);
                advanceTransition();
                break;
            case 24: {
                profile.paint(graphics);
                int borderHeight = GameAssets.buttonRed.getHeight() << 1;
                int lineHeight = TextResources.fontHeight + 2;
                int headerHeight = borderHeight + lineHeight + (GameAssets.trophyHeight + 4);
                int fontLineHeight;
                int textHeight = (fontLineHeight = ScrollText.getFontLineHeight()) * ScrollText.getWrappedCount();
                int lineCount = ScrollText.getWrappedCount();
                int boxHeight;
                if (headerHeight + textHeight > GameLayout.screenHeight - footerHeight) {
                    int fitHeight;
                    do {
                        fitHeight = headerHeight + fontLineHeight * lineCount;
                        --lineCount;
                    } while (fitHeight > GameLayout.screenHeight - footerHeight);
                    boxHeight = fitHeight;
                    linesPerPage = lineCount;
                    pageCount = ScrollText.getWrappedCount() / linesPerPage;
                    pageCount += ScrollText.getWrappedCount() % linesPerPage > 0 ? 1 : 0;
                } else {
                    boxHeight = headerHeight + fontLineHeight * ScrollText.getWrappedCount();
                }

                int boxY = (GameLayout.screenHeight - footerHeight - boxHeight) / 2;
                int boxWidth = GameLayout.screenWidth - 20;
                int offsetY = 0;
                if (slidePhase != 0) {
                    offsetY = -(boxY + boxHeight) + GameLayout.proportion(slideCurve[slideIndex], 100, boxY + boxHeight);
                }

                graphics.setColor(15128735);
                drawBox(graphics, GameAssets.buttonYellow, 10, boxY + offsetY, boxWidth, boxHeight);
                if (slidePhase == 0) {
                    int borderWidth = GameAssets.buttonRed.getWidth();
                    int buttonHeight = GameAssets.buttonRed.getHeight();
                    graphics.setColor(0);
                    TextResources.drawCentered(messageText, boxY + buttonHeight + lineHeight - 1, graphics, 0);
                    int trophyY = boxY + (buttonHeight + lineHeight);
                    Sprite trophy;
                    (trophy = GameAssets.trophySprite).setFrame(6 + achievementIndex % 2);
                    trophy.setPosition((GameLayout.screenWidth - GameAssets.trophyWidth) / 2, trophyY + 2);
                    trophy.paint(graphics);
                    int textY = trophyY + (GameAssets.trophyHeight + 4);
                    graphics.setColor(5261894);
                    graphics.setClip(0, 0, 1000, 1000);
                    ScrollText.paintLines(graphics, textY);
                    if (pageCount > 1) {
                        Sprite arrows = GameAssets.arrowMenuSprite;
                        if (pageIndex > 0) {
                            arrows.setFrame(0);
                            arrows.setPosition(borderWidth + 10 + (panelWidth - arrows.getWidth()) / 2, boxY + offsetY);
                            arrows.paint(graphics);
                        }

                        if (pageIndex < pageCount - 1) {
                            arrows.setFrame(1);
                            arrows.setPosition(borderWidth + 10 + (panelWidth - arrows.getWidth()) / 2, boxY + boxHeight + offsetY - arrows.getHeight());
                            arrows.paint(graphics);
                        }
                    }
                }

                advanceTransition();
                drawRightSoftKey(graphics, 2);
                break;
            }
            case 28:
            case 32: {
                drawBackground(graphics);
                graphics.setColor(16711680);
                Sprite sprite = GameAssets.buttonYellow;
                int startY = (GameLayout.screenHeight - 2 * (itemHeight + 3)) / 2;
                if (screenState == 32 && profile.storyComplete) {
                    drawMenuItem(graphics, itemX, startY, sprite, GameMidlet.texts.getString("STATS_STORY"), 0);
                } else {
                    drawMenuItem(graphics, itemX, startY, sprite, GameMidlet.texts.getString("CONTINUE"), 0);
                }

                int nextY = startY + (itemHeight + 3);
                drawMenuItem(graphics, itemX, nextY, sprite, GameMidlet.texts.getString("NEW_GAME"), 1);
                drawRightSoftKey(graphics, 2);
                advanceTransition();
                break;
            }
            // Trophy finale. Each unlocked trophy starts 240 plus 40 per earlier trophy from the
            // ring centre at 130, on its own 30 degree spoke. Its drawn radius is capped at 240
            // and the distance shrinks 2 per frame. On arrival its bonus is added with a popup and
            // two bursts. Example: the first three unlocked start at 240, 280 and 320 and arrive
            // after 120, 140 and 160 frames.
            case 30: {
                int centerX = GameLayout.screenWidth / 2;
                int width = GameAssets.ringImage.getWidth();
                int ringHeight = GameAssets.ringImage.getHeight();
                int clipX = centerX - (width >> 1);
                int clipY = 130 - (width >> 1);
                Level.paintMenuBackground(graphics);
                graphics.drawImage(GameAssets.ringImage, centerX, 130, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(GameAssets.ribbonImage, centerX, 130 + GameAssets.ringImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                textBuffer.setLength(0);
                textBuffer.append(totalScore);
                TextResources.drawImageText(graphics, GameAssets.sheetImage, textBuffer.toString(), GameLayout.screenWidth - textBuffer.length() * GameAssets.sheetFrameWidth >> 1,
                        130 + GameAssets.ringImage.getHeight() / 2, "0123456789:x");
                graphics.setClip(clipX, clipY, width, ringHeight);
                int angle = 0;
                Sprite trophy = GameAssets.trophySprite;
                int active = 0;
                for (int i = 0; i < 12; i++) {
                    if (trophyDistances[i] <= 0) {
                        angle += 30;
                    } else {
                        int radius;
                        if ((radius = trophyDistances[i]) > 240) {
                            radius = 240;
                        }
                        int x = centerX + (MathUtil.sin(angle) * radius >> 8);
                        int y = 130 + (MathUtil.cos(angle) * radius >> 8);
                        trophy.setPosition(x - GameAssets.trophyWidth / 2, y - GameAssets.trophyHeight / 2);
                        trophy.setFrame(6 + i % 2);
                        trophy.paint(graphics);
                        angle += 30;
                        trophyDistances[i] -= 2;
                        if (trophyDistances[i] <= 0) {
                            int points = Level.achievementBonus(i);
                            totalScore += points;
                            addSmallPopup(centerX + 10 * MathUtil.randomOffset(2), 130, points);
                            particles.burst(centerX + MathUtil.randomOffset(2), 130 + MathUtil.randomOffset(2), GameAssets.bubbleSprite);
                            particles.burst(centerX + MathUtil.randomOffset(2), 130 + MathUtil.randomOffset(2), GameAssets.bubbleSprite);
                        }
                        active++;
                    }
                }

                graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                particles.paintAll(graphics);
                drawPops(graphics);
                // The slide-out starts once at most one trophy is still moving.
                if (active <= 1) {
                    advanceTransition();
                }

                drawLeftSoftKey(graphics, 3);
                break;
            }
            case 31:
                Level.paintMenuBackground(graphics);
                drawScrollBox(graphics);
                advanceTransition();
                drawLeftSoftKey(graphics, 3);
                break;
            case 33: {
                computeLayout();
                drawBackground(graphics);
                Sprite sprite = GameAssets.buttonYellow;
                int startY = (GameLayout.screenHeight - mainMenuCount * (itemHeight + 3)) / 2;

                for (int i = 0; i < mainMenuCount; ++i) {
                    switch (i) {
                        case 0:
                            sprite = GameAssets.buttonPurple;
                            break;
                        case 1:
                            sprite = GameAssets.buttonPink;
                            break;
                        case 2:
                            sprite = GameAssets.buttonYellow;
                            break;
                        case 3:
                            sprite = GameAssets.buttonBlue;
                            break;
                        case 4:
                            sprite = GameAssets.buttonRed;
                            break;
                        case 5:
                            sprite = GameAssets.buttonGreen;
                            break;
                        case 6:
                            sprite = GameAssets.buttonPurple;
                            break;
                        default:
                            break;
                    }

                    int itemY = startY + i * (itemHeight + 3);
                    drawMenuItem(graphics, itemX, itemY, sprite, languageNames.elementAt(i).toString(), i);
                }

                advanceTransition();
                break;
            }
            case 34: {
                drawBackground(graphics);
                graphics.setColor(16711680);
                int count = arcadeMenuCount;
                int startY = (GameLayout.screenHeight - count * (itemHeight + 3)) / 2;
                drawMenuItem(graphics, itemX, startY, getButtonSprite(1), GameMidlet.texts.getString("ARCADE_1"), 0);
                int nextY = startY + (itemHeight + 3);
                drawMenuItem(graphics, itemX, nextY, getButtonSprite(3), GameMidlet.texts.getString("ARCADE_2"), 1);
                int lastY = nextY + (itemHeight + 3);
                drawMenuItem(graphics, itemX, lastY, getButtonSprite(5), GameMidlet.texts.getString("ARCADE_3"), 2);
                drawRightSoftKey(graphics, 2);
                advanceTransition();
                break;
            }
            // Game menu rows stack down from a centred start, each coloured by getButtonSprite.
            case 35: {
                drawBackground(graphics);
                int startY = GameLayout.screenHeight - gameMenuCount * (itemHeight + 3) >> 1;

                for (int i = 0; i < gameMenuCount; ++i) {
                    drawMenuItem(graphics, itemX, startY, getButtonSprite(i), gameMenuItems.elementAt(i).toString(), i);
                    startY += itemHeight + 3;
                }

                drawRightSoftKey(graphics, 2);
                advanceTransition();
                break;
            }
            case 37:
                profile.paint(graphics);
                updateLevelBubbles();
                drawLevelList(graphics);
                break;
            // Target overview: one pointer icon per colour that has a target, stacked one bubble
            // height apart under the panel.
            case 39:
                profile.paintMenu(graphics);
                drawTextPanel(graphics, false);
                advanceTransition();
                if (slidePhase == 0) {
                    int x = GameAssets.buttonBlue.getHeight();
                    int y = GameLayout.screenHeight - panelHeight - GameAssets.buttonBlue.getHeight();

                    for (int i = 0; i < GameLayout.colorCount; ++i) {
                        if (profile.getTarget(i) != 0) {
                            GameAssets.pointerSprite.setFrame(i);
                            GameAssets.pointerSprite.setPosition(x, y);
                            GameAssets.pointerSprite.paint(graphics);
                            y += GameAssets.perlHeight;
                        }
                    }
                }
                break;
            // Goal screen: a red panel slides in from the right, clamped to the top edge when
            // taller than the screen; the goal text shows once it stops.
            case 40: {
                profile.paintMenu(graphics);
                graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                int offsetX = 0;
                int borderHeight = GameAssets.buttonBlue.getHeight();
                int boxY;
                if ((boxY = GameLayout.screenHeight - panelHeight - (borderHeight << 1) >> 1) < 0) {
                    boxY = 0;
                }
                if (slidePhase != 0) {
                    offsetX = GameLayout.screenWidth - panelX - GameLayout.proportion(slideCurve[slideIndex], 100, GameLayout.screenWidth - panelX);
                }

                graphics.setColor(15262930);
                drawBox(graphics, GameAssets.buttonRed, panelX + offsetX, boxY, GameLayout.screenWidth - panelX, panelHeight + (borderHeight << 1));
                graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                if (slidePhase == 0) {
                    ScrollText.paintAt(graphics, goalTextY);
                }
                advanceTransition();
                break;
            }
            default:
                break;
        }

        needsRepaint = true;
    }

    /**
     * Yellow panel for intro and instruction text, sliding in from the right. With showText it
     * also draws page arrows and the current page.
     */
    private void drawTextPanel(Graphics graphics, boolean showText) {
        graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);

        int offsetX = 0;
        int height = GameAssets.buttonBlue.getHeight();
        int boxY;
        if ((boxY = GameLayout.screenHeight - panelHeight - (height << 1) >> 1) < 0) {
            boxY = 0;
        }
        if (slidePhase != 0) {
            offsetX = GameLayout.screenWidth - panelX - GameLayout.proportion(slideCurve[slideIndex], 100, GameLayout.screenWidth - panelX);
        }

        graphics.setColor(15262930);
        drawBox(graphics, GameAssets.buttonYellow, panelX + offsetX, boxY, GameLayout.screenWidth - panelX, panelHeight + (height << 1));
        if (!showText) {
            return;
        }
        if (slidePhase == 0) {
            int width = GameAssets.buttonBlue.getWidth();
            if (pageCount > 1) {
                Sprite arrows = GameAssets.arrowMenuSprite;
                if (pageIndex > 0) {
                    arrows.setFrame(0);
                    arrows.setPosition(panelX + width + (panelWidth - arrows.getWidth()) / 2, boxY);
                    arrows.paint(graphics);
                }
                if (pageIndex < pageCount - 1) {
                    arrows.setFrame(1);
                    arrows.setPosition(panelX + width + (panelWidth - arrows.getWidth()) / 2, boxY + panelHeight + height);
                    arrows.paint(graphics);
                }
            }

            graphics.setColor(5261894);
            int firstLine = pageIndex * linesPerPage;
            graphics.setColor(16777215);
            textPanel.centered = true;
            textPanel.drawPage(messageLines, firstLine, panelX + width, boxY + height, panelWidth, panelHeight, graphics, 0);
            textPanel.centered = false;
        }
    }

    /**
     * Runs once, guarded by itemTextHeight. Grid example: a 240-wide screen with 8-pixel borders
     * and 40-pixel trophies gives 5 columns, 12 / 5 = 2 rows plus 1 for the remainder (3 rows),
     * and a grid 216 wide.
     */
    private void computeLayout() {
        if (itemTextHeight == 0) {
            TextResources.setFontSize(Font.SIZE_SMALL);
            itemTextHeight = TextResources.fontHeight;
            itemHeight = itemTextHeight + 2 * GameAssets.buttonYellow.getHeight();
            itemX = GameLayout.screenWidth / 8;
            itemWidth = GameLayout.screenWidth - 2 * itemX;
            itemTextY = itemHeight - (itemHeight - font.glyphHeight >> 1);
            gridColumns = (GameLayout.screenWidth - 2 * GameAssets.buttonRed.getWidth()) / GameAssets.trophyWidth;
            gridRows = 12 / gridColumns + (12 % gridColumns > 0 ? 1 : 0);
            gridWidth = gridColumns * GameAssets.trophyWidth + 2 * GameAssets.buttonRed.getWidth();
            TextResources.setFontSize(Font.SIZE_SMALL);
            footerTextHeight = TextResources.fontHeight;
            footerHeight = footerTextHeight + 2 * GameAssets.buttonYellow.getHeight();
            footerTextY = font.glyphHeight + (footerHeight - font.glyphHeight >> 1);
        }
    }

    /**
     * Nine-slice box from a sprite with frames 0 to 2 along the top, 3 and 5 on the sides and 6 to
     * 8 along the bottom. A known button sprite sets its own fill colour; any other sprite keeps
     * the caller's colour. The fill and edge tiles are clipped between the corners, and the clip
     * is left on the box, so callers reset it before drawing elsewhere.
     */
    static void drawBox(Graphics graphics, Sprite sprite, int x, int y, int width, int height) {
        int tileWidth = sprite.getWidth();
        int tileHeight = sprite.getHeight();
        if (sprite == GameAssets.buttonYellow) {
            graphics.setColor(14727195);
        }
        if (sprite == GameAssets.buttonRed) {
            graphics.setColor(13576704);
        }
        if (sprite == GameAssets.buttonPink) {
            graphics.setColor(15631261);
        }
        if (sprite == GameAssets.buttonGreen) {
            graphics.setColor(10011392);
        }
        if (sprite == GameAssets.buttonBlue) {
            graphics.setColor(3587533);
        }
        if (sprite == GameAssets.buttonPurple) {
            graphics.setColor(11022276);
        }
        graphics.setClip(x + tileWidth - 3, y, width - (tileWidth << 1) + 7, height);
        graphics.fillRect(x, y, width, height);
        for (int tileX = x + tileWidth; tileX <= x + width - tileWidth; tileX += tileWidth) {
            sprite.setFrame(1);
            sprite.setPosition(tileX, y);
            sprite.paint(graphics);
            sprite.setFrame(7);
            sprite.setPosition(tileX, y + height - tileHeight);
            sprite.paint(graphics);
        }
        graphics.setClip(x, y + tileHeight, width, height - (tileHeight << 1));
        for (int tileY = y + tileHeight; tileY <= y + height - tileHeight; tileY += tileHeight) {
            sprite.setFrame(3);
            sprite.setPosition(x, tileY);
            sprite.paint(graphics);
            sprite.setFrame(5);
            sprite.setPosition(x + width - tileWidth, tileY);
            sprite.paint(graphics);
        }
        graphics.setClip(x, y, width, height);
        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setFrame(2);
        sprite.setPosition(x + width - tileWidth, y);
        sprite.paint(graphics);
        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setFrame(6);
        sprite.setPosition(x, y + height - tileHeight);
        sprite.paint(graphics);
        sprite.setFrame(8);
        sprite.setPosition(x + width - tileWidth, y + height - tileHeight);
        sprite.paint(graphics);
    }

    /**
     * Right soft key icon at the lower right, sliding in from off screen; the frame picks the
     * label. A clip around the icon stays set afterwards.
     */
    public final void drawRightSoftKey(Graphics graphics, int frame) {
        int keyWidth = GameAssets.fnWidth + 2;
        int x = GameLayout.screenWidth - keyWidth;
        int y = GameLayout.screenHeight - GameAssets.fnHeight - 2;
        if (slidePhase != 0) {
            x += keyWidth - GameLayout.proportion(slideCurve[slideIndex], 100, keyWidth);
        }
        graphics.setClip(x, y, GameAssets.fnWidth + 2, GameAssets.fnHeight + 2);
        GameAssets.fnSprite.setFrame(frame);
        GameAssets.fnSprite.setPosition(x, y);
        GameAssets.fnSprite.paint(graphics);
        graphics.setColor(16777215);
    }

    /**
     * The left soft key counterpart, sliding in from the left edge.
     */
    public final void drawLeftSoftKey(Graphics graphics, int frame) {
        int keyWidth = GameAssets.fnWidth + 2;
        int x = 0;
        int y = GameLayout.screenHeight - GameAssets.fnHeight - 2;
        if (slidePhase != 0) {
            x = 0 - (keyWidth - GameLayout.proportion(slideCurve[slideIndex], 100, keyWidth));
        }
        graphics.setClip(x, y, GameAssets.fnWidth + 2, GameAssets.fnHeight + 2);
        GameAssets.fnSprite.setFrame(frame);
        GameAssets.fnSprite.setPosition(x, y);
        GameAssets.fnSprite.paint(graphics);
        graphics.setColor(16777215);
    }

    /**
     * Half-width footer button at the lower left, sliding in from the left; its text appears once
     * it settles.
     */
    final void drawBackButton(Graphics graphics, Sprite sprite, String text) {
        int width = GameLayout.screenWidth / 2;
        int x = 0;
        int y = GameLayout.screenHeight - itemHeight;
        if (slidePhase != 0) {
            x = 0 - (width - GameLayout.proportion(slideCurve[slideIndex], 100, width));
        }
        graphics.setColor(15262930);
        drawBox(graphics, sprite, x, y, width, footerHeight);
        if (slidePhase == 0) {
            int border = sprite.getWidth();
            graphics.setClip(border, 0, width - 2 * border, GameLayout.screenHeight);
            graphics.setColor(77105);
            TextResources.setFontSize(Font.SIZE_SMALL);
            TextResources.drawCentered(text, y + footerTextY, graphics, 0);
        }
    }

    /**
     * Steps from -10 to 10 and then wraps, a 21-frame cycle.
     */
    private void updateWobble() {
        if (wobbleOffset < 10) {
            wobbleOffset++;
            return;
        }
        wobbleOffset = -10;
    }

    /**
     * Even rows slide in from the right and odd rows from the left. Once settled, the selected row
     * grows by the wobble and moves left by half of it, so it stays centred: wobble 8 moves it 4
     * left and widens it by 8.
     */
    private void drawMenuItem(Graphics graphics, int x, int y, Sprite sprite, String text, int index) {
        int width = itemWidth;
        graphics.setColor(15262930);
        if (slidePhase != 0) {
            if (index % 2 == 0) {
                x += width - GameLayout.proportion(slideCurve[slideIndex], 100, itemWidth);
            } else {
                x -= width - GameLayout.proportion(slideCurve[slideIndex], 100, itemWidth);
            }
        } else if (index == selectedIndex) {
            updateWobble();
            x -= Math.abs(wobbleOffset / 2);
            width += Math.abs(wobbleOffset);
            graphics.setColor(16710636);
        }
        drawBox(graphics, sprite, x, y, width, itemHeight);
        if (slidePhase != 0) {
            return;
        }
        graphics.setColor(77105);
        int clipX = itemX + GameAssets.buttonYellow.getWidth();
        graphics.setClip(clipX, 0, GameLayout.screenWidth - (clipX << 1), GameLayout.screenHeight);
        TextResources.setFontSize(Font.SIZE_SMALL);
        TextResources.drawCentered(text, y + itemTextY, graphics, 0);
    }

    /**
     * Dialog box at panelY, sliding in from the right, with its text centred vertically once it
     * stops.
     */
    final void drawMessageBox(Graphics graphics, Sprite sprite) {
        int offsetX = 0;
        if (slidePhase != 0) {
            offsetX = GameLayout.screenWidth - panelX - GameLayout.proportion(slideCurve[slideIndex], 100, GameLayout.screenWidth - panelX);
        }
        graphics.setColor(15262930);
        drawBox(graphics, sprite, panelX + offsetX, panelY, GameLayout.screenWidth - panelX, panelHeight);
        graphics.setColor(0);
        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        if (slidePhase == 0) {
            int width = sprite.getWidth();
            // The text block is the font height times the line count (size - 2); half of the
            // leftover panel height goes above it.
            int textY = panelY + (panelHeight - textPanel.font.getHeight() * (messageLines.size() - 2) >> 1);
            graphics.setColor(5261894);
            int firstLine = pageIndex * linesPerPage;
            textPanel.centered = true;
            textPanel.drawPage(messageLines, firstLine, panelX + width, textY, panelWidth, panelHeight, graphics, 0);
            textPanel.centered = false;
        }
    }

    /**
     * Height of a stats box: the top and bottom borders plus, for each row, its line height and 2
     * spacing. Icon rows use the larger of 2 and the line height.
     */
    final int getStatsHeight() {
        TextResources.setFontSize(Font.SIZE_SMALL);
        int size = statLabels.size();
        int height = 2 * GameAssets.buttonRed.getHeight();
        int lineHeight = TextResources.fontHeight + 2;
        int iconLineHeight = 2 < lineHeight ? lineHeight : 2;
        for (int i = 0; i < size; i++) {
            if (statLabels.elementAt(i).toString().indexOf("#m") <= -1 && statValues.elementAt(i).toString().indexOf("#m") <= -1) {
                height += lineHeight + 2;
            } else {
                height += iconLineHeight + 2;
            }
        }
        return height;
    }

    /**
     * Measures labels and values in the small font. The padding is the width of "Game"; values get
     * one and a half paddings.
     */
    private void measureStats() {
        TextResources.setFontSize(Font.SIZE_SMALL);
        labelWidth = 0;
        valueWidth = 0;
        int size = statLabels.size();
        for (int i = 0; i < size; i++) {
            int labelTextWidth = TextResources.measureWidth(statLabels.elementAt(i).toString(), 0);
            int valueTextWidth = TextResources.measureWidth(statValues.elementAt(i).toString(), 0);
            if (labelWidth < labelTextWidth) {
                labelWidth = labelTextWidth;
            }
            if (valueWidth < valueTextWidth) {
                valueWidth = valueTextWidth;
            }
        }
        int padding = TextResources.measureWidth("Game", 0);
        labelWidth += padding;
        valueWidth += padding + padding / 2;
    }

    /**
     * Box around the current ScrollText, 20 pixels narrower than the screen and centred, sliding
     * down from above.
     */
    private void drawScrollBox(Graphics graphics) {
        int offsetY = 0;
        int width = GameLayout.screenWidth - 20;
        int x = (GameLayout.screenWidth - width) / 2;
        int height = ScrollText.getWrappedCount() * ScrollText.getFontLineHeight() + (GameAssets.buttonYellow.getHeight() << 1);
        int y = GameLayout.screenHeight - height >> 1;
        if (slidePhase != 0) {
            offsetY = -(y + height) + GameLayout.proportion(slideCurve[slideIndex], 100, y + height);
        }
        drawBox(graphics, GameAssets.buttonYellow, x, y + offsetY, width, height);
        if (slidePhase == 0) {
            graphics.setColor(0);
            ScrollText.paintLines(graphics, y + offsetY + GameAssets.buttonYellow.getHeight());
        }
    }

    /**
     * Called once per paint by sliding screens. Phase 1 counts up to the last curve entry, then
     * settles into phase 0 with index 0. Phase 2 counts down and at 0 hands pendingTransition to
     * changeScreen, which normally starts the next slide-in.
     */
    final void advanceTransition() {
        if (slidePhase == 1) {
            if (slideIndex < slideCurve.length - 1) {
                slideIndex++;
                return;
            }
            slideIndex = 0;
            slidePhase = 0;
            return;
        }
        if (slidePhase == 2) {
            if (slideIndex > 0) {
                slideIndex--;
                return;
            }
            changeScreen(pendingTransition);
        }
    }

    /**
     * Options list. In game the rows are restart, map (story only), menu and help, followed by the
     * music row showing ON or OFF; the main options screen adds reset after the music row.
     * Vertical centring counts 5 rows in game and 2 otherwise.
     */
    private void drawOptionsMenu(Graphics graphics) {
        drawBackground(graphics);
        computeLayout();
        int itemCount = 0;
        if (screenState == 9) {
            itemCount = 5;
        }
        if (screenState != 9) {
            itemCount = 2;
        }
        int y = (GameLayout.screenHeight - itemCount * (itemHeight + 3)) / 2;
        int x = itemX;
        Sprite sprite = GameAssets.buttonRed;
        int index = 0;
        if (screenState == 9) {
            drawMenuItem(graphics, x, y, sprite, GameMidlet.texts.getString("RESTART"), 0);
            int nextY = y + (itemHeight + 3);
            index++;
            if (!profile.arcadeMode) {
                drawMenuItem(graphics, x, nextY, sprite, GameMidlet.texts.getString("MAP"), 1);
                nextY += itemHeight + 3;
                index++;
            }
            drawMenuItem(graphics, x, nextY, sprite, GameMidlet.texts.getString("MENU"), index);
            int helpY = nextY + (itemHeight + 3);
            index++;
            drawMenuItem(graphics, x, helpY, sprite, GameMidlet.texts.getString("MENU_2"), index);
            y = helpY + (itemHeight + 3);
            index++;
        }
        String musicLabel = GameMidlet.texts.getString("MUSIC");
        String musicValue = SoundManager.midiEnabled ? GameMidlet.texts.getString("OPT_ON") : GameMidlet.texts.getString("OPT_OFF");
        int musicX = x;
        int width = itemWidth;
        graphics.setColor(15262930);
        if (slidePhase != 0) {
            if (index % 2 == 0) {
                musicX += width - GameLayout.proportion(slideCurve[slideIndex], 100, itemWidth);
            } else {
                musicX -= width - GameLayout.proportion(slideCurve[slideIndex], 100, itemWidth);
            }
        } else if (index == selectedIndex) {
            updateWobble();
            int wobbleX = musicX - Math.abs(wobbleOffset / 2);
            int wobbleWidth = width + Math.abs(wobbleOffset);
            int grow = GameLayout.screenWidth / 50;
            musicX = wobbleX - grow / 2;
            width = wobbleWidth + grow;
            graphics.setColor(16710636);
        }
        drawBox(graphics, sprite, musicX, y, width, itemHeight);
        if (slidePhase == 0) {
            graphics.setColor(77105);
            int clipX = itemX + GameAssets.buttonRed.getWidth();
            graphics.setClip(clipX, 0, GameLayout.screenWidth - (clipX << 1), GameLayout.screenHeight);
            TextResources.drawLeft(musicLabel, y + itemTextY, graphics, 0);
            TextResources.drawRight(musicValue, y + itemTextY, graphics, 0);
        }
        if (screenState != 9) {
            index++;
            drawMenuItem(graphics, x, y + (itemHeight + 3), sprite, GameMidlet.texts.getString("RESET"), index);
        }
        drawRightSoftKey(graphics, 2);
    }

    /**
     * Full-screen canvas. Fonts, slider images, the scroll text font and sound are set up here,
     * and MathUtil is given this class to load resources.
     */
    public BubbleGameCanvas() {
        super(false);
        setFullScreenMode(true);
        maxCanvasHeight = getHeight();
        GameAssets.createFont();
        GameAssets.loadSliderImages();
        // The two soft key codes are swapped from their field initialisers.
        softKeyLeft = Integer.parseInt("-6");
        softKeyRight = Integer.parseInt("-7");
        new ScrollText(MathUtil.loadImage("/font/fnt.png"));
        TextResources.initFonts();
        sound = new SoundManager();
        statLabels = new Vector();
        statValues = new Vector();
        MathUtil.resourceClass = getClass();
    }

    /**
     * Settings load before the thread starts in state 25, which loads the assets on that thread.
     */
    public final void start() {
        SettingsStore.loadSettings();
        screenState = 25;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * A negative target only ends any slide, and the current screen is ignored. Otherwise it frees
     * resources tied to the old screen, computes fromGame and runs the setup for the new screen.
     * The new id is stored last, so a setup can redirect it, as 29 does to 18.
     */
    final void changeScreen(int screen) {
        if (screen < 0) {
            slideIndex = 0;
            slidePhase = 0;
            return;
        }
        if (screen != screenState) {
            if (screenState == 10) {
                highScoreScreen = null;
                MathUtil.clearCache();
            }
            if (screen == 3) {
                GameAssets.releaseCoreImages();
                GameAssets.loadCoreImages();
            }
            // Going from game over, a dialog or the in-game options to the main menu drops the
            // level images and the profile.
            if ((screenState == 19 || screenState == 23 || screenState == 9) && screen == 3) {
                GameAssets.releaseLevelImages();
                if (profile != null) {
                    profile.destroy();
                    profile = null;
                }
                MathUtil.clearCache();
            }
            if ((screenState == 21 || screenState == 23) && screen == 11) {
                GameAssets.releaseLevelImages();
            }
            // fromGame is 1 when leaving a play-related screen, or screen 23 with action 0; setups
            // then skip reloading level images. && binds tighter than ||, so the action test
            // applies to screen 23 only.
            int fromGame = 0;
            if (screenState == 14 || screenState == 15 || screenState == 16 || screenState == 17 || screenState == 20 || screenState == 18 || screenState == 21 || screenState == 22
                    || screenState == 9 || screenState == 23 && confirmAction == 0) {
                fromGame = 1;
            }
            int previousScreen = screenState;
            screenState = 0;
            switch (screen) {
                case 2:
                    GameAssets.logoImage = null;
                    MathUtil.clearCache();
                    break;
                case 3:
                    GameAssets.loadCoreImages();
                    slideIndex = 0;
                    slidePhase = 1;
                    sound.playMainMusic();
                    break;
                case 4:
                    if (profile == null) {
                        profile = new Level();
                    }
                    // falls through to the level-won setup
                case 21: {
                    int lastLevel;
                    if ((lastLevel = profile.levelIndex == 59 ? 59 : profile.levelIndex - 1) < 0) {
                        lastLevel = 0;
                    }
                    starRating = profile.getStarCount(lastLevel);
                    GameAssets.winFigureImage = MathUtil.loadImage("/fig/w2.png");
                    if (starRating == 1) {
                        ScrollText.setText(GameMidlet.texts.getString("STAR_1").toUpperCase(), GameLayout.screenWidth - (profile.arena.leftEdge << 1), GameLayout.screenHeight, 1);
                        winText = GameMidlet.texts.getString("WIN_1").toUpperCase();
                    }
                    if (starRating == 2) {
                        ScrollText.setText(GameMidlet.texts.getString("STAR_2").toUpperCase(), GameLayout.screenWidth - (profile.arena.leftEdge << 1), GameLayout.screenHeight, 1);
                        winText = GameMidlet.texts.getString("WIN_2").toUpperCase();
                    }
                    if (starRating == 3) {
                        ScrollText.setText(GameMidlet.texts.getString("STAR_3").toUpperCase(), GameLayout.screenWidth - (profile.arena.leftEdge << 1), GameLayout.screenHeight, 1);
                        winText = GameMidlet.texts.getString("WIN_3").toUpperCase();
                    }
                    if (GameAssets.winFigureImage != null) {
                        GameAssets.figureWidth = GameAssets.winFigureImage.getWidth();
                        GameAssets.figureHeight = GameAssets.winFigureImage.getHeight();
                    }
                    int rowsLeft = profile.arena.rowsAbove();
                    winActive = true;
                    starShaking = false;
                    winStage = 1;
                    // Goal types choose how the board leaves. Types 1 and 4 move it by the rows
                    // above plus 1 or 2 bubble heights (3 rows of 16 pixels give 64 for type 1).
                    // With no rows left the distance is 0 and stage 0 is skipped. Types 5 and 6
                    // use modes 1 and 2, and type 3 starts at stage 1.
                    if (profile.arena.goalType == 1) {
                        targetDist = (rowsLeft == 0 ? 0 : rowsLeft + 1) * GameAssets.perlHeight;
                        moveDelta = 0;
                        if (targetDist > 0) {
                            winStage = 0;
                        }
                        winMode = 0;
                    }
                    if (profile.arena.goalType == 4) {
                        targetDist = (rowsLeft == 0 ? 0 : rowsLeft + 2) * GameAssets.perlHeight;
                        moveDelta = 0;
                        if (targetDist > 0) {
                            winStage = 0;
                        }
                        winMode = 0;
                    }
                    if (profile.arena.goalType == 5) {
                        winMode = 1;
                        winStage = 0;
                    }
                    if (profile.arena.goalType == 6) {
                        winMode = 2;
                        winStage = 0;
                    }
                    if (profile.arena.goalType == 3) {
                        winStage = 1;
                        winMode = 0;
                    }
                    stageTimer = 0;
                    starsShown = 0;
                    scrollX = GameLayout.screenWidth;
                    selectedIndex = 0;
                    slideIndex = 0;
                    slidePhase = 1;
                    break;
                }
                // Screens that only need a fresh cursor and a slide-in.
                case 5:
                case 6:
                case 8:
                case 9:
                case 12:
                case 22:
                case 26:
                case 27:
                case 28:
                case 32:
                    selectedIndex = 0;
                    slideIndex = 0;
                    slidePhase = 1;
                    break;
                // Help text is laid out to a fixed height below the menu item height, so it
                // scrolls rather than pages.
                case 7:
                    slideIndex = 0;
                    slidePhase = 1;
                    GameMidlet.texts.loadAbout("INS", messageBuffer);
                    helpScroll = 0;
                    layoutText(GameLayout.screenWidth - 2 * GameAssets.buttonBlue.getWidth(), GameLayout.screenHeight - itemHeight - 2 * GameAssets.buttonBlue.getHeight());
                    break;
                case 10:
                    slideIndex = 0;
                    slidePhase = 1;
                    initHighScoreScreen();
                    break;
                // Map: loads the rotation and menu images, creates the profile if needed and
                // starts the menu music. A saved map position (anything but -1979) overrides the
                // profile's, and the world slots shift to the chapter.
                case 11:
                    GameAssets.loadRotationImage();
                    GameAssets.loadMenuImages();
                    slideIndex = 0;
                    slidePhase = 1;
                    if (profile == null) {
                        (profile = new Level()).init();
                    }
                    sound.playMenuMusic();
                    if (SettingsStore.savedMapLevel != -1979) {
                        profile.levelIndex = SettingsStore.savedMapLevel;
                        profile.mapColumn = SettingsStore.savedMapX;
                        profile.mapRow = SettingsStore.savedMapY;
                        profile.chapter = SettingsStore.savedChapter;
                        profile.lastChapter = SettingsStore.savedChapter;
                    }
                    GameLayout.initWorldSlots();
                    GameLayout.shiftSlots(profile.chapter);
                    break;
                case 13:
                    selectedIndex = 0;
                    slideIndex = 0;
                    slidePhase = 1;
                    GameMidlet.texts.loadText("TO", messageBuffer);
                    panelX = 0;
                    panelWidth = GameLayout.screenWidth - 2 * GameAssets.buttonBlue.getWidth();
                    layoutText(panelWidth, -1);
                    panelY = (GameLayout.screenHeight - (panelHeight + 2 * GameAssets.buttonBlue.getHeight())) / 2;
                    break;
                // Story level start. Core images are freed and music stopped, level images load
                // unless coming from play, and the level is rebuilt. Listed levels load text keyed
                // by their number; other levels under 60 keep the buffer's previous text; 60 and
                // above load "1".
                case 14:
                    GameAssets.releaseCoreImages();
                    SoundManager.stopMidi();
                    if (fromGame == 0) {
                        GameAssets.loadLevelImages();
                    }
                    shakeAmount = bubbleWidth >> 2;
                    shakeTime = 0;
                    profile.restart();
                    profile.prepareLevel();
                    profile.setupLevel(profile.levelIndex);
                    if (profile.levelIndex == 12) {
                        profile.arena.prepareLevel12();
                    }
                    if (profile.levelIndex == 25) {
                        profile.arena.prepareLevel25();
                    }
                    panelY = GameLayout.screenHeight / 3;
                    panelX = 0;
                    if (profile.levelIndex < 60) {
                        int level;
                        switch (level = profile.levelIndex) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                            case 10:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 17:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 24:
                            case 25:
                            case 26:
                            case 28:
                            case 29:
                            case 30:
                            case 34:
                            case 35:
                            case 36:
                            case 39:
                            case 40:
                            case 45:
                            case 46:
                            case 48:
                                GameMidlet.texts.loadText("" + level, messageBuffer);
                                break;
                            default:
                                break;
                        }
                        layoutText(GameLayout.screenWidth - 2 * GameAssets.buttonBlue.getWidth() - panelX, GameLayout.screenHeight - panelY - 2 * GameAssets.buttonBlue.getHeight());
                    } else {
                        GameMidlet.texts.loadText("1", messageBuffer);
                        layoutText(GameLayout.screenWidth - 2 * GameAssets.buttonBlue.getWidth() - panelX, GameLayout.screenHeight - panelY - 2 * GameAssets.buttonBlue.getHeight());
                    }
                    // Text that fits on one page shrinks the panel to exactly its lines.
                    if (pageCount == 1) {
                        int lineHeight = textPanel.font.getHeight();
                        linesPerPage = messageLines.size() - 2;
                        panelHeight = lineHeight * linesPerPage;
                    }
                    slidePhase = 1;
                    break;
                // Pass-through screens start sliding out at once toward play, 20 from 15 and 18
                // from 17, with stage music.
                case 15:
                case 17:
                    slidePhase = 2;
                    slideIndex = slideCurve.length - 1;
                    pendingTransition = screen == 15 ? 20 : 18;
                    sound.playStageMusic();
                    break;
                // Arcade start: clears effects and popups, rebuilds the profile in arcade mode
                // with the cursor as the variant, and lays out that variant's text below the top
                // third of the screen.
                case 16: {
                    SoundManager.stopMidi();
                    GameAssets.loadRotationImage();
                    if (fromGame == 0) {
                        GameAssets.loadLevelImages();
                    }
                    if (profile == null) {
                        profile = new Level();
                    }
                    IntArrays.clear(effectX);
                    clearPops();
                    profile.init();
                    profile.restart();
                    profile.arcadeMode = true;
                    profile.prepareArcade(selectedIndex);
                    panelY = GameLayout.screenHeight / 3;
                    panelX = 0;
                    if (profile.arcadeVariant == 0) {
                        GameMidlet.texts.loadText("ARC_0", messageBuffer);
                    }
                    if (profile.arcadeVariant == 1) {
                        GameMidlet.texts.loadText("ARC_1", messageBuffer);
                    }
                    if (profile.arcadeVariant == 2) {
                        GameMidlet.texts.loadText("ARC_2", messageBuffer);
                    }
                    layoutText(GameLayout.screenWidth - 2 * GameAssets.buttonBlue.getWidth() - panelX, GameLayout.screenHeight - panelY - 2 * GameAssets.buttonBlue.getHeight());
                    if (pageCount == 1) {
                        int lineHeight = textPanel.font.getHeight();
                        linesPerPage = messageLines.size() - 2;
                        panelHeight = lineHeight * linesPerPage;
                    }
                    slidePhase = 1;
                    break;
                }
                // Game over summary, built line by line; the time line is copied from textBuffer
                // after formatTime.
                case 19:
                    messageBuffer.setLength(0);
                    messageBuffer.append(GameMidlet.texts.getString("GAMEOVER")).append("\n \n");
                    messageBuffer.append(GameMidlet.texts.getString("PSCORE")).append("\n").append(profile.hero.score).append("\n");
                    messageBuffer.append(GameMidlet.texts.getString("BUBBLES")).append("\n").append(profile.arcadeBubbles).append("\n");
                    messageBuffer.append(GameMidlet.texts.getString("PTIME")).append("\n");
                    Level.formatTime(profile.timeLeft);
                    messageBuffer.append((Object) textBuffer);
                    ScrollText.setText(messageBuffer.toString(), GameAssets.textWidthFactor * GameAssets.scrollTextWidth, GameAssets.scrollTextHeight, 0);
                    selectedIndex = 0;
                    slideIndex = 0;
                    slidePhase = 1;
                    break;
                case 18:
                    slidePhase = 0;
                    break;
                // Stage music restarts unless play resumes from the options or the achievement
                // popup.
                case 20:
                    slidePhase = 0;
                    if (previousScreen != 9 && previousScreen != 24) {
                        sound.playStageMusic();
                    }
                    break;
                case 23:
                    panelX = 0;
                    panelWidth = GameLayout.screenWidth - 2 * GameAssets.buttonBlue.getWidth();
                    layoutText(panelWidth, -1);
                    panelY = (GameLayout.screenHeight - (panelHeight + 2 * GameAssets.buttonBlue.getHeight())) / 2;
                    selectedIndex = 0;
                    slideIndex = 0;
                    slidePhase = 1;
                    break;
                // Achievement popup: win music, a panel inset 10 pixels on each side and the
                // achievement's text.
                case 24:
                    sound.playWinMusic();
                    panelX = 10;
                    panelWidth = GameLayout.screenWidth - 2 * (GameAssets.buttonBlue.getWidth() + panelX);
                    ScrollText.setText(GameMidlet.texts.getString("TR" + achievementIndex), panelWidth, GameAssets.scrollTextHeight, 0);
                    selectedIndex = 0;
                    slideIndex = 0;
                    slidePhase = 1;
                    break;
                // Continue arcade: loads the saved game and switches straight to screen 18 with no
                // slide.
                case 29:
                    SoundManager.stopMidi();
                    if (fromGame == 0) {
                        GameAssets.loadLevelImages();
                    }
                    if (profile == null) {
                        profile = new Level();
                    }
                    profile.init();
                    profile.restart();
                    profile.arcadeMode = true;
                    profile.prepareArcade(0);
                    profile.loadGame("ARCADE", false);
                    slidePhase = 0;
                    screen = 18;
                    break;
                // Finale setup: unlocked trophies (value 1) get start distances 40 apart in index
                // order; the others stay at 0 and are skipped.
                case 30: {
                    slideIndex = 0;
                    slidePhase = 1;
                    GameAssets.loadEffectImages();
                    int order = 0;
                    int length = trophyDistances.length;
                    for (int i = 0; i < length; i++) {
                        trophyDistances[i] = 0;
                        if (profile.achievements[i] == 1) {
                            trophyDistances[i] = 240 + order * 40;
                            order++;
                        }
                    }
                    totalScore = profile.getTotalScore();
                    break;
                }
                // Final stats rows, like the story stats but ending with the total score.
                case 31:
                    statLabels.removeAllElements();
                    statValues.removeAllElements();
                    statLabels.addElement(GameMidlet.texts.getString("TBUBBLES"));
                    statValues.addElement("" + profile.getTotalPoints());
                    Level.formatTime(profile.getTotalTime());
                    statLabels.addElement(GameMidlet.texts.getString("TTIME"));
                    statValues.addElement(textBuffer.toString());
                    statLabels.addElement("#m0");
                    statValues.addElement("x" + profile.countStars(0));
                    statLabels.addElement("#m1");
                    statValues.addElement("x" + profile.countStars(1));
                    statLabels.addElement("#m2");
                    statValues.addElement("x" + profile.countStars(2));
                    statLabels.addElement(GameMidlet.texts.getString("TSCORE"));
                    statValues.addElement("" + profile.getTotalScore());
                    measureStats();
                    selectedIndex = 0;
                    slideIndex = 0;
                    slidePhase = 1;
                    break;
                case 34:
                    slideIndex = 0;
                    selectedIndex = 0;
                    slidePhase = 1;
                    break;
                case 35:
                    GameAssets.loadCoreImages();
                    slideIndex = 0;
                    selectedIndex = 0;
                    slidePhase = 1;
                    break;
                // Instruction screen: lays out the instruction text already in messageBuffer under
                // the top third of the screen.
                case 36:
                    panelY = GameLayout.screenHeight / 3;
                    panelX = 0;
                    layoutText(GameLayout.screenWidth - 2 * GameAssets.buttonBlue.getWidth() - panelX, GameLayout.screenHeight - panelY - 2 * GameAssets.buttonBlue.getHeight());
                    if (pageCount == 1) {
                        int lineHeight = textPanel.font.getHeight();
                        linesPerPage = messageLines.size() - 2;
                        panelHeight = lineHeight * linesPerPage;
                    }
                    slidePhase = 1;
                    break;
                // Turns on the loading slider; run for state 38 then frees the level images and
                // opens the map.
                case 38:
                    loading = true;
                    break;
                // Target overview: one bubble height of panel per target.
                case 39:
                    panelHeight = profile.targetCount * GameAssets.perlHeight;
                    slidePhase = 1;
                    break;
                // Goal screen: a pending retry rebuilds the level first. Then the heading and the
                // goal text for the level index go into ScrollText, and the block is centred
                // vertically.
                case 40: {
                    GameAssets.releaseCoreImages();
                    if (retryPending) {
                        SoundManager.stopMidi();
                        if (fromGame == 0) {
                            GameAssets.loadLevelImages();
                        }
                        shakeAmount = bubbleWidth >> 2;
                        shakeTime = 0;
                        profile.restart();
                        profile.prepareLevel();
                        profile.setupLevel(profile.levelIndex);
                        retryPending = false;
                    }
                    int level = profile.levelIndex;
                    messageBuffer.setLength(0);
                    messageBuffer.append(GameMidlet.texts.getString("GOAL_H")).append("\n \n");
                    if (level == 0) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 1) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 2) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 3) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 4) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 5) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_3"));
                    } else if (level == 6) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 7) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 8) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 9) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 10) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 11) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_3"));
                    } else if (level == 12) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 13) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_4"));
                    } else if (level == 14) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_4"));
                    } else if (level == 15) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_4"));
                    } else if (level == 16) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_4"));
                    } else if (level == 17) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_5"));
                    } else if (level == 18) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 19) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 20) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_4"));
                    } else if (level == 21) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 22) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_4"));
                    } else if (level == 23) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_5"));
                    } else if (level == 24) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 25) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 26) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 27) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 28) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 29) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_3"));
                    } else if (level == 30) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 31) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 32) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 33) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 34) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 35) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_5")).append(" ").append(GameMidlet.texts.getString("GOAL_ADD"));
                    } else if (level == 36) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 37) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 38) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 39) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 40) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_1"));
                    } else if (level == 41) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_5"));
                    } else if (level == 42) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_4"));
                    } else if (level == 43) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_4"));
                    } else if (level == 44) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_4"));
                    } else if (level == 45) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_6"));
                    } else if (level == 46) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_6"));
                    } else if (level == 47) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_5"));
                    } else if (level == 48) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 49) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 50) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 51) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 52) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 53) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_3"));
                    } else if (level == 54) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 55) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 56) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 57) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 58) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_2"));
                    } else if (level == 59) {
                        messageBuffer.append(GameMidlet.texts.getString("GOAL_5"));
                    }
                    ScrollText.setText(messageBuffer.toString(), GameLayout.screenWidth - 2 * GameAssets.buttonBlue.getWidth(), 0, 0);
                    panelHeight = ScrollText.getLineCount() * ScrollText.getLineStep();
                    goalTextY = GameLayout.screenHeight - panelHeight >> 1;
                    slidePhase = 1;
                    break;
                }
                default:
                    break;
            }
            screenState = screen;
        }
    }

    /**
     * Listed levels go straight to the goal screen; every other index, including 0 and anything
     * above 59, shows intro text first.
     */
    private static boolean hasLevelText(int level) {
        switch (level) {
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 15:
            case 16:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                return false;
            default:
                return true;
        }
    }

    /**
     * Wraps messageBuffer to width. A negative height makes the panel fit every line (size - 1
     * lines tall); otherwise it holds the whole lines that fit in height. Pages count size - 2
     * lines, rounded up. Example: 12 entries, a line of 14 and height 100 give 7 lines per page, a
     * 98 pixel panel and 1 + 1 = 2 pages. An empty buffer leaves messageLines null.
     */
    private void layoutText(int width, int height) {
        messageLines = null;
        MathUtil.clearCache();
        (textPanel = new TextPager()).setFont(TextResources.pagerFont);
        textPanel.reset();
        if (messageBuffer.length() == 0) {
            return;
        }
        int lineHeight = textPanel.font.getHeight();
        panelWidth = width;
        messageLines = textPanel.wrap(messageBuffer.toString(), width);
        if (height < 0) {
            panelHeight = lineHeight * (messageLines.size() - 1);
            linesPerPage = panelHeight / lineHeight;
        } else {
            linesPerPage = height / lineHeight;
            panelHeight = linesPerPage * lineHeight;
        }
        pageCount = (messageLines.size() - 2) / linesPerPage + ((messageLines.size() - 2) % linesPerPage > 0 ? 1 : 0);
        pageIndex = 0;
    }

    /**
     * Does nothing while the resume delay runs. After that it plays menu music on the map and the
     * main music on the menu screens listed, and leaves other screens silent.
     */
    private static void resumeMusic() {
        if (resumeTimer > 0) {
            return;
        }
        if (screenState == 11) {
            SoundManager.setVolume(75);
            sound.playMenuMusic();
            return;
        }
        if (screenState == 3 || screenState == 7 || screenState == 8 || screenState == 35 || screenState == 5 || screenState == 10 || screenState == 34) {
            SoundManager.setVolume(75);
            sound.playMainMusic();
        }
    }

    /**
     * Acts once per hide: it silences and clears the players and pauses play by opening the
     * in-game options.
     */
    protected final void hideNotify() {
        if (hidden) {
            return;
        }
        SoundManager.setVolume(0);
        SoundManager.stopMidi();
        SoundManager.clearPlayers();
        if (screenState == 18 || screenState == 20) {
            changeScreen(9);
        }
        shown = false;
        hidden = true;
    }

    /**
     * Acts once per show: it arms the 1000 ms delay and requests a repaint. The immediate
     * resumeMusic call returns at once because the delay is running; run restarts the music later.
     */
    protected final void showNotify() {
        if (shown) {
            return;
        }
        resumeTimer = 1000;
        resumeMusic();
        repaint();
        shown = true;
        hidden = false;
    }

    /**
     * A resize is handled like a hide.
     */
    protected final void sizeChanged(int width, int height) {
        hideNotify();
    }

    private void resetIntro() {
        introActive = true;
        introProgress = 0;
    }

    /**
     * Scrolls 5 pixels per frame until introProgress reaches bg1ThirdHeight. groundY rises 10 per
     * frame and stops at c1Height; for a height of 45 it goes 0, 10, 20, 30, 40, 45.
     */
    private void updateIntro() {
        if (introActive) {
            if ((introProgress += 5) >= GameAssets.bg1ThirdHeight) {
                introActive = false;
            }
            scrollOffset += 5;
            if (dropY > -1 && dropY < GameLayout.screenHeight) {
                dropY += 7;
            }
        }
        if (groundY >= 0 && groundY != GameAssets.c1Height && (groundY += 10) >= GameAssets.c1Height) {
            groundY = GameAssets.c1Height;
        }
    }

    /**
     * Parallax background. Sky tiles scroll with scrollOffset and are skipped once fully above the
     * screen, ground tiles follow from skyBottomY, clouds move at four fifths of the scroll, and
     * the two foreground images rise by dropY and groundY.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(65501);
        graphics.fillRect(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
        skyBottomY = GameLayout.screenHeight - scrollOffset;
        for (int x = 0; x <= GameLayout.screenWidth; x += GameAssets.bg2Width) {
            if (skyBottomY > 0) {
                graphics.drawImage(GameAssets.bg1Image, x, -scrollOffset, 0);
            }
            graphics.drawImage(GameAssets.bg2Image, x, skyBottomY, 0);
        }
        if (GameAssets.cl1Image != null) {
            graphics.drawImage(GameAssets.cl1Image, 0, GameLayout.screenHeight - (GameAssets.cloudHeight << 1) - 4 * scrollOffset / 5, 0);
        }
        if (GameAssets.cl2Image != null) {
            graphics.drawImage(GameAssets.cl2Image, GameLayout.screenWidth - 4 * GameAssets.cloudWidth / 3, GameLayout.screenHeight - 5 * GameAssets.cloudHeight / 2 - 4 * scrollOffset / 5, 0);
        }
        if (GameAssets.cl3Image != null) {
            graphics.drawImage(GameAssets.cl3Image, GameLayout.screenWidth >> 1, GameLayout.screenHeight - GameAssets.cloudHeight - 4 * scrollOffset / 5, 0);
        }
        if (GameAssets.c2Image != null) {
            graphics.drawImage(GameAssets.c2Image, 0, GameLayout.screenHeight - dropY, 0);
        }
        if (GameAssets.c1Image != null) {
            graphics.drawImage(GameAssets.c1Image, 0, GameLayout.screenHeight - groundY, 0);
        }
    }

    /**
     * Only a positive shake is timed: after 2000 ms it turns negative and stays that way until the
     * left soft key flips it back.
     */
    private static void updateShake(int elapsed) {
        if (shakeAmount > 0 && (shakeTime += elapsed) > 2000) {
            shakeAmount = -shakeAmount;
            shakeTime = 0;
        }
    }

    /**
     * Each colour with a target gets its row offset updated from the shake amount and the row
     * width less one border.
     */
    private static void updateLevelBubbles() {
        for (int i = 0; i < GameLayout.colorCount; i++) {
            if (profile.getTarget(i) != 0) {
                profile.updateTargetOffset(i, shakeAmount, bubbleWidth - GameAssets.buttonYellow.getWidth());
            }
        }
    }

    /**
     * One row per colour with a target, rowHeight + 1 pixels apart and starting one and a half
     * digit heights down. Each row is a coloured box with the colour's pointer at the right and
     * the remaining count at the left.
     */
    private void drawLevelList(Graphics graphics) {
        listY = 3 * (GameAssets.nb1Height / 2);
        for (int i = 0; i < GameLayout.colorCount; i++) {
            if (profile.getTarget(i) != 0) {
                String text = profile.getRemainingLabel(i);
                int x = profile.getTargetOffset(i);
                int y = listY;
                iconOffsetY = rowHeight - GameAssets.pointerSprite.getHeight() >> 1;
                textOffsetY = rowHeight - GameAssets.nb1Height >> 1;
                drawBox(graphics, getButtonSprite(i), x, y, bubbleWidth, rowHeight);
                GameAssets.pointerSprite.setFrame(i);
                GameAssets.pointerSprite.setPosition(x + bubbleWidth - iconPad - GameAssets.pointerWidth, y + iconOffsetY);
                GameAssets.pointerSprite.paint(graphics);
                TextResources.drawDigits(graphics, GameAssets.nb1Image, text, x + iconPad, y + textOffsetY);
                listY += rowHeight + 1;
            }
        }
    }

    /**
     * Colour order for menus and target rows: yellow, red, pink, green, blue, purple; any other
     * index gives red.
     */
    private static Sprite getButtonSprite(int index) {
        if (index == 0) {
            return GameAssets.buttonYellow;
        }
        if (index == 1) {
            return GameAssets.buttonRed;
        }
        if (index == 2) {
            return GameAssets.buttonPink;
        }
        if (index == 3) {
            return GameAssets.buttonGreen;
        }
        if (index == 4) {
            return GameAssets.buttonBlue;
        }
        if (index == 5) {
            return GameAssets.buttonPurple;
        }
        return GameAssets.buttonRed;
    }

    /**
     * Records whether the level must be rebuilt, then slides to goal screen 40, which does the
     * rebuild.
     */
    private void requestRetry(boolean retry) {
        retryPending = retry;
        beginTransition(40);
    }
}
