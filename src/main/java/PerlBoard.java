/*
 * Runs the playfield of a hex-offset perl shooter: a row-major cell grid for the board modes and a
 * snake-shaped track, arenaRows, for the chain mode 3. A shot in flight is offered to tryHitTarget
 * each step. It snaps the perl into a cell or track slot, collects the cells to pop in the shared
 * marks/seen scratch buffers, and hands them to removeMarked, removeSlots and settle, which report
 * score, counts and achievements to BubbleGameCanvas.profile. updateFrame advances pop and fall
 * effects, row pushes, chain movement and the loss animation once per frame, and paint draws the
 * result. A prepare or start method must build the board before play, and saveState and loadState
 * must read and write fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One board object holds all playfield state; the static survivalRows and tick are shared by every
 * instance.
 */
final class PerlBoard {
    /**
     * Sentinel for a free cell, a free track slot, an unused effect slot and a "no perl" result;
     * real perl values are never negative.
     */
    private static final int EMPTY = -1979;
    private static final int COLS = 11;
    private static final int FX = 200;
    /**
     * Specials handed out in turn by pick, one on every 13th dealt perl.
     */
    private static final int[] SPECIALS = {15, 11, 901, 902};
    /**
     * Written by queueSurvivalRows and used once by clearArcadePending, which sets it back to 0.
     */
    private static int survivalRows = 0;
    /**
     * Goes up once per updateFrame call and drives the frames of the static lightning and frozen
     * drawings.
     */
    private static int tick = 0;
    int leftEdge;
    int rightEdge;
    int boardTop;
    int boardY;
    int rows;
    int columns = COLS;
    /**
     * Chain track for mode 3; slot i is placed on screen by slotX and slotY.
     */
    int[] arenaRows;
    int gameMode = 1;
    int goalType = 1;
    int levelNumber;
    boolean finished;
    int perlsInGame;
    int poppingCount;
    int pendingDrops;
    int queuedCount;
    int collectibleCount;
    int comboCount;
    int nextPerl = EMPTY;
    boolean nextReady;
    boolean holdPerl;
    boolean needsSettle;
    boolean cleared;
    boolean goalHighlighted;
    /**
     * Both arrays get the same colour ids from fillPools; pick prefers colours that are also still
     * in typeBag.
     */
    int[] typesInPlay = new int[7];
    int[] typeBag = new int[7];
    int scrollRange;
    int speedBoost;
    boolean perlsMoving;
    int minSpeed;
    int speedRange;
    int arcadeTimerStart;
    /**
     * Row-major with stride COLS; shifted rows use only their first COLS-1 entries.
     */
    private int[] cells;
    /**
     * Parity that decides which rows are shifted half a perl to the right; it flips whenever rows
     * move down by one.
     */
    private int shift;
    private int pitch;
    private int pw;
    private int half;
    /**
     * Index of the lowest row holding any cell, or -1 when the board is empty; kept by recount.
     */
    private int lowest = -1;
    private int missed;
    /**
     * removed counts popped or dropped perls per colour since the last clearBoard; onBoard is
     * rebuilt by recount from the grid and the track.
     */
    private int[] removed = new int[7];
    private int[] onBoard = new int[7];
    /**
     * Perls still to enter the chain, the clock threshold between chain steps, and the clock that
     * grows by 30 each frame.
     */
    private int toCome;
    private int period;
    private int clock;
    private int wave;
    /**
     * Counts perls handed out by pick; it also offsets the seed when a board is rebuilt.
     */
    private int dealt;
    private boolean specials;
    private boolean arcade;
    private boolean addingRow;
    private boolean passed;
    private boolean wrecked;
    private int dropTimer;
    /**
     * Scratch used by flood, settle, removeMarked and the track code; seen must be all false
     * between operations, which is why each user ends with unmarkAll.
     */
    private int[] marks;
    private boolean[] seen;
    private int markCount;
    /**
     * Parallel arrays of pop and fall effects; fxT is a countdown for pops and a falling speed for
     * drops.
     */
    private int[] fxX;
    private int[] fxY;
    private int[] fxV;
    private int[] fxT;
    private boolean[] fxDrop;

    /**
     * init comes first so the effect arrays exist when resetBoard clears fxV.
     */
    PerlBoard() {
        this.init();
        this.resetBoard();
    }

    /**
     * Effect buffers are allocated only while fxV is null, so a call after releaseBoard rebuilds
     * them; the speed tuning reset here is repeated by startArcade.
     */
    final void init() {
        if (this.fxV == null) {
            this.fxX = new int[FX];
            this.fxY = new int[FX];
            this.fxV = new int[FX];
            this.fxT = new int[FX];
            this.fxDrop = new boolean[FX];
        }
        this.minSpeed = 4;
        this.speedRange = 3;
        this.arcadeTimerStart = 2000;
        this.geometry();
    }

    final void resetBoard() {
        this.geometry();
        this.clearBoard();
        this.recount();
        this.nextReady = false;
    }

    /**
     * After this call, init and then resetBoard or a prepare method must run before the board is
     * used, because geometry reallocates the grid buffers only when they are null or of the wrong
     * size.
     */
    final void releaseBoard() {
        this.cells = null;
        this.arenaRows = null;
        this.marks = null;
        this.seen = null;
        this.fxV = null;
    }

    // 11 columns centred on the screen, rows of one perl height from boardTop down to the danger line (272 on 320)
    private void geometry() {
        // Before the assets are loaded, the perl width falls back to 18 and the row pitch to the
        // width.
        this.pw = GameAssets.pearlWidth > 0 ? GameAssets.pearlWidth : 18;
        this.pitch = GameAssets.perlHeight > 0 ? GameAssets.perlHeight : this.pw;
        this.half = this.pw / 2;
        int width = GameLayout.screenWidth > 0 ? GameLayout.screenWidth : 240;
        int height = GameLayout.screenHeight > 0 ? GameLayout.screenHeight : 320;
        // With width 240 and pw 18: leftEdge = (240 - 198) / 2 = 21 and rightEdge = 219.
        this.leftEdge = (width - COLS * this.pw) / 2;
        this.rightEdge = this.leftEdge + COLS * this.pw;
        this.boardTop = 20;
        this.boardY = this.boardTop;
        // With height 320 and pitch 18: (272 - 20) / 18 = 14 rows.
        this.rows = (height * 17 / 20 - this.boardTop) / this.pitch;
        // marks and seen are reallocated together with cells so that their sizes follow the board.
        if (this.cells == null || this.cells.length != this.rows * COLS) {
            this.cells = new int[this.rows * COLS];
            this.marks = new int[this.rows * COLS * 2];
            this.seen = new boolean[this.rows * COLS * 2];
            IntArrays.clear(this.cells);
        }
        // Snake length over rows-1 rows: each pair holds 11 + 10 = 21 slots, and an odd leftover
        // row holds 11. For 14 rows that is 6 * 21 + 11 = 137 slots.
        int length = (this.rows - 1) / 2 * (2 * COLS - 1) + ((this.rows - 1) % 2) * COLS;
        if (this.arenaRows == null || this.arenaRows.length != length) {
            this.arenaRows = new int[length];
            IntArrays.clear(this.arenaRows);
        }
    }

