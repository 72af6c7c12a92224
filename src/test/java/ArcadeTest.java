/*
 * Drives the running game through GameHarness key presses and reflection to check arcade mode end
 * to end: each of the three variants from intro to play, saving and continuing, game over with
 * name entry, and the high-score tables. Each test starts from a fresh main menu through
 * playArcade or GameHarness.toMainMenu, because every step waits on numbered screen states and
 * reads the canvas, Level and tables from static fields. Screens are reached by a fixed order of
 * menu choices, so the DOWN counts in toArcadeMenu and openHighScores depend on the order of the
 * menus' entries.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The arcade's three variants from the game menu, its saved game, game over, name entry and the high-score tables. */
public class ArcadeTest {

    /**
     * Marker that the shooter's bubbleColor holds while it has no perl loaded; playArcade waits
     * until the value changes.
     */
    private static final int EMPTY = -1979;

    @Test
    public void eachVariantShowsItsIntroAndPlays() {
        // classic: the level rises as perls pop, and new rows come over time
        final Level level = playArcade(0);
        // Holding LEFT for 300 ms must turn the aim away from this starting angle.
        int angle = level.hero.angle;
        GameHarness.hold(GameHarness.LEFT, 300);
        assertTrue("aims", level.hero.angle != angle);
        int perl = level.hero.bubbleColor;
        int next = level.arena.nextPerl;
        // DOWN swaps the loaded perl with the one waiting in nextPerl, so the two values trade
        // places.
        GameHarness.press(GameHarness.DOWN);
        assertEquals("swaps", next, level.hero.bubbleColor);
        assertEquals(perl, level.arena.nextPerl);
        // Fifty colour-2 perls fill rows 0 to 4 and columns 0 to 9 as row, column, value triples;
        // for example, i = 23 gives row 2, column 3. A colour-2 shot straight up touches the group
        // and pops all of it, which empties the board.
        int[] cells = new int[3 * 50];
        for (int i = 0; i < 50; i++) {
            cells[3 * i] = i / 10;
            cells[3 * i + 1] = i % 10;
            cells[3 * i + 2] = 2;
        }
        GameHarness.setBoard(cells);
        GameHarness.shoot(2, 90);
        assertEquals(0, level.arena.perlsInGame);
        assertTrue(level.hero.score > 0);
        // Clearing the board moves the classic variant on to level index 1.
        assertEquals("arcade level", 1, level.levelIndex);
        // Zeroing the private countdown makes the next row due at once, and waitUntil then polls
        // until at least ten perls are in play.
        GameHarness.set(Level.class, level, "countdown", 0);
        waitUntil("a new row", () -> level.arena.perlsInGame >= 10);

        // waves: a cleared wave brings the next one
        final PerlBoard waves = playArcade(1).arena;
        assertEquals(1, GameHarness.get(PerlBoard.class, waves, "wave"));
        // With nothing left to come and empty rows, the wave counts as cleared, so the board
        // should start wave 2 and queue perls for it.
        GameHarness.set(PerlBoard.class, waves, "toCome", 0);
        IntArrays.clear(waves.arenaRows);
        waitUntil("the next wave", () -> (Integer) GameHarness.get(PerlBoard.class, waves, "wave") == 2 && waves.queuedCount > 0);

        // one minute
        Level timed = playArcade(2);
        int time = timed.timeLeft;
        GameHarness.sleep(500);
        // In this variant timeLeft counts up, so half a second later it must be larger.
        assertTrue(timed.timeLeft > time);
        // 59000 ms leaves one second before the minute ends; the game-over screen (19) should then
        // show the final time as 01:00.
        timed.timeLeft = 59000;
        GameHarness.waitFor(19);
        assertTrue(GameHarness.field("messageBuffer").toString().endsWith("01:00"));
    }

