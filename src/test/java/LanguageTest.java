/*
 * Walks the start menu once for each language folder and checks which text file loads and that
 * each language gives its own help text. The loop index is also the number of DOWN presses, so the
 * folders must follow the menu's order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The language menu at the start: each language leads to the main menu in its own words. */
public class LanguageTest {

    @Test
    public void eachLanguageReachesTheMainMenuWithItsOwnTexts() {
        String[] folders = {"/en/", "/de/", "/es/", "/fr/", "/pt/"};
        Set<String> helpTexts = new HashSet<String>();
        for (int i = 0; i < folders.length; i++) {
            GameHarness.start();
            for (int down = 0; down < i; down++) {
                GameHarness.press(GameHarness.DOWN);
            }
            GameHarness.choose(0, 2);
            GameHarness.press(GameHarness.SOFT_RIGHT);
            GameHarness.waitFor(3);
            assertEquals(folders[i] + "m.cs", TextResources.langFile);
            assertNotNull(GameMidlet.texts.getString("MENU_3"));
            helpTexts.add(GameMidlet.texts.getString("INS"));
        }
        // The set reaches five only if no two languages share the same INS text.
        assertEquals(folders.length, helpTexts.size());
    }
}