    private void clearBoard() {
        IntArrays.clear(this.cells);
        IntArrays.clear(this.arenaRows);
        IntArrays.clear(this.fxV);
        for (int i = 0; i < 7; ++i) {
            this.removed[i] = 0;
        }
        this.poppingCount = 0;
        this.pendingDrops = 0;
        this.boardY = this.boardTop;
        this.shift = 0;
        this.comboCount = 0;
        this.missed = 0;
        this.toCome = 0;
        this.clock = 0;
        this.dealt = 0;
        this.dropTimer = 0;
        this.nextPerl = EMPTY;
        this.finished = false;
        this.wrecked = false;
        this.holdPerl = false;
        this.needsSettle = false;
        this.passed = false;
        this.addingRow = false;
        this.cleared = false;
        this.goalHighlighted = false;
    }

    /**
     * recount must run before pick, because pick draws from the onBoard colour counts.
     */
    private void start() {
        this.recount();
        this.updateDanger();
        this.nextPerl = this.pick();
        this.nextReady = true;
    }

    /**
     * Colour ids 0 to colours-1, capped at 7, go into both pools.
     */
    private void fillPools(int colours) {
        IntArrays.clear(this.typesInPlay);
        IntArrays.clear(this.typeBag);
        for (int i = 0; i < colours && i < 7; ++i) {
            IntArrays.insert(this.typesInPlay, i);
            IntArrays.insert(this.typeBag, i);
        }
    }

    // the story boards: rows and colours grow with the index, same board for the same level
    final void prepareLevel(int index) {
        this.geometry();
        this.clearBoard();
        this.arcade = false;
        this.levelNumber = index;
        // Levels 24 to 28 use mode and goal 5; every other index uses 1.
        this.gameMode = this.goalType = index >= 24 && index <= 28 ? 5 : 1;
        this.perlsMoving = false;
        this.speedBoost = 0;
        this.scrollRange = this.gameMode == 5 || index == 29 || index == 35 ? this.pitch : 0;
        this.specials = index >= 24;
        // The colour count grows every 12 levels: 3 for 0-11, 4 for 12-23, and so on up to 7 from
        // 48.
        this.fillPools(Math.min(7, 3 + index / 12));
        // Rows restart every 12 levels: 4 + index % 12 / 3 gives 4 at index 12 and 7 at index 23.
        // Seeding with the index repeats the layout.
        this.build(new Random(index), 4 + index % 12 / 3, index >= 12);
        this.start();
    }

    final void prepareLevel12() {
        // Arms value 14 as the next perl; resolve and hitTrack turn 14 into a pop of every perl
        // sharing the colour it touches.
        this.armPowerup(14);
    }

    final void prepareLevel25() {
        // Puts value 9 into every fourth cell from column 1 of the lowest row. colourOf(9) is -1,
        // so these never join a colour group, and recount counts them as collectible but not in
        // perlsInGame.
        int row = this.lowest;
        for (int c = 1; row >= 0 && c < this.rowLength(row); c += 4) {
            this.cells[row * COLS + c] = 9;
        }
        this.recount();
    }

    final void prepareArcade() {
        this.startArcade(1, 4, 3);
    }

    final void prepareTimedArcade() {
        this.startArcade(4, 5, 5);
    }

    /**
     * Arcade boards are seeded from the clock, so each run differs.
     */
    private void startArcade(int mode, int colours, int startRows) {
        this.geometry();
        this.clearBoard();
        this.arcade = true;
        this.levelNumber = 0;
        this.gameMode = this.goalType = mode;
        this.perlsMoving = false;
        this.speedBoost = 0;
        this.scrollRange = 0;
        this.specials = true;
        this.minSpeed = 4;
        this.speedRange = 3;
        this.arcadeTimerStart = 2000;
        this.fillPools(colours);
        this.build(new Random(System.currentTimeMillis()), startRows, true);
        this.start();
    }

    final void prepareZumaArcade() {
        // Zero start rows leave the grid and track empty; prepareZumaNext begins the first wave.
        this.startArcade(3, 4, 0);
        this.wave = 0;
    }

    final void prepareZumaNext() {
        ++this.wave;
        // Wave 1 gives 30 perls every 950 clock units; from wave 7 on, 90 perls; the interval
        // bottoms out at 400 from wave 12.
        this.startZuma(20 + 10 * Math.min(this.wave, 7), Math.max(3, IntArrays.count(this.typesInPlay)), Math.max(400, 1000 - 50 * this.wave));
    }

    final void startZumaLevel(int count, int colours) {
        this.startZuma(count, colours, 1000);
    }

    final void startTimedLevel() {
        // Switches the rules of the current board to the timed push and restarts the clock; the
        // board itself stays.
        this.gameMode = this.goalType = 4;
        this.clock = 0;
    }

    static final void queueSurvivalRows(int rowCount) {
        survivalRows = rowCount;
    }

    // last call of Level.setupLevel: applies the survival board queued by queueSurvivalRows
    final void clearArcadePending() {
        this.arcade = false;
        this.addingRow = false;
        this.cleared = false;
        this.wave = 0;
        // Only applies when queueSurvivalRows left a positive count, and zeroes it so the board is
        // built just once.
        if (survivalRows > 0) {
            this.clearBoard();
            this.gameMode = this.goalType = 6;
            this.build(new Random(this.levelNumber), survivalRows, this.levelNumber >= 12);
            this.start();
            survivalRows = 0;
        }
    }

    /**
     * Each cell rolls 0-9: 0-1 copies the left neighbour's colour, 2-3 the colour above, anything
     * else a random colour from typesInPlay. Copies come out as -1 when the source holds no
     * colour.
     */
    private void build(Random random, int rowCount, boolean withSpecials) {
        int colours = Math.max(1, IntArrays.count(this.typesInPlay));
        for (int r = 0; r < rowCount && r < this.rows; ++r) {
            for (int c = 0; c < this.rowLength(r); ++c) {
                int roll = random.nextInt(10);
                int v;
                if (roll < 2 && c > 0) {
                    v = colourOf(this.cells[r * COLS + c - 1]);
                } else if (roll < 4 && this.valid(r - 1, c)) {
                    v = colourOf(this.cells[(r - 1) * COLS + c]);
                } else {
                    v = IntArrays.getNth(this.typesInPlay, random.nextInt(colours));
                }
                if (withSpecials && random.nextInt(30) == 0) {
                    // About one cell in 30 gets 600, 700 or 800 added, making it a special that
                    // keeps its base colour.
                    v += 600 + 100 * random.nextInt(3);
                }
                this.cells[r * COLS + c] = v;
            }
        }
    }

    // zuma: a chain runs along a snake through the rows, slot 0 = entry, last slot = exit
    private void startZuma(int count, int colours, int interval) {
        this.clearBoard();
        this.gameMode = this.goalType = 3;
        this.fillPools(colours);
        this.toCome = count;
        this.period = interval;
        // Preloads up to 12 steps, so the chain starts with as many perls, capped by count.
        for (int i = Math.min(count, 12); i > 0; --i) {
            this.advanceTrack();
        }
        this.start();
    }

