/*
 * Holds one player's story and arcade progress for a bubble-shooting game with 60 story levels in
 * five chapters of twelve, and runs the level that is in play. The constructor allocates the
 * static figure arrays and hands the same array objects to GameLayout under other names, then
 * loads the "STATS" record and works out which levels are unlocked. setupLevel sets the rule flags
 * for a level index and builds the moving figures, and prepareLevel or prepareArcade then clears
 * that level's records and starts its timers. update is called once per tick to judge failure or
 * completion, move the shot, animate figures and run the timers. paint and paintMenu draw the
 * board, figures, HUD and level map from the same state. writeStats/readStats and
 * writeLevel/readLevel define the byte layouts saved in RecordStore records by saveGame and
 * loadGame, and each reader must match its writer field for field.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

final class Level {
    /**
     * Interval in milliseconds that getInterval returns for story levels that have no case of
     * their own.
     */
    private static int defaultInterval = 20000;
    /**
     * Static interval in milliseconds that getInterval returns while arena.gameMode is 5.
     * setupLevel puts it back to 18000 on every call because levels 24 to 28 overwrite it. It is a
     * different field from hero.timeLimit.
     */
    private static int timeLimit = 18000;
    int levelIndex;
    /**
     * Level clock in milliseconds. update lowers it by elapsed when a limit is set, raises it by
     * elapsed when unlimited, and raises it by a fixed 30 in arcade mode. setTimeLimit(120), for
     * example, stores 120000.
     */
    int timeLeft;
    /**
     * Current stage countdown in milliseconds and the value it restarts from. setTimer sets both,
     * updateTimers lowers countdown by 30 per tick, and addTime never lets countdown go above
     * countdownMax.
     */
    private int countdown;
    private int countdownMax;
    /**
     * While this is positive, updateTimers only lowers it by 30 and skips all other timer work for
     * that tick. setTimer sets it back to 0.
     */
    int moveCounter;
    boolean arcadeMode;
    /**
     * Set by restart. While it or redrawHud is true, paint redraws the zero-padded score.
     */
    private boolean ready;
    boolean redrawHud;
    Player2 hero;
    PerlBoard arena;
    private int tileSize;
    private int tileHalf;
    /**
     * Kind code for each of the 30 figure slots. A slot holding -1979 is treated as free and
     * skipped by every loop over figures. Kinds used here: 4 for the next-perl slot, 2 for the
     * slot in dangerFigure, 5 from addPerlOnBottom, 6 and 7 for row-adding figures, 13 when
     * lolsEnabled, 16 and 17 on worm levels, and 23 when circlersEnabled.
     */
    private int[] figureKinds = new int[30];
    /**
     * Static parallel arrays indexed by figure slot. The constructor gives the same array objects
     * to GameLayout, so a write through either name is seen through the other. GameLayout.colors
     * and GameLayout.yPositions are both figureY, and GameLayout.angles and
     * GameLayout.carriedPerls are both figureAnglesOrPerls.
     */
    static byte[] figureStates;
    private static byte[] figureFrames;
    private static byte[] figureX;
    private static byte[] figureColumns;
    private static byte[] figureRows;
    private static int[] figureY;
    private static int[] figureAnglesOrPerls;
    private static int[] figureSpeeds;
    private static int[] figureScreenX;
    /**
     * Slot index of the kind-4 figure that shows and hands over the next perl. It is set by
     * initFigures and read by paint and resetFigure.
     */
    private int nextPerlFigure;
    private int spawnRow;
    /**
     * Slot index of the kind-2 figure. Its state turns to 2 when the arena's goal is highlighted
     * or a shot leaves the top of the board.
     */
    int dangerFigure;
    /**
     * Slot of the row-adding figure (kind 6 or 7) currently crossing the board, or -1979 when
     * there is none.
     */
    private int rowAdderFigure;
    /**
     * Saved with the stats. sequence * 10 picks the first of the ten locked flags drawn by
     * paintMenu on screen 12, and updateLevelIndex copies the level index into sequenceStep.
     */
    int sequence;
    int sequenceStep;
    /**
     * Per-level arrays of 60 entries, indexed by level. resetStory puts bestTimes to -1 and stars
     * to -1 so that a level reads as not yet played.
     */
    private int[] scores = null;
    private int[] bonusScores = null;
    /**
     * Value of timeLeft when the level was completed. That is elapsed time on unlimited levels and
     * remaining time on levels with a limit.
     */
    private int[] bestTimes = null;
    private int[] points = null;
    /**
     * 0 means open and 1 means locked. updateUnlocks derives these values from attempts.
     */
    byte[] locked = null;
    /**
     * Rating from rateScore: 0 is the best grade and 3 the worst, and -1 means not rated.
     * getStarCount and the level map show 3 minus this value as stars.
     */
    private byte[] stars = null;
    /**
     * Number of completions of each level. onStoryRestart sets the entry to 100 after a failure,
     * and updateUnlocks only counts values from 1 to 99 as a win.
     */
    private byte[] attempts = null;
    /**
     * Twelve flags, where 1 means the achievement is unlocked. testAchievement sets them and
     * achievementBonus gives their score value.
     */
    byte[] achievements = null;
    private int baseBoardY;
    /**
     * Used by arcade levels above 13, which alternate between row-adder kinds 6 and 7 on
     * successive rows.
     */
    private boolean alternateRows;
    long totalTime;
    /**
     * Arcade counters: addPoints raises arcadeBubbles and totalBubbles by one per call. Only
     * totalBubbles is written to the stats record.
     */
    long arcadeBubbles;
    long totalBubbles;
    int arcadeRuns;
    int bestArcade;
    /**
     * Stored in and read from the stats record. resetStory sets it to 0.
     */
    private long lastSaveTime;
    /**
     * Set once level 59 is completed. getTotalScore adds achievement bonuses only while it is
     * true.
     */
    boolean storyComplete;
    private int elapsedRows;
    /**
     * In arcade mode, when this is at or below 0 and the arena is not finished, updateTimers
     * raises levelIndex and resets it to 50 + levelIndex * 10.
     */
    int cooldown;
    /**
     * Counts waves cleared in arcade variant 1. update raises it before calling
     * arena.prepareZumaNext.
     */
    private int arcadeLaps;
    private int savedColor;
    private int savedNext;
    /**
     * Labels and values shared with the screen's statistics lists. drawStats pairs entry i of one
     * list with entry i of the other.
     */
    private Vector menuItems;
    private Vector menuValues;
    /**
     * Static flag per level: 1 means selectable on the level map. Levels 0, 1 and 2 are forced to
     * 1 by resetStory and again on every paint of the map.
     */
    private static int[] levelOpen = new int[60];
    /**
     * Best star count from 0 to 3 per level. update keeps the higher of the old and new values,
     * and the level map picks a cell frame from it.
     */
    static int[] levelStars = new int[60];
    /**
     * Only entries 0 and 3 are read. They enable the priority requests that update makes at shot
     * counts that are multiples of 8 and of 11.
     */
    private static int[] bonusFlags = new int[5];
    private RecordStore recordStore = null;
    /**
     * Shot count that last raised a bonus priority request, so that one count cannot raise a
     * second request.
     */
    private int lastMultiple = 0;
    /**
     * For each colour: [0] is the number of perls required and [1] is the horizontal slide offset
     * of the target box, which updateTargetOffset moves.
     */
    private int[][] targets = new int[GameLayout.colorCount][2];
    /**
     * Toggled every 500 ms once timeLeft / 1000 is 10 or less, that is below 11000 ms. paint hides
     * the timer digits while it is true.
     */
    private boolean blink = false;
    private int blinkTimer = 0;
    /**
     * Achievement counters. Each one stops rising at a cap just above its threshold, and
     * testAchievement only reports a first unlock.
     */
    private int shotStreak = 0;
    private int zeroStreak = 0;
    private int quickWins = 0;
    private int azureCount = 0;
    private int collectCount = 0;
    private int wormHits = 0;
    private int lolHits = 0;
    private int dropCount = 0;
    private int turnCount = 0;
    int targetCount = 0;
    boolean hasTargets = false;
    private boolean lolsEnabled = false;
    private boolean circlersEnabled = false;
    private boolean showGoal = false;
    private boolean showTimer = false;
    boolean ended = false;
    private boolean timed = false;
    /**
     * True when the level has no time limit. setTimeLimit sets it from whether the limit is zero,
     * and it decides whether timeLeft counts up or down.
     */
    private boolean unlimited = true;
    boolean bonusMode = false;
    private boolean wormLevel = false;
    private boolean survivalLevel = false;
    /**
     * Enabled by setupLevel for levels from 12 upward, except the survival and worm levels. With
     * comboStep 10, update arms power-up 14 each time the arena's missed-shot count reaches a
     * multiple of 10.
     */
    private boolean comboActive = false;
    private int mode;
    private int modeParam;
    /**
     * Number of shots after which updateTimers lowers the arena ceiling and resets the shot count.
     * It also sets the scale of the HUD progress bar. 0 turns both off.
     */
    private int comboTarget;
    private int comboStep;
    private int timeLimitMs;
    /**
     * Set by testAchievement on any first unlock. In the completion branch of update, the scoring
     * and progress steps only run while it is false.
     */
    boolean achievementUnlocked = false;
    /**
     * Top y of the first worm row. initFigures places the second row 1.5 worm heights below it and
     * the third row 3 worm heights below it.
     */
    private int baseOffset = 0;
    private int barColor;
    private int hudY;
    /**
     * Arcade variant chosen in prepareArcade. 0 is the standard board, 1 uses the Zuma preparation
     * and counts waves, and 2 is the timed board starting at 60000 ms.
     */
    int arcadeVariant = 0;
    /**
     * Accumulates elapsed milliseconds. Kind 16 and 17 worms step only once it reaches 70, after
     * which 70 is subtracted and the remainder is kept.
     */
    private int frameCounter = 0;
    static int scrollUnits = 0;
    /**
     * Static shot-bonus request state. requestPriority refuses a nonzero request while another is
     * active, and stopPending blocks new requests in update until releasePriority clears it.
     */
    private static boolean priorityBusy = false;
    private static int priority = 0;
    private static boolean stopPending = false;
    /**
     * Shared animation frame from 0 to 5 for lol sprites, advanced once per moveFigures call.
     */
    private static int animIndex = 0;
    private int hitCount = 0;
    private int remainingTarget;
    private int completedGoals;
    /**
     * Number of filled star indicators drawn in the HUD box. paint sets it to 3 minus the current
     * rating when redrawHud is set.
     */
    private int starsShown;
    /**
     * Per-star x and y offsets that make the filled stars shake. paint draws new random offsets
     * every second call, tracked by jitterFrame.
     */
    private int[][] jitter;
    private int jitterFrame;
    private int activeLevel;
    /**
     * Cursor on the 4 x 3 level map: column 0 to 3 and row 0 to 2. With chapter they give the
     * level index row * 4 + column + chapter * 12.
     */
    int mapColumn;
    int mapRow;
    private static int gridTop = 0;
    private int cellX;
    private int cellY;
    /**
     * Chapter from 0 to 4, each holding 12 levels. selectLeft and selectRight change it at once
     * when a slide starts.
     */
    int chapter;
    private static int gridLeft;
    private int cellIndex;
    private int cellStars;
    int bestChapter;
    private String cellLabel;
    private int labelOffsetX;
    private int labelOffsetY;
    /**
     * Chapter whose map the slide animation has reached. updateSlide moves it only when a slide
     * ends, and selectLeft/selectRight refuse to slide past 0 or 4 based on it.
     */
    int lastChapter;
    /**
     * Slide state. slideProgress grows by slideStep (4) per updateSlide call until it reaches the
     * width of a world image, and slideDelta is added to each world image's x.
     */
    private int slideProgress;
    private int slideStep;
    private int slideDelta;
    private boolean sliding;
    /**
     * Runs from 0 to 29 and wraps. The map cursor is drawn while it is below 15, and the arrows
     * switch frames above 15.
     */
    private int menuBlinkFrame;
    /**
     * Fifteen clouds. Entries 0 to 9 are evenly spaced at speed 9, and entries 10 to 14 get a
     * random speed, phase and kind on each respawn.
     */
    private int[] cloudY;
    private int[] cloudSpeed;
    private int[] cloudKind;
    private int[] cloudPhase;

    /**
     * The count stops at 6, so the increment ends there. The 5th and 6th calls both ask for
     * achievement 2, and testAchievement only acts on the first unlock.
     */
    final void addAzure() {
        if (this.azureCount < 6) {
            ++this.azureCount;
            if (this.azureCount >= 5) {
                this.testAchievement(2);
            }
        }
    }

    /**
     * Counts hits on lol figures up to 16 and asks for achievement 7 from the 15th hit on. hitTest
     * calls it for both kind-13 and kind-23 figures.
     */
    private void addLolHit() {
        if (this.lolHits < 16) {
            ++this.lolHits;
            if (this.lolHits >= 15) {
                this.testAchievement(7);
            }
        }
    }

    /**
     * Counts collections up to 31 and asks for achievement 4 from the 30th on.
     */
    final void addCollect() {
        if (this.collectCount < 31) {
            ++this.collectCount;
            if (this.collectCount >= 30) {
                this.testAchievement(4);
            }
        }
    }

    /**
     * Counts worm hits from hitTest up to 31 and asks for achievement 6 from the 30th on.
     */
    private void addWormHit() {
        if (this.wormHits < 31) {
            ++this.wormHits;
            if (this.wormHits >= 30) {
                this.testAchievement(6);
            }
        }
    }

    /**
     * Counts drops up to 31 and asks for achievement 8 from the 30th on.
     */
    final void addDrop() {
        if (this.dropCount < 31) {
            ++this.dropCount;
            if (this.dropCount >= 30) {
                this.testAchievement(8);
            }
        }
    }

    /**
     * turnCount is zeroed by setupLevel. A level completed with it still at 0 asks for achievement
     * 9.
     */
    final void addTurn() {
        ++this.turnCount;
    }

    final void testBonusAchievement() {
        this.testAchievement(10);
    }

    /**
     * The order matters. Every array is allocated before it is handed to GameLayout, and before
     * loadGame, because readStats writes into them. If no stats record exists, loadGame falls back
     * to resetStats, which writes defaults and saves a new "STATS" record. updateUnlocks runs last
     * so that locked matches the attempts just loaded. GameMidlet.screen must already be set,
     * because its statistics lists are read here.
     */
    Level() {
        int[] colors = new int[]{14510384, 15956289, 16356975};
        this.starsShown = 0;
        this.jitter = new int[3][2];
        this.jitterFrame = 0;
        this.mapColumn = 0;
        this.mapRow = 0;
        this.chapter = 0;
        this.lastChapter = 0;
        this.slideProgress = 0;
        this.slideStep = 4;
        this.slideDelta = 0;
        this.sliding = false;
        this.menuBlinkFrame = 0;
        this.cloudY = new int[15];
        this.cloudSpeed = new int[15];
        this.cloudKind = new int[15];
        this.cloudPhase = new int[15];
        this.scores = new int[60];
        this.bonusScores = new int[60];
        this.bestTimes = new int[60];
        this.points = new int[60];
        this.locked = new byte[60];
        this.stars = new byte[60];
        this.attempts = new byte[60];
        this.achievements = new byte[12];
        this.menuItems = GameMidlet.screen.statLabels;
        this.menuValues = GameMidlet.screen.statValues;
        this.hero = new Player2();
        this.arena = new PerlBoard();
        this.figureKinds = new int[30];
        Level.figureStates = new byte[30];
        Level.figureFrames = new byte[30];
        Level.figureX = new byte[30];
        Level.figureColumns = new byte[30];
        Level.figureRows = new byte[30];
        Level.figureY = new int[30];
        Level.figureAnglesOrPerls = new int[30];
        Level.figureSpeeds = new int[30];
        Level.figureScreenX = new int[30];
        // Aliasing: from here on GameLayout reads and writes Level's figure arrays directly. The
        // two names for figureY and the two for figureAnglesOrPerls mean that a slot's y doubles
        // as its colour value and its angle doubles as its carried perl.
        GameLayout.figureFrames = Level.figureFrames;
        GameLayout.xPositions = Level.figureX;
        GameLayout.colors = Level.figureY;
        GameLayout.angles = Level.figureAnglesOrPerls;
        GameLayout.figureColumns = Level.figureColumns;
        GameLayout.figureRows = Level.figureRows;
        GameLayout.yPositions = Level.figureY;
        GameLayout.carriedPerls = Level.figureAnglesOrPerls;
        GameLayout.speeds = Level.figureSpeeds;
        GameLayout.screenX = Level.figureScreenX;
        // Worm animation frames and steps exist only in GameLayout and are not part of the level
        // snapshot written by writeLevel.
        GameLayout.wormFrames = new int[30];
        GameLayout.wormFrameSteps = new int[30];
        this.initClouds();
        this.arcadeMode = false;
        this.loadGame("STATS", true);
        this.updateUnlocks();
    }

    /**
     * Resets every per-level rule flag and counter, applies the settings of level index (0 to 59),
     * and finishes with initFigures. initFigures reads lolsEnabled and circlersEnabled, so it must
     * stay last. Example for index 14: targets of 20 perls for colours 0 and 1 (targetCount 2),
     * comboTarget 10, and no time limit, because the setTimeLimit(0) at the start is never
     * overridden.
     */
    final void setupLevel(int index) {
        for (int i = 0; i < GameLayout.colorCount; ++i) {
            this.targets[i][0] = 0;
            this.targets[i][1] = 0;
        }
        // setTimeLimit(0) makes the level unlimited with timeLeft 0 until a case below sets a
        // limit.
        this.setTimeLimit(0);
        this.lolsEnabled = false;
        this.showGoal = false;
        this.showTimer = false;
        this.circlersEnabled = false;
        this.ended = false;
        this.timed = false;
        this.bonusMode = false;
        this.hasTargets = false;
        this.wormLevel = false;
        this.survivalLevel = false;
        this.comboActive = false;
        this.blink = false;
        this.turnCount = 0;
        this.blinkTimer = 0;
        this.targetCount = 0;
        this.timeLeft = 0;
        this.comboTarget = 0;
        this.modeParam = 0;
        this.countdown = 0;
        this.comboStep = 0;
        this.starsShown = 0;
        // Restores the static interval, because cases 24 to 28 overwrite it and the value would
        // otherwise carry into the next level.
        timeLimit = 18000;
        switch (index) {
            case 0: {
                this.showGoal = true;
                this.mode = 1;
                break;
            }
            case 1: {
                this.showGoal = true;
                this.mode = 1;
                break;
            }
            // setTimeLimit(120) gives a 120000 ms clock that counts down. comboTarget 10 makes
            // updateTimers lower the ceiling after every 10 shots once the hero is idle.
            case 2: {
                this.showGoal = true;
                this.showTimer = true;
                this.mode = 1;
                this.comboTarget = 10;
                this.setTimeLimit(120);
                break;
            }
            case 3: {
                this.showGoal = true;
                this.showTimer = true;
                this.mode = 1;
                this.comboTarget = 10;
                this.setTimeLimit(120);
                break;
            }
            case 4: {
                this.showGoal = true;
                this.showTimer = true;
                this.mode = 1;
                this.comboTarget = 10;
                this.setTimeLimit(120);
                break;
            }
            case 5: {
                this.startSpecialLevel(30, false);
                break;
            }
            case 6: {
                this.showGoal = true;
                this.mode = 1;
                break;
            }
            case 7: {
                this.showGoal = true;
                this.showTimer = true;
                this.mode = 1;
                this.comboTarget = 12;
                this.setTimeLimit(120);
                break;
            }
            case 8: {
                this.showGoal = true;
                this.showTimer = true;
                this.mode = 1;
                this.comboTarget = 12;
                this.setTimeLimit(120);
                break;
            }
            case 9: {
                this.showGoal = true;
                this.mode = 1;
                this.circlersEnabled = true;
                break;
            }
            case 10: {
                this.showGoal = true;
                this.showTimer = true;
                this.circlersEnabled = true;
                this.mode = 1;
                this.comboTarget = 11;
                this.setTimeLimit(120);
                break;
            }
            case 11: {
                this.startSpecialLevel(30, true);
                break;
            }
            case 12: {
                this.showGoal = true;
                this.mode = 1;
                break;
            }
            case 13: {
                this.showGoal = true;
                this.showTimer = true;
                this.comboTarget = 10;
                this.mode = 1;
                // Each setTarget call sets one colour's required perl count and turns on
                // hasTargets, which switches update's completion test to targetsReached.
                this.setTarget(0, 30);
                break;
            }
            case 14: {
                this.showGoal = true;
                this.showTimer = true;
                this.comboTarget = 10;
                this.mode = 1;
                this.setTarget(0, 20);
                this.setTarget(1, 20);
                break;
            }
            case 15: {
                this.showGoal = true;
                this.showTimer = true;
                this.comboTarget = 12;
                this.mode = 1;
                this.setTarget(0, 15);
                this.setTarget(1, 15);
                this.setTarget(2, 15);
                break;
            }
            case 16: {
                this.showGoal = true;
                this.showTimer = true;
                this.comboTarget = 12;
                this.mode = 1;
                this.setTarget(0, 10);
                this.setTarget(1, 10);
                this.setTarget(2, 10);
                this.setTarget(3, 10);
                break;
            }
            case 17: {
                // setTimeLimit(45) already sets unlimited to false. startSurvival then sets mode
                // 6, marks the level as survival, which completes when timeLeft reaches 0, and
                // queues four rows.
                this.setTimeLimit(45);
                this.unlimited = false;
                this.startSurvival(4);
                break;
            }
            case 18: {
                this.showGoal = true;
                this.mode = 1;
                break;
            }
            case 19: {
                this.showGoal = true;
                // With timed set and no time limit, timeLeft counts up from 0, while the 20000 ms
                // stage countdown makes updateTimers call addPerlOnBottom each time it runs out.
                this.startTimedStage(20);
                this.mode = 1;
                break;
            }
            case 20: {
                this.showGoal = true;
                this.showTimer = true;
                this.mode = 1;
                this.startTimedStage(20);
                this.comboTarget = 15;
                this.setTarget(0, 15);
                this.setTarget(1, 15);
                this.setTarget(2, 15);
                break;
            }
            case 21: {
                this.showGoal = true;
                this.mode = 1;
                this.circlersEnabled = true;
                break;
            }
            case 22: {
                this.showGoal = true;
                this.showTimer = true;
                this.comboTarget = 15;
                this.mode = 1;
                this.setTarget(0, 20);
                this.setTarget(1, 20);
                this.circlersEnabled = true;
                break;
            }
            case 23: {
                this.setTimeLimit(45);
                this.unlimited = false;
                this.startSurvival(4);
                break;
            }
            case 24: {
                this.showGoal = true;
                this.mode = 5;
                // These mode-5 levels each use their own interval, which getInterval returns from
                // the static timeLimit while arena.gameMode is 5.
                timeLimit = 15000;
                break;
            }
            case 25: {
                this.showGoal = true;
                this.mode = 5;
                timeLimit = 9000;
                break;
            }
            case 26: {
                this.showGoal = true;
                this.mode = 5;
                timeLimit = 14000;
                break;
            }
            case 27: {
                this.showGoal = true;
                this.mode = 5;
                timeLimit = 18000;
                break;
            }
            case 28: {
                this.showGoal = true;
                this.mode = 5;
                timeLimit = 18000;
                break;
            }
            case 29: {
                this.startSpecialLevel(45, false);
                break;
            }
            case 30: {
                this.mode = 1;
                this.showGoal = true;
                // The arena's speed and moving-perl settings are set here. prepareLevel later sets
                // minSpeed, speedRange and arcadeTimerStart, but leaves these alone.
                this.arena.speedBoost = 2;
                this.arena.perlsMoving = true;
                break;
            }
            case 31: {
                this.showGoal = true;
                this.showTimer = true;
                this.setTimeLimit(120);
                this.mode = 1;
                this.comboTarget = 12;
                this.arena.speedBoost = 3;
                this.arena.perlsMoving = true;
                break;
            }
            case 32: {
                this.showGoal = true;
                this.showTimer = true;
                this.setTimeLimit(120);
                this.mode = 1;
                this.comboTarget = 12;
                this.arena.speedBoost = 3;
                this.arena.perlsMoving = true;
                break;
            }
            case 33: {
                this.showGoal = true;
                this.showTimer = true;
                this.setTimeLimit(120);
                this.mode = 1;
                this.comboTarget = 15;
                this.arena.speedBoost = 3;
                this.arena.perlsMoving = true;
                break;
            }
            case 34: {
                this.showGoal = true;
                this.showTimer = true;
                this.setTimeLimit(120);
                this.mode = 1;
                this.comboTarget = 15;
                this.arena.speedBoost = 3;
                this.arena.perlsMoving = true;
                break;
            }
            case 35: {
                this.setTimeLimit(60);
                this.unlimited = false;
                this.startSurvival(4);
                break;
            }
            case 36: {
                this.mode = 3;
                // Mode 3 levels hand their layout to arena.startZumaLevel, passing two values that
                // differ from level to level.
                this.arena.startZumaLevel(40, 3);
                break;
            }
            case 37: {
                this.mode = 3;
                this.arena.startZumaLevel(40, 4);
                break;
            }
            case 38: {
                this.mode = 3;
                this.arena.startZumaLevel(40, 5);
                break;
            }
            case 39: {
                this.mode = 3;
                this.arena.startZumaLevel(40, 6);
                break;
            }
            case 40: {
                this.mode = 3;
                this.arena.startZumaLevel(40, 7);
                break;
            }
            case 41: {
                this.setTimeLimit(60);
                this.startSurvival(4);
                break;
            }
            case 42: {
                this.mode = 3;
                this.arena.startZumaLevel(50, 4);
                this.setTarget(0, 15);
                this.setTarget(1, 15);
                // Targets combined with mode 3 make update complete the level when no perls are
                // popping and either the targets are met or the arena queue is empty.
                this.bonusMode = true;
                break;
            }
            case 43: {
                this.mode = 3;
                this.arena.startZumaLevel(50, 5);
                this.setTarget(0, 10);
                this.setTarget(1, 10);
                this.setTarget(2, 10);
                this.bonusMode = true;
                break;
            }
            case 44: {
                this.mode = 3;
                this.arena.startZumaLevel(50, 6);
                this.setTarget(0, 5);
                this.setTarget(1, 5);
                this.setTarget(2, 5);
                this.setTarget(3, 5);
                this.bonusMode = true;
                break;
            }
            case 45: {
                this.mode = 3;
                this.arena.startZumaLevel(50, 6);
                this.bonusMode = true;
                this.setTimeLimit(150);
                break;
            }
            case 46: {
                this.mode = 3;
                this.arena.startZumaLevel(50, 7);
                this.bonusMode = true;
                this.setTimeLimit(150);
                break;
            }
            case 47: {
                this.setTimeLimit(90);
                this.startSurvival(4);
                break;
            }
            case 48: {
                this.showGoal = true;
                this.mode = 4;
                // Mode 4 levels first call arena.startTimedLevel and then set a countdown limit of
                // 120 or 180 seconds.
                this.arena.startTimedLevel();
                this.setTimeLimit(120);
                break;
            }
            case 49: {
                this.showGoal = true;
                this.mode = 4;
                this.arena.startTimedLevel();
                this.setTimeLimit(120);
                break;
            }
            case 50: {
                this.showGoal = true;
                this.mode = 4;
                this.arena.startTimedLevel();
                this.setTimeLimit(180);
                break;
            }
            case 51: {
                this.showGoal = true;
                this.mode = 4;
                this.arena.startTimedLevel();
                this.setTimeLimit(180);
                break;
            }
            case 52: {
                this.showGoal = true;
                this.mode = 4;
                this.arena.startTimedLevel();
                this.setTimeLimit(180);
                break;
            }
            case 53: {
                this.startSpecialLevel(60, false);
                // startSpecialLevel turns circlersEnabled off, so level 53 must re-enable it after
                // that call.
                this.circlersEnabled = true;
                break;
            }
            case 54: {
                this.showGoal = true;
                this.mode = 4;
                this.arena.startTimedLevel();
                // The order matters: startTimedStage sets timeLeft to 0, so setTimeLimit(180) must
                // follow for the level to get a 180000 ms clock. In the reverse order the clock
                // would stay at 0.
                this.startTimedStage(25);
                this.setTimeLimit(180);
                break;
            }
            case 55: {
                this.showGoal = true;
                this.mode = 4;
                this.arena.startTimedLevel();
                this.startTimedStage(25);
                this.setTimeLimit(180);
                break;
            }
            case 56: {
                this.showGoal = true;
                this.mode = 4;
                this.arena.startTimedLevel();
                this.startTimedStage(25);
                this.setTimeLimit(180);
                break;
            }
            case 57: {
                this.showGoal = true;
                this.mode = 4;
                this.arena.startTimedLevel();
                this.startTimedStage(25);
                this.setTimeLimit(180);
                this.circlersEnabled = true;
                break;
            }
            case 58: {
                this.showGoal = true;
                this.mode = 4;
                this.arena.startTimedLevel();
                this.startTimedStage(25);
                this.setTimeLimit(180);
                this.circlersEnabled = true;
                break;
            }
            case 59: {
                this.setTimeLimit(90);
                this.startSurvival(7);
                this.circlersEnabled = true;
                break;
            }
            default:
                break;
        }
        this.arena.clearArcadePending();
        // Levels are grouped twelve per chapter, so for example index 30 loads the images of
        // chapter 2.
        GameAssets.loadWorldImages(index / 12);
        // Levels from 12 upward get a power-up every 10 missed shots, except the survival levels
        // (17, 23, 35, 41, 47, 59) and the worm levels (29, 53).
        if (index >= 12) {
            switch (index) {
                case 17: 
                case 23: 
                case 29: 
                case 35: 
                case 41: 
                case 47: 
                case 53: 
                case 59: {
                    break;
                }
                default: {
                    this.comboStep = 10;
                    this.comboActive = true;
                }
            }
        }
        // Survival levels drop the mode image and worm levels drop the hexagon image. paint checks
        // modeImage for null before drawing it.
        if (this.survivalLevel) {
            GameAssets.modeImage = null;
        }
        if (this.wormLevel) {
            GameAssets.hexagonImage = null;
        }
        this.initFigures();
    }

    /**
     * Configures a worm level: mode 1, worm figures created by initFigures, lols optional,
     * circlers off, and a countdown of the given seconds. update treats the level as complete when
     * the clock runs out or no kind 16/17 worm is left.
     */
    private void startSpecialLevel(int seconds, boolean withLols) {
        this.mode = 1;
        this.wormLevel = true;
        this.lolsEnabled = withLols;
        this.circlersEnabled = false;
        this.setTimeLimit(seconds);
    }

    /**
     * Converts seconds to milliseconds and decides whether the level clock counts down. For
     * example 0 gives 0 and unlimited true, and 45 gives 45000 and unlimited false.
     */
    private void setTimeLimit(int seconds) {
        int ms;
        if ((ms = seconds * 1000) == 0) {
            this.unlimited = true;
        } else if (ms != 0) {
            this.unlimited = false;
        }
        this.timeLeft = ms;
    }

    final boolean isGoalShown() {
        return this.showGoal;
    }

    final boolean isTimerShown() {
        return this.showTimer;
    }

    final int getMode() {
        return this.mode;
    }

    final int getModeParam() {
        return this.modeParam;
    }

    /**
     * Sets timed before calling getInterval so that getInterval returns timeLimitMs, unless the
     * game is in arcade mode or arena.gameMode is 5. It then starts the countdown through
     * setTimer. timeLeft is zeroed, so any level limit must be set after this call.
     */
    private void startTimedStage(int seconds) {
        this.timed = true;
        this.countdownMax = seconds * 1000;
        this.timeLimitMs = seconds * 1000;
        this.timeLeft = 0;
        this.setTimer(this.getInterval());
    }

    /**
     * Marks a survival level (mode 6, modeParam 2000) and asks the static
     * PerlBoard.queueSurvivalRows for the given number of rows.
     */
    private void startSurvival(int rows) {
        this.ended = true;
        this.survivalLevel = true;
        this.mode = 6;
        this.modeParam = 2000;
        PerlBoard.queueSurvivalRows(rows);
    }

    /**
     * Clears all story progress: every per-level record, every achievement and the bonus flags. It
     * reopens levels 0 to 2, derives the locks again and saves "STATS" at once. Arcade totals are
     * kept; resetStats clears those as well.
     */
    final void resetStory() {
        Log.log("Level.resetStory() - in");
        this.sequence = 0;
        this.sequenceStep = 0;
        for (int i = this.scores.length - 1; i >= 0; --i) {
            this.scores[i] = 0;
            this.bonusScores[i] = 0;
            this.bestTimes[i] = -1;
            this.points[i] = 0;
            this.locked[i] = 0;
            this.stars[i] = -1;
            this.attempts[i] = 0;
            Level.levelOpen[i] = 0;
            Level.levelStars[i] = 0;
        }
        // The twelve achievement flags are cleared as well, so getTotalScore loses every bonus
        // after a reset.
        for (int i = this.achievements.length - 1; i >= 0; --i) {
            this.achievements[i] = 0;
        }
        Level.levelOpen[0] = 1;
        Level.levelOpen[1] = 1;
        Level.levelOpen[2] = 1;
        for (int i = 0; i < 5; ++i) {
            Level.bonusFlags[i] = 0;
        }
        this.updateUnlocks();
        this.lastSaveTime = 0L;
        this.storyComplete = false;
        this.saveGame("STATS", true);
        Log.log("Level.resetStory() - out");
    }

    /**
     * Full reset. It runs resetStory, which saves once, then zeroes the arcade and time totals and
     * saves again. loadGame, readStats and readLevel call it when a record cannot be read, so a
     * failed read replaces the stored "STATS" record with these defaults.
     */
    final void resetStats() {
        Log.log("Level.resetStats() - in");
        this.resetStory();
        this.arcadeBubbles = 0L;
        this.totalBubbles = 0L;
        this.totalTime = 0L;
        this.arcadeRuns = 0;
        this.bestArcade = 0;
        this.saveGame("STATS", true);
        Log.log("Level.resetStats() - out");
    }

    /**
     * Works out locked from attempts in blocks of ten levels. A level counts as won when its
     * attempt count is from 1 to 99 (a failure stores 100). In the first block, levels 0 to 2 are
     * open, every won level is opened, and with at least three wins the level after the highest
     * won index opens too. For example, wins at 0, 1 and 4 open level 5.
     */
    private void updateUnlocks() {
        int wonFirstTen = 0;
        int lastWonFirstTen = 0;
        for (int i = 0; i < 10; ++i) {
            if (i < 3) {
                this.locked[i] = 0;
            } else {
                this.locked[i] = 1;
            }
        }
        for (int i = 0; i < 10; ++i) {
            if (this.attempts[i] > 0 && this.attempts[i] < 100) {
                this.locked[i] = 0;
                ++wonFirstTen;
                lastWonFirstTen = i;
            }
        }
        if (wonFirstTen >= 3) {
            this.locked[lastWonFirstTen + 1] = 0;
        }
        // Second block: levels 14 and 15 open with at least 4 wins among levels 10 to 19, levels
        // 16 and 17 with at least 6, and levels 18 and 19 with at least 8. Levels 10 to 13 are not
        // set here.
        int wonSecondTen = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.attempts[i + 10] > 0 && this.attempts[i + 10] < 100) {
                ++wonSecondTen;
            }
        }
        for (int i = 5; i >= 4; --i) {
            this.locked[i + 10] = (byte) (wonSecondTen >= 4 ? 0 : 1);
        }
        for (int i = 7; i >= 6; --i) {
            this.locked[i + 10] = (byte) (wonSecondTen >= 6 ? 0 : 1);
        }
        for (int i = 9; i >= 8; --i) {
            this.locked[i + 10] = (byte) (wonSecondTen >= 8 ? 0 : 1);
        }
        // Third block: levels 23 to 25 open with at least 3 wins among levels 20 to 29, and levels
        // 26 to 29 with at least 6.
        int wonThirdTen = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.attempts[i + 20] > 0 && this.attempts[i + 20] < 100) {
                ++wonThirdTen;
            }
        }
        for (int i = 5; i >= 3; --i) {
            this.locked[i + 20] = (byte) (wonThirdTen >= 3 ? 0 : 1);
        }
        for (int i = 9; i >= 6; --i) {
            this.locked[i + 20] = (byte) (wonThirdTen >= 6 ? 0 : 1);
        }
        // Fourth block: level 32 needs 2 wins among levels 30 to 39, levels 33 to 35 need 3, level
        // 36 needs 6, level 37 needs 7, and levels 38 and 39 need 8. The fifth block below uses
        // the same steps for levels 42 to 49. Levels 50 to 59 are not set by this method.
        int wonFourthTen = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.attempts[i + 30] > 0 && this.attempts[i + 30] < 100) {
                ++wonFourthTen;
            }
        }
        this.locked[32] = (byte) (wonFourthTen >= 2 ? 0 : 1);
        for (int i = 5; i >= 3; --i) {
            this.locked[i + 30] = (byte) (wonFourthTen >= 3 ? 0 : 1);
        }
        this.locked[36] = (byte) (wonFourthTen >= 6 ? 0 : 1);
        this.locked[37] = (byte) (wonFourthTen >= 7 ? 0 : 1);
        for (int i = 9; i >= 8; --i) {
            this.locked[i + 30] = (byte) (wonFourthTen >= 8 ? 0 : 1);
        }
        int wonFifthTen = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.attempts[i + 40] > 0 && this.attempts[i + 40] < 100) {
                ++wonFifthTen;
            }
        }
        this.locked[42] = (byte) (wonFifthTen >= 2 ? 0 : 1);
        for (int i = 5; i >= 3; --i) {
            this.locked[i + 40] = (byte) (wonFifthTen >= 3 ? 0 : 1);
        }
        this.locked[46] = (byte) (wonFifthTen >= 6 ? 0 : 1);
        this.locked[47] = (byte) (wonFifthTen >= 7 ? 0 : 1);
        for (int i = 9; i >= 8; --i) {
            this.locked[i + 40] = (byte) (wonFifthTen >= 8 ? 0 : 1);
        }
    }

    /**
     * Saves "STATS" before anything is released, because writeStats reads the arrays that are
     * nulled next. The board is released before the reference to it is dropped. After this call,
     * any method that touches these arrays, the hero or the arena throws a NullPointerException.
     */
    final void destroy() {
        Log.log("Level.destroy() - in");
        this.saveGame("STATS", true);
        this.figureKinds = null;
        Level.figureStates = null;
        Level.figureFrames = null;
        Level.figureX = null;
        Level.figureColumns = null;
        Level.figureRows = null;
        Level.figureY = null;
        Level.figureAnglesOrPerls = null;
        Level.figureSpeeds = null;
        Level.figureScreenX = null;
        this.scores = null;
        this.bonusScores = null;
        this.bestTimes = null;
        this.points = null;
        this.locked = null;
        this.stars = null;
        this.attempts = null;
        this.achievements = null;
        this.hero = null;
        this.arena.releaseBoard();
        this.arena = null;
        System.gc();
        Log.log("Level.destroy() - out");
    }

    /**
     * In arcade mode each call adds exactly one to both bubble counters, whatever the amount. In
     * story mode the amount is added to the current level's points.
     */
    final void addPoints(int amount) {
        if (this.arcadeMode) {
            ++this.arcadeBubbles;
            ++this.totalBubbles;
            return;
        }
        this.points[this.levelIndex] += amount;
    }

    /**
     * Stats layout: three longs and ints of totals, the save time, storyComplete, sequence and
     * sequenceStep (41 bytes). Then, for level 59 down to 0, four ints, three bytes and two ints
     * (27 bytes each). Then the 12 achievement bytes from index 11 down, then chapter, mapColumn,
     * mapRow and bestChapter. That makes 41 + 1620 + 12 + 16 = 1689 bytes. readStats must read in
     * exactly this order. Any exception is only logged.
     */
    private void writeStats(DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeLong(this.totalTime);
            dataOutputStream.writeLong(this.totalBubbles);
            dataOutputStream.writeInt(this.arcadeRuns);
            dataOutputStream.writeInt(this.bestArcade);
            dataOutputStream.writeLong(this.lastSaveTime);
            dataOutputStream.writeBoolean(this.storyComplete);
            dataOutputStream.writeInt(this.sequence);
            dataOutputStream.writeInt(this.sequenceStep);
            for (int i = this.scores.length - 1; i >= 0; --i) {
                dataOutputStream.writeInt(this.scores[i]);
                dataOutputStream.writeInt(this.bonusScores[i]);
                dataOutputStream.writeInt(this.bestTimes[i]);
                dataOutputStream.writeInt(this.points[i]);
                dataOutputStream.writeByte(this.locked[i]);
                dataOutputStream.writeByte(this.stars[i]);
                dataOutputStream.writeByte(this.attempts[i]);
                dataOutputStream.writeInt(Level.levelOpen[i]);
                dataOutputStream.writeInt(Level.levelStars[i]);
            }
            for (int i = this.achievements.length - 1; i >= 0; --i) {
                dataOutputStream.writeByte(this.achievements[i]);
            }
            dataOutputStream.writeInt(this.chapter);
            dataOutputStream.writeInt(this.mapColumn);
            dataOutputStream.writeInt(this.mapRow);
            dataOutputStream.writeInt(this.bestChapter);
        }
        catch (Throwable throwable) {
            Log.log(throwable.toString());
        }
    }

    /**
     * Level snapshot layout: five ints of level and timer state, then 30 figure records of 25
     * bytes each (an int, five bytes, four ints), then six ints, then the arena's own state, then
     * 18 hero ints. readLevel must read the same sequence.
     */
    private void writeLevel(DataOutputStream out) {
        try {
            out.writeInt(levelIndex);
            out.writeInt(timeLeft);
            out.writeInt(countdownMax);
            out.writeInt(countdown);
            out.writeInt(moveCounter);
            for (int i = 0; i < 30; i++) {
                out.writeInt(figureKinds[i]);
                out.writeByte(figureStates[i]);
                out.writeByte(figureFrames[i]);
                out.writeByte(figureX[i]);
                out.writeByte(figureColumns[i]);
                out.writeByte(figureRows[i]);
                out.writeInt(figureY[i]);
                out.writeInt(figureAnglesOrPerls[i]);
                out.writeInt(figureSpeeds[i]);
                out.writeInt(figureScreenX[i]);
            }
            out.writeInt(nextPerlFigure);
            out.writeInt(spawnRow);
            out.writeInt(dangerFigure);
            out.writeInt(rowAdderFigure);
            out.writeInt(baseBoardY);
            out.writeInt(elapsedRows);
            arena.saveState(out);
            Player2 h = hero;
            try {
                out.writeInt(h.originX);
                out.writeInt(h.originY);
                out.writeInt(h.angle);
                out.writeInt(h.state);
                out.writeInt(h.stateTimer);
                out.writeInt(h.guideDots);
                out.writeInt(h.timeLimit);
                out.writeInt(h.bounces);
                out.writeInt(h.fixedX);
                out.writeInt(h.posX);
                out.writeInt(h.fixedY);
                out.writeInt(h.posY);
                out.writeInt(h.launchAngle);
                out.writeInt(h.phase);
                out.writeInt(h.velX);
                out.writeInt(h.velY);
                out.writeInt(h.bubbleColor);
                out.writeInt(h.score);
            } catch (Throwable t) {
                Log.log(t.toString());
            }
        } catch (Throwable t) {
            Log.log(t.toString());
        }
    }

    /**
     * Reads a snapshot in the order writeLevel produced it. A failed read of the hero part is only
     * logged. Any other failure, such as a record that ends early, calls resetStats, which clears
     * story progress and rewrites "STATS", not just the level.
     */
    private void readLevel(DataInputStream in) {
        try {
            levelIndex = in.readInt();
            timeLeft = in.readInt();
            countdownMax = in.readInt();
            countdown = in.readInt();
            moveCounter = in.readInt();
            for (int i = 0; i < 30; i++) {
                figureKinds[i] = in.readInt();
                figureStates[i] = in.readByte();
                figureFrames[i] = in.readByte();
                figureX[i] = in.readByte();
                figureColumns[i] = in.readByte();
                figureRows[i] = in.readByte();
                figureY[i] = in.readInt();
                figureAnglesOrPerls[i] = in.readInt();
                figureSpeeds[i] = in.readInt();
                figureScreenX[i] = in.readInt();
            }
            nextPerlFigure = in.readInt();
            spawnRow = in.readInt();
            dangerFigure = in.readInt();
            rowAdderFigure = in.readInt();
            baseBoardY = in.readInt();
            elapsedRows = in.readInt();
            arena.loadState(in);
            Player2 h = hero;
            try {
                h.originX = in.readInt();
                h.originY = in.readInt();
                h.angle = in.readInt();
                h.state = in.readInt();
                h.stateTimer = in.readInt();
                h.guideDots = in.readInt();
                h.timeLimit = in.readInt();
                h.bounces = in.readInt();
                h.fixedX = in.readInt();
                h.posX = in.readInt();
                h.fixedY = in.readInt();
                h.posY = in.readInt();
                h.launchAngle = in.readInt();
                h.phase = in.readInt();
                h.velX = in.readInt();
                h.velY = in.readInt();
                h.bubbleColor = in.readInt();
                h.score = in.readInt();
            } catch (Throwable t) {
                Log.log(t.toString());
            }
            // Score popups from before the restore are removed, because they do not belong to the
            // loaded state.
            GameMidlet.screen.clearPops();
        } catch (Throwable t) {
            Log.log(t.toString());
            resetStats();
        }
    }

    /**
     * Mirror of writeStats, including the descending index order of both loops. After a successful
     * read, GameLayout.markFilled gets the highest open level. lastChapter is set to chapter after
     * the try block, so the map shows the saved chapter without a slide.
     */
    private void readStats(DataInputStream in) {
        try {
            totalTime = in.readLong();
            totalBubbles = in.readLong();
            arcadeRuns = in.readInt();
            bestArcade = in.readInt();
            lastSaveTime = in.readLong();
            storyComplete = in.readBoolean();
            sequence = in.readInt();
            sequenceStep = in.readInt();
            for (int i = scores.length - 1; i >= 0; i--) {
                scores[i] = in.readInt();
                bonusScores[i] = in.readInt();
                bestTimes[i] = in.readInt();
                points[i] = in.readInt();
                locked[i] = in.readByte();
                stars[i] = in.readByte();
                attempts[i] = in.readByte();
                levelOpen[i] = in.readInt();
                levelStars[i] = in.readInt();
            }
            for (int i = achievements.length - 1; i >= 0; i--) {
                achievements[i] = in.readByte();
            }
            chapter = in.readInt();
            mapColumn = in.readInt();
            mapRow = in.readInt();
            bestChapter = in.readInt();
            GameLayout.markFilled(highestUnlocked());
        } catch (Throwable t) {
            Log.log(t.toString());
            resetStats();
        }
        lastChapter = chapter;
    }

    /**
     * Scans from level 59 down and returns the first open index. When no level is open it returns
     * 0, which is the same answer as when only level 0 is open.
     */
    private static int highestUnlocked() {
        for (int i = 59; i >= 0; i--) {
            if (levelOpen[i] != 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Writes one record into a freshly recreated store: deleting the store first leaves the new
     * payload as its only record, and loadGame reads the first record it finds. isFullSave picks
     * the stats layout or the level snapshot layout. A failure deletes the store so no partial
     * store is left behind. The finally block closes again, and any exception from a second close
     * is swallowed.
     */
    public final void saveGame(String recordName, boolean isFullSave) {
        // The log text shows "STATS" for any full save, whatever recordName was passed.
        Log.log(new StringBuffer().append("Level.saveGame(").append(isFullSave ? "STATS" : "").append(") - in").toString());
        deleteSavedGame(recordName);
        try {
            this.recordStore = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (isFullSave) {
                writeStats(out);
            } else {
                writeLevel(out);
            }
            byte[] payload = bytes.toByteArray();
            this.recordStore.addRecord(payload, 0, payload.length);
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
            Log.log(ex.toString());
            deleteSavedGame(recordName);
        } finally {
            if (this.recordStore != null) {
                try {
                    this.recordStore.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
        Log.log("Level.saveGame() - out");
    }

    /**
     * Removes the whole record store. A store that does not exist makes RecordStore throw, and
     * that exception is only logged, so callers can use this before a store has ever been written.
     */
    public static void deleteSavedGame(String recordName) {
        Log.log("Level.deleteSavedGame(boolean) - in");
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception exception) {
            Log.log(exception.toString());
        }
        Log.log("Level.deleteSavedGame(boolean) - out");
    }

    /**
     * Opens the store without creating it, so a missing store throws and lands in the catch, which
     * calls resetStats and returns false. On first launch this creates "STATS" with default
     * values. Only the first record enumerated is read. With isFullLoad false, a failure inside
     * readLevel is handled there and this method still returns true.
     */
    public final boolean loadGame(String recordName, boolean isFullLoad) {
        try {
            this.recordStore = RecordStore.openRecordStore(recordName, false);
            // enumerateRecords(null, null, false) lists every record without filtering or sorting.
            // An empty store makes nextRecordId throw, which the catch handles like a missing
            // store.
            int recordId = this.recordStore.enumerateRecords(null, null, false).nextRecordId();
            byte[] record = this.recordStore.getRecord(recordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            if (isFullLoad) {
                readStats(in);
            } else {
                readLevel(in);
            }
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
            Log.log(ex.toString());
            resetStats();
            return false;
        } finally {
            if (this.recordStore != null) {
                try {
                    this.recordStore.closeRecordStore();
                } catch (Exception exception) {
                }
            }
            // The store field is cleared so that the next saveGame or loadGame opens its own
            // handle.
            this.recordStore = null;
            System.gc();
        }
        return true;
    }

    /**
     * Score value of achievement id 0 to 11, and 0 for any other id. All twelve together are worth
     * 5350.
     */
    static int achievementBonus(int id) {
        switch (id) {
            case 0: {
                return 100;
            }
            case 1: {
                return 500;
            }
            case 2: {
                return 100;
            }
            case 3: {
                return 100;
            }
            case 4: {
                return 200;
            }
            case 5: {
                return 500;
            }
            case 6: {
                return 100;
            }
            case 7: {
                return 250;
            }
            case 8: {
                return 500;
            }
            case 9: {
                return 500;
            }
            case 10: {
                return 1000;
            }
            case 11: {
                return 1500;
            }
        }
        return 0;
    }

    /**
     * Sums the stored scores of levels 0 to 39 only. Achievement bonuses are added once
     * storyComplete is set, for the first trophyDistances.length achievement flags, so that length
     * must not exceed the 12 flags.
     */
    final int getTotalScore() {
        int total = 0;
        for (int i = 39; i >= 0; --i) {
            total += this.scores[i];
        }
        if (this.storyComplete) {
            int length = GameMidlet.screen.trophyDistances.length;
            for (int i = 0; i < length; ++i) {
                if (this.achievements[i] == 1) {
                    total += Level.achievementBonus(i);
                }
            }
        }
        return total;
    }

    /**
     * Sums bestTimes of levels 0 to 39 in milliseconds. An entry still holding -1 from resetStory
     * lowers the total by one.
     */
    final int getTotalTime() {
        int total = 0;
        for (int i = 39; i >= 0; --i) {
            total += this.bestTimes[i];
        }
        return total;
    }

    final int getTotalPoints() {
        int total = 0;
        for (int i = 39; i >= 0; --i) {
            total += this.points[i];
        }
        return total;
    }

    /**
     * Counts levels whose stored rating equals the argument, so passing -1 counts levels with no
     * rating.
     */
    final int countStars(int rating) {
        int count = 0;
        for (int i = 59; i >= 0; --i) {
            if (this.stars[i] != rating) continue;
            ++count;
        }
        return count;
    }

    /**
     * Levels among 0 to 39 with a positive score, times 2.5, using integer arithmetic. For example
     * 40 levels give 100 and 7 levels give 70 / 4 = 17.
     */
    final int getCompletionPercent() {
        int scored = 0;
        for (int i = 39; i >= 0; --i) {
            if (this.scores[i] > 0) {
                ++scored;
            }
        }
        return scored * 10 / 4;
    }

    /**
     * Does nothing in arcade mode. On a first unlock it stores the flag, saves "STATS" at once,
     * fills the screen's popup fields and sets achievementUnlocked, then returns true. It returns
     * false if the achievement was already unlocked.
     */
    final boolean testAchievement(int id) {
        Log.log("Level.testAchievement() - in");
        if (this.arcadeMode) {
            return false;
        }
        if (this.achievements[id] != 1) {
            this.achievements[id] = 1;
            this.saveGame("STATS", true);
            GameMidlet.screen.achievementDelay = 1000;
            GameMidlet.screen.achievementIndex = id;
            GameMidlet.screen.messageText = GameMidlet.texts.getString("AC_UNLOCKED");
            this.achievementUnlocked = true;
            Log.log("Level.testAchievement() - out 1");
            return true;
        }
        Log.log("Level.testAchievement() - out 2");
        return false;
    }

    /**
     * Zeroes the arcade bubble count and stage countdown, initialises the arena, then runs restart
     * for the board and hero.
     */
    final void init() {
        Log.log("Level.init() - in");
        this.arcadeBubbles = 0L;
        this.countdownMax = 0;
        this.arena.init();
        this.restart();
        Log.log("Level.init() - out");
    }

    /**
     * Resets the board and hero and takes the tile size from the pearl width. tileHalf is the
     * margin used by hitTest, for example 8 for a 16-pixel pearl. particles.clear also drops any
     * pearl released by a worm.
     */
    final void restart() {
        this.arena.resetBoard();
        this.hero.reset();
        this.tileSize = GameAssets.pearlWidth;
        this.tileHalf = GameAssets.pearlWidth / 2;
        GameMidlet.screen.clearEffects();
        BubbleGameCanvas.particles.clear();
        this.ready = true;
    }

    /**
     * In arcade mode the level clock starts at 0 and the countdown at getInterval. In story mode
     * countdownMax is first set to 1000, and the listed levels then start their countdown. Level
     * 44 instead gets a 180000 ms clock and a 5000 ms countdown. Level 2 and every level without a
     * case leave countdown as it was.
     */
    private void initTimer() {
        if (this.arcadeMode) {
            this.timeLeft = 0;
            this.setTimer(this.getInterval());
            return;
        }
        this.countdownMax = 1000;
        switch (this.levelIndex) {
            case 2:
                return;
            case 5: 
            case 11:
                this.setTimer(this.getInterval());
                return;
            case 17: 
            case 23:
                this.setTimer(this.getInterval());
                return;
            case 29:
                this.setTimer(this.getInterval());
                return;
            case 35:
                this.setTimer(this.getInterval());
                return;
            case 43:
                this.timeLeft = 0;
                this.setTimer(this.getInterval());
                return;
            case 44:
                this.timeLeft = 180000;
                this.setTimer(5000);
                break;
            default:
                break;
        }
    }

    /**
     * Frees all 30 slots, then inserts the next-perl figure (kind 4) and the kind-2 figure and
     * stores their indices. On worm levels it adds columns of three worms, optionally a row of
     * lols, and optionally four circlers. The x values use a -100 to 100 range, which moveFigures
     * wraps at the edges.
     */
    private void initFigures() {
        Log.log("Level.initFigures() - in");
        IntArrays.clear(this.figureKinds);
        this.rowAdderFigure = -1979;
        this.nextPerlFigure = IntArrays.insert(this.figureKinds, 4);
        this.dangerFigure = IntArrays.insert(this.figureKinds, 2);
        GameLayout.angles[this.nextPerlFigure] = 0;
        GameLayout.figureFrames[this.nextPerlFigure] = 0;
        Level.figureStates[this.nextPerlFigure] = 0;
        Level.figureStates[this.dangerFigure] = 0;
        GameLayout.figureFrames[this.dangerFigure] = 0;
        if (this.levelIndex == 5 || this.levelIndex == 11 || this.levelIndex == 29 || this.levelIndex == 53) {
            // Column spacing in x units. For example, screenWidth 240 and wormWidth 60 give 480 /
            // 72 = 6 and a step of 200 / 6 = 33, so there are columns at -100, -67, -34, -1, 32,
            // 65 and 98, which is 7 columns and 21 worm figures.
            int step = 200 / (2 * GameLayout.screenWidth / (GameAssets.wormWidth + GameAssets.wormWidth / 5));
            for (int pos = -100; pos < 100; pos += step) {
                this.baseOffset = 25;
                int topWorm = IntArrays.insert(this.figureKinds, 16);
                GameLayout.xPositions[topWorm] = (byte) pos;
                GameLayout.yPositions[topWorm] = this.baseOffset;
                GameLayout.speeds[topWorm] = 2;
                GameLayout.figureFrames[topWorm] = 0;
                GameLayout.wormFrameSteps[topWorm] = 2;
                // The middle worm is kind 17 at speed 1, while the outer rows are kind 16 at
                // speeds 2 and 3, so the rows drift apart as they move.
                int middleWorm = IntArrays.insert(this.figureKinds, 17);
                GameLayout.xPositions[middleWorm] = (byte) pos;
                GameLayout.yPositions[middleWorm] = this.baseOffset + GameAssets.wormHeight * 3 / 2;
                GameLayout.speeds[middleWorm] = 1;
                GameLayout.figureFrames[middleWorm] = 0;
                GameLayout.wormFrameSteps[middleWorm] = 1;
                int bottomWorm = IntArrays.insert(this.figureKinds, 16);
                GameLayout.xPositions[bottomWorm] = (byte) pos;
                GameLayout.yPositions[bottomWorm] = this.baseOffset + GameAssets.wormHeight * 3;
                GameLayout.speeds[bottomWorm] = 3;
                GameLayout.figureFrames[bottomWorm] = 0;
                GameLayout.wormFrameSteps[bottomWorm] = 2;
            }
        }
        if (this.lolsEnabled) {
            // Same spacing rule for lols, based on 2.5 lol widths. The insert result is checked,
            // so a negative result (no free slot) skips that lol. Speed -1 moves the lols
            // leftward.
            int step = 200 / (2 * GameLayout.screenWidth / (5 * GameAssets.lolWidth / 2));
            for (int pos = -100; pos < 100; pos += step) {
                int lol;
                if ((lol = IntArrays.insert(this.figureKinds, 13)) >= 0) {
                    GameLayout.figureFrames[lol] = 0;
                    GameLayout.xPositions[lol] = (byte) pos;
                    GameLayout.yPositions[lol] = 10 + (GameAssets.wormHeight << 2);
                    GameLayout.speeds[lol] = -1;
                }
            }
        }
        if (this.circlersEnabled) {
            // Four circlers start at 0, 90, 180 and 270 degrees, and moveFigures turns each one by
            // 1 degree per tick.
            for (int angle = 0; angle < 360; angle += 90) {
                int circler = IntArrays.insert(this.figureKinds, 23);
                GameLayout.xPositions[circler] = (byte) angle;
                GameLayout.angles[circler] = angle;
                GameLayout.speeds[circler] = 1;
                GameLayout.figureFrames[circler] = 0;
            }
        }
        Log.log("Level.initFigures() - out");
    }

    private void initHud() {
        this.hudY = GameAssets.sheetRowHeight + 1;
        this.barColor = 5865984;
    }

    /**
     * Starts a story level that setupLevel has configured. arena.prepareLevel must run before
     * initTimer, because getInterval reads arena fields. The level's score, bonus, time, points
     * and rating records are cleared so that a replay starts from nothing. releasePriority ends
     * any bonus request left over from the previous level.
     */
    final void prepareLevel() {
        Log.log("Level.prepareLevel() - in");
        this.elapsedRows = 0;
        this.alternateRows = false;
        this.initHud();
        GameAssets.loadWorldImages(this.chapter);
        this.arena.prepareLevel(this.levelIndex);
        this.initTimer();
        GameMidlet.screen.clearEffects();
        GameMidlet.screen.clearPops();
        this.scores[this.levelIndex] = 0;
        this.bonusScores[this.levelIndex] = 0;
        this.bestTimes[this.levelIndex] = 0;
        this.points[this.levelIndex] = 0;
        this.stars[this.levelIndex] = -1;
        this.lastMultiple = 0;
        Level.releasePriority();
        this.arena.minSpeed = 4;
        this.arena.speedRange = 3;
        this.arena.arcadeTimerStart = 2000;
        Log.log("Level.prepareLevel() - out");
    }

    /**
     * Sets up an arcade run. levelIndex is reused as the arcade difficulty step and starts at 0.
     * The variant chooses the chapter images and the arena preparation, and variant 2 starts the
     * clock at 60000 ms. initTimer and initFigures run after the arena is ready.
     */
    final void prepareArcade(int variant) {
        Log.log("Level.prepareArcade() - in");
        this.arcadeVariant = variant;
        this.levelIndex = 0;
        this.elapsedRows = 0;
        this.alternateRows = false;
        this.cooldown = 50;
        this.arcadeLaps = 0;
        this.initHud();
        if (this.arcadeVariant == 0) {
            this.chapter = 0;
            GameAssets.loadWorldImages(0);
            this.arena.prepareArcade();
        }
        if (this.arcadeVariant == 1) {
            this.chapter = 3;
            GameAssets.loadWorldImages(3);
            this.arena.prepareZumaArcade();
            this.arena.prepareZumaNext();
        }
        if (this.arcadeVariant == 2) {
            this.chapter = 4;
            GameAssets.loadWorldImages(4);
            this.arena.prepareTimedArcade();
            this.timeLeft = 60000;
        }
        this.initTimer();
        this.initFigures();
        Log.log("Level.prepareArcade() - out");
    }

    /**
     * Milliseconds until the next timed event. In arcade mode it returns 100 while the board has
     * fewer than filledRows * columns collectibles and the lowest row is above rows - freeRows, so
     * rows refill quickly. Otherwise it is 15000 minus 300 per ten steps and 150 per unit step;
     * step 23 gives 15000 - 600 - 450 = 13950.
     */
    private int getInterval() {
        if (this.arcadeMode) {
            int filledRows = 2 + (this.levelIndex + 1) / 2;
            int freeRows;
            // freeRows shrinks by one every five steps and never goes below 2. For example step 0
            // gives 4 and step 23 gives 0, which is raised to 2.
            if ((freeRows = 4 - (this.levelIndex + 1) / 5) < 2) {
                freeRows = 2;
            }
            if (this.arena.collectibleCount < filledRows * this.arena.columns && this.arena.getLowestRow() < this.arena.rows - freeRows) {
                return 100;
            }
            return 15000 - this.levelIndex / 10 * 300 - this.levelIndex % 10 * 150;
        }
        // In story mode the order of checks matters: arena mode 5 comes first, then a timed stage,
        // then the per-level table. Levels 38, 39, 44 and 45 return 200 while the board is thin
        // and high, and 20000 once the arena is finished.
        if (this.arena.gameMode == 5) {
            return timeLimit;
        }
        if (this.timed) {
            return this.timeLimitMs;
        }
        switch (this.levelIndex) {
            case 3: {
                return 10000;
            }
            case 4: 
            case 5: {
                return 15000;
            }
            case 6: 
            case 7: {
                return 15000;
            }
            case 10: 
            case 11: {
                return 15000;
            }
            case 12: 
            case 13: {
                return 25000;
            }
            case 15: 
            case 16: 
            case 17: 
            case 18: 
            case 19: {
                return 10000;
            }
            case 38: {
                if (this.arena.finished) {
                    return 20000;
                }
                // Example for 12 rows and 8 columns: the threshold is 12 / 6 * 5 * 8 = 80
                // collectibles, and the lowest row must be above row 9.
                if (this.arena.getLowestRow() < this.arena.rows - 3 && this.arena.collectibleCount < this.arena.rows / 6 * 5 * this.arena.columns) {
                    return 200;
                }
                return 12000;
            }
            case 39: {
                if (this.arena.finished) {
                    return 20000;
                }
                if (this.arena.getLowestRow() < this.arena.rows - 2 && this.arena.collectibleCount < (this.arena.rows / 5 << 2) * this.arena.columns) {
                    return 200;
                }
                return 18000;
            }
            case 44: {
                if (this.arena.finished) {
                    return 20000;
                }
                if (this.arena.getLowestRow() < this.arena.rows - 3 && this.arena.collectibleCount < this.arena.rows / 6 * 5 * this.arena.columns) {
                    return 200;
                }
                return 12000;
            }
            case 45: {
                if (this.arena.finished) {
                    return 20000;
                }
                if (this.arena.getLowestRow() < this.arena.rows - 2 && this.arena.collectibleCount < (this.arena.rows / 5 << 2) * this.arena.columns) {
                    return 200;
                }
                return 18000;
            }
        }
        return defaultInterval;
    }

    /**
     * Restarts the countdown at the given interval and records the current board y, so that
     * scrolling levels move from this position during the new interval.
     */
    private void setTimer(int interval) {
        this.countdown = interval;
        this.countdownMax = this.countdown;
        this.baseBoardY = this.arena.boardY;
        this.moveCounter = 0;
    }

    /**
     * Adds time without going past the interval the countdown started with. For example countdown
     * 19000 with max 20000 plus 5000 gives 20000.
     */
    final void addTime(int ms) {
        this.countdown += ms;
        if (this.countdown > this.countdownMax) {
            this.countdown = this.countdownMax;
        }
    }

    /**
     * Moves every used figure slot one step by kind. Row-adding figures (6 and 7) also fire into
     * their column each tick until the arena is finished, firing twice per tick on levels above
     * 37. When a row-adding figure reaches x 100, it marks the row cleared and frees its slot.
     */
    private void moveFigures(int elapsed) {
        if (++Level.animIndex > 5) {
            Level.animIndex = 0;
        }
        this.frameCounter += elapsed;
        for (int i = 29; i >= 0; --i) {
            if (this.figureKinds[i] == -1979) continue;
            switch (this.figureKinds[i]) {
                // Kind 2 reflects arena.goalHighlighted: state 0 turns to 2 with 1000 written into
                // its shared figureY entry, and state 2 turns back to 0 once the highlight ends.
                case 2: {
                    if (this.arena.goalHighlighted) {
                        if (Level.figureStates[this.dangerFigure] == 0) {
                            Level.figureStates[this.dangerFigure] = 2;
                            GameLayout.colors[this.dangerFigure] = 1000;
                        }
                        break;
                    }
                    if (Level.figureStates[this.dangerFigure] == 2) {
                        Level.figureStates[this.dangerFigure] = 0;
                    }
                    break;
                }
                // The bottom worm moves right at its speed and frees its slot once x reaches 125,
                // past the 100 edge used by the other figures.
                case 5: {
                    if (GameLayout.xPositions[i] < 125) {
                        GameLayout.xPositions[i] += GameLayout.speeds[i];
                        break;
                    }
                    this.figureKinds[i] = -1979;
                    break;
                }
                case 6: 
                case 7: {
                    if (!this.arena.finished) {
                        this.arena.shootColumn(GameLayout.figureColumns[i]);
                        if (this.levelIndex > 37) {
                            this.arena.shootColumn(GameLayout.figureColumns[i]);
                        }
                    }
                    if (GameLayout.xPositions[i] < 100) {
                        GameLayout.xPositions[i] += 3;
                        break;
                    }
                    this.arena.cleared = true;
                    this.arena.onRowCleared();
                    this.figureKinds[i] = -1979;
                    this.rowAdderFigure = -1979;
                    break;
                }
                case 13: {
                    if (GameLayout.xPositions[i] > -100) {
                        GameLayout.xPositions[i] += GameLayout.speeds[i];
                        break;
                    }
                    GameLayout.xPositions[i] = 100;
                    break;
                }
                // Worms step only on ticks where frameCounter has reached 70. wormFrames bounces
                // between 0 and 3: with step 2 it runs 0, 2, then 4 is clamped to 3 and the step
                // becomes -2, then 1, then -1 is clamped to 0 and the step becomes +2.
                case 16: 
                case 17: {
                    if (this.frameCounter >= 70) {
                        if (GameLayout.xPositions[i] < 100) {
                            GameLayout.xPositions[i] += GameLayout.speeds[i];
                        } else {
                            GameLayout.xPositions[i] = -100;
                        }
                        GameLayout.wormFrames[i] += GameLayout.wormFrameSteps[i];
                        if (GameLayout.wormFrames[i] >= 3) {
                            GameLayout.wormFrameSteps[i] = -GameLayout.wormFrameSteps[i];
                            GameLayout.wormFrames[i] = 3;
                        }
                        if (GameLayout.wormFrames[i] <= 0) {
                            GameLayout.wormFrameSteps[i] = -GameLayout.wormFrameSteps[i];
                            GameLayout.wormFrames[i] = 0;
                        }
                    }
                    break;
                }
                case 23: {
                    if (GameLayout.angles[i] < 360) {
                        GameLayout.angles[i] += GameLayout.speeds[i];
                        break;
                    }
                    GameLayout.angles[i] = 0;
                    break;
                }
                default:
                    break;
            }
        }
        // Subtracting rather than zeroing keeps the remainder, for example 85 becomes 15.
        if (this.frameCounter >= 70) {
            this.frameCounter -= 70;
        }
    }

    /**
     * Tests a shot point against every used figure, from the highest slot down. It returns the
     * first slot hit, or -1, and applies that hit's score, popup and counter effects. Bottom worms
     * and circlers use a rectangle shrunk by tileHalf on each side. Kinds 6, 7, 13, 16 and 17 use
     * a box around the sprite centre, taking x from screenX, which paint writes.
     */
    private int hitTest(int px, int py) {
        for (int i = 29; i >= 0; --i) {
            if (this.figureKinds[i] == -1979) continue;
            switch (this.figureKinds[i]) {
                case 5: {
                    int width = GameAssets.wormWidth;
                    int height = GameAssets.wormHeight << 1;
                    int x;
                    int pearlX = (x = GameLayout.proportion(GameLayout.xPositions[i], 100, ScreenSize.width)) - this.tileHalf;
                    int dx;
                    int dy;
                    if ((dx = px - (x - (width - this.tileSize / 4 * 3))) >= this.tileHalf && dx <= width - this.tileHalf
                            && (dy = py - GameLayout.yPositions[i]) >= this.tileHalf && dy <= height - this.tileHalf) {
                        // A bottom worm is worth 25, or 50 if it still carries a perl. In that
                        // case the perl falls away as a particle, and the worm speeds up to 3
                        // whatever happens.
                        int bonus = 25;
                        if (GameLayout.carriedPerls[i] != -1979) {
                            GameLayout.carriedPerls[i] = -1979;
                            int particle;
                            if ((particle = BubbleGameCanvas.particles.addParticle(pearlX, py, 0, 4, 0, 1, 0, 0, 0)) != -1) {
                                BubbleGameCanvas.particles.sprites[particle] = GameAssets.pearlSprite;
                                BubbleGameCanvas.particles.frame[particle] = 16;
                                BubbleGameCanvas.particles.life[particle] = 14;
                            }
                            bonus = 50;
                        }
                        this.addWormHit();
                        GameLayout.speeds[i] = 3;
                        this.hero.addScore(bonus);
                        GameMidlet.screen.addSmallPopup(px, py, bonus);
                        return i;
                    }
                    break;
                }
                case 6: 
                case 7: 
                case 13: 
                case 16: 
                case 17: {
                    int y = GameLayout.yPositions[i];
                    if (this.figureKinds[i] == 13) {
                        y += Math.abs(GameLayout.figureFrames[i] / 3);
                    }
                    int height = GameAssets.wormHeight;
                    int width = GameAssets.wormWidth;
                    if (this.figureKinds[i] == 13) {
                        width = GameAssets.lolCellWidth;
                        height = GameAssets.lolHeight;
                    }
                    int halfHeight = height / 2;
                    int halfWidth = width / 2;
                    int dy;
                    int dx;
                    if ((dy = py - (y + halfHeight)) <= this.tileHalf && dy >= -this.tileHalf
                            && (dx = px - (GameLayout.screenX[i] + halfWidth)) <= halfWidth && dx >= -halfWidth) {
                        if (this.figureKinds[i] == 13) {
                            this.hero.addScore(-10);
                            GameMidlet.screen.addSmallPopup(px, py, -10);
                            this.arena.resetCombo();
                            this.addLolHit();
                        } else {
                            this.addWormHit();
                            this.addPoints(1);
                            this.arena.registerHit();
                            // The value starts at 2, is 5 for kind 6, and is 50 for kinds 16 and
                            // 17, because the last check overrides the one before. The score added
                            // is value * comboCount, so a kind-17 worm at comboCount 3 gives 150.
                            int value = 2;
                            if (this.figureKinds[i] == 6 || this.figureKinds[i] == 16) {
                                value = 5;
                            }
                            if (this.figureKinds[i] == 17 || this.figureKinds[i] == 16) {
                                value = 50;
                            }
                            if (this.arena.comboCount > 1) {
                                GameMidlet.screen.addScorePopup(px, py, this.arena.comboCount, value);
                            } else {
                                GameMidlet.screen.addSmallPopup(px, py, value);
                            }
                            this.hero.addScore(value * this.arena.comboCount);
                            this.figureKinds[i] = -1979;
                        }
                        return i;
                    }
                    break;
                }
                case 23: {
                    int width = GameAssets.lolCellWidth;
                    int height = GameAssets.lolHeight;
                    // Recomputes the circler position exactly as paint draws it. The cos and sin
                    // results are shifted right by 8, so they are treated as scaled by 256.
                    int x = GameLayout.screenWidth / 2 + (MathUtil.cos(GameLayout.angles[i]) * ((GameLayout.screenWidth - GameAssets.lolCellWidth) / 2) >> 8) - GameAssets.lolCellWidth / 2;
                    int y = MathUtil.sin(GameLayout.angles[i]) * (GameLayout.screenWidth / 2) >> 8;
                    int dx;
                    int dy;
                    if ((dx = px - x) >= this.tileHalf && dx <= width - this.tileHalf && (dy = py - y) >= this.tileHalf && dy <= height - this.tileHalf) {
                        this.hero.addScore(-10);
                        GameMidlet.screen.addSmallPopup(px, py, -10);
                        this.arena.resetCombo();
                        this.addLolHit();
                        return i;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * A nonzero request fails while another is active. A request of 0 always succeeds and clears
     * the busy flag.
     */
    private static boolean requestPriority(int newPriority) {
        if (priorityBusy && newPriority != 0) {
            return false;
        }
        priorityBusy = newPriority != 0;
        priority = newPriority;
        return true;
    }

    /**
     * Does nothing when no priority is set. Otherwise it drops the priority and clears
     * stopPending, so update may raise new bonus requests.
     */
    private static void releasePriority() {
        if (Level.priority == 0) {
            return;
        }
        Level.requestPriority(0);
        stopPending = false;
    }

    /**
     * Only works while no shot is in flight (phase 0). It exchanges the hero's loaded colour with
     * the arena's next perl, but only when both slots are non-empty. The swap counter stops at 20
     * and asks for achievement 0 when it gets there.
     */
    final void swapPerls() {
        if (this.hero.phase != 0) {
            return;
        }
        this.savedColor = this.hero.bubbleColor;
        this.savedNext = this.arena.nextPerl;
        if (this.arena.nextPerl != -1979 && this.hero.bubbleColor != -1979) {
            this.hero.launch(this.savedNext);
            this.arena.nextPerl = this.savedColor;
        }
        if (this.shotStreak < 20) {
            ++this.shotStreak;
            if (this.shotStreak == 20) {
                this.testAchievement(0);
            }
        }
        BubbleGameCanvas.sound.playInThread(2, 11, 10);
    }

    /**
     * Each call raises targetCount, including the calls with count 0 that getRemainingLabel makes,
     * so targetCount counts calls rather than distinct colours.
     */
    private void setTarget(int index, int count) {
        this.targets[index][0] = count;
        ++this.targetCount;
        this.hasTargets = true;
    }

    final int getTargetOffset(int colour) {
        return this.targets[colour][1];
    }

    /**
     * A positive step slides the box offset toward 0 and stops at 0, for example -30 with step 10
     * gives -20. A negative step snaps the box back to -boxWidth + pearlWidth and moves screen
     * state 37 to 20.
     */
    final void updateTargetOffset(int colour, int step, int boxWidth) {
        if (step > 0 && (this.targets[colour][1] += step) >= 0) {
            this.targets[colour][1] = 0;
        }
        if (step < 0) {
            this.targets[colour][1] = -boxWidth + GameAssets.pearlWidth;
            if (BubbleGameCanvas.screenState == 37) {
                BubbleGameCanvas.screenState = 20;
            }
        }
    }

    /**
     * Remaining perls for a colour, never below 0. For example a target of 15 with 18 collected
     * shows "0", and the target is then set to 0, so later calls also show 0.
     */
    final String getRemainingLabel(int colour) {
        this.remainingTarget = this.targets[colour][0] - this.arena.getPerlCount(colour) < 0 ? 0 : this.targets[colour][0] - this.arena.getPerlCount(colour);
        if (this.remainingTarget == 0) {
            this.setTarget(colour, 0);
        }
        return Integer.toString(this.remainingTarget);
    }

    final int getTarget(int colour) {
        return this.targets[colour][0];
    }

    /**
     * Every colour must have at least its required count. Colours without a target have a
     * requirement of 0.
     */
    private boolean targetsReached() {
        this.completedGoals = 0;
        for (int i = 0; i < GameLayout.colorCount; ++i) {
            if (this.arena.getPerlCount(i) >= this.targets[i][0]) {
                ++this.completedGoals;
            }
        }
        if (this.completedGoals >= GameLayout.colorCount) {
            return true;
        }
        return false;
    }

    /**
     * Advances every timer by a fixed 30 ms per call, whatever the elapsed argument is. In arcade
     * mode, when the countdown runs out while no shot is in flight, it restarts the countdown and,
     * unless arena mode is 3 or 6, sends one row-adding figure and shifts the rows down. Story
     * levels lower the ceiling every comboTarget shots, add a bottom worm per timed stage, and
     * scroll the board on mode-5 levels and on levels 29 and 35.
     */
    private void updateTimers(int elapsed) {
        if (this.moveCounter > 0) {
            this.moveCounter -= 30;
            return;
        }
        if (this.arcadeMode) {
            this.countdown -= 30;
            if (this.countdown < 0 && this.hero.phase == 0) {
                this.setTimer(this.getInterval());
                if (this.arena.gameMode != 3 && this.arena.gameMode != 6) {
                    Log.log("addPerlRowOnTop() - in");
                    addRow: {
                        // Only one row-adding figure can be active at a time. If one of kind 6 or
                        // 7 already exists, the labelled block is left without adding a row.
                        for (int i = 29; i >= 0; --i) {
                            if (this.figureKinds[i] != -1979 && (this.figureKinds[i] == 6 || this.figureKinds[i] == 7)) break addRow;
                        }
                        if (this.levelIndex > 13) {
                            if (this.alternateRows) {
                                this.rowAdderFigure = IntArrays.insert(this.figureKinds, 6);
                            } else {
                                this.rowAdderFigure = IntArrays.insert(this.figureKinds, 7);
                            }
                            this.alternateRows = !this.alternateRows;
                        } else {
                            this.rowAdderFigure = IntArrays.insert(this.figureKinds, MathUtil.random(100) % 2 == 0 ? 6 : 7);
                        }
                        // If no slot was free, slot 0 is taken over, so the writes below stay
                        // inside the array.
                        if (this.rowAdderFigure < 0) {
                            this.rowAdderFigure = 0;
                        }
                        Log.log(new StringBuffer().append("created : ").append(this.rowAdderFigure).toString());
                        GameLayout.xPositions[this.rowAdderFigure] = 0;
                        GameLayout.figureColumns[this.rowAdderFigure] = -1;
                        GameLayout.figureFrames[this.rowAdderFigure] = 0;
                        GameLayout.yPositions[this.rowAdderFigure] = GameAssets.wormHeight / 4;
                        BubbleGameCanvas.profile.arena.shiftRowsDown();
                        Log.log("addPerlRowOnTop() - out");
                    }
                }
            }
            if (this.cooldown <= 0 && !this.arena.finished) {
                this.cooldown = 50 + this.levelIndex * 10;
                GameMidlet.screen.addSmallPopup(0, 0, GameAssets.unusedCountB);
                ++this.levelIndex;
                // The number of perl types in play follows the step within each ten. For example
                // step 7 gives 4 + 7 / 3 = 6 types and step 10 gives 4.
                int typeCount = 4 + this.levelIndex % 10 / 3;
                IntArrays.clear(this.arena.typesInPlay);
                IntArrays.clear(this.arena.typeBag);
                for (int i = 0; i < typeCount; ++i) {
                    IntArrays.insert(this.arena.typesInPlay, i);
                    IntArrays.insert(this.arena.typeBag, i);
                }
            }
            return;
        }
        if (this.comboTarget > 0 && this.hero.getShotCount() >= this.comboTarget && this.hero.isIdle()) {
            this.arena.lowerCeiling();
            this.hero.resetShotCount();
        }
        if (this.timed) {
            this.countdown -= 30;
            if (this.countdown < 0 && this.hero.phase == 0) {
                this.setTimer(this.getInterval());
                this.addPerlOnBottom();
            }
        }
        if (this.arena.gameMode == 5) {
            this.countdown -= 30;
            if (this.countdown < 0 && this.hero.phase == 0) {
                this.setTimer(this.getInterval());
            } else {
                // The board sinks in step with the countdown: GameLayout.proportion receives the
                // milliseconds already used of this interval, the interval itself and the scroll
                // range, and setTimer has stored the starting y.
                this.arena.boardY = this.baseBoardY + GameLayout.proportion(this.getInterval() - this.countdown, this.getInterval(), this.arena.scrollRange);
                this.arena.updateDanger();
            }
            return;
        }
        switch (this.levelIndex) {
            case 15: 
            case 16: 
            case 17:
                return;
            case 29: 
            case 35: {
                this.countdown -= 30;
                if (this.countdown < 0 && this.hero.phase == 0) {
                    this.setTimer(this.getInterval());
                    return;
                }
                this.arena.boardY = this.baseBoardY + GameLayout.proportion(this.getInterval() - this.countdown, this.getInterval(), this.arena.scrollRange);
                this.arena.updateDanger();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Adds this run's clock, which counts up in arcade mode, to the total time and counts the run.
     * It saves the stats, then removes the "ARCADE" snapshot so the finished run cannot be
     * resumed.
     */
    final void onArcadeRestart() {
        Log.log("Level.onArcadeRestart() - in");
        this.totalTime += this.timeLeft;
        ++this.arcadeRuns;
        this.saveGame("STATS", true);
        Level.deleteSavedGame("ARCADE");
        Log.log("Level.onArcadeRestart() - out");
    }

    /**
     * Marks the current level as failed. Its points and score are cleared and attempts is set to
     * 100, which updateUnlocks does not count as a win. The achievement streaks restart and the
     * stats are saved.
     */
    final void onStoryRestart() {
        Log.log("Level.onStoryRestart() - in");
        this.quickWins = 0;
        this.zeroStreak = 0;
        this.points[this.levelIndex] = 0;
        this.scores[this.levelIndex] = 0;
        this.attempts[this.levelIndex] = 100;
        this.saveGame("STATS", true);
        Log.log("Level.onStoryRestart() - out");
    }

    /**
     * One game tick, in this order. First it checks for failure, then judges the objective and
     * records a completion, then handles input and the flying shot. After that it steps the arena,
     * figures and timers, changes the clock, moves the clouds, raises shot bonuses, arms power-ups
     * and blinks the timer. Failure and completion return early.
     */
    final void update(int elapsed) {
        boolean lost;
        // Failure is only checked after the arena reports finished. In mode 3 it fails when the
        // last arena row entry is empty, and otherwise when no particles are left.
        if (this.arena.finished) {
            if (this.arena.gameMode == 3) {
                lost = this.arena.arenaRows[this.arena.arenaRows.length - 1] == -1979;
            } else {
                lost = IntArrays.count(BubbleGameCanvas.particles.posX) == 0;
            }
        } else {
            lost = false;
        }
        if (lost) {
            if (this.arcadeMode) {
                if (this.hero.score > this.bestArcade) {
                    this.bestArcade = this.hero.score;
                }
                this.onArcadeRestart();
                GameMidlet.screen.changeScreen(19);
                return;
            }
            this.onStoryRestart();
            this.quickWins = 0;
            this.zeroStreak = 0;
            // Loads the sprite for the fail screen and starts it just off the left edge so it can
            // scroll in.
            GameAssets.figureHeight = (GameAssets.loseFigureSprite = MathUtil.loadSprite("/fig/w1.png", 1, 1)).getHeight();
            GameAssets.figureWidth = GameAssets.loseFigureSprite.getWidth();
            BubbleGameCanvas.scrollX = -GameAssets.loseFigureSprite.getWidth();
            BubbleGameCanvas.sound.playInThread(1, 8, 10);
            ScrollText.setText(GameMidlet.texts.getString("LEVELFAILED").toUpperCase(), GameLayout.screenWidth - 40, GameLayout.screenHeight, 1);
            GameMidlet.screen.changeScreen(22);
            return;
        }
        boolean completed;
        objective: {
            if (this.arcadeMode) {
                if (this.arcadeVariant != 0) {
                    if (this.arcadeVariant == 1) {
                        completed = this.arena.queuedCount == 0 && this.arena.poppingCount == 0 && GameMidlet.screen.popCount == 0;
                    } else {
                        // Arcade variant 2 ends its run by marking the arena finished once the
                        // upward-counting clock is at or above 60000. The failure check at the top
                        // of a later tick then ends the run.
                        if (this.timeLeft >= 60000) {
                            this.arena.finished = true;
                        }
                        completed = false;
                    }
                } else {
                    completed = false;
                }
            } else if (!this.unlimited && this.timeLeft <= 0 && Level.rateScore(this.arena.levelNumber, this.hero.score) == 3) {
                this.arena.finished = true;
                completed = false;
            } else {
                if (this.mode == 3) {
                    if (this.hasTargets) {
                        // Completes when no perls are popping and no popups are showing, and
                        // either the targets are met or the arena queue is empty.
                        completed = !(!this.targetsReached() && this.arena.queuedCount != 0 || this.arena.poppingCount != 0 || GameMidlet.screen.popCount != 0);
                        break objective;
                    }
                    if (this.unlimited) {
                        completed = this.arena.queuedCount == 0 && this.arena.poppingCount == 0 && GameMidlet.screen.popCount == 0;
                        break objective;
                    }
                    if (!this.unlimited) {
                        completed = this.timeLeft <= 0 && GameMidlet.screen.popCount == 0;
                        break objective;
                    }
                } else {
                    // Worm levels complete when the clock has run out or no kind 16 or 17 worm is
                    // left. The scan stops at the first worm it finds.
                    if (this.wormLevel) {
                        int worms = 0;
                        for (int i = this.figureKinds.length - 1; i >= 0 && worms == 0; --i) {
                            if (this.figureKinds[i] != -1979 && (this.figureKinds[i] == 17 || this.figureKinds[i] == 16)) {
                                ++worms;
                            }
                        }
                        completed = !(this.timeLeft > 0 && worms != 0);
                        break objective;
                    }
                    if (this.survivalLevel) {
                        completed = this.timeLeft <= 0;
                        break objective;
                    }
                    // With a clock running, the level completes once time is up, or earlier when
                    // the board is empty, nothing is popping or dropping, no popups are showing
                    // and the arena is not finished.
                    if (!this.unlimited) {
                        completed = !(this.timeLeft > 0 && (this.arena.perlsInGame != 0 || this.arena.poppingCount != 0 || GameMidlet.screen.popCount != 0 || this.arena.finished || this.arena.pendingDrops != 0));
                        break objective;
                    }
                    if (this.unlimited) {
                        completed = !this.hasTargets
                                ? this.arena.perlsInGame == 0 && this.arena.poppingCount == 0 && GameMidlet.screen.popCount == 0 && !this.arena.finished && this.arena.pendingDrops == 0
                                : this.arena.poppingCount == 0 && GameMidlet.screen.popCount == 0 && !this.arena.finished && this.targetsReached() && this.arena.pendingDrops == 0;
                        break objective;
                    }
                }
                switch (this.levelIndex) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 6: 
                    case 7: 
                    case 8: 
                    case 9: 
                    case 10: 
                    case 12: 
                    case 24: 
                    case 25: 
                    case 26: 
                    case 27: 
                    case 28: 
                    case 30: 
                    case 31: 
                    case 32: 
                    case 33: 
                    case 34: 
                    case 48: {
                        completed = this.arena.perlsInGame == 0 && this.arena.poppingCount == 0 && GameMidlet.screen.popCount == 0 && !this.arena.finished;
                        break;
                    }
                    case 5: 
                    case 11: 
                    case 29: 
                    case 53: {
                        int worms = 0;
                        for (int i = this.figureKinds.length - 1; i >= 0 && worms == 0; --i) {
                            if (this.figureKinds[i] != -1979 && (this.figureKinds[i] == 17 || this.figureKinds[i] == 16)) {
                                ++worms;
                            }
                        }
                        completed = !(this.timeLeft > 0 && worms != 0);
                        break;
                    }
                    case 13: 
                    case 14: 
                    case 15: 
                    case 16: 
                    case 18: 
                    case 19: 
                    case 20: 
                    case 21: 
                    case 22: {
                        completed = this.arena.poppingCount == 0 && GameMidlet.screen.popCount == 0 && !this.arena.finished && this.targetsReached();
                        break;
                    }
                    case 17: 
                    case 23: 
                    case 35: {
                        completed = this.timeLeft <= 0;
                        break;
                    }
                    case 44: {
                        completed = this.timeLeft <= 0;
                        break;
                    }
                    default: {
                        Log.log(new StringBuffer().append("level ").append(this.levelIndex).append(" -> Level.objectiveCompleted() not defined").toString());
                        completed = false;
                    }
                }
            }
        }
        // Completion also waits until no perls are pending to drop and the hero is idle.
        if (completed && this.arena.pendingDrops == 0 && this.hero.isIdle()) {
            if (this.arcadeMode) {
                if (this.arcadeVariant == 1) {
                    ++this.arcadeLaps;
                    GameMidlet.screen.addSmallPopup(0, 0, GameAssets.unusedCountB);
                    this.arena.prepareZumaNext();
                }
                return;
            }
            // Completing with a rating of 3 is treated like running out: the arena is marked
            // finished and nothing is recorded.
            if (Level.rateScore(this.arena.levelNumber, this.hero.score) == 3) {
                this.arena.finished = true;
                return;
            }
            if (this.turnCount == 0 && !this.achievementUnlocked) {
                this.testAchievement(9);
            }
            // Counts completions in a row up to 4 and asks for achievement 1 from the third on.
            // Both streaks restart on failure.
            if (this.quickWins < 4 && !this.achievementUnlocked) {
                ++this.quickWins;
                if (this.quickWins >= 3) {
                    this.testAchievement(1);
                }
            }
            // zeroStreak counts completions in a row that earned the best rating (0), and asks for
            // achievement 11 at three.
            if (!this.achievementUnlocked && this.zeroStreak < 4) {
                this.scores[this.levelIndex] = this.hero.score;
                this.stars[this.levelIndex] = Level.rateScore(this.levelIndex, this.scores[this.levelIndex]);
                if (this.stars[this.levelIndex] == 0) {
                    ++this.zeroStreak;
                } else {
                    this.zeroStreak = 0;
                }
                if (this.zeroStreak >= 3) {
                    this.testAchievement(11);
                }
            }
            // Records the result. The score and rating come from the hero's score, the clock is
            // stored as the time, and attempts rises. A first completion adds 100, and finishing
            // within the level's time threshold adds 150. For example, level 0 first completed at
            // 42000 ms gets hero.score + 250. Levels without a case get no time bonus.
            if (!this.achievementUnlocked) {
                this.bonusScores[this.levelIndex] = 0;
                this.scores[this.levelIndex] = this.hero.score;
                this.bestTimes[this.levelIndex] = this.timeLeft;
                this.stars[this.levelIndex] = Level.rateScore(this.levelIndex, this.scores[this.levelIndex]);
                this.attempts[this.levelIndex]++;
                if (this.attempts[this.levelIndex] == 1) {
                    this.scores[this.levelIndex] += 100;
                    this.bonusScores[this.levelIndex] += 100;
                }
                int timeBonus;
                switch (this.levelIndex) {
                    case 0: {
                        if (this.bestTimes[this.levelIndex] < 50000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 1: {
                        if (this.bestTimes[this.levelIndex] < 80000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 2: {
                        if (this.bestTimes[this.levelIndex] < 80000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 3: {
                        if (this.bestTimes[this.levelIndex] < 90000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 8: {
                        if (this.bestTimes[this.levelIndex] < 55000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 9: {
                        if (this.bestTimes[this.levelIndex] < 65000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 10: {
                        if (this.bestTimes[this.levelIndex] < 60000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 11: {
                        if (this.bestTimes[this.levelIndex] < 60000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 12: {
                        if (this.bestTimes[this.levelIndex] < 120000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 13: {
                        if (this.bestTimes[this.levelIndex] < 90000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 14: {
                        if (this.bestTimes[this.levelIndex] < 90000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 15: {
                        if (this.bestTimes[this.levelIndex] < 60000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 16: {
                        if (this.bestTimes[this.levelIndex] < 65000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 17: {
                        if (this.bestTimes[this.levelIndex] < 70000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 18: {
                        if (this.bestTimes[this.levelIndex] < 60000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 19: {
                        if (this.bestTimes[this.levelIndex] < 50000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 20: {
                        if (this.bestTimes[this.levelIndex] < 200000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 21: {
                        if (this.bestTimes[this.levelIndex] < 120000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 22: {
                        if (this.bestTimes[this.levelIndex] < 120000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 23: {
                        if (this.bestTimes[this.levelIndex] < 50000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 25: {
                        if (this.bestTimes[this.levelIndex] < 100000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 26: {
                        if (this.bestTimes[this.levelIndex] < 60000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 27: {
                        if (this.bestTimes[this.levelIndex] < 50000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 28: {
                        if (this.bestTimes[this.levelIndex] < 50000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 29: {
                        if (this.bestTimes[this.levelIndex] < 50000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 30: {
                        if (this.bestTimes[this.levelIndex] < 60000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 31: {
                        if (this.bestTimes[this.levelIndex] < 140000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 32: {
                        if (this.bestTimes[this.levelIndex] < 110000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 33: {
                        if (this.bestTimes[this.levelIndex] < 90000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 34: {
                        if (this.bestTimes[this.levelIndex] < 120000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 35: {
                        if (this.bestTimes[this.levelIndex] < 120000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    case 37: {
                        if (this.bestTimes[this.levelIndex] < 50000) {
                            timeBonus = 150;
                            break;
                        }
                        timeBonus = 0;
                        break;
                    }
                    default: {
                        timeBonus = 0;
                    }
                }
                if (timeBonus > 0) {
                    this.scores[this.levelIndex] += timeBonus;
                    this.bonusScores[this.levelIndex] += timeBonus;
                }
                // Converts the rating to stars, for example rating 1 gives 2 stars, and keeps the
                // best star count ever earned for the map.
                int earnedStars = 3 - this.stars[this.levelIndex];
                Level.levelStars[this.levelIndex] = Level.levelStars[this.levelIndex] > earnedStars ? Level.levelStars[this.levelIndex] : earnedStars;
                if (this.levelIndex >= 59) {
                    this.storyComplete = true;
                }
                // Moves the map cursor to the next level: column 0 to 3, then row 0 to 2, then the
                // next chapter. For example chapter 1, row 2, column 3 (level 23) becomes chapter
                // 2, row 0, column 0 (level 24). lastChapter follows, so the map does not slide,
                // and a chapter past 4 is held at the last cell.
                if (this.levelIndex < 59) {
                    this.mapColumn++;
                    if (this.mapColumn > 3) {
                        this.mapColumn = 0;
                        this.mapRow++;
                        if (this.mapRow > 2) {
                            this.mapColumn = 0;
                            this.mapRow = 0;
                            this.chapter++;
                        }
                    }
                    this.lastChapter = this.chapter;
                    if (this.chapter >= 5) {
                        this.chapter = 4;
                        this.mapColumn = 3;
                        this.mapRow = 2;
                    }
                    // Derives the new level index from the cursor, opens that level and saves
                    // progress before moving to screen 21.
                    this.updateLevelIndex();
                    Level.levelOpen[this.levelIndex] = 1;
                    GameLayout.markFilled(Level.highestUnlocked());
                }
                this.saveGame("STATS", true);
                GameMidlet.screen.changeScreen(21);
                return;
            }
        }
        Player2 shooter = this.hero;
        shooter.leftHeld = (BubbleGameCanvas.keyFlags & GameCanvas.LEFT_PRESSED) != 0;
        shooter.rightHeld = (BubbleGameCanvas.keyFlags & GameCanvas.RIGHT_PRESSED) != 0;
        shooter.fireHeld = (BubbleGameCanvas.keyFlags & GameCanvas.FIRE_PRESSED) != 0;
        // The aim angle moves 2 degrees per tick and stays between 25 and 155. Right raises it and
        // left lowers it.
        if (shooter.rightHeld && shooter.angle < 155) {
            shooter.angle += 2;
        }
        if (shooter.leftHeld && shooter.angle > 25) {
            shooter.angle -= 2;
        }
        // Fire only requests a shot (state 1) when a colour is loaded and nothing is in flight.
        if (shooter.fireHeld && shooter.bubbleColor != -1979 && shooter.phase == 0) {
            shooter.state = 1;
        }
        // While there are more than 10 guide dots, one dot is removed every 3000 ms, counted down
        // in 30 ms ticks in hero.timeLimit.
        if (shooter.guideDots > 10) {
            if (shooter.timeLimit > 0) {
                shooter.timeLimit -= 30;
            } else {
                shooter.timeLimit = 3000;
                shooter.guideDots--;
            }
        }
        boolean falling;
        // A dropping shot moves by velY in units of 1/16 pixel (position is fixed >> 4). It is
        // discarded once it passes the bottom of the screen.
        if (!shooter.dropping) {
            falling = false;
        } else {
            shooter.fixedY -= shooter.velY;
            shooter.posY = shooter.fixedY >> 4;
            if (shooter.posY >= GameLayout.screenHeight) {
                shooter.bubbleColor = -1979;
                BubbleGameCanvas.profile.resetFigure();
                shooter.dropping = false;
            }
            falling = true;
        }
        if (!falling) {
            Level current = BubbleGameCanvas.profile;
            // With nothing loaded, the reload animation starts once the arena signals that the
            // next perl is ready.
            if (shooter.bubbleColor == -1979) {
                if (current.arena.nextReady) {
                    current.resetFigure();
                    shooter.dropping = false;
                }
            } else if (shooter.phase != 0) {
                // A flying shot advances in 1/16-pixel steps. At a wall it is reflected and put
                // back against the edge, the bounce count shown in the popup rises (except for
                // colour 15), and colour 901 begins dropping.
                shooter.fixedX += shooter.velX;
                shooter.fixedY += shooter.velY;
                shooter.posX = shooter.fixedX >> 4;
                shooter.posY = shooter.fixedY >> 4;
                int half = GameAssets.pearlWidth / 2;
                if (shooter.posX - half <= current.arena.leftEdge) {
                    if (shooter.bubbleColor == 901) {
                        shooter.dropping = true;
                    }
                    if (shooter.bubbleColor != 15) {
                        ++shooter.bounces;
                    }
                    GameMidlet.screen.addComboPopup(shooter.posX, shooter.posY, shooter.bounces + 1);
                    shooter.velX = -shooter.velX;
                    shooter.posX = current.arena.leftEdge + half;
                    shooter.fixedX = shooter.posX << 4;
                    BubbleGameCanvas.sound.playBounce();
                } else if (shooter.posX + half >= current.arena.rightEdge) {
                    if (shooter.bubbleColor == 901) {
                        shooter.dropping = true;
                    }
                    if (shooter.bubbleColor != 15) {
                        ++shooter.bounces;
                    }
                    GameMidlet.screen.addComboPopup(shooter.posX, shooter.posY, shooter.bounces + 1);
                    shooter.velX = -shooter.velX;
                    shooter.posX = current.arena.rightEdge - half;
                    shooter.fixedX = shooter.posX << 4;
                    BubbleGameCanvas.sound.playBounce();
                } else {
                    if (shooter.bubbleColor != 901
                            && (shooter.posX - half < current.arena.leftEdge || shooter.posX + half > current.arena.rightEdge || shooter.posY + half < 0)
                            && !current.arena.isBombFired()) {
                        current.arena.resetCombo();
                    }
                    // A shot leaving the top costs 2 points and resets the combo, unless its
                    // colour is 15 or 901. It also sets the kind-2 figure to state 2 and writes
                    // 300 into its shared figureY entry.
                    if (shooter.posY + half < 0) {
                        if (shooter.bubbleColor != 15 && shooter.bubbleColor != 901) {
                            shooter.addScore(-2);
                            GameMidlet.screen.addSmallPopup(shooter.posX, 3 * GameAssets.pearlWidth, -2);
                            current.arena.resetCombo();
                            BubbleGameCanvas.sound.playInThread(1, 9, 10);
                            Level.figureStates[current.dangerFigure] = 2;
                            GameLayout.colors[current.dangerFigure] = 300;
                        }
                        if (shooter.bubbleColor == 901) {
                            current.arena.needsSettle = true;
                        }
                        if (shooter.bubbleColor == 11) {
                            current.testAchievement(10);
                        }
                        shooter.bubbleColor = -1979;
                        current.resetFigure();
                        shooter.dropping = false;
                    } else if (shooter.posY + half > current.arena.getBoardBottom() && shooter.velY > 0) {
                        shooter.bubbleColor = -1979;
                        current.resetFigure();
                        shooter.dropping = false;
                    } else {
                        // A shot that hits a figure is used up. The arena then also gets the
                        // chance to take the shot through tryHitTarget, which stops the shot when
                        // it returns true.
                        if (current.hitTest(shooter.posX, shooter.posY) != -1) {
                            if (shooter.bubbleColor == 14) {
                                current.arena.holdPerl = false;
                            }
                            shooter.bubbleColor = -1979;
                            current.resetFigure();
                            shooter.dropping = false;
                        }
                        if (current.arena.tryHitTarget(shooter.fixedX, shooter.fixedY, shooter.phase, shooter.velY, shooter.bubbleColor)) {
                            shooter.bubbleColor = -1979;
                            shooter.phase = 0;
                        }
                    }
                }
            }
        }
        // The arena steps first, then the figures, then the timers, so timer decisions see
        // positions from this tick.
        this.arena.updateFrame();
        this.moveFigures(elapsed);
        this.updateTimers(elapsed);
        // The arcade clock counts up by a fixed 30, an unlimited level counts up by elapsed, and a
        // level with a limit counts down by elapsed.
        if (this.arcadeMode) {
            this.timeLeft += 30;
        } else if (this.unlimited) {
            this.timeLeft += elapsed;
        } else {
            this.timeLeft -= elapsed;
        }
        this.moveClouds();
        bonusCheck: {
            // Raises a bonus request at shot counts that are multiples of 8 (if bonusFlags[0] is
            // set) or of 11 (if bonusFlags[3] is set). A count that already raised a request is
            // skipped, so at 88 shots only the multiple-of-8 request fires. Nothing is raised
            // while stopPending is set, in arena mode 3, or when the missed-shot count is a
            // nonzero multiple of 8.
            if (!stopPending && this.arena.gameMode != 3 && (this.arena.getMissedShots() == 0 || this.arena.getMissedShots() % 8 != 0)) {
                int shots;
                if ((shots = this.hero.getShotCount()) != 0 && shots % 8 == 0 && Level.bonusFlags[0] != 0) {
                    if (shots == this.lastMultiple) {
                        break bonusCheck;
                    }
                    this.lastMultiple = shots;
                    Level.requestPriority(1);
                    stopPending = true;
                }
                if (shots != 0 && shots % 11 == 0 && Level.bonusFlags[3] != 0 && shots != this.lastMultiple) {
                    this.lastMultiple = shots;
                    Level.requestPriority(2);
                    stopPending = true;
                }
            }
        }
        // comboActive is checked before the modulo, so the modulo is never taken with comboStep 0
        // on levels where combos are off.
        if (this.comboActive && this.arena.getMissedShots() != 0 && this.arena.getMissedShots() % this.comboStep == 0 && !this.arena.isHoldPerl()) {
            this.arena.armPowerup(14);
        }
        if (this.timeLeft / 1000 <= 10) {
            this.blinkTimer += elapsed;
            if (this.blinkTimer >= 500) {
                this.blinkTimer = 0;
                this.blink = !this.blink;
            }
        }
    }

    final int getStarCount(int index) {
        return 3 - this.stars[index];
    }

    /**
     * In arena mode 3 this waits until the next-perl figure is idle (state 0). Otherwise it starts
     * the reload animation, which paint advances: state 3 runs frames 0 to 11, then state 4 swings
     * from 45 degrees to past 120 and hands the perl to the hero.
     */
    private void resetFigure() {
        if (this.arena.gameMode == 3 && Level.figureStates[this.nextPerlFigure] != 0) {
            return;
        }
        this.hero.bounces = 0;
        GameLayout.angles[this.nextPerlFigure] = 45;
        Level.figureStates[this.nextPerlFigure] = 3;
        GameLayout.figureFrames[this.nextPerlFigure] = 0;
        BubbleGameCanvas.profile.arena.nextReady = false;
    }

    /**
     * Sends at most one bottom worm (kind 5). It starts under the lowest occupied row, heads for a
     * random hanging column, and carries a random perl type in play. If the arena reports a
     * negative lowest row, the slot is freed again. For example row 5, tile 16 and boardY 20 give
     * y = 6 * 16 + 20 = 116.
     */
    private void addPerlOnBottom() {
        Log.log("addPerlOnBottom() - in");
        for (int i = 29; i >= 0; --i) {
            if (this.figureKinds[i] != -1979 && this.figureKinds[i] == 5) {
                return;
            }
        }
        int worm = IntArrays.insert(this.figureKinds, 5);
        GameLayout.figureFrames[worm] = 0;
        GameLayout.xPositions[worm] = 0;
        GameLayout.figureRows[worm] = (byte) BubbleGameCanvas.profile.arena.getLowestRow();
        if (GameLayout.figureRows[worm] < 0) {
            this.figureKinds[worm] = -1979;
            return;
        }
        GameLayout.yPositions[worm] = (GameLayout.figureRows[worm] + 1) * this.tileSize + BubbleGameCanvas.profile.arena.boardY;
        GameLayout.figureColumns[worm] = (byte) BubbleGameCanvas.profile.arena.randomHangingColumn(GameLayout.figureRows[worm]);
        GameLayout.carriedPerls[worm] = IntArrays.getNth(this.arena.typesInPlay, MathUtil.random(IntArrays.count(this.arena.typesInPlay)));
        // On levels 25 to 28 the carried perl becomes type 9 when MathUtil.random(100) is below
        // 60.
        if ((this.levelIndex == 25 || this.levelIndex == 26 || this.levelIndex == 27 || this.levelIndex == 28) && MathUtil.random(100) < 60) {
            GameLayout.carriedPerls[worm] = 9;
        }
        GameLayout.speeds[worm] = 1;
        Log.log("addPerlOnBottom() - out");
    }

    /**
     * Writes the time as mm:ss into the shared textBuffer instead of returning it. For example
     * 75000 gives "01:15" and 754000 gives "12:34". Minutes are not limited, so 6000000 gives
     * "100:00".
     */
    static void formatTime(long ms) {
        long totalSeconds;
        long minutes = (totalSeconds = ms / 1000L) / 60L;
        long seconds = totalSeconds % 60L;
        BubbleGameCanvas.textBuffer.setLength(0);
        BubbleGameCanvas.textBuffer.append(seconds);
        if (BubbleGameCanvas.textBuffer.length() < 2) {
            BubbleGameCanvas.textBuffer.insert(0, '0');
        }
        BubbleGameCanvas.textBuffer.insert(0, ':');
        BubbleGameCanvas.textBuffer.insert(0, minutes);
        if (minutes < 10L) {
            BubbleGameCanvas.textBuffer.insert(0, '0');
        }
    }

    /**
     * Pads the score with zeros to six digits, for example 1234 gives "001234". Longer scores are
     * drawn in full.
     */
    final void paintScore(Graphics graphics) {
        BubbleGameCanvas.textBuffer.setLength(0);
        BubbleGameCanvas.textBuffer.append(this.hero.score);
        while (BubbleGameCanvas.textBuffer.length() < 6) {
            BubbleGameCanvas.textBuffer.insert(0, '0');
        }
        TextResources.drawDigits(graphics, GameAssets.nb1Image, BubbleGameCanvas.textBuffer.toString(), 2, 2);
    }

    final void decreaseStars() {
        if (--this.starsShown < 0) {
            this.starsShown = 0;
        }
    }

    /**
     * Draws one gameplay frame from back to front: background, mode image, arena, lower
     * foreground, aiming guide, hero, figures, popups and effects, particles clipped to the
     * banner, upper foreground, shot counter, score, combo bar, timer and star box. Figures are
     * not drawn on screens 21 and 22, and the arena is not drawn on screen 21 in mode 3.
     */
    final void paint(Graphics graphics) {
        graphics.setClip(0, this.hudY, GameLayout.screenWidth, GameLayout.screenHeight - this.hudY);
        graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
        Level.paintBackground(graphics);
        if (BubbleGameCanvas.screenState != 21 && GameAssets.modeImage != null) {
            graphics.drawImage(GameAssets.modeImage, GameAssets.modeX, 0, 0);
        }
        if (BubbleGameCanvas.screenState != 21 || this.arena.gameMode != 3) {
            this.arena.paint(graphics);
        }
        graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
        graphics.drawImage(GameAssets.menuForegroundImageB, GameAssets.menuX, GameAssets.menuForegroundHeight, 0);
        // aiming guide: dots along the shot direction, mirrored at the side walls
        Player2 shooter = this.hero;
        int half = GameAssets.pointerWidth / 2;
        Sprite pointer = GameAssets.pointerSprite;
        int frame;
        // Perl types 0 to 6 pick a matching guide dot frame, and every other type uses frame 8.
        if ((frame = PerlBoard.toPerlType(shooter.bubbleColor)) < 0 || frame > 6) {
            frame = 8;
        }
        pointer.setFrame(frame);
        int dotY = shooter.rowY;
        // Places a dot every 12 pixels along the aim. Reflecting at the limits twice lets the
        // guide bounce off both walls. A dot still left of the limit after that is moved to y
        // -100, which also ends the loop because dotY is no longer above 0. For example leftLimit
        // 20 and dotX 5 reflect to 35.
        for (int i = 0; i < shooter.guideDots && dotY > 0; ++i) {
            int dotX = shooter.centerX - (MathUtil.cos(shooter.angle) * ((i + 1) * 12) >> 8);
            dotY = shooter.rowY - (MathUtil.sin(shooter.angle) * ((i + 1) * 12) >> 8);
            if (dotX < shooter.leftLimit) {
                dotX = shooter.leftLimit - (dotX - shooter.leftLimit);
            }
            if (dotX > shooter.rightLimit) {
                dotX = shooter.rightLimit - (dotX - shooter.rightLimit);
            }
            if (dotX < shooter.leftLimit) {
                dotX = shooter.leftLimit - (dotX - shooter.leftLimit);
            }
            if (dotX > shooter.rightLimit) {
                dotX = shooter.rightLimit - (dotX - shooter.rightLimit);
            }
            if (dotX < shooter.leftLimit) {
                dotY = -100;
            }
            pointer.setPosition(dotX - half, dotY - half);
            pointer.paint(graphics);
        }
        this.hero.paint(graphics);
        if (BubbleGameCanvas.screenState != 21 && BubbleGameCanvas.screenState != 22) {
            this.arena.setClipArea(graphics);
            for (int i = 29; i >= 0; --i) {
                if (this.figureKinds[i] == -1979) continue;
                switch (this.figureKinds[i]) {
                    // Next-perl figure. In states 0 and 3 the next perl is drawn in the fixed
                    // preview cell with any overlays for values 600 to 899, and state 3 advances
                    // frames to 11 before switching to 4. State 4 draws the perl along an arc,
                    // adding 8 degrees per paint. From 45 that takes 10 paints to pass 120, after
                    // which the hero is loaded, a new next perl is picked and any bonus priority
                    // is released.
                    case 4: {
                        ++this.hitCount;
                        this.arena.refreshNextPerl();
                        Sprite pearl = GameAssets.pearlSprite;
                        int next = BubbleGameCanvas.profile.arena.nextPerl;
                        boolean bomb = next >= 600 && next < 700;
                        boolean striped = next >= 700 && next < 800;
                        boolean marked = next >= 800 && next < 900;
                        int type = PerlBoard.toPerlType(BubbleGameCanvas.profile.arena.nextPerl);
                        if (Level.figureStates[i] != 0 && Level.figureStates[i] != 3) {
                            if (Level.figureStates[i] == 4) {
                                int x = 150 + (MathUtil.cos(GameLayout.angles[i]) * 67 >> 8);
                                int y = 249 + (MathUtil.sin(GameLayout.angles[i]) * 45 >> 8) - (GameAssets.perlHeight >> 1);
                                if (type != 901 && type != 902) {
                                    pearl.setFrame(type);
                                }
                                pearl.setPosition(x, y);
                                pearl.paint(graphics);
                                if (GameLayout.angles[i] < 120) {
                                    GameLayout.angles[i] += 8;
                                    break;
                                }
                                GameLayout.figureFrames[i] = 0;
                                Level.figureStates[i] = 0;
                                BubbleGameCanvas.profile.hero.launch(BubbleGameCanvas.profile.arena.nextPerl);
                                BubbleGameCanvas.profile.arena.pickNextPerl();
                                if (Level.priority != 0) {
                                    Level.releasePriority();
                                }
                            }
                            break;
                        }
                        graphics.setClip(188, 273, GameAssets.pearlWidth, GameAssets.perlHeight);
                        if (type == 901) {
                            PerlBoard.drawLightningPerl(graphics, 188, 273);
                        }
                        if (type == 902) {
                            PerlBoard.drawFrozenPerl(graphics, 188, 273);
                        }
                        if (type != 901 && type != 902) {
                            pearl.setFrame(type);
                            pearl.setPosition(188, 273);
                            pearl.paint(graphics);
                        }
                        if (bomb) {
                            Sprite point;
                            (point = GameAssets.pointSprite).setPosition(188, 273);
                            point.setFrame(Math.abs(0));
                            point.paint(graphics);
                        }
                        if (striped) {
                            pearl.setFrame(14);
                            pearl.paint(graphics);
                        }
                        if (marked) {
                            pearl.setFrame(12);
                            pearl.paint(graphics);
                        }
                        if (Level.figureStates[i] == 3) {
                            if (GameLayout.figureFrames[i] < 11) {
                                GameLayout.figureFrames[i]++;
                                break;
                            }
                            Level.figureStates[i] = 4;
                        }
                        break;
                    }
                    // Bottom worm. When its screen column matches the column it is heading for and
                    // it still carries a perl, the perl is placed in the free cell under its row.
                    // Its frame counter runs from -7 to 7, and the sprite frame is its absolute
                    // value halved.
                    case 5: {
                        int x = GameLayout.proportion(GameLayout.xPositions[i], 100, GameLayout.screenWidth);
                        int column = (x - (BubbleGameCanvas.profile.arena.leftEdge - this.tileHalf)) / this.tileSize;
                        if (column == GameLayout.figureColumns[i] && GameLayout.carriedPerls[i] != -1979) {
                            graphics.setColor(16711680);
                            if (BubbleGameCanvas.profile.arena.isCellFree(GameLayout.figureRows[i] + 1, GameLayout.figureColumns[i])) {
                                BubbleGameCanvas.profile.arena.setCell(GameLayout.figureRows[i] + 1, GameLayout.figureColumns[i], GameLayout.carriedPerls[i]);
                                GameLayout.carriedPerls[i] = -1979;
                            }
                        }
                        Sprite sprite;
                        (sprite = GameAssets.wormSprite).setFrame(Math.abs(GameLayout.figureFrames[i] / 2));
                        sprite.setPosition(x - GameAssets.wormWidth + this.tileSize / 4 * 3, GameLayout.yPositions[i]);
                        sprite.paint(graphics);
                        if (GameLayout.carriedPerls[i] != -1979) {
                            Sprite pearl;
                            (pearl = GameAssets.pearlSprite).setFrame(GameLayout.carriedPerls[i]);
                            pearl.setPosition(x - this.tileHalf, GameLayout.yPositions[i]);
                            pearl.paint(graphics);
                        }
                        if (GameLayout.figureFrames[i] < 7) {
                            GameLayout.figureFrames[i]++;
                            break;
                        }
                        GameLayout.figureFrames[i] = -7;
                        break;
                    }
                    // Kinds 6 and 16 are mirrored from the right edge. The column and screen x
                    // worked out here are stored for moveFigures' column shots and for hitTest, so
                    // those only see positions from the last paint.
                    case 6: 
                    case 7: 
                    case 13: 
                    case 16: 
                    case 17: {
                        boolean mirrored = this.figureKinds[i] == 6 || this.figureKinds[i] == 16;
                        int x = GameLayout.proportion(GameLayout.xPositions[i], 100, GameLayout.screenWidth);
                        int y = GameLayout.yPositions[i];
                        if (mirrored) {
                            x = GameLayout.screenWidth - x;
                        }
                        int left = BubbleGameCanvas.profile.arena.leftEdge - this.tileHalf;
                        GameLayout.figureColumns[i] = (byte) ((x - left) / this.tileSize);
                        Sprite sprite;
                        if (this.figureKinds[i] == 13) {
                            (sprite = GameAssets.lolSprite).setFrame(Level.animIndex);
                            y += Math.abs(GameLayout.figureFrames[i] / 3);
                        } else {
                            (sprite = GameAssets.wormSprite).setFrame(Math.abs(GameLayout.figureFrames[i] / 3));
                        }
                        int drawX = x - (mirrored ? GameAssets.wormWidth : 0);
                        GameLayout.screenX[i] = drawX;
                        sprite.setPosition(drawX, y);
                        if (this.figureKinds[i] == 13) {
                            sprite.paint(graphics);
                        } else {
                            GameAssets.wormSprite.setFrame(GameLayout.wormFrames[i]);
                            GameAssets.wormSprite.setPosition(drawX, y);
                            GameAssets.wormSprite.paint(graphics);
                        }
                        if (GameLayout.figureFrames[i] < 5) {
                            GameLayout.figureFrames[i]++;
                            break;
                        }
                        GameLayout.figureFrames[i] = -5;
                        break;
                    }
                    case 23: {
                        Sprite sprite = GameAssets.lolSprite;
                        int x = GameLayout.screenWidth / 2 + (MathUtil.cos(GameLayout.angles[i]) * ((GameLayout.screenWidth - GameAssets.lolCellWidth) / 2) >> 8) - GameAssets.lolCellWidth / 2;
                        int y = MathUtil.sin(GameLayout.angles[i]) * (GameLayout.screenWidth / 2) >> 8;
                        sprite.setFrame(Level.animIndex);
                        sprite.setPosition(x, y);
                        sprite.paint(graphics);
                        break;
                    }
                    default:
                        break;
                }
            }
            graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
        }
        GameMidlet.screen.drawPops(graphics);
        GameMidlet.screen.drawSpriteEffects(graphics);
        graphics.setClip(GameAssets.bannerX, 0, GameAssets.bannerWidth, GameLayout.screenHeight);
        BubbleGameCanvas.particles.paintAll(graphics);
        graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
        graphics.drawImage(GameAssets.menuForegroundImageA, GameAssets.menuX, 0, 0);
        if (GameAssets.holeImage != null) {
            graphics.drawImage(GameAssets.holeImage, GameLayout.holeX, GameLayout.holeY, 0);
        }
        // Centres one or two digit frames in the hole. Subtraction binds tighter than >>, so with
        // holeWidth 30, frame width 8 and a wide count the result is ((30 - 16) >> 1) + 1 = 8.
        GameAssets.holeOffsetX = (GameAssets.holeWidth - (this.arena.isCountWide() ? 2 : 1) * GameAssets.sheetFrameWidth >> 1) + 1;
        TextResources.drawImageText(graphics, GameAssets.sheetImage, this.arena.getShotsLabel(), GameLayout.holeX + GameAssets.holeOffsetX, GameLayout.holeY + GameAssets.holeOffsetY, "0123456789:x");
        // The star count is only worked out again when redrawHud is set.
        if (this.redrawHud || this.ready) {
            BubbleGameCanvas.textBuffer.setLength(0);
            BubbleGameCanvas.textBuffer.append(this.hero.score);
            while (BubbleGameCanvas.textBuffer.length() < 6) {
                BubbleGameCanvas.textBuffer.insert(0, '0');
            }
            if (this.redrawHud) {
                this.starsShown = 3 - Level.rateScore(this.levelIndex, this.hero.score);
            }
            TextResources.drawDigits(graphics, GameAssets.nb1Image, BubbleGameCanvas.textBuffer.toString(), 2, 2);
            this.redrawHud = false;
        }
        // The combo bar spans from after the six score digits to before the five timer digits. Its
        // fill comes from GameLayout.proportion of the shots left until comboTarget, so it shrinks
        // as shots are taken.
        int barLeft = 2 + 6 * GameAssets.nb1FrameWidth - 4;
        int barRight = GameLayout.screenWidth - 5 * GameAssets.nb1FrameWidth;
        if (this.comboTarget > 0) {
            int width = barRight - barLeft;
            int height = GameAssets.nb1Height >> 1;
            int top = GameAssets.nb1Height - height >> 1;
            graphics.setClip(barLeft, top, width, height);
            graphics.setColor(26973);
            graphics.fillRect(barLeft, top, width, height);
            int fill = 0;
            if (this.comboTarget > 0) {
                fill = GameLayout.proportion(this.comboTarget - this.hero.getShotCount(), this.comboTarget, width);
            }
            graphics.setColor(7208935);
            graphics.fillRect(barLeft, top, fill, height);
            graphics.setColor(this.barColor);
            graphics.drawRect(barLeft, top, width, height - 1);
        }
        // A negative clock is stored as 0 before formatting. The digits are skipped on the blink
        // half-phases.
        if (!this.unlimited) {
            if (this.timeLeft < 0) {
                this.timeLeft = 0;
            }
            Level.formatTime(this.timeLeft);
            int timerX = GameLayout.screenWidth - 5 * GameAssets.nb1FrameWidth;
            if (!this.blink) {
                TextResources.drawDigits(graphics, GameAssets.nb1Image, BubbleGameCanvas.textBuffer.toString(), timerX + 2, 2);
            }
        }
        graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
        int shownStars = this.starsShown;
        // Star box for story mode: filled stars shake with jitter offsets, and empty slots use
        // frame 1 at a fixed position.
        if (!this.arcadeMode) {
            int boxWidth = 8 + GameAssets.indicatorWidth;
            int boxHeight = 8 + GameAssets.indicatorHeight * 3;
            int boxX = GameLayout.screenWidth - boxWidth;
            int y = GameAssets.nb1Height << 1;
            BubbleGameCanvas.drawBox(graphics, GameAssets.buttonPink, boxX, y, boxWidth, boxHeight);
            for (int i = 0; i < 3; ++i) {
                if (shownStars > i) {
                    if (this.jitterFrame >= 2) {
                        this.jitter[i][0] = MathUtil.randomOffset(2);
                        this.jitter[i][1] = MathUtil.randomOffset(2);
                    }
                    GameAssets.indicatorSprite.setFrame(0);
                    GameAssets.indicatorSprite.setPosition(boxX + 4 + this.jitter[i][0], y + 4 + this.jitter[i][1]);
                } else {
                    GameAssets.indicatorSprite.setFrame(1);
                    GameAssets.indicatorSprite.setPosition(boxX + 4, y + 4);
                }
                GameAssets.indicatorSprite.paint(graphics);
                y += GameAssets.indicatorHeight;
            }
            if (this.jitterFrame >= 2) {
                this.jitterFrame = 0;
            }
            ++this.jitterFrame;
        }
    }

    private static void paintBackground(Graphics graphics) {
        graphics.drawImage(GameAssets.menuBackgroundImage, 0, 0, 0);
    }

    static void paintMenuBackground(Graphics graphics) {
        Level.paintBackground(graphics);
        graphics.drawImage(GameAssets.menuForegroundImageB, GameAssets.menuX, GameAssets.menuForegroundHeight, 0);
        graphics.drawImage(GameAssets.menuForegroundImageA, GameAssets.menuX, 0, 0);
    }

    /**
     * Level index from the map cursor: row * 4 + column + chapter * 12. For example chapter 2, row
     * 1, column 3 gives 4 + 3 + 24 = 31.
     */
    final void updateLevelIndex() {
        this.activeLevel = (this.mapRow << 2) + this.mapColumn + this.chapter * 12;
        this.sequenceStep = this.activeLevel;
        this.levelIndex = this.activeLevel;
    }

    /**
     * Centres the four-cell map grid horizontally. Its top is half a cell height below the
     * screen's vertical middle.
     */
    static void layoutGrid() {
        Level.gridLeft = GameLayout.screenWidth - 4 * GameAssets.levelsFrameWidth >> 1;
        Level.gridTop = (GameLayout.screenHeight >> 1) + GameAssets.levelsHeight / 2;
    }

    final int getLevelIndex() {
        return this.levelIndex;
    }

    /**
     * Uses the same index formula as updateLevelIndex, so it checks the cell under the cursor even
     * before levelIndex is updated.
     */
    final boolean isSelectedUnlocked() {
        if (Level.levelOpen[this.chapter * 12 + ((this.mapRow << 2) + this.mapColumn)] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Moves all five world images by slideDelta per call until slideProgress reaches the width of
     * one image, then moves lastChapter in the direction of the slide. For example a width of 240
     * with step 4 takes 60 calls. A negative delta means the map moves toward the next chapter.
     */
    final void updateSlide() {
        if (!this.sliding) {
            return;
        }
        for (int i = 4; i >= 0; --i) {
            GameLayout.worldSlots[i][0] += this.slideDelta;
        }
        if ((this.slideProgress += this.slideStep) >= GameAssets.menuImage1Width) {
            this.sliding = false;
            if (this.slideDelta < 0) {
                ++this.lastChapter;
                return;
            }
            --this.lastChapter;
        }
    }

    /**
     * Moving left past column 0 starts a slide to the previous chapter and puts the cursor in
     * column 3. It is refused in chapter 0 or during a running slide, and then the cursor stays in
     * column 0.
     */
    final void selectLeft() {
        if (--this.mapColumn < 0) {
            boolean slid;
            if (this.lastChapter == 0) {
                slid = false;
            } else if (this.sliding) {
                slid = false;
            } else {
                this.sliding = true;
                this.slideDelta = this.slideStep;
                this.slideProgress = 0;
                this.chapter--;
                slid = true;
            }
            if (slid) {
                this.mapColumn = 3;
                return;
            }
            this.mapColumn = 0;
        }
    }

    /**
     * Mirror of selectLeft: moving right past column 3 slides to the next chapter and puts the
     * cursor in column 0, unless the map is already at chapter 4 or sliding.
     */
    final void selectRight() {
        if (++this.mapColumn > 3) {
            boolean slid;
            if (this.lastChapter == 4) {
                slid = false;
            } else if (this.sliding) {
                slid = false;
            } else {
                this.sliding = true;
                this.slideDelta = -1 * this.slideStep;
                this.slideProgress = 0;
                this.chapter++;
                slid = true;
            }
            if (slid) {
                this.mapColumn = 0;
                return;
            }
            this.mapColumn = 3;
        }
    }

    final void selectUp() {
        if (--this.mapRow < 0) {
            this.mapRow = 0;
        }
    }

    final void selectDown() {
        if (++this.mapRow > 2) {
            this.mapRow = 2;
        }
    }

    /**
     * Draws the level map. The background image is used if loaded, otherwise a flat fill. The five
     * world images sit at their slot x, with an overlay when a slot's flag is 1. The grid of 12
     * cells is drawn only when no slide is running, and the chapter arrows are drawn last.
     */
    private void paintLevelSelect(Graphics graphics) {
        if (GameAssets.selBackImage1 != null) {
            graphics.drawImage(GameAssets.selBackImage1, 0, 0, 0);
        } else {
            graphics.setColor(13269905);
            graphics.fillRect(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
        }
        for (int i = 0; i < 5; ++i) {
            Image image;
            if (i == 1) {
                image = GameAssets.menuImage2;
            } else if (i == 2) {
                image = GameAssets.menuImage3;
            } else if (i == 3) {
                image = GameAssets.menuImage4;
            } else if (i == 4) {
                image = GameAssets.menuImage5;
            } else {
                image = GameAssets.menuImage1;
            }
            graphics.drawImage(image, GameLayout.worldSlots[i][0], GameLayout.worldImagesY, 0);
            if (GameLayout.worldSlots[i][2] == 1) {
                graphics.drawImage(GameAssets.sweetImage, GameLayout.worldSlots[i][0], GameLayout.worldImagesY, 0);
            }
        }
        graphics.drawImage(GameAssets.selBackImage2, 0, 0, 0);
        if (++this.menuBlinkFrame >= 30) {
            this.menuBlinkFrame = 0;
        }
        int blinkFrame = this.menuBlinkFrame;
        if (!this.sliding) {
            this.cellY = gridTop;
            for (int row = 0; row < 3; ++row) {
                this.cellX = gridLeft;
                for (int col = 0; col < 4; ++col) {
                    graphics.setClip(this.cellX, this.cellY, GameAssets.levelsFrameWidth, GameAssets.levelsHeight);
                    this.cellLabel = new StringBuffer().append(col + (row << 2) + 1 + this.chapter * 12).append("").toString();
                    this.labelOffsetX = GameLayout.levelLabelX;
                    this.labelOffsetY = GameLayout.levelLabelY;
                    // Levels 0 to 2 are reopened on every paint, so they stay selectable even with
                    // stats that say otherwise.
                    Level.levelOpen[0] = 1;
                    Level.levelOpen[1] = 1;
                    Level.levelOpen[2] = 1;
                    this.cellIndex = (row << 2) + col;
                    int frame;
                    // Open cells use frames 2 to 5 for 0 to 3 stars, and locked cells or any other
                    // star value use frame 1. Labels are 1-based, so chapter 1, row 0, column 0 is
                    // labelled "13".
                    if (Level.levelOpen[this.cellIndex + this.chapter * 12] != 0) {
                        this.cellStars = Level.levelStars[this.chapter * 12 + ((row << 2) + col)];
                        if (this.cellStars == 0) {
                            frame = 2;
                        } else if (this.cellStars == 1) {
                            frame = 3;
                        } else if (this.cellStars == 2) {
                            frame = 4;
                        } else if (this.cellStars == 3) {
                            frame = 5;
                        } else {
                            frame = 1;
                        }
                    } else {
                        frame = 1;
                    }
                    GameAssets.levelsSprite.setFrame(frame);
                    GameAssets.levelsSprite.setPosition(this.cellX, this.cellY);
                    GameAssets.levelsSprite.paint(graphics);
                    if (blinkFrame < 15 && this.mapColumn == col && this.mapRow == row) {
                        graphics.setClip(this.cellX, this.cellY, GameAssets.selectorWidth, GameAssets.selectorHeight);
                        graphics.drawImage(GameAssets.selectorImage, this.cellX, this.cellY, 0);
                    }
                    TextResources.drawImageText(graphics, GameAssets.sheetImage, this.cellLabel, this.cellX + this.labelOffsetX, this.cellY + this.labelOffsetY, "0123456789:x");
                    this.cellX += GameAssets.levelsFrameWidth;
                }
                this.cellY += GameAssets.levelsHeight;
            }
            graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
        }
        int centerX = GameLayout.screenWidth >> 1;
        // Each arrow blinks between two frames only while a chapter exists in its direction, and
        // otherwise shows its plain frame.
        if (this.chapter > 0) {
            GameAssets.arrowMenuSprite.setFrame(this.menuBlinkFrame > 15 ? 0 : 2);
        } else {
            GameAssets.arrowMenuSprite.setFrame(0);
        }
        GameAssets.arrowMenuSprite.setPosition(centerX - GameAssets.arrowFrameWidth - GameLayout.arrowGap, GameLayout.arrowY);
        GameAssets.arrowMenuSprite.paint(graphics);
        if (this.chapter < 4) {
            GameAssets.arrowMenuSprite.setFrame(this.menuBlinkFrame > 15 ? 1 : 3);
        } else {
            GameAssets.arrowMenuSprite.setFrame(1);
        }
        GameAssets.arrowMenuSprite.setPosition(centerX + GameLayout.arrowGap, GameLayout.arrowY);
        GameAssets.arrowMenuSprite.paint(graphics);
    }

    /**
     * Clouds 0 to 9 start evenly spaced at screenHeight / 10 apart and move 9 pixels per tick.
     * Clouds 10 to 14 start at the bottom with speed 2 plus MathUtil.random(5), a random phase and
     * an even kind value.
     */
    private void initClouds() {
        int spacing = GameLayout.screenHeight / 10;
        for (int i = 14; i >= 0; --i) {
            if (i < 10) {
                this.cloudY[i] = i * spacing;
                this.cloudSpeed[i] = 9;
                this.cloudKind[i] = 0;
                this.cloudPhase[i] = 0;
                continue;
            }
            this.cloudY[i] = GameLayout.screenHeight;
            this.cloudSpeed[i] = 2 + MathUtil.random(5);
            this.cloudPhase[i] = MathUtil.random(2);
            this.cloudKind[i] = MathUtil.randomOffset(5) << 1;
        }
    }

    /**
     * Moves each cloud up by its speed. A cloud at or above y 0 starts again at the bottom, and
     * clouds 10 to 14 get new random values when they do.
     */
    private void moveClouds() {
        for (int i = 14; i >= 0; --i) {
            this.cloudY[i] -= this.cloudSpeed[i];
            if (this.cloudY[i] > 0) continue;
            if (i < 10) {
                this.cloudY[i] = GameLayout.screenHeight;
                continue;
            }
            this.cloudY[i] = GameLayout.screenHeight;
            this.cloudSpeed[i] = 2 + MathUtil.random(5);
            this.cloudPhase[i] = MathUtil.random(2);
            this.cloudKind[i] = MathUtil.randomOffset(5) << 1;
        }
    }

    /**
     * Draws the menu for the current screen state: 11 is the level map, 12 the map with a box of
     * locked flags and a statistics box, and 13 the map with a message box. The gameplay states
     * listed repaint the running level.
     */
    final void paintMenu(Graphics graphics) {
        switch (BubbleGameCanvas.screenState) {
            case 11: {
                this.paintLevelSelect(graphics);
                GameMidlet.screen.advanceTransition();
                GameAssets.drawRightKeyIcon(2, graphics);
                return;
            }
            case 12: {
                this.paintLevelSelect(graphics);
                TextResources.setFontSize(Font.SIZE_SMALL);
                int border = GameAssets.buttonRed.getWidth();
                int boxWidth = 18 + (border << 1);
                int boxHeight = 0 + (border << 1) + 6;
                int boxX = (GameLayout.screenWidth - boxWidth) / 2;
                // The box shows two rows of five locked flags, for levels sequence * 10 to
                // sequence * 10 + 9. Locked levels use the green image.
                int first = this.sequence * 10;
                int boxY = boxX;
                // During a screen transition both boxes slide in, using the current slideCurve
                // value as a share out of 100 of the distance.
                if (GameMidlet.screen.slidePhase != 0) {
                    boxY -= boxX + boxHeight - GameLayout.proportion(GameMidlet.screen.slideCurve[GameMidlet.screen.slideIndex], 100, boxX + boxHeight);
                }
                graphics.setColor(15128735);
                BubbleGameCanvas.drawBox(graphics, GameAssets.buttonRed, boxX, boxY, boxWidth, boxHeight);
                graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
                int y = boxY + border + 3;
                int x = boxX + border + 3;
                for (int i = 0; i < 5; ++i) {
                    if (this.locked[first + i] != 0) {
                        graphics.drawImage(GameAssets.squareGreenButtonImage, x, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(GameAssets.squareFrameButtonImage, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    x += 3;
                }
                y += 3;
                int secondRowX = boxX + border + 3;
                for (int i = 0; i < 5; ++i) {
                    if (this.locked[first + 5 + i] != 0) {
                        graphics.drawImage(GameAssets.squareGreenButtonImage, secondRowX, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(GameAssets.squareFrameButtonImage, secondRowX, y, Graphics.TOP | Graphics.LEFT);
                    }
                    secondRowX += 3;
                }
                int listY = boxX + boxHeight + 3;
                int listHeight = GameMidlet.screen.getStatsHeight();
                if (GameMidlet.screen.slidePhase != 0) {
                    listY += listHeight - GameLayout.proportion(GameMidlet.screen.slideCurve[GameMidlet.screen.slideIndex], 100, listHeight);
                }
                graphics.setColor(15128735);
                BubbleGameCanvas.drawBox(graphics, GameAssets.buttonRed, boxX, listY, boxWidth, listHeight);
                GameAssets.buttonRed.getWidth();
                if (GameMidlet.screen.slidePhase == 0) {
                    GameAssets.buttonRed.getWidth();
                    GameAssets.buttonRed.getHeight();
                    int size = this.menuItems.size();
                    for (int i = 0; i < size; ++i) {
                        this.menuItems.elementAt(i).toString();
                        this.menuValues.elementAt(i).toString();
                    }
                }
                GameMidlet.screen.advanceTransition();
                GameMidlet.screen.drawBackButton(graphics, GameAssets.buttonRed, GameMidlet.texts.getString("BACK"));
                return;
            }
            case 13: {
                this.paintLevelSelect(graphics);
                GameMidlet.screen.drawMessageBox(graphics, GameAssets.buttonRed);
                GameMidlet.screen.advanceTransition();
                GameMidlet.screen.drawBackButton(graphics, GameAssets.buttonRed, GameMidlet.texts.getString("BACK"));
                return;
            }
            case 14: 
            case 15: 
            case 16: 
            case 17: 
            case 18: 
            case 20: 
            case 36: 
            case 39: 
            case 40: {
                this.paint(graphics);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the statistics list in a centred box. Rows are drawn only after the transition has
     * finished (slidePhase 0). Labels beginning "#m" are replaced by a suffix of "***" picked by
     * their third character, for example "#m1" becomes "**".
     */
    final void drawStats(Graphics graphics) {
        int border = GameAssets.buttonRed.getWidth();
        int boxHeight = GameMidlet.screen.getStatsHeight();
        int y = GameLayout.screenHeight - boxHeight >> 1;
        graphics.setColor(15128735);
        BubbleGameCanvas.drawBox(graphics, GameAssets.buttonRed, 10, y, GameLayout.screenWidth - 20, boxHeight);
        if (GameMidlet.screen.slidePhase != 0) {
            return;
        }
        TextResources.setFontSize(Font.SIZE_SMALL);
        y += GameAssets.buttonRed.getHeight();
        int size = this.menuItems.size();
        for (int i = 0; i < size; ++i) {
            String label = this.menuItems.elementAt(i).toString();
            if (label.startsWith("#m")) {
                label = "***".substring(label.charAt(2) - '0');
            }
            y += TextResources.fontHeight + 4;
            graphics.setClip(10 + border, 0, GameLayout.screenWidth - 20 - 2 * border, GameLayout.screenHeight);
            TextResources.drawLeft(label, y, graphics, 0);
            TextResources.drawRight(this.menuValues.elementAt(i).toString(), y, graphics, 0);
        }
        graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
    }

    /**
     * Rates a score for a level as 0 (best) to 3 by three thresholds, where each threshold is
     * about half of the one above. For example level 0 uses 8000, 4000 and 2000, so 5000 rates 1,
     * which is 2 stars. An index outside 0 to 59 rates 3.
     */
    private static byte rateScore(int index, int score) {
        switch (index) {
            case 0: {
                return score >= 8000 ? (byte)0 : (score >= 4000 ? (byte)1 : (score >= 2000 ? (byte)2 : 3));
            }
            case 1: {
                return score >= 12500 ? (byte)0 : (score >= 6250 ? (byte)1 : (score >= 3125 ? (byte)2 : 3));
            }
            case 2: {
                return score >= 30000 ? (byte)0 : (score >= 15000 ? (byte)1 : (score >= 7500 ? (byte)2 : 3));
            }
            case 3: {
                return score >= 16250 ? (byte)0 : (score >= 8125 ? (byte)1 : (score >= 4000 ? (byte)2 : 3));
            }
            case 4: {
                return score >= 17500 ? (byte)0 : (score >= 8750 ? (byte)1 : (score >= 4375 ? (byte)2 : 3));
            }
            case 5: {
                return score >= 3500 ? (byte)0 : (score >= 1750 ? (byte)1 : (score >= 875 ? (byte)2 : 3));
            }
            case 6: {
                return score >= 8750 ? (byte)0 : (score >= 4375 ? (byte)1 : (score >= 2100 ? (byte)2 : 3));
            }
            case 7: {
                return score >= 12500 ? (byte)0 : (score >= 6375 ? (byte)1 : (score >= 3150 ? (byte)2 : 3));
            }
            case 8: {
                return score >= 20000 ? (byte)0 : (score >= 10000 ? (byte)1 : (score >= 5000 ? (byte)2 : 3));
            }
            case 9: {
                return score >= 13750 ? (byte)0 : (score >= 6875 ? (byte)1 : (score >= 3435 ? (byte)2 : 3));
            }
            case 10: {
                return score >= 17500 ? (byte)0 : (score >= 8750 ? (byte)1 : (score >= 4375 ? (byte)2 : 3));
            }
            case 11: {
                return score >= 2300 ? (byte)0 : (score >= 1150 ? (byte)1 : (score >= 575 ? (byte)2 : 3));
            }
            case 12: {
                return score >= 15000 ? (byte)0 : (score >= 7500 ? (byte)1 : (score >= 3750 ? (byte)2 : 3));
            }
            case 13: {
                return score >= 20000 ? (byte)0 : (score >= 10000 ? (byte)1 : (score >= 5000 ? (byte)2 : 3));
            }
            case 14: {
                return score >= 15000 ? (byte)0 : (score >= 7500 ? (byte)1 : (score >= 3750 ? (byte)2 : 3));
            }
            case 15: {
                return score >= 16500 ? (byte)0 : (score >= 8250 ? (byte)1 : (score >= 4125 ? (byte)2 : 3));
            }
            case 16: {
                return score >= 25000 ? (byte)0 : (score >= 12500 ? (byte)1 : (score >= 6250 ? (byte)2 : 3));
            }
            case 17: {
                return score >= 800 ? (byte)0 : (score >= 400 ? (byte)1 : (score >= 200 ? (byte)2 : 3));
            }
            case 18: {
                return score >= 12500 ? (byte)0 : (score >= 6250 ? (byte)1 : (score >= 3125 ? (byte)2 : 3));
            }
            case 19: {
                return score >= 30000 ? (byte)0 : (score >= 15000 ? (byte)1 : (score >= 7500 ? (byte)2 : 3));
            }
            case 20: {
                return score >= 20000 ? (byte)0 : (score >= 10000 ? (byte)1 : (score >= 5000 ? (byte)2 : 3));
            }
            case 21: {
                return score >= 6500 ? (byte)0 : (score >= 3250 ? (byte)1 : (score >= 1625 ? (byte)2 : 3));
            }
            case 22: {
                return score >= 15000 ? (byte)0 : (score >= 7500 ? (byte)1 : (score >= 3750 ? (byte)2 : 3));
            }
            case 23: {
                return score >= 2000 ? (byte)0 : (score >= 1000 ? (byte)1 : (score >= 500 ? (byte)2 : 3));
            }
            case 24: {
                return score >= 12500 ? (byte)0 : (score >= 6250 ? (byte)1 : (score >= 3125 ? (byte)2 : 3));
            }
            case 25: {
                return score >= 17500 ? (byte)0 : (score >= 8750 ? (byte)1 : (score >= 4375 ? (byte)2 : 3));
            }
            case 26: {
                return score >= 22500 ? (byte)0 : (score >= 11250 ? (byte)1 : (score >= 5625 ? (byte)2 : 3));
            }
            case 27: {
                return score >= 11500 ? (byte)0 : (score >= 5750 ? (byte)1 : (score >= 2875 ? (byte)2 : 3));
            }
            case 28: {
                return score >= 12500 ? (byte)0 : (score >= 6250 ? (byte)1 : (score >= 3125 ? (byte)2 : 3));
            }
            case 29: {
                return score >= 2300 ? (byte)0 : (score >= 1150 ? (byte)1 : (score >= 575 ? (byte)2 : 3));
            }
            case 30: {
                return score >= 15000 ? (byte)0 : (score >= 7500 ? (byte)1 : (score >= 3750 ? (byte)2 : 3));
            }
            case 31: {
                return score >= 17500 ? (byte)0 : (score >= 8750 ? (byte)1 : (score >= 4375 ? (byte)2 : 3));
            }
            case 32: {
                return score >= 15000 ? (byte)0 : (score >= 7500 ? (byte)1 : (score >= 3750 ? (byte)2 : 3));
            }
            case 33: {
                return score >= 10000 ? (byte)0 : (score >= 5000 ? (byte)1 : (score >= 2500 ? (byte)2 : 3));
            }
            case 34: {
                return score >= 11000 ? (byte)0 : (score >= 5500 ? (byte)1 : (score >= 2750 ? (byte)2 : 3));
            }
            case 35: {
                return score >= 15000 ? (byte)0 : (score >= 7500 ? (byte)1 : (score >= 3750 ? (byte)2 : 3));
            }
            case 36: {
                return score >= 17500 ? (byte)0 : (score >= 8750 ? (byte)1 : (score >= 4375 ? (byte)2 : 3));
            }
            case 37: {
                return score >= 25000 ? (byte)0 : (score >= 12500 ? (byte)1 : (score >= 6750 ? (byte)2 : 3));
            }
            case 38: {
                return score >= 25000 ? (byte)0 : (score >= 12500 ? (byte)1 : (score >= 6750 ? (byte)2 : 3));
            }
            case 39: {
                return score >= 30000 ? (byte)0 : (score >= 15000 ? (byte)1 : (score >= 7500 ? (byte)2 : 3));
            }
            case 40: {
                return score >= 27500 ? (byte)0 : (score >= 13750 ? (byte)1 : (score >= 6875 ? (byte)2 : 3));
            }
            case 41: {
                return score >= 1000 ? (byte)0 : (score >= 500 ? (byte)1 : (score >= 250 ? (byte)2 : 3));
            }
            case 42: {
                return score >= 15000 ? (byte)0 : (score >= 7500 ? (byte)1 : (score >= 3750 ? (byte)2 : 3));
            }
            case 43: {
                return score >= 22500 ? (byte)0 : (score >= 11250 ? (byte)1 : (score >= 5625 ? (byte)2 : 3));
            }
            case 44: {
                return score >= 10000 ? (byte)0 : (score >= 5000 ? (byte)1 : (score >= 2500 ? (byte)2 : 3));
            }
            case 45: {
                return score >= 25000 ? (byte)0 : (score >= 12500 ? (byte)1 : (score >= 6250 ? (byte)2 : 3));
            }
            case 46: {
                return score >= 6000 ? (byte)0 : (score >= 3000 ? (byte)1 : (score >= 1500 ? (byte)2 : 3));
            }
            case 47: {
                return score >= 2000 ? (byte)0 : (score >= 1000 ? (byte)1 : (score >= 500 ? (byte)2 : 3));
            }
            case 48: {
                return score >= 10000 ? (byte)0 : (score >= 5000 ? (byte)1 : (score >= 2500 ? (byte)2 : 3));
            }
            case 49: {
                return score >= 9000 ? (byte)0 : (score >= 4500 ? (byte)1 : (score >= 2250 ? (byte)2 : 3));
            }
            case 50: {
                return score >= 8500 ? (byte)0 : (score >= 4250 ? (byte)1 : (score >= 2125 ? (byte)2 : 3));
            }
            case 51: {
                return score >= 10000 ? (byte)0 : (score >= 5000 ? (byte)1 : (score >= 2500 ? (byte)2 : 3));
            }
            case 52: {
                return score >= 9000 ? (byte)0 : (score >= 4500 ? (byte)1 : (score >= 2250 ? (byte)2 : 3));
            }
            case 53: {
                return score >= 2000 ? (byte)0 : (score >= 1000 ? (byte)1 : (score >= 500 ? (byte)2 : 3));
            }
            case 54: {
                return score >= 9000 ? (byte)0 : (score >= 4500 ? (byte)1 : (score >= 2250 ? (byte)2 : 3));
            }
            case 55: {
                return score >= 9000 ? (byte)0 : (score >= 4500 ? (byte)1 : (score >= 2250 ? (byte)2 : 3));
            }
            case 56: {
                return score >= 9000 ? (byte)0 : (score >= 4500 ? (byte)1 : (score >= 2250 ? (byte)2 : 3));
            }
            case 57: {
                return score >= 5500 ? (byte)0 : (score >= 2750 ? (byte)1 : (score >= 1375 ? (byte)2 : 3));
            }
            case 58: {
                return score >= 6000 ? (byte)0 : (score >= 3000 ? (byte)1 : (score >= 1500 ? (byte)2 : 3));
            }
            case 59: {
                return score >= 2700 ? (byte)0 : (score >= 1350 ? (byte)1 : (score >= 675 ? (byte)2 : 3));
            }
        }
        return 3;
    }
}
