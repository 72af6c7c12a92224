/*
 * Checks PerlBoard's rules inside a running story level: most tests start a level through
 * GameHarness, lay out perls with setBoard as row, column, value triples, fire a shot and read the
 * board's counters. The asserts treat getPerlCount as the number of perls of a colour taken off
 * the board, counting perls that dropped as well as those that popped. Other tests cover the
 * saved-state round trip, a Zuma-mode level, IntArrays.removeAll, the contents of all 60 story
 * boards, and opening each special kind of level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** PerlBoard's rules, with shots fired from the shooter as Level flies them (story level 1). */
public class BoardTest {

    // straight up from the shooter (x 120) is column 5 of row 0
    private static final int UP = 90;

    @Test
    public void shotCompletingThreeOfAColourPopsThemAndCutOffPerlsDrop() {
        Level level = GameHarness.playStoryLevel(0);
        PerlBoard board = level.arena;
        // A straight-up colour-2 shot joins the two perls at row 0, columns 5 and 6. Once those
        // three pop, the colour-4 perl at row 1, column 6 hangs from nothing and drops, which
        // leaves the board empty.
        GameHarness.setBoard(0, 5, 2, 0, 6, 2, 1, 6, 4);
        int score = level.hero.score;
        GameHarness.shoot(2, UP);
        assertEquals(3, board.getPerlCount(2));
        assertEquals("the perl hanging from the group dropped", 1, board.getPerlCount(4));
        assertEquals(0, board.perlsInGame);
        assertEquals(0, board.getMissedShots());
        assertTrue(level.hero.score > score);
    }

    @Test
    public void shotThatMatchesNothingStaysAndCountsAsMissed() {
        Level level = GameHarness.playStoryLevel(0);
        PerlBoard board = level.arena;
        // Colour 1 matches neither neighbour, so the shot stays: three perls remain in play and
        // one miss is counted.
        GameHarness.setBoard(0, 5, 2, 0, 6, 3);
        GameHarness.shoot(1, UP);
        assertEquals(3, board.perlsInGame);
        assertEquals(1, board.getMissedShots());
        assertEquals("1", board.getShotsLabel());
        // Waits up to three seconds for the next perl to be loaded after the miss.
        for (long end = System.currentTimeMillis() + 3000; level.hero.bubbleColor == -1979 && System.currentTimeMillis() < end; ) {
            GameHarness.sleep(20);
        }
        assertTrue("the loader hands on the next perl", level.hero.bubbleColor != -1979);
    }

    @Test
    public void boardReachingItsBottomLosesTheLevel() {
        Level level = GameHarness.playStoryLevel(0);
        PerlBoard board = level.arena;
        // Places one perl in column 5 for each row but the last, with colours alternating 0 and 1
        // so no three match. The colour-6 shot lands in the last row and should end the level,
        // showing screen 22.
        int[] column = new int[3 * (board.rows - 1)];
        for (int r = 0; r < board.rows - 1; r++) {
            column[3 * r] = r;
            column[3 * r + 1] = 5;
            column[3 * r + 2] = r % 2;
        }
        GameHarness.setBoard(column);
        GameHarness.shoot(6, UP);
        assertTrue(board.finished);
        GameHarness.waitFor(22);
    }

    @Test
    public void savedBoardLoadsAsTheSame() throws Exception {
        Level level = GameHarness.playStoryLevel(0);
        // An angled shot comes first, so the saved state is not just the level's starting board.
        GameHarness.shoot(1, 60);
        byte[] saved = save(level.arena);
        PerlBoard copy = new PerlBoard();
        copy.loadState(new DataInputStream(new ByteArrayInputStream(saved)));
        // Saving the loaded copy must give the same bytes, and its counts must match the live
        // board.
        assertArrayEquals(saved, save(copy));
        assertEquals(level.arena.perlsInGame, copy.perlsInGame);
        assertEquals(level.arena.getLowestRow(), copy.getLowestRow());
    }