    /**
     * Moves every slot one step toward the exit, then feeds a new perl at slot 0 while toCome is
     * positive. Any perl sitting on the last slot ends the game.
     */
    private void advanceTrack() {
        int[] track = this.arenaRows;
        int last = track.length - 1;
        for (int i = last; i > 0; --i) {
            track[i] = track[i - 1];
        }
        track[0] = EMPTY;
        if (this.toCome > 0) {
            int colours = Math.max(1, IntArrays.count(this.typesInPlay));
            // Two times in five the previous perl's colour repeats, if there is one.
            int v = MathUtil.random(5) < 2 && track[1] != EMPTY ? track[1] : IntArrays.getNth(this.typesInPlay, MathUtil.random(colours));
            // When slots 1 and 2 already match v, the index is moved by 1 to colours-1 so that
            // three equal perls do not enter together.
            if (track[1] != EMPTY && track[1] == track[2] && v == track[1]) {
                v = IntArrays.getNth(this.typesInPlay, (MathUtil.random(colours - 1) + 1 + v) % colours);
            }
            track[0] = v;
            --this.toCome;
        }
        if (track[last] != EMPTY) {
            this.finished = true;
        }
        this.recount();
    }

    /**
     * Slots come in groups of 21: 0-10 run left to right on an even row, 11-20 run back on the
     * next row. Slot 11 lands on row 1 column 9, slot 20 on row 1 column 0, and slot 21 on row 2
     * column 0.
     */
    private int slotX(int i) {
        int p = i % (2 * COLS - 1);
        return this.cellX(2 * (i / (2 * COLS - 1)) + (p >= COLS ? 1 : 0), p < COLS ? p : 2 * COLS - 2 - p);
    }

    private int slotY(int i) {
        return this.cellY(2 * (i / (2 * COLS - 1)) + (i % (2 * COLS - 1) >= COLS ? 1 : 0));
    }

    private boolean shifted(int r) {
        // Parses as ((r + shift) & 1) == 1; with shift 0 the odd rows are the shifted ones.
        return (r + this.shift & 1) == 1;
    }

    private int rowLength(int r) {
        return this.shifted(r) ? COLS - 1 : COLS;
    }

    private int cellX(int r, int c) {
        return this.leftEdge + this.half + c * this.pw + (this.shifted(r) ? this.half : 0);
    }

    private int cellY(int r) {
        return this.boardY + r * this.pitch + this.pitch / 2;
    }

    private boolean valid(int r, int c) {
        return r >= 0 && r < this.rows && c >= 0 && c < this.rowLength(r);
    }

    // k = 0..5: left, right, up-left, up-right, down-left, down-right; -1 outside the board
    private int neighbour(int r, int c, int k) {
        // Unshifted rows look up and down at columns c-1 and c; shifted rows at c and c+1. For
        // example, k = 3 on an unshifted row gives (r-1, c).
        int d = this.shifted(r) ? 0 : -1;
        int nr = k < 2 ? r : (k < 4 ? r - 1 : r + 1);
        int nc = k < 2 ? c + (k == 0 ? -1 : 1) : c + d + (k & 1);
        return this.valid(nr, nc) ? nr * COLS + nc : -1;
    }

    /**
     * Squared distance, so callers compare it against squared radii without a square root.
     */
    private int distance(int x, int y, int x2, int y2) {
        return (x - x2) * (x - x2) + (y - y2) * (y - y2);
    }

    /**
     * Specials 600-899 keep their base colour; anything outside 0-6 yields -1 and never matches a
     * colour.
     */
    private static int colourOf(int v) {
        if (v >= 600 && v < 900) {
            v %= 100;
        }
        return v >= 0 && v < 7 ? v : -1;
    }

    /**
     * Sprite frame for a value: 901 and 902 pass through, specials show their base frame (or 8 if
     * it is out of range), and invalid values give -1.
     */
    static final int toPerlType(int v) {
        if (v == 901 || v == 902) {
            return v;
        }
        if (v >= 600 && v < 900) {
            return v % 100 < 17 ? v % 100 : 8;
        }
        return v >= 0 && v < 17 ? v : -1;
    }

    /**
     * Rebuilds every derived count from the grid and the track in one pass; call it after any
     * change to cells or arenaRows.
     */
    private void recount() {
        this.perlsInGame = 0;
        this.collectibleCount = 0;
        this.lowest = -1;
        for (int i = 0; i < 7; ++i) {
            this.onBoard[i] = 0;
        }
        for (int r = 0; r < this.rows; ++r) {
            for (int c = this.rowLength(r) - 1; c >= 0; --c) {
                int v = this.cells[r * COLS + c];
                if (v != EMPTY) {
                    ++this.collectibleCount;
                    this.lowest = r;
                    if (v != 9) {
                        ++this.perlsInGame;
                    }
                    if (colourOf(v) >= 0) {
                        ++this.onBoard[colourOf(v)];
                    }
                }
            }
        }
        int chain = 0;
        for (int i = this.arenaRows.length - 1; i >= 0; --i) {
            int v = this.arenaRows[i];
            if (v != EMPTY) {
                ++chain;
                if (colourOf(v) >= 0) {
                    ++this.onBoard[colourOf(v)];
                }
            }
        }
        // In mode 3 the board counts are replaced by the chain length, and queuedCount adds the
        // perls not yet entered.
        this.queuedCount = this.gameMode == 3 ? this.toCome + chain : 0;
        if (this.gameMode == 3) {
            this.perlsInGame = this.collectibleCount = chain;
        }
    }

    final int getLowestRow() {
        return this.lowest;
    }

    final int rowsAbove() {
        // For example, lowest row 5 with the ceiling lowered two pitches gives 5 + 1 + 2 = 8.
        return this.lowest < 0 ? 0 : this.lowest + 1 + Math.max(0, this.boardY - this.boardTop) / this.pitch;
    }

    final int getBoardBottom() {
        return this.boardTop + this.rows * this.pitch;
    }

    // a perl in the last row (the board's bottom) loses the level
    final void updateDanger() {
        if (this.gameMode == 3 || this.lowest < 0) {
            this.goalHighlighted = false;
            return;
        }
        // Bottom edge of the lowest row. The warning lights when that edge is within two rows of
        // the board bottom; reaching it ends the game.
        int bottom = this.boardY + (this.lowest + 1) * this.pitch;
        this.goalHighlighted = bottom + 2 * this.pitch >= this.getBoardBottom();
        if (bottom >= this.getBoardBottom()) {
            this.finished = true;
        }
    }

    /**
     * Reservoir pick: the k-th qualifying column replaces the choice with chance 1/k, so each
     * hanging column is equally likely. Returns -1 when none qualifies.
     */
    final int randomHangingColumn(int row) {
        int candidates = 0;
        int col = -1;
        for (int c = 0; this.valid(row, c); ++c) {
            if (this.cells[row * COLS + c] != EMPTY && this.isCellFree(row + 1, c) && MathUtil.random(++candidates) == 0) {
                col = c;
            }
        }
        return col;
    }

    final boolean isCellFree(int row, int col) {
        // Row 0 always counts as attached; deeper cells need an occupied neighbour.
        return this.valid(row, col) && this.cells[row * COLS + col] == EMPTY && (row == 0 || this.attached(row, col));
    }