    @Test
    public void savedArcadeGameContinuesWithTheSameBoardScoreAndTime() {
        Level level = playArcade(0);
        // Two colour-2 perls sit beside the spot a straight-up shot reaches, plus a 3 and a 4 that
        // stay after the pop, so the saved board is not empty and the score is above zero.
        GameHarness.setBoard(0, 5, 2, 0, 6, 2, 0, 0, 3, 1, 0, 4);
        GameHarness.shoot(2, 90);
        // SOFT_RIGHT pauses into screen 9, where the board, score and time are copied before the
        // game leaves to the main menu through the yes/no dialog.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(9);
        int[] board = ((int[]) GameHarness.get(PerlBoard.class, level.arena, "cells")).clone();
        int score = level.hero.score;
        int time = level.timeLeft;
        GameHarness.press(GameHarness.DOWN); // MENU
        GameHarness.choose(0, 23);
        GameHarness.confirm(3);

        // With an ARCADE save present, variant 0 now opens the continue / new game screen 28
        // instead of the intro.
        toArcadeMenu(0);
        GameHarness.waitFor(28);
        GameHarness.press(GameHarness.FIRE); // CONTINUE
        GameHarness.waitFor(18);
        level = BubbleGameCanvas.profile;
        assertArrayEquals(board, (int[]) GameHarness.get(PerlBoard.class, level.arena, "cells"));
        assertTrue(score > 0);
        assertEquals(score, level.hero.score);
        // The clock may run for up to two seconds between the reload and this check, so the time
        // gets that much slack but must not go back.
        assertTrue(level.timeLeft >= time && level.timeLeft < time + 2000);

        // NEW_GAME from screen 28 starts afresh
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(9);
        GameHarness.choose(1, 23);
        GameHarness.confirm(3);
        toArcadeMenu(0);
        GameHarness.waitFor(28);
        GameHarness.choose(1, 23);
        GameHarness.confirm(16);
        GameHarness.choose(0, 18);
        assertEquals(0, BubbleGameCanvas.profile.hero.score);
    }

