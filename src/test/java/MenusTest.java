/*
 * Drives the running game with GameHarness key presses and checks the static state those keys
 * change. The tests cover the English text file after start, the help scroll offset, the sound
 * flags kept across a restart, and the quit. On quitting, the MIDlet context must go away and the
 * game thread must end. Each test starts with toMainMenu, so none of them relies on another having
 * run first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, help, options and quit, keyed as a user does. */
public class MenusTest {

    @Test
    public void startGoesThroughLanguageLogoAndMusicQuestionToMainMenu() {
        GameHarness.toMainMenu();
        assertEquals("/en/m.cs", TextResources.langFile);
        assertEquals("PLAY", GameMidlet.texts.getString("MENU_1").toUpperCase());
        assertTrue(GameMidlet.screen.isShown());
    }

    @Test
    public void helpScrollsAndGoesBack() {
        GameHarness.toMainMenu();
        GameHarness.choose(1, 7);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameHarness.field("helpScroll"));
        GameHarness.press(GameHarness.UP);
        assertEquals(0, GameHarness.field("helpScroll"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(3);
    }

    @Test
    public void optionsAreSavedAndRestoredAtTheNextStart() {
        GameHarness.toMainMenu();
        GameHarness.choose(2, 8);
        // The flags are read before FIRE, so the check at 71 tests a toggle whatever values the
        // game started with.
        boolean music = SoundManager.midiEnabled;
        boolean sound = SoundManager.enabled;
        GameHarness.press(GameHarness.FIRE);
        assertEquals(!music, SoundManager.midiEnabled);
        assertEquals(!sound, SoundManager.enabled);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(3);

        // The old values are put back in memory before the restart. The inverted values checked at
        // 79 can then only come from what the options screen saved, not from leftover statics.
        SoundManager.midiEnabled = music;
        SoundManager.enabled = sound;
        GameHarness.start();
        assertEquals(!music, SoundManager.midiEnabled);
        assertEquals(!sound, SoundManager.enabled);
    }

    @Test
    public void quitAsksFirstAndF1QuitsAndEndsTheLoop() throws InterruptedException {
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(23);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(3);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(23);
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(GameMidlet.instance));
        Thread loop = GameMidlet.screen.gameThread;
        Throwable[] thrown = new Throwable[1];
        // The handler records any exception the game loop throws after the quit. A one-element
        // array lets the lambda store it.
        loop.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(GameMidlet.instance));
        // The join is bounded at one second, so a loop that never ends fails the assertion below
        // instead of hanging the test.
        loop.join(1000);
        assertFalse("the game's loop ended", loop.isAlive());
        assertNull("and threw nothing after the quit", thrown[0]);
    }
}
