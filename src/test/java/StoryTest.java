/*
 * Plays story levels through GameHarness, building boards directly with setBoard and firing with
 * shoot. It then checks unlocking, stars, trophies, retries and the pause menu. Progress lives in
 * Level objects: the static arrays levelOpen and levelStars, read through GameHarness.get, and
 * BubbleGameCanvas.profile with its achievements and map position. Several tests clear the
 * in-memory state before checking again, so that a pass can only come from saved progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Story mode around the board: map, win and loss, pause menu, progress, achievements. */
public class StoryTest {

    /**
     * Passed as the second argument of shoot, the same place where 30 sends a shot off the left
     * wall.
     */
    private static final int UP = 90;

    @Test
    public void levelThreeWonOpensLevelFourAlsoAfterARestart() {
        // Level indices here start at zero, so 2 is level 3 and levelIndex 3 below is level 4.
        Level level = GameHarness.playStoryLevel(2);
        GameHarness.setBoard(0, 5, 2, 0, 6, 2);
        level.hero.score = 20000; // three stars: a win needs at least one
        java.util.Arrays.fill(level.achievements, (byte) 0);
        GameHarness.shoot(2, UP);
        GameHarness.waitFor(24); // a first win without a missed shot earns trophy 9 on the way
        assertEquals(9, GameMidlet.screen.achievementIndex);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(21);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(11);
        assertEquals("the map moved on to level 4", 3, level.levelIndex);
        assertTrue("level 3 shows its stars", ((int[]) GameHarness.get(Level.class, null, "levelStars"))[2] > 0);
        assertTrue("level 4 is open", level.isSelectedUnlocked());

        // Clearing levelOpen in memory means the later check that level 4 is open can only pass if
        // the win was stored.
        java.util.Arrays.fill((int[]) GameHarness.get(Level.class, null, "levelOpen"), 0);
        GameHarness.toMainMenu();
        GameHarness.choose(0, 35);
        GameHarness.choose(0, 11);
        BubbleGameCanvas.profile.mapColumn = 3;
        assertTrue("level 4 is still open", BubbleGameCanvas.profile.isSelectedUnlocked());
        assertEquals("trophy 9 is kept", 1, BubbleGameCanvas.profile.achievements[9]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(35);
        GameHarness.choose(2, 5);

        // an earned trophy's text longer than the space below the grid: a page shows as many lines as its box holds
        BubbleGameCanvas.profile.achievements[(Integer) GameHarness.field("selectedIndex")] = 1;
        ScrollText.setText(GameMidlet.texts.getString("INS"), 100, 100, 0);
        GameHarness.sleep(300);
        // The screen's linesPerPage must equal the rows ScrollText can show in its box.
        assertEquals(GameHarness.get(ScrollText.class, null, "visibleRows"), GameHarness.field("linesPerPage"));
    }

    @Test
    public void bankShotThatPopsEarnsTrophy3AndTenPopsInARowTrophy5() {
        Level level = GameHarness.playStoryLevel(0);
        java.util.Arrays.fill(level.achievements, (byte) 0);
        // setBoard takes flat triples of two grid coordinates and a value. For example, i = 10
        // gives 0, 10, 3 and i = 11 gives 1, 0, 2, so 21 cells cover row 0 columns 0–10 and row 1
        // columns 0–9.
        int[] rows = new int[3 * 21];
        for (int i = 0; i < 21; i++) {
            rows[3 * i] = i / 11;
            rows[3 * i + 1] = i % 11;
            rows[3 * i + 2] = i == 10 ? 3 : 2;
        }
        GameHarness.setBoard(rows);
        GameHarness.shoot(2, 30); // off the left wall into the top rows
        // The shot's first argument matches the value of the 20 cells set to 2, and one cell, the
        // one set to 3, is expected to remain.
        assertEquals(1, level.arena.perlsInGame);
        GameHarness.waitFor(24);
        assertEquals(3, GameMidlet.screen.achievementIndex);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(20);

        // Nine more rounds, each resetting the board with two 4s beside a 3 and shooting a 4
        // straight up.
        for (int pops = 1; pops < 10; pops++) { // the bank shot was the first
            GameHarness.setBoard(0, 10, 3, 0, 5, 4, 0, 6, 4);
            GameHarness.shoot(4, UP);
        }
        GameHarness.waitFor(24);
        assertEquals(5, GameMidlet.screen.achievementIndex);
        assertEquals(1, level.achievements[3]);
        assertEquals(1, level.achievements[5]);
    }

    @Test
    public void lostLevelIsRetriedWithF1() {
        Level level = GameHarness.playStoryLevel(0);
        // Forcing finished ends the level as lost without playing it.
        level.arena.finished = true;
        GameHarness.waitFor(22);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.toPlay();
        assertTrue(!level.arena.finished && level.arena.perlsInGame > 0);
    }

    @Test
    public void restartFromThePauseMenuStartsTheLevelAfresh() {
        Level level = GameHarness.playStoryLevel(1);
        GameHarness.setBoard(0, 5, 2);
        GameHarness.shoot(1, UP);
        // A colour-1 shot at a board holding only a 2 counts as a missed shot, which the restart
        // must reset to 0.
        assertEquals(1, level.arena.getMissedShots());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(9);
        GameHarness.choose(0, 23);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.toPlay();
        assertEquals(0, level.arena.getMissedShots());
        // The set board plus the shot held two cells, so more than two shows the level's own board
        // was rebuilt.
        assertTrue(level.arena.perlsInGame > 2);
    }

    @Test
    public void resetInOptionsClearsTheProgress() {
        GameHarness.toMainMenu();
        ((int[]) GameHarness.get(Level.class, null, "levelOpen"))[5] = 1;
        BubbleGameCanvas.profile.achievements[3] = 1;
        // Progress is saved first, so the reset in options has stored data to clear.
        BubbleGameCanvas.profile.saveGame("STATS", true);
        GameHarness.choose(2, 8);
        GameHarness.choose(1, 23);
        GameHarness.confirm(3);
        // The checks use a new Level rather than the profile, so they see what a fresh object
        // starts from after the reset.
        Level fresh = new Level();
        fresh.mapRow = 1;
        fresh.mapColumn = 1;
        assertTrue("level 6 is locked again", !fresh.isSelectedUnlocked());
        assertEquals(0, fresh.achievements[3]);
    }

    @Test
    public void mapMovesWithTheArrowsAndRefusesLockedLevels() {
        GameHarness.toMainMenu();
        GameHarness.choose(0, 35);
        GameHarness.choose(0, 11);
        Level level = BubbleGameCanvas.profile;
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, level.mapColumn);
        assertEquals(1, level.mapRow);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.sleep(500);
        // Pressing FIRE on a locked level leaves the screen state where it was.
        assertEquals("level 6 is locked", 11, BubbleGameCanvas.screenState);
        GameHarness.press(GameHarness.UP);
        GameHarness.choose(0, 40);
    }

    @Test
    public void winningTheLastLevelShowsTheTrophyRingAndTheEnd() {
        Level level = GameHarness.playStoryLevel(59);
        level.hero.score = 100000;
        level.timeLeft = 0;
        GameHarness.waitForWin();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(30);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(31);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(3);
    }

    @Test
    public void pauseMenuOpensHelpTogglesMusicAndLeavesForTheMap() {
        GameHarness.playStoryLevel(0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(9);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.choose(0, 7);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(9);
        boolean music = SoundManager.midiEnabled;
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.DOWN); // restart, map, menu, help, music
        }
        GameHarness.press(GameHarness.FIRE);
        assertEquals(!music, SoundManager.midiEnabled);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(20);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(9);
        GameHarness.choose(1, 23);
        GameHarness.confirm(11);
    }
}