    @Test
    public void gameOverWithPlaceTakesTheNameIntoThatVariantsTableKeptAfterRestart() {
        // no score: F2 goes to the menu
        Level level = playArcade(0);
        // Marking the board finished ends the game with no score, so F2 on game over skips name
        // entry and lands on the main menu (3).
        level.arena.finished = true;
        GameHarness.waitFor(19);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(3);

        level = playArcade(2);
        // Clears the three records HS0 to HS2 before this game's score is made.
        for (int i = 0; i < 3; i++) {
            Level.deleteSavedGame("HS" + i);
        }
        // This is the same two-perl setup as the saved-game test: one shot pops three perls and
        // gives a score.
        GameHarness.setBoard(0, 5, 2, 0, 6, 2);
        GameHarness.shoot(2, 90);
        int score = level.hero.score;
        level.timeLeft = 59000;
        GameHarness.waitFor(19);
        // The game-over panel must hold each of the four texts and the score on a line of its own.
        String panel = GameHarness.field("messageBuffer").toString();
        for (String key : new String[] {"GAMEOVER", "PSCORE", "BUBBLES", "PTIME"}) {
            assertTrue(key, panel.indexOf(GameMidlet.texts.getString(key)) >= 0);
        }
        assertTrue(panel.indexOf("\n" + score + "\n") > 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(26);

        // Each key turns the letter wheel, the wait lets it settle, and FIRE takes the new letter,
        // so three letters are taken in total.
        String name = "";
        for (int key : new int[] {GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.LEFT}) {
            String before = LetterWheel.currentLetter();
            GameHarness.hold(key, 50);
            GameHarness.sleep(500);
            assertTrue(!before.equals(LetterWheel.currentLetter()));
            name += LetterWheel.currentLetter();
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.press(GameHarness.SOFT_RIGHT); // takes the last letter back
        name = name.substring(0, 2);
        // F1 submits the two-letter name, and the table shown is the one for variant 2.
        GameHarness.press(GameHarness.SOFT_LEFT);
        HighScoreScreen table = highScores();
        assertEquals(2, table.mode);
        assertEquals(score, scoreOf(table, 2, name));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(35);

        // A fresh start reads the tables back from the record stores, so the entry must survive
        // the restart and must not appear in variant 0's table.
        GameHarness.toMainMenu();
        openHighScores();
        assertEquals(score, scoreOf(highScores(), 2, name));
        assertEquals(-1, scoreOf(highScores(), 0, name));

        // a reset in the options empties the tables, and a score posted after it in the same session is kept
        GameHarness.toMainMenu();
        // The third main-menu entry opens the options (8), and its second entry, once confirmed,
        // resets the tables and returns to screen 3.
        GameHarness.choose(2, 8);
        GameHarness.choose(1, 23);
        GameHarness.confirm(3);
        HighScoreScreen reset = highScores();
        for (boolean[] row : (boolean[][]) GameHarness.get(HighScoreScreen.class, reset, "filled")) {
            assertArrayEquals(new boolean[row.length], row);
        }
        // Posts straight to table 0 in the same session; the check after the restart expects the
        // earlier name there.
        reset.tableIndex = 0;
        reset.submitScore(score);
        reset.handleKey(GameHarness.SOFT_LEFT);
        GameHarness.toMainMenu();
        openHighScores();
        assertEquals(score, scoreOf(highScores(), 0, name));
    }

    @Test
    public void highScoreTablesSwitchWithLeftAndRight() {
        GameHarness.toMainMenu();
        openHighScores();
        HighScoreScreen table = highScores();
        assertEquals(0, table.tableIndex);
        // LEFT at table 0 and RIGHT at table 2 leave the index unchanged, so the tables clamp to 0
        // through 2 instead of wrapping.
        int[] keys = {GameHarness.LEFT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.LEFT};
        int[] shown = {0, 1, 2, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
            assertEquals(shown[i], table.tableIndex);
        }
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(35);
    }

    /** From a fresh start, ARCADE_MODE and the variant, its intro text (no saved game), into play. */
    private static Level playArcade(int variant) {
        GameHarness.toMainMenu();
        // Deleting the ARCADE save keeps screen 28 from appearing, so the variant's intro (16)
        // follows directly.
        Level.deleteSavedGame("ARCADE");
        toArcadeMenu(variant);
        GameHarness.waitFor(16);
        assertEquals(GameMidlet.texts.getString("ARC_" + variant), GameHarness.field("messageBuffer").toString());
        GameHarness.choose(0, 18);
        Level level = BubbleGameCanvas.profile;
        assertEquals(variant, level.arcadeVariant);
        // Play is under way only once the shooter holds a perl.
        while (level.hero.bubbleColor == EMPTY) {
            GameHarness.sleep(20);
        }
        return level;
    }

    private static void toArcadeMenu(int variant) {
        // Opens the game menu (35), whose second entry opens the arcade menu (34), then presses
        // DOWN once per variant before FIRE. Callers wait for whichever screen follows, 16 or 28.
        GameHarness.choose(0, 35);
        GameHarness.choose(1, 34);
        for (int i = 0; i < variant; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    private static void openHighScores() {
        // From the game menu (35), FIRE on its fourth entry opens the tables (10).
        GameHarness.choose(0, 35);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.choose(0, 10);
    }

    private static HighScoreScreen highScores() {
        // This is a static field of the canvas, hence the null owner.
        return (HighScoreScreen) GameHarness.get(BubbleGameCanvas.class, null, "highScoreScreen");
    }

    /** The score of the name in the table, -1 if it is not there. */
    private static int scoreOf(HighScoreScreen screen, int table, String name) {
        // Returns the score from the parallel scores array at the first slot whose name matches.
        String[] names = ((String[][]) GameHarness.get(HighScoreScreen.class, screen, "names"))[table];
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return ((int[][]) GameHarness.get(HighScoreScreen.class, screen, "scores"))[table][i];
            }
        }
        return -1;
    }

    private static void waitUntil(String what, java.util.function.BooleanSupplier done) {
        // Polls every 50 ms and fails with the given message once five seconds have passed.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); GameHarness.sleep(50)) {
            assertTrue(what, System.currentTimeMillis() < end);
        }
    }
}
