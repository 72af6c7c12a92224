/*
 * Word-wraps a string with tilde markup into lines that fit a pixel width, and draws a page of
 * them. wrap appends each line to the lines Vector, then two space-separated summary strings: the
 * space count and the pixel width of tag text for every line. drawPage takes the last two elements
 * as that summary and centres lines by their visible width. It passes each line to drawMarkup,
 * which interprets the tags and carries the colour from line to line through colors. setFont must
 * precede wrap and drawPage, and reset clears what wrap appends to before a new text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPager
{

    public Font font;
    private Font boldFont;
    /**
     * Output of wrap, returned to the caller as this same Vector, so a later wrap or reset changes
     * what the caller holds.
     */
    private Vector lines;
    /**
     * In wrap, the longest run of words so far that fits; in drawMarkup, the line being drawn.
     */
    private String pendingLine;
    private StringBuffer lineBuffer;
    /**
     * One " n" entry per emitted line, so entry k holds the spaces of line k; it becomes the
     * second-to-last element of lines.
     */
    private StringBuffer spaceCounts = new StringBuffer();
    /**
     * Matching " w" entries with the pixel width of the tag characters on each line, which
     * drawPage adds back when centring.
     */
    private StringBuffer offsetBuffer = new StringBuffer();
    private StringBuffer tagBuffer = new StringBuffer();
    private static StringBuffer scratch;
    private Vector breaks;
    private int linesPerPage;
    /**
     * Colour in effect when the last markup segment was drawn, used to start the next line.
     */
    private int lastColor;
    /**
     * Colour to start each absolute line with, stored as decimal strings indexed by line number.
     */
    private Vector colors;
    private boolean markupEnabled;
    public boolean centered;
    private Vector indents;
    private Vector flags;
    private boolean pendingBreak;
    /**
     * Added to every line's y in drawPage and zeroed there at the start of each page.
     */
    private static int extraHeight = 0;

    public TextPager()
    {
        font = null;
        lineBuffer = new StringBuffer();
        markupEnabled = true;
        pendingBreak = false;
        lines = new Vector();
        breaks = new Vector();
        colors = new Vector();
        indents = new Vector();
        flags = new Vector();
        scratch = new StringBuffer();
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public final void setFont(Font font)
    {
        this.font = font;
    }

    private int textWidth(String s)
    {
        if(font == null)
            return -1;
        else
            return font.stringWidth(s);
    }

    /**
     * Must run between texts, because wrap only appends to lines and to the summary buffers.
     */
    public final void reset()
    {
        scratch.setLength(0);
        colors.setSize(0);
        lines.setSize(0);
        breaks.setSize(0);
        lineBuffer.setLength(0);
        spaceCounts.setLength(0);
        offsetBuffer.setLength(0);
        tagBuffer.setLength(0);
        extraHeight = 0;
    }

    // Returns the number after the (index + 1)-th space of a space separated list.
    private static int parseField(String s, int index)
    {
        int from = 0;
        int first = 0;
        int second = 0;
        int count = 0;
        int value = 0;
        while(count <= index) 
        {
            first = s.indexOf(" ", from);
            second = s.indexOf(" ", first + 1);
            count++;
            from = second;
        }
        // Example: for " 3 5 7" and index 1 the loop ends with first 2 and second 4, giving "5";
        // for index 2 second is -1, so the tail "7" is parsed.
        if(second != -1)
            value = Integer.parseInt(s.substring(first + 1, second));
        else
            value = Integer.parseInt(s.substring(first + 1, s.length()));
        return value;
    }

    private void drawUnderlined(String s, int x, int y, int divisor, Graphics g)
    {
        drawText(s, x, y, g);
        // Divisor 1 draws the line at the bottom of the font height (an underline); divisor 2
        // draws it through the middle (a strike-through).
        g.drawLine(x, y + font.getHeight() / divisor, x + textWidth(s), y + font.getHeight() / divisor);
    }

    private static void drawText(String s, int x, int y, Graphics g)
    {
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Each pass takes the next word up to a space or newline, adds it to lineBuffer with its
     * delimiter, and measures the buffer without its tag characters. A buffer that still fits
     * becomes pendingLine. One that overflows emits the previous pendingLine and rereads from
     * lastEnd + 1, so the overflowing word starts the next line.
     */
    public final Vector wrap(String s, int maxWidth)
    {
        font.getHeight();
        int length = s.length();
        int pos = 0;
        int start = 0;
        int end = 0;
        int spaces = 0;
        int tilde = 0;
        int tagWidth = 0;
        int lastEnd = 0;
        int lineSpaces = 0;
        int lineTagWidth = 0;
        boolean newline = false;
        int boldWidth = textWidth("~b");
        int underlineWidth = textWidth("~u");
        int defaultWidth = textWidth("~d");
        int leftWidth = textWidth("~l");
        int colorWidth = textWidth("~c");
        int imageWidth = textWidth("~i");
        int newlinePos;
        int spacePos;
        char tag;
        lineBuffer.setLength(0);
        if(length != 0)
        {
            while(pos < length) 
            {
                // The nearer of the next newline and the next space ends the word; a newline that
                // comes first marks a forced line end.
                newlinePos = s.indexOf('\n', pos);
                spacePos = s.indexOf(' ', pos);
                if(newlinePos == -1 && spacePos == -1)
                    end = length;
                else
                if(newlinePos != -1 && spacePos != -1)
                {
                    if(newlinePos < spacePos)
                    {
                        end = newlinePos;
                        newline = true;
                    }
                    if(newlinePos > spacePos)
                    {
                        end = spacePos;
                        spaces++;
                    }
                }
                if(newlinePos != -1 && spacePos == -1)
                {
                    end = newlinePos;
                    newline = true;
                }
                if(newlinePos == -1 && spacePos != -1)
                {
                    end = spacePos;
                    spaces++;
                }
                // The delimiter is kept in the buffer; only the final word, which has none, is
                // taken up to the end of the text.
                if(newlinePos == -1 && spacePos == -1)
                    lineBuffer.append(s.substring(start, end));
                else
                    lineBuffer.append(s.substring(start, end + 1));
                // The whole buffer is rescanned on each pass, so tagWidth is the width of all the
                // tag characters in it, none of which are drawn.
                tagWidth = 0;
                int searchFrom = 0;
                do
                {
                    tilde = lineBuffer.toString().indexOf("~", searchFrom);
                    if(tilde == -1 || tilde + 1 == lineBuffer.length())
                        break;
                    tag = lineBuffer.toString().charAt(tilde + 1);
                    switch(tag)
                    {
                    case 'b':
                        tagWidth += boldWidth;
                        searchFrom = tilde + 1;
                        break;

                    case 'u':
                        tagWidth += underlineWidth;
                        searchFrom = tilde + 1;
                        break;

                    case 'd':
                        tagWidth += defaultWidth;
                        searchFrom = tilde + 1;
                        break;

                    case 'l':
                        tagWidth += leftWidth;
                        searchFrom = tilde + 1;
                        break;

                    case 'c':
                        // A colour tag is ~c plus eight more characters, all of which are excluded
                        // from the visible width.
                        String colorCode = lineBuffer.toString().substring(tilde + 2, tilde + 10);
                        tagWidth += colorWidth + textWidth(colorCode);
                        searchFrom = tilde + 1;
                        break;

                    case 'i':
                        // An image tag spans ~i and five more characters; its three digits must
                        // parse, or a NumberFormatException ends the wrap.
                        String imageDigits = lineBuffer.toString().substring(tilde + 3, tilde + 6);
                        Integer.parseInt(imageDigits);
                        tagWidth += imageWidth + textWidth(lineBuffer.toString().substring(tilde + 2, tilde + 7));
                        searchFrom = tilde + 1;
                        break;

                    case 'p':
                        // A ~p tag cancels the forced line end from a newline in this word.
                        newline = false;
                        pendingBreak = false;
                        String pTagDigits = lineBuffer.toString().substring(tilde + 3, tilde + 6);
                        Integer.parseInt(pTagDigits);
                        String tagStr = lineBuffer.toString();
                        int tagFrom = 0;
                        int copyFrom = 0;
                        tagBuffer.setLength(0);
                        // drop every ~p tag (seven characters) from the line
                        while(tagStr.indexOf('~', tagFrom) != -1)
                        {
                            int tagPos = tagStr.indexOf('~', tagFrom);
                            char tagChar = tagStr.charAt(tagPos + 1);
                            tagFrom = tagPos + 1;
                            switch(tagChar)
                            {
                            case 'p':
                                tagBuffer.append(tagStr.substring(copyFrom, tagPos));
                                copyFrom = tagPos + 7;
                                break;
                            }
                        }
                        if(copyFrom < tagStr.length())
                            tagBuffer.append(tagStr.substring(copyFrom, tagStr.length()));

                        tagStr = tagBuffer.toString();
                        lineBuffer.setLength(0);
                        lineBuffer.append(tagStr);
                        searchFrom = tilde + 1;
                        break;

                    default:
                        searchFrom = tilde + 1;
                        break;
                    }
                } while(true);
                // A buffer that overflows while holding one word is emitted as its own line, so a
                // word wider than maxWidth is not split; a trailing space is first taken off the
                // count. Example: "extraordinarily " alone gives spaces 1, drops to 0, and is
                // emitted.
                if(textWidth(lineBuffer.toString()) - tagWidth > maxWidth && (spaces == 0 || spaces == 1))
                {
                    if(lineBuffer.toString().charAt(lineBuffer.toString().length() - 1) == ' ')
                        spaces--;
                    if(spaces == 0)
                    {
                        lines.addElement(lineBuffer.toString());
                        spaceCounts.append(" ").append(Integer.toString(lineSpaces));
                        offsetBuffer.append(" ").append(Integer.toString(lineTagWidth));
                        flags.addElement(Integer.toString(0));
                        indents.addElement(Integer.toString(0));
                        pendingBreak = false;
                        lineBuffer.setLength(0);
                        spaces = 0;
                    }
                }
                if(textWidth(lineBuffer.toString()) - tagWidth <= maxWidth)
                {
                    pendingLine = lineBuffer.toString();
                    lineSpaces = spaces;
                    lineTagWidth = tagWidth;
                    // One leading space left from the previous line is dropped, and a trailing
                    // space is not counted.
                    if(pendingLine.length() > 1 && pendingLine.charAt(0) == ' ')
                    {
                        pendingLine = pendingLine.substring(1, pendingLine.length());
                        lineSpaces--;
                    }
                    if(pendingLine.length() != 0 && pendingLine.charAt(pendingLine.length() - 1) == ' ')
                        lineSpaces--;
                    if(newline)
                    {
                        // The newline itself is cut off; a buffer holding only the newline becomes
                        // an empty line.
                        if(pendingLine.length() - 1 == 0)
                            pendingLine = " ";
                        pendingLine = pendingLine.substring(0, pendingLine.length() - 1);
                        lines.addElement(pendingLine);
                        flags.addElement(Integer.toString(0));
                        indents.addElement(Integer.toString(0));
                        pendingBreak = false;
                        spaceCounts.append(" ").append(Integer.toString(0));
                        offsetBuffer.append(" ").append(Integer.toString(0));
                        newline = false;
                        lineBuffer.setLength(0);
                        pendingLine = "";
                        spaces = 0;
                    }
                    // lastEnd remembers where the last fitting word ended, which is the restart
                    // point after an overflow.
                    lastEnd = end;
                    start = end + 1;
                    pos = end + 1;
                } else
                {
                    // The word just added made the buffer too wide, so the previous fitting text
                    // is emitted and scanning restarts after lastEnd.
                    lines.addElement(pendingLine);
                    spaceCounts.append(" ").append(Integer.toString(lineSpaces));
                    offsetBuffer.append(" ").append(Integer.toString(lineTagWidth));
                    flags.addElement(Integer.toString(0));
                    indents.addElement(Integer.toString(0));
                    pendingBreak = false;
                    lineBuffer.setLength(0);
                    spaces = 0;
                    start = lastEnd + 1;
                    pos = lastEnd + 1;
                }
            }
            // Whatever still fits at the end becomes the last line, with the counts from the final
            // pass.
            if(pendingLine.length() > 0)
            {
                lines.addElement(pendingLine);
                flags.addElement(Integer.toString(0));
                indents.addElement(Integer.toString(0));
                pendingBreak = false;
                if(pendingLine.length() != 0 && pendingLine.charAt(pendingLine.length() - 1) == ' ')
                    spaces--;
                spaceCounts.append(" ").append(Integer.toString(spaces));
                offsetBuffer.append(" ").append(Integer.toString(tagWidth));
                lineBuffer.setLength(0);
            }
        }
        // The summary strings go after the text lines; drawPage relies on them being the last two
        // elements.
        lines.addElement(spaceCounts.toString());
        lines.addElement(offsetBuffer.toString());
        for(int index = 0; index < lines.size(); index++)
            System.out.println(index + " " + lines.elementAt(index).toString());

        return lines;
    }

    /**
     * Draws one line by splitting it at each tilde: the text before the first tag goes in the
     * current colour, then each tag's text runs up to the next tilde. line plus topLine is the
     * absolute line index used in colors, so a colour set by ~c on one line carries over to the
     * next.
     */
    private void drawMarkup(String s, int x, int y, int relativeLine, int line, int topLine, Graphics g)
    {
        int offsetX = 0;
        int tag = 32;
        int baseColor = g.getColor();
        Object image = null;
        pendingLine = s;
        if(s.length() != 0)
        {
            int tilde = pendingLine.indexOf("~");
            int nextTilde = pendingLine.indexOf("~", tilde + 1);
            int colorIndex = line + topLine;
            // The very first line drawn seeds colors with the colour g has on entry.
            if(colors.size() == 0)
            {
                colors.addElement(Integer.toString(baseColor));
                lastColor = baseColor;
            }
            // Reaching a new line index stores lastColor for it, so each line starts in the colour
            // the previous one ended with.
            if(colors.size() == colorIndex)
                colors.addElement(Integer.toString(lastColor));
            if(colors.size() >= colorIndex)
            {
                int storedColor = Integer.parseInt(colors.elementAt(colorIndex).toString());
                g.setColor(storedColor);
            }
            if(tilde == -1)
            {
                tilde = 0;
                drawText(s, x, y, g);
            } else
            {
                if(nextTilde == -1)
                    nextTilde = pendingLine.length();
                String head = pendingLine.substring(0, tilde);
                // A tilde at the very end gives tag 32, a space, which no case handles.
                tag = tilde + 1 < pendingLine.length() ? pendingLine.charAt(tilde + 1) : 32;
                offsetX = textWidth(head);
                drawText(head, x, y, g);
            }
            do
            {
                if(tilde == -1)
                    break;
                String body;
                switch(tag)
                {
                // ~p and ~i draw nothing here, but their three digits are parsed, so non-digits
                // throw NumberFormatException.
                case 'p':
                    String pTagDigits = pendingLine.substring(tilde + 3, tilde + 6);
                    image = null;
                    Integer.parseInt(pTagDigits);
                    break;

                case 'u':
                    String underlinedText = pendingLine.substring(tilde + 2, nextTilde);
                    drawUnderlined(underlinedText, x + offsetX, y, 1, g);
                    offsetX += textWidth(underlinedText);
                    break;

                case 'b':
                    String boldText = pendingLine.substring(tilde + 2, nextTilde);
                    // Bold text uses the small bold system font, which stays set on g until a ~d
                    // segment or the end of drawPage restores the font.
                    boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    g.setFont(boldFont);
                    drawText(boldText, x + offsetX, y, g);
                    offsetX += boldFont.stringWidth(boldText);
                    break;

                case 'l':
                    String struckText = pendingLine.substring(tilde + 2, nextTilde);
                    drawUnderlined(struckText, x + offsetX, y, 2, g);
                    offsetX += textWidth(struckText);
                    break;

                case 'c':
                    body = pendingLine.substring(tilde + 2, nextTilde);
                    image = null;
                    // Example: for "~c(FF0000)Hi" the six characters after the first one following
                    // ~c parse as 0xFF0000, and "Hi" is drawn from tilde + 10.
                    int color = Integer.parseInt(body.substring(1, 7), 16);
                    String coloredText = pendingLine.substring(tilde + 10, nextTilde);
                    g.setColor(color);
                    drawText(coloredText, x + offsetX, y, g);
                    offsetX += textWidth(coloredText);
                    lastColor = color;
                    break;

                case 'd':
                    body = pendingLine.substring(tilde + 2, nextTilde);
                    // ~d returns to the colour g had on entry and to the pager's font for its
                    // segment and what follows.
                    g.setColor(baseColor);
                    g.setFont(font);
                    drawText(body, x + offsetX, y, g);
                    offsetX += textWidth(body);
                    lastColor = baseColor;
                    break;

                case 'i':
                    pendingLine.substring(tilde + 7, nextTilde);
                    String imageDigits = pendingLine.substring(tilde + 3, tilde + 6);
                    image = null;
                    Integer.parseInt(imageDigits);
                    int fontHeight = font.getHeight();
                    if(image != null)
                        extraHeight += Math.abs(((Image) (image)).getHeight() - fontHeight);
                    break;
                }
                // When no tilde remains, indexOf gives -1 and the loop stops on its next check.
                tilde = pendingLine.indexOf("~", tilde + 1);
                tag = tilde + 1 < pendingLine.length() ? pendingLine.charAt(tilde + 1) : 32;
                nextTilde = pendingLine.indexOf("~", tilde + 1);
                if(nextTilde == -1)
                    nextTilde = pendingLine.length();
            } while(true);
            g.setColor(baseColor);
        }
        // An empty line skips the block above, so its colour entry is added here to keep colors
        // indexed by line.
        if(colors.size() == line + topLine)
            colors.addElement(Integer.toString(lastColor));
    }

    /**
     * wrapped must come from wrap, and its last two elements are not drawn. Lines step down by the
     * font height. When centered is set, only lines below alignLimit are centred, or all of them
     * when alignLimit is 0.
     */
    public final void drawPage(Vector wrapped, int first, int x, int y, int width, int height, Graphics g, 
            int alignLimit)
    {
        int lineHeight = font.getHeight();
        // Integer division: 100 px of height with a 15 px font gives 6 lines per page.
        linesPerPage = height / lineHeight;
        int lineCount = wrapped.size() - 2;
        String widths = wrapped.elementAt(wrapped.size() - 1).toString();
        int shift = 0;
        extraHeight = 0;
        g.setFont(font);
        if(lineCount >= linesPerPage)
        {
            for(int row = 0; row < linesPerPage && row + first < lineCount; row++)
            {
                shift = 0;
                if(alignLimit == 0)
                {
                    // Example: a width of 100 and a 60 px line with 10 px of tag text give shift
                    // 50, so the visible 50 px start 25 px in.
                    if(centered)
                        shift = (width - textWidth(wrapped.elementAt(first + row).toString())) + parseField(widths, first + row);
                } else
                if(first + row < alignLimit)
                {
                    if(centered)
                        shift = (width - textWidth(wrapped.elementAt(first + row).toString())) + parseField(widths, first + row);
                }
                // row is passed as line and first as topLine, so drawMarkup indexes colors by
                // first + row.
                if(markupEnabled)
                    drawMarkup(wrapped.elementAt(first + row).toString(), x + shift / 2, y + extraHeight, row - first, row, first, g);
                else
                if(!markupEnabled)
                    drawText(wrapped.elementAt(first + row).toString(), x + shift / 2, y + extraHeight, g);
                y += lineHeight;
            }

        } else
        {
            for(int row = 0; row < lineCount; row++)
            {
                shift = 0;
                if(alignLimit == 0)
                {
                    if(centered)
                        shift = (width - textWidth(wrapped.elementAt(row).toString())) + parseField(widths, row);
                } else
                if(first + row < alignLimit)
                {
                    if(centered)
                        shift = (width - textWidth(wrapped.elementAt(first + row).toString())) + parseField(widths, first + row);
                }
                if(markupEnabled)
                    drawMarkup(wrapped.elementAt(first + row).toString(), x + shift / 2, y + extraHeight, row - first, row, first, g);
                else
                if(!markupEnabled)
                    drawText(wrapped.elementAt(first + row).toString(), x + shift / 2, y + extraHeight, g);
                y += lineHeight;
            }

        }
        // The pager's font is set back because ~b segments may have left the bold font on g.
        g.setFont(font);
    }

}