    @Test
    public void levelWithColourTargetsIsWonWhenTheyAreMet() {
        Level level = GameHarness.playStoryLevel(13); // collect 30 of colour 0
        // Rows 0 and 2 take columns 10 down to 0 and row 1 takes columns 9 down to 0, giving 32
        // perls whose value is left at 0. With the colour-0 shot, that makes 33 taken, over the
        // target of 30.
        int[] rows = new int[3 * 32];
        int n = 0;
        for (int r = 0; r < 3; r++) {
            for (int c = r % 2 == 0 ? 10 : 9; c >= 0; c--, n += 3) {
                rows[n] = r;
                rows[n + 1] = c;
            }
        }
        GameHarness.setBoard(rows);
        level.hero.score = 100000;
        GameHarness.shoot(0, UP);
        assertEquals(33, level.arena.getPerlCount(0));
        GameHarness.waitForWin();
    }

    @Test
    public void zumaMissCountsAsATurnAndItsLevelIsWonWhenTheQueueIsEmptied() {
        Level level = GameHarness.playStoryLevel(36);
        assertEquals(3, level.arena.gameMode);
        assertTrue(level.arena.queuedCount > 0);
        // Zeroed so that index 9 shows whether this level granted that achievement.
        java.util.Arrays.fill(level.achievements, (byte) 0);
        // Leaves nothing more to come and a track of 21 perls in colours 0 and 1, so a colour-2
        // shot matches nothing and counts as a miss.
        GameHarness.set(PerlBoard.class, level.arena, "toCome", 0);
        IntArrays.clear(level.arena.arenaRows);
        for (int i = 0; i < 21; i++) {
            level.arena.arenaRows[i] = i % 2; // the first two rows of the track, no three alike
        }
        GameHarness.shoot(2, UP);
        assertEquals(1, level.arena.getMissedShots());
        level.hero.score = 100000;
        // Emptying the track wins the level, and the earlier miss must keep achievement 9 at 0.
        IntArrays.clear(level.arena.arenaRows);
        GameHarness.waitForWin();
        assertEquals("no clean sweep after a miss", 0, level.achievements[9]);
    }

    @Test
    public void removeAllTakesValuesOutOfAPool() {
        // The last slot already holds the empty marker, so removing 3 and 4 leaves one counted
        // value, 2, at position 0.
        int[] pool = {2, 3, 4, -1979};
        IntArrays.removeAll(pool, new int[] {3, 4});
        assertEquals(1, IntArrays.count(pool));
        assertEquals(2, IntArrays.getNth(pool, 0));
    }

    @Test
    public void storyBoardsHoldOnlyPerls() {
        GameHarness.start(); // the board's geometry reads the screen
        PerlBoard board = new PerlBoard();
        // For every story level index from 0 to 59, each cell must be the empty marker or a value
        // that toPerlType maps to a perl type.
        for (int index = 0; index < 60; index++) {
            board.prepareLevel(index);
            int[] cells = (int[]) GameHarness.get(PerlBoard.class, board, "cells");
            for (int i = 0; i < cells.length; i++) {
                assertTrue("level " + (index + 1) + ", cell " + i, cells[i] == -1979 || PerlBoard.toPerlType(cells[i]) >= 0);
            }
        }
    }

    @Test
    public void everyKindOfLevelOpensAndPlays() {
        // survival, sliding board, moving perls, timed, worms, and the two hooked levels
        for (int index : new int[] {17, 24, 25, 30, 48, 5, 12}) {
            Level level = GameHarness.playStoryLevel(index);
            for (int shot = 0; shot < 3 && BubbleGameCanvas.screenState == 20; shot++) {
                GameHarness.shoot(level.arena.nextPerl, 60 + 30 * shot);
            }
            assertTrue("level " + index, level.arena.perlsInGame > 0 && level.arena.levelNumber == index);
        }
    }

    private static byte[] save(PerlBoard board) throws Exception {
        // Serializes the board's state to bytes so two boards can be compared.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        board.saveState(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