    private boolean attached(int r, int c) {
        for (int k = 0; k < 6; ++k) {
            int adjacent = this.neighbour(r, c, k);
            if (adjacent >= 0 && this.cells[adjacent] != EMPTY) {
                return true;
            }
        }
        return false;
    }

    final void setCell(int row, int col, int value) {
        // Ignored once the game is finished or when the cell is taken or off the board.
        if (!this.finished && this.valid(row, col) && this.cells[row * COLS + col] == EMPTY) {
            this.cells[row * COLS + col] = value;
            this.recount();
            this.updateDanger();
        }
    }

    final int getPerlCount(int colour) {
        // Counts since the last clearBoard; out-of-range colours read as 0.
        return colour >= 0 && colour < 7 ? this.removed[colour] : 0;
    }

    // arcade "addPerlRowOnTop": everything moves down a row, the worm fills the new top row
    final void shiftRowsDown() {
        if (this.finished) {
            return;
        }
        // System.arraycopy handles the overlapping ranges correctly. The bottom row is discarded
        // and row 0 is emptied for refilling.
        System.arraycopy(this.cells, 0, this.cells, COLS, (this.rows - 1) * COLS);
        for (int c = 0; c < COLS; ++c) {
            this.cells[c] = EMPTY;
        }
        // Flipping the parity keeps each moved row as shifted as before, because its index also
        // went up by one.
        this.shift ^= 1;
        // While addingRow is set, settle anchors on the top two rows, so the existing board stays
        // up while row 0 is still incomplete.
        this.addingRow = true;
        this.cleared = false;
        this.recount();
        this.updateDanger();
    }

    final void shootColumn(int col) {
        // Only fills an empty slot of the new top row during a row add.
        if (this.addingRow && this.valid(0, col) && this.cells[col] == EMPTY) {
            this.cells[col] = this.randomType();
            this.recount();
        }
    }

    final void onRowCleared() {
        if (this.finished) {
            return;
        }
        // Fills every gap left in row 0 and ends the row add.
        for (int c = this.rowLength(0) - 1; c >= 0; --c) {
            if (this.cells[c] == EMPTY) {
                this.cells[c] = this.randomType();
            }
        }
        this.addingRow = false;
        this.recount();
        this.updateDanger();
    }

    private int randomType() {
        int v = IntArrays.getNth(this.typesInPlay, MathUtil.random(IntArrays.count(this.typesInPlay)));
        // Falls back to colour 0 when the pool yields no colour.
        return v == EMPTY ? 0 : v;
    }

    // the ceiling comes down one row
    final void lowerCeiling() {
        // Mode 3 has no ceiling; elsewhere the board slides one pitch down and the danger check
        // runs again.
        if (!this.finished && this.gameMode != 3) {
            this.boardY += this.pitch;
            this.updateDanger();
        }
    }

    final boolean isBombFired() {
        return this.heroColour() == 15;
    }

    private int heroColour() {
        Level level = BubbleGameCanvas.profile;
        // EMPTY when no profile or hero exists.
        return level == null || level.hero == null ? EMPTY : level.hero.bubbleColor;
    }

    final int getMissedShots() {
        return this.missed;
    }

    final boolean isHoldPerl() {
        return this.holdPerl;
    }

    final void armPowerup(int value) {
        // Arms a power-up as the next perl and resets the miss counter; updateFrame clears
        // holdPerl once 14 is neither queued nor loaded.
        this.nextPerl = value;
        this.holdPerl = true;
        this.missed = 0;
    }

    final void registerHit() {
        // A combo of 10 or more tests achievement 5.
        if (++this.comboCount >= 10 && BubbleGameCanvas.profile != null) {
            BubbleGameCanvas.profile.testAchievement(5);
        }
    }

    final void resetCombo() {
        this.comboCount = 0;
    }

    // a shot that pops nothing, on the board or on the zuma track
    private void miss() {
        ++this.missed;
        this.resetCombo();
        if (BubbleGameCanvas.profile != null) {
            BubbleGameCanvas.profile.addTurn();
        }
    }

    final void pickNextPerl() {
        this.nextPerl = this.pick();
    }

    final void refreshNextPerl() {
        // Draws again when no perl is queued, or when its colour has left the board while some
        // other colour remains.
        if (this.nextPerl == EMPTY || this.nextPerl >= 0 && this.nextPerl < 7 && this.onBoard[this.nextPerl] == 0 && this.randomPresent(false) != EMPTY) {
            this.nextPerl = this.pick();
        }
    }

    // next perl: a colour still on the board (from typeBag when possible), now and then a special
    private int pick() {
        // dealt 13 gives SPECIALS[1] = 11, 26 gives 901, 39 gives 902, and 52 gives 15.
        if (this.specials && ++this.dealt % 13 == 0) {
            return SPECIALS[this.dealt / 13 % SPECIALS.length];
        }
        // Falls back from board colours still in the bag, to any board colour, to any bag colour,
        // to randomType.
        int v = this.randomPresent(true);
        if (v == EMPTY) {
            v = this.randomPresent(false);
        }
        if (v == EMPTY) {
            v = IntArrays.getNth(this.typeBag, MathUtil.random(IntArrays.count(this.typeBag)));
        }
        return v == EMPTY ? this.randomType() : v;
    }

    private int randomPresent(boolean inBag) {
        // First pass counts the qualifying colours; the second returns the randomly chosen one of
        // them. Returns EMPTY when none qualifies.
        int matches = 0;
        for (int c = 0; c < 7; ++c) {
            if (this.onBoard[c] > 0 && (!inBag || IntArrays.contains(this.typeBag, c))) {
                ++matches;
            }
        }
        matches = matches == 0 ? -1 : MathUtil.random(matches);
        for (int c = 0; c < 7 && matches >= 0; ++c) {
            if (this.onBoard[c] > 0 && (!inBag || IntArrays.contains(this.typeBag, c)) && matches-- == 0) {
                return c;
            }
        }
        return EMPTY;
    }

