/*
 * Exercises the text code on offscreen MIDP images after reaching the main menu once, so the fonts
 * and texts are loaded. The font check fills the image black, clips it to the leftmost 10 pixels,
 * draws a long string and scans every pixel. ScrollText and TextPager are then run over real help
 * texts, an empty string and texts with tags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's text parts as its screens use them: the bitmap font, ScrollText, TextPager and the text lookup. */
public class TextTest {

    @BeforeClass
    public static void start() {
        GameHarness.toMainMenu();
    }

    @Test
    public void bitmapFontDrawsOnlyInsideTheCallersClip() {
        Image image = Image.createImage(120, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 20);
        g.setClip(0, 0, 10, 20);
        BubbleGameCanvas.font.drawString(g, 0, 0, "MMMMMMMMMM");
        int[] pixels = new int[120 * 20];
        image.getRGB(pixels, 0, 120, 0, 0, 120, 20);
        int drawn = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Masking off the alpha byte counts only colour, so any non-black pixel is treated as
            // drawn.
            if ((pixels[i] & 0xffffff) != 0) {
                assertTrue("drawn at x " + i % 120, i % 120 < 10);
                drawn++;
            }
        }
        // Guards against the clip hiding the string entirely, which would pass the loop above.
        assertTrue(drawn > 0);
    }

    @Test
    public void scrollTextTakesMoreThanTenLinesAndAWindowTallerThanItsLines() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        ScrollText.setText(GameMidlet.texts.getString("INS"), 100, 0, 0);
        assertTrue(ScrollText.getLineCount() > 10);
        ScrollText.paintLines(g, 0);
        ScrollText.setText(GameMidlet.texts.getString("TR0"), 200, 100, 0);
        // The window height is two line steps more than the text needs.
        ScrollText.paintWindow(g, 0, (ScrollText.getLineCount() + 2) * ScrollText.getLineStep());
        // getString returns null for a key the text table lacks.
        assertNull("an unknown key", GameMidlet.texts.getString("NO_SUCH_TEXT"));
    }

    @Test
    public void textPagerWrapsAndDrawsEachText() throws InterruptedException {
        Graphics g = Image.createImage(240, 320).getGraphics();
        TextPager pager = new TextPager();
        pager.setFont(TextResources.pagerFont);
        assertEquals("the line, then the space counts and tag widths", 3, pager.wrap("One line\n", 200).size());
        pager.reset();
        pager.drawPage(pager.wrap("", 200), 0, 0, 0, 200, 100, g, 0);
        pager.reset();
        pager.drawPage(pager.wrap("Look ~i(001) here", 200), 0, 0, 0, 200, 100, g, 0);

        TextPager other = new TextPager();
        other.setFont(TextResources.pagerFont);
        // The wrap runs on its own daemon thread with a two-second join. If it never returns on
        // the unknown tag, the assertion fails instead of hanging, and the thread does not keep
        // the JVM alive.
        Thread wrap = new Thread(() -> other.wrap("Up to 50~% more", 200));
        wrap.setDaemon(true);
        wrap.start();
        wrap.join(2000);
        assertFalse("a tag letter it does not know", wrap.isAlive());
    }
}