    final boolean tryHitTarget(int x16, int y16, int phase, int velY, int colour) {
        // A shot is ignored without a colour, while phase is 0, or once the game is over.
        if (colour == EMPTY || phase == 0 || this.finished) {
            return false;
        }
        // Positions come in sixteenths of a pixel.
        int x = x16 >> 4;
        int y = y16 >> 4;
        // Touch radius squared; with pw 18 that is 256, so centres within 16 px count as contact.
        int touch = (this.pw - 2) * (this.pw - 2);
        if (this.gameMode == 3) {
            return this.hitTrack(x, y, colour, touch);
        }
        if (colour == 901) {
            this.markCount = 0;
            for (int i = this.rows * COLS - 1; i >= 0; --i) {
                if (this.cells[i] != EMPTY && this.distance(x, y, this.cellX(i / COLS, i % COLS), this.cellY(i / COLS)) < touch) {
                    this.mark(i);
                }
            }
            // The lightning perl marks and pops every cell it overlaps and returns false so it
            // keeps flying; passed makes updateFrame drop any loose perls afterwards.
            this.passed |= this.removeMarked(x, y) > 0;
            return false;
        }
        // Reaching the ceiling row counts as a hit even without touching a perl.
        boolean hit = y <= this.boardY + this.pitch / 2;
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = this.rows * COLS - 1; i >= 0; --i) {
            int r = i / COLS;
            int c = i % COLS;
            if (!this.valid(r, c)) {
                continue;
            }
            int d = this.distance(x, y, this.cellX(r, c), this.cellY(r));
            if (this.cells[i] != EMPTY) {
                hit |= d < touch;
            } else if (d < bestDistance && (r == 0 || this.attached(r, c))) {
                best = i;
                bestDistance = d;
            }
        }
        if (!hit) {
            return false;
        }
        if (best < 0) {
            // No free attached cell is left, so the board is full and the game ends.
            this.finished = true;
        } else {
            this.resolve(best / COLS, best % COLS, colour);
        }
        this.nextReady = !this.finished;
        return true;
    }

    private void resolve(int r, int c, int v) {
        int x = this.cellX(r, c);
        int y = this.cellY(r);
        int touched = -1;
        // touched is the first neighbour colour found around the landing cell, or -1.
        for (int k = 0; k < 6 && touched < 0; ++k) {
            int adjacent = this.neighbour(r, c, k);
            touched = adjacent < 0 ? -1 : colourOf(this.cells[adjacent]);
        }
        this.markCount = 0;
        if (v == 15 || v == 902) {
            // Radius squared around the landing cell: with pw 18 the bomb reaches 2 * 18 + 9 = 45
            // px, and 902 reaches 27 px.
            int reach = (v == 15 ? 2 : 1) * this.pw + this.half;
            for (int i = this.rows * COLS - 1; i >= 0; --i) {
                if (this.cells[i] != EMPTY && this.distance(x, y, this.cellX(i / COLS, i % COLS), this.cellY(i / COLS)) <= reach * reach) {
                    this.mark(i);
                }
            }
        } else if (v == 14) {
            for (int i = this.rows * COLS - 1; i >= 0 && touched >= 0; --i) {
                if (this.cells[i] != EMPTY && colourOf(this.cells[i]) == touched) {
                    this.mark(i);
                }
            }
            // The colour-wide shot is used up here, whether or not it matched anything.
            this.holdPerl = false;
        } else {
            if (v == 11) {
                // The wild perl takes the touched colour, or a random one when it touches none.
                v = touched >= 0 ? touched : this.randomType();
            }
            this.cells[r * COLS + c] = v;
            this.flood(r * COLS + c, colourOf(v));
            // A group smaller than three pops nothing, and the placed perl stays.
            if (this.markCount < 3) {
                this.markCount = 0;
            }
        }
        int removedCount = this.removeMarked(x, y);
        // A shot that neither pops nor drops counts as a miss.
        if (removedCount + this.settle(x, y) == 0) {
            this.miss();
        }
        this.recount();
        this.updateDanger();
    }

    private void mark(int i) {
        // seen keeps each cell in marks at most once.
        if (!this.seen[i]) {
            this.seen[i] = true;
            this.marks[this.markCount++] = i;
        }
    }

    private void unmarkAll() {
        for (int i = this.seen.length - 1; i >= 0; --i) {
            this.seen[i] = false;
        }
    }

    /**
     * Breadth-first fill that uses marks as its queue; a colour of -1 marks only the start cell.
     */
    private void flood(int start, int colour) {
        this.mark(start);
        for (int i = 0; i < this.markCount && colour >= 0; ++i) {
            int cell = this.marks[i];
            for (int k = 0; k < 6; ++k) {
                int adjacent = this.neighbour(cell / COLS, cell % COLS, k);
                if (adjacent >= 0 && colourOf(this.cells[adjacent]) == colour) {
                    this.mark(adjacent);
                }
            }
        }
        this.unmarkAll();
    }

    // pops the marked cells; 600-699 blow up their neighbours, 700-799 their whole row, 800-899 pay a bonus
    private int removeMarked(int x, int y) {
        // Marking the whole batch first stops chain explosions from listing it again.
        for (int i = 0; i < this.markCount; ++i) {
            this.seen[this.marks[i]] = true;
        }
        int bonus = 0;
        for (int i = 0; i < this.markCount; ++i) {
            int cell = this.marks[i];
            int v = this.cells[cell];
            int r = cell / COLS;
            // markCount can grow inside the outer loop, so cells added by an explosion are removed
            // too and can set off their own effects.
            for (int k = 0; k < 6 && v >= 600 && v < 700; ++k) {
                int adjacent = this.neighbour(r, cell % COLS, k);
                if (adjacent >= 0 && this.cells[adjacent] != EMPTY) {
                    this.mark(adjacent);
                }
            }
            for (int c = this.rowLength(r) - 1; c >= 0 && v >= 700 && v < 800; --c) {
                if (this.cells[r * COLS + c] != EMPTY) {
                    this.mark(r * COLS + c);
                }
            }
            if (v >= 800 && v < 900) {
                bonus += 100;
                if (BubbleGameCanvas.profile != null) {
                    BubbleGameCanvas.profile.addCollect();
                }
            }
            if (v != EMPTY) {
                this.removePerl(this.cellX(r, cell % COLS), this.cellY(r), v, false);
            }
            this.cells[cell] = EMPTY;
        }
        this.unmarkAll();
        // Cells added by chain reactions count toward the total.
        int removedCount = this.markCount;
        this.markCount = 0;
        if (removedCount > 0) {
            this.popped(x, y, removedCount, bonus);
        }
        return removedCount;
    }

    private void removePerl(int x, int y, int v, boolean drop) {
        int colour = colourOf(v);
        if (colour >= 0) {
            ++this.removed[colour];
        }
        // Takes the highest free effect slot; when all FX slots are busy, the perl still counts as
        // removed but shows no effect.
        for (int i = FX - 1; i >= 0; --i) {
            if (this.fxV[i] == EMPTY) {
                this.fxX[i] = x;
                this.fxY[i] = y;
                this.fxV[i] = v;
                // Pops last 8 frames; drops start with an upward speed of 3.
                this.fxT[i] = drop ? -3 : 8;
                this.fxDrop[i] = drop;
                if (drop) {
                    ++this.pendingDrops;
                } else {
                    ++this.poppingCount;
                }
                break;
            }
        }
        if (!drop) {
            spark(x, y, v, -40, 12);
        }
    }

    private static void spark(int x, int y, int v, int velY, int life) {
        ParticleSystem particles = BubbleGameCanvas.particles;
        int frame = toPerlType(v);
        if (particles == null || GameAssets.pearlSprite == null) {
            return;
        }
        // Nothing happens when there is no particle system or perl sprite.
        int i = particles.addParticle(x - GameAssets.pearlWidth / 2, y - GameAssets.perlHeight / 2, MathUtil.randomOffset(30), velY, 0, 6, 0, 0, frame < 0 ? 8 : frame);
        if (i >= 0) {
            particles.sprites[i] = GameAssets.pearlSprite;
            particles.life[i] = life;
        }
    }

    private void popped(int x, int y, int perls, int bonus) {
        this.registerHit();
        Level level = BubbleGameCanvas.profile;
        if (level != null && level.hero != null && level.hero.bounces > 0) {
            level.testAchievement(3);
        }
        // Pop score grows with the square of the count up to 10: 3 perls give 90 and 12 give 1200,
        // plus any bonus.
        this.award(x, y, 10 * perls * Math.min(perls, 10) + bonus);
        if (BubbleGameCanvas.sound != null) {
            BubbleGameCanvas.sound.playPop();
        }
        if (BubbleGameCanvas.particles != null && GameAssets.bubbleSprite != null) {
            BubbleGameCanvas.particles.burst(x, y, GameAssets.bubbleSprite);
        }
        this.count(perls);
    }

    private void award(int x, int y, int base) {
        Level level = BubbleGameCanvas.profile;
        // Multiplier: the combo (at least 1) plus the hero's bounces; combo 3 with 1 bounce gives
        // 4.
        int multiplier = Math.max(1, this.comboCount) + (level == null || level.hero == null ? 0 : level.hero.bounces);
        if (level != null && level.hero != null) {
            level.hero.addScore(base * multiplier);
        }
        if (GameMidlet.screen != null) {
            if (multiplier > 1) {
                GameMidlet.screen.addScorePopup(x, y, multiplier, base);
            } else {
                GameMidlet.screen.addSmallPopup(x, y, base);
            }
        }
    }

    private void count(int perls) {
        Level level = BubbleGameCanvas.profile;
        if (level != null) {
            level.addPoints(perls);
            if (this.arcade) {
                // In arcade, popped perls also count down the profile's cooldown.
                level.cooldown -= perls;
            }
        }
    }

    // perls no longer hanging from the ceiling (or from the row being added) fall, with their bonus
    private int settle(int x, int y) {
        // Nothing hangs on the chain track, so nothing falls in mode 3.
        if (this.gameMode == 3) {
            return 0;
        }
        int anchors = this.addingRow ? 2 : 1;
        this.markCount = 0;
        // Seeds the search with the occupied anchor rows, then spreads over occupied neighbours;
        // any occupied cell left unseen is cut off and falls.
        for (int i = anchors * COLS - 1; i >= 0; --i) {
            if (this.cells[i] != EMPTY) {
                this.mark(i);
            }
        }
        for (int i = 0; i < this.markCount; ++i) {
            int cell = this.marks[i];
            for (int k = 0; k < 6; ++k) {
                int adjacent = this.neighbour(cell / COLS, cell % COLS, k);
                if (adjacent >= 0 && this.cells[adjacent] != EMPTY) {
                    this.mark(adjacent);
                }
            }
        }
        int dropped = 0;
        for (int i = this.rows * COLS - 1; i >= 0; --i) {
            if (this.cells[i] != EMPTY && !this.seen[i]) {
                this.removePerl(this.cellX(i / COLS, i % COLS), this.cellY(i / COLS), this.cells[i], true);
                this.cells[i] = EMPTY;
                ++dropped;
                if (BubbleGameCanvas.profile != null) {
                    BubbleGameCanvas.profile.addDrop();
                }
            }
        }
        this.unmarkAll();
        this.markCount = 0;
        if (dropped > 0) {
            // Each dropped perl is worth 50 before the multiplier.
            this.award(x, y, 50 * dropped);
            this.count(dropped);
        }
        return dropped;
    }

    private boolean hitTrack(int x, int y, int v, int touch) {
        int[] track = this.arenaRows;
        int last = track.length - 1;
        int best = -1;
        int bestDistance = touch;
        this.markCount = 0;
        // Collects every slot the shot overlaps and remembers the closest one.
        for (int i = last; i >= 0; --i) {
            int d = this.distance(x, y, this.slotX(i), this.slotY(i));
            if (track[i] != EMPTY && d < touch) {
                this.mark(i);
                if (d < bestDistance) {
                    best = i;
                    bestDistance = d;
                }
            }
        }
        if (v == 901) {
            // Lightning pops every overlapped slot and closes the gaps, and returns false so it
            // keeps flying.
            this.removeSlots(x, y);
            this.compactTrack();
            this.recount();
            return false;
        }
        this.unmarkAll();
        this.markCount = 0;
        if (best < 0) {
            return false;
        }
        int touched = colourOf(track[best]);
        if (v == 15 || v == 902) {
            int reach = v == 15 ? 2 : 1;
            for (int i = Math.max(0, best - reach); i <= Math.min(last, best + reach); ++i) {
                if (track[i] != EMPTY) {
                    this.mark(i);
                }
            }
        } else if (v == 14) {
            for (int i = last; i >= 0 && touched >= 0; --i) {
                if (colourOf(track[i]) == touched) {
                    this.mark(i);
                }
            }
            this.holdPerl = false;
        } else {
            if (v == 11) {
                v = touched >= 0 ? touched : this.randomType();
            }
            // The new perl goes on whichever side of the hit slot is nearer to the shot.
            int before = best > 0 ? this.distance(x, y, this.slotX(best - 1), this.slotY(best - 1)) : Integer.MAX_VALUE;
            int after = best < last ? this.distance(x, y, this.slotX(best + 1), this.slotY(best + 1)) : Integer.MAX_VALUE;
            int insertAt = after < before ? best + 1 : best;
            int end = insertAt;
            // Finds the first free slot at or after the insert point; the occupied run up to it
            // moves one slot toward the exit.
            while (end <= last && track[end] != EMPTY) {
                ++end;
            }
            if (end > last) {
                // No free slot is left to push into, so the chain overflows and the game ends.
                this.finished = true;
                this.nextReady = false;
                return true;
            }
            // For example, inserting at 4 with slots 4 to 6 occupied and 7 free moves 4-6 to 5-7.
            System.arraycopy(track, insertAt, track, insertAt + 1, end - insertAt);
            track[insertAt] = v;
            this.markRun(insertAt);
        }
        int total = 0;
        // Cascade: after each removal the gap closes, and if the perls now meeting at the gap
        // share a colour, markRun may queue another pop.
        while (this.markCount > 0) {
            int gap = this.marks[0];
            for (int i = 1; i < this.markCount; ++i) {
                gap = Math.min(gap, this.marks[i]);
            }
            total += this.removeSlots(this.slotX(gap), this.slotY(gap));
            this.compactTrack();
            if (gap > 0 && gap <= last && track[gap] != EMPTY && track[gap - 1] != EMPTY && colourOf(track[gap]) == colourOf(track[gap - 1])) {
                this.markRun(gap);
            }
        }
        if (total == 0) {
            this.miss();
        }
        if (track[last] != EMPTY) {
            this.finished = true;
        }
        this.recount();
        this.nextReady = !this.finished;
        return true;
    }

    /**
     * Marks the same-colour run through slot; a run shorter than three leaves markCount at 0.
     */
    private void markRun(int slot) {
        int[] track = this.arenaRows;
        int colour = colourOf(track[slot]);
        int low = slot;
        int high = slot;
        while (colour >= 0 && low > 0 && colourOf(track[low - 1]) == colour) {
            --low;
        }
        while (colour >= 0 && high < track.length - 1 && colourOf(track[high + 1]) == colour) {
            ++high;
        }
        this.markCount = 0;
        for (int i = low; high - low >= 2 && i <= high; ++i) {
            this.mark(i);
        }
        this.unmarkAll();
    }

    private int removeSlots(int x, int y) {
        // Pops every marked slot and reports the batch to popped; returns how many were removed.
        int removedCount = this.markCount;
        for (int i = 0; i < removedCount; ++i) {
            int slot = this.marks[i];
            this.removePerl(this.slotX(slot), this.slotY(slot), this.arenaRows[slot], false);
            this.arenaRows[slot] = EMPTY;
        }
        this.unmarkAll();
        this.markCount = 0;
        if (removedCount > 0) {
            this.popped(x, y, removedCount, 0);
        }
        return removedCount;
    }

    // closes the gaps: the chain in front is pulled back to the perls behind it
    private void compactTrack() {
        // Leading free slots at the entry stay put and everything after them is packed toward the
        // entry: [E, E, a, E, b] becomes [E, E, a, b, E].
        int[] track = this.arenaRows;
        int tail = 0;
        while (tail < track.length && track[tail] == EMPTY) {
            ++tail;
        }
        int w = tail;
        for (int i = tail; i < track.length; ++i) {
            if (track[i] != EMPTY) {
                track[w++] = track[i];
            }
        }
        while (w < track.length) {
            track[w++] = EMPTY;
        }
    }

    /**
     * Called once per frame; the order matters: effects age first, then settling, the end state,
     * refilling, and the mode timers.
     */
    final void updateFrame() {
        ++tick;
        for (int i = FX - 1; i >= 0; --i) {
            if (this.fxV[i] == EMPTY) {
                continue;
            }
            // Pops expire after their countdown. Drops fall with growing speed (-3, -2, -1, 0, 1,
            // ...) until a pitch below the screen.
            if (!this.fxDrop[i] && --this.fxT[i] <= 0) {
                this.fxV[i] = EMPTY;
                --this.poppingCount;
            } else if (this.fxDrop[i] && (this.fxY[i] += this.fxT[i]++) - this.pitch > GameLayout.screenHeight) {
                this.fxV[i] = EMPTY;
                --this.pendingDrops;
            }
        }
        if (this.holdPerl && this.nextPerl != 14 && this.heroColour() != 14) {
            this.holdPerl = false;
        }
        // A drop is owed after a lightning pass only once the lightning perl is no longer loaded.
        if (this.needsSettle || this.passed && this.heroColour() != 901) {
            this.needsSettle = this.passed = false;
            this.settle((this.leftEdge + this.rightEdge) / 2, this.boardY);
            this.recount();
        }
        if (this.finished) {
            // After a chain loss the track drains one slot per frame; other modes explode the
            // board only once.
            if (this.gameMode == 3) {
                this.toCome = 0;
                this.advanceTrack();
            } else if (!this.wrecked) {
                this.wreck();
            }
            return;
        }
        this.clock += 30;
        Level level = BubbleGameCanvas.profile;
        boolean idle = level == null || level.hero.phase == 0;
        if (level != null && level.hasTargets && this.gameMode == 1 && this.perlsInGame == 0 && this.poppingCount == 0 && this.pendingDrops == 0) {
            // colour targets outlast one board: an emptied board is built anew
            IntArrays.clear(this.cells);
            this.boardY = this.boardTop;
            this.shift = 0;
            // The seed changes with each rebuild, so a new board differs from the last.
            this.build(new Random(this.levelNumber + ++this.dealt), 4 + this.levelNumber % 12 / 3, this.levelNumber >= 12);
            this.recount();
        }
        if (this.gameMode == 3) {
            if (this.clock >= this.period) {
                this.clock = 0;
                this.advanceTrack();
            }
            int head = this.arenaRows.length - 1;
            while (head >= 0 && this.arenaRows[head] == EMPTY) {
                --head;
            }
            // Warns while the chain head is within 16 slots of the exit.
            this.goalHighlighted = head >= this.arenaRows.length - 16;
        } else if (this.perlsMoving && this.speedBoost > 0) {
            // levels 30-34: every row turns one cell to the right
            if (this.clock >= this.minSpeed * 1500 / this.speedBoost) {
                this.clock = 0;
                for (int r = 0; r < this.rows; ++r) {
                    // The last cell of each row wraps to its first column.
                    int end = r * COLS + this.rowLength(r) - 1;
                    int v = this.cells[end];
                    System.arraycopy(this.cells, r * COLS, this.cells, r * COLS + 1, this.rowLength(r) - 1);
                    this.cells[r * COLS] = v;
                }
                this.settle((this.leftEdge + this.rightEdge) / 2, this.boardY);
                this.recount();
            }
        } else if (!this.arcade && idle && (this.gameMode == 6 && this.clock >= this.arcadeTimerStart * IntArrays.count(this.typesInPlay) || this.gameMode == 4 && this.clock >= 15000)) {
            // survival (every 2 s per colour) and timed levels (every 15 s): a new row pushes the board down
            this.clock = 0;
            this.shiftRowsDown();
            this.onRowCleared();
        }
    }

    /**
     * Turns every remaining perl into a particle and empties the grid; wrecked stops this from
     * repeating.
     */
    private void wreck() {
        for (int i = this.rows * COLS - 1; i >= 0; --i) {
            if (this.cells[i] != EMPTY) {
                spark(this.cellX(i / COLS, i % COLS), this.cellY(i / COLS), this.cells[i], -MathUtil.random(40), 30);
                this.cells[i] = EMPTY;
            }
        }
        this.wrecked = true;
        this.recount();
    }

    // goalType 6 win: the rows fall away from the bottom, one every third frame
    final boolean dropRowsStep() {
        // Every third call empties the lowest row; returns true once nothing is left.
        if (this.lowest >= 0 && ++this.dropTimer >= 3) {
            this.dropTimer = 0;
            for (int c = this.rowLength(this.lowest) - 1; c >= 0; --c) {
                int v = this.cells[this.lowest * COLS + c];
                if (v != EMPTY) {
                    spark(this.cellX(this.lowest, c), this.cellY(this.lowest), v, 0, 20);
                    this.cells[this.lowest * COLS + c] = EMPTY;
                }
            }
            this.recount();
        }
        return this.lowest < 0;
    }

    final void paint(Graphics g) {
        int width = GameLayout.screenWidth;
        int height = GameLayout.screenHeight;
        // Drawing is clipped to the board's columns and restored at the end.
        g.setClip(this.leftEdge, this.boardTop, this.rightEdge - this.leftEdge, height - this.boardTop);
        // Fills the band left above a lowered ceiling.
        if (this.boardY > this.boardTop) {
            g.setColor(0x303048);
            g.fillRect(this.leftEdge, this.boardTop, this.rightEdge - this.leftEdge, this.boardY - this.boardTop);
        }
        if (this.gameMode == 3) {
            for (int i = this.arenaRows.length - 1; i >= 0; --i) {
                int x = this.slotX(i);
                int y = this.slotY(i);
                if (this.arenaRows[i] != EMPTY) {
                    paintPerl(g, this.arenaRows[i], x - this.half, y - this.pitch / 2);
                } else if (i == this.arenaRows.length - 1) {
                    g.setColor(0);
                    g.fillArc(x - this.half, y - this.pitch / 2, this.pw, this.pitch, 0, 360);
                } else {
                    g.setColor(0x808080);
                    g.fillRect(x - 1, y - 1, 3, 3);
                }
            }
        } else {
            for (int r = 0; r < this.rows; ++r) {
                for (int c = this.rowLength(r) - 1; c >= 0; --c) {
                    if (this.cells[r * COLS + c] != EMPTY) {
                        paintPerl(g, this.cells[r * COLS + c], this.cellX(r, c) - this.half, this.boardY + r * this.pitch);
                    }
                }
            }
        }
        Sprite bubble = GameAssets.bubbleSprite;
        for (int i = FX - 1; i >= 0; --i) {
            if (this.fxV[i] == EMPTY) {
                continue;
            }
            if (this.fxDrop[i]) {
                paintPerl(g, this.fxV[i], this.fxX[i] - this.half, this.fxY[i] - this.pitch / 2);
            } else if (bubble != null) {
                // Pop frame rises as the countdown falls: fxT 8 shows frame 0 and fxT 1 shows 7/8
                // of the frame count.
                bubble.setFrame(Math.min(bubble.getRawFrameCount() - 1, (8 - this.fxT[i]) * bubble.getRawFrameCount() / 8));
                bubble.setPosition(this.fxX[i] - bubble.getWidth() / 2, this.fxY[i] - bubble.getHeight() / 2);
                bubble.paint(g);
            }
        }
        g.setClip(0, 0, width, height);
    }

    private static void paintPerl(Graphics g, int v, int x, int y) {
        Sprite s = GameAssets.pearlSprite;
        int frame = toPerlType(v);
        if (frame == 901) {
            drawLightningPerl(g, x, y);
        } else if (frame == 902) {
            drawFrozenPerl(g, x, y);
        } else if (s != null && frame >= 0) {
            s.setFrame(frame);
            s.setPosition(x, y);
            s.paint(g);
            // 600-699 get the point overlay; 700-799 add frame 14 and 800-899 frame 12 over the
            // base perl.
            if (v >= 600 && v < 700 && GameAssets.pointSprite != null) {
                GameAssets.pointSprite.setFrame(0);
                GameAssets.pointSprite.setPosition(x, y);
                GameAssets.pointSprite.paint(g);
            } else if (v >= 700 && v < 900) {
                s.setFrame(v < 800 ? 14 : 12);
                s.paint(g);
            }
        }
    }

    final void setClipArea(Graphics g) {
        g.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
    }

    // 901: the lightning perl, an animated strip of /obj/electric.png inside the perl box
    static final void drawLightningPerl(Graphics g, int x, int y) {
        // The caller's clip is saved so the box clip can be undone.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int w = GameAssets.pearlWidth;
        Image image = GameAssets.electricImage;
        g.clipRect(x, y, w, GameAssets.perlHeight);
        if (image != null && w > 0) {
            // The strip holds width / w frames; tick picks one by shifting the image left by whole
            // perl widths.
            g.drawImage(image, x - tick % Math.max(1, image.getWidth() / w) * w, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0xFFFF40);
            g.drawLine(x + w / 2, y, x + w / 4, y + w / 2);
            g.drawLine(x + w / 4, y + w / 2, x + w * 3 / 4, y + w / 2);
            g.drawLine(x + w * 3 / 4, y + w / 2, x + w / 2, y + w);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // 902: the frozen perl, /obj/frozen.png turning inside the perl box
    static final void drawFrozenPerl(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        Sprite s = GameAssets.frozenSprite;
        g.clipRect(x, y, GameAssets.pearlWidth, GameAssets.perlHeight);
        if (s != null) {
            // One frame every three ticks, wrapping around the sprite's frames.
            s.setFrame(tick / 3 % s.getRawFrameCount());
            s.setPosition(x - GameAssets.frozenOffsetX, y - GameAssets.frozenOffsetY);
            s.paint(g);
        } else {
            g.setColor(0xC0E0FF);
            g.fillArc(x, y, GameAssets.pearlWidth, GameAssets.perlHeight, 0, 360);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // the hole shows the perls still to come in zuma, else the missed shots
    private int label() {
        return Math.min(99, this.gameMode == 3 ? this.queuedCount : this.missed);
    }

    /**
     * True when the label needs two digits.
     */
    final boolean isCountWide() {
        return this.label() > 9;
    }

    final String getShotsLabel() {
        return Integer.toString(this.label());
    }

    /**
     * loadState reads in this exact order; the arrays are written at their current lengths.
     */
    final void saveState(DataOutputStream out) throws IOException {
        out.writeInt(this.gameMode);
        out.writeInt(this.goalType);
        out.writeInt(this.levelNumber);
        out.writeInt(this.boardY);
        out.writeInt(this.shift);
        out.writeInt(this.comboCount);
        out.writeInt(this.missed);
        out.writeInt(this.nextPerl);
        out.writeInt(this.toCome);
        out.writeInt(this.period);
        out.writeInt(this.clock);
        out.writeInt(this.wave);
        out.writeInt(this.dealt);
        out.writeInt(this.scrollRange);
        out.writeInt(this.speedBoost);
        out.writeBoolean(this.finished);
        out.writeBoolean(this.nextReady);
        out.writeBoolean(this.holdPerl);
        out.writeBoolean(this.perlsMoving);
        out.writeBoolean(this.specials);
        out.writeBoolean(this.arcade);
        out.writeBoolean(this.addingRow);
        writeArray(this.removed, out);
        IntArrays.write(this.typesInPlay, out);
        IntArrays.write(this.typeBag, out);
        writeArray(this.cells, out);
        writeArray(this.arenaRows, out);
    }

    /**
     * Arrays are read into the existing buffers at their current lengths, so the geometry must
     * match the saved board. Effects are not saved, so their counters start from zero.
     */
    final void loadState(DataInputStream in) throws IOException {
        this.gameMode = in.readInt();
        this.goalType = in.readInt();
        this.levelNumber = in.readInt();
        this.boardY = in.readInt();
        this.shift = in.readInt();
        this.comboCount = in.readInt();
        this.missed = in.readInt();
        this.nextPerl = in.readInt();
        this.toCome = in.readInt();
        this.period = in.readInt();
        this.clock = in.readInt();
        this.wave = in.readInt();
        this.dealt = in.readInt();
        this.scrollRange = in.readInt();
        this.speedBoost = in.readInt();
        this.finished = in.readBoolean();
        this.nextReady = in.readBoolean();
        this.holdPerl = in.readBoolean();
        this.perlsMoving = in.readBoolean();
        this.specials = in.readBoolean();
        this.arcade = in.readBoolean();
        this.addingRow = in.readBoolean();
        readArray(this.removed, in);
        IntArrays.read(this.typesInPlay, in);
        IntArrays.read(this.typeBag, in);
        readArray(this.cells, in);
        readArray(this.arenaRows, in);
        IntArrays.clear(this.fxV);
        this.poppingCount = 0;
        this.pendingDrops = 0;
        this.wrecked = false;
        this.recount();
        this.updateDanger();
    }

    /**
     * No length prefix is written; readArray relies on the reader's array having the same size.
     */
    private static void writeArray(int[] array, DataOutputStream out) throws IOException {
        for (int i = 0; i < array.length; ++i) {
            out.writeInt(array[i]);
        }
    }

    private static void readArray(int[] array, DataInputStream in) throws IOException {
        for (int i = 0; i < array.length; ++i) {
            array[i] = in.readInt();
        }
    }
}
