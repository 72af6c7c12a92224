/*
 * Draws and measures text with a proportional bitmap font whose glyphs sit side by side in one
 * image strip. The constructor sorts the character codes ascending and reorders the x offsets and
 * widths to match, so a binary search by code finds each glyph's slot. Measuring sums glyph widths
 * plus letter spacing, and drawing clips to each glyph's cell while painting the whole strip
 * shifted left. A backslash hides itself and the character after it in both measuring and drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private byte[] glyphWidths;

    private short[] charCodes;

    public int glyphHeight;

    private byte[] sortedWidths;

    private short[] sortedCodes;

    private short[] glyphX;

    private Image fontImage;

    private int letterSpacing;

    private int digitWidth;

    private int maxSymbolWidth;

    private int spacing;


    /**
     * Selection sort of codes ascending, in place. The returned array maps each sorted position to
     * the element's original index: codes {66,65,67} become {65,66,67} and the result is {1,0,2}.
     */
    private static short[] sortByCode(short[] codes, boolean sortedCodes) {
        short swapCode = 0;

        int length = codes.length;
        short[] indices = new short[length];

        while(length-- != 0) indices[length] = (short) length;

        for(int i=0; i<codes.length-1; ++i) {
            int minIdx = i;
            for(int j=i+1; j<codes.length; ++j)
                if(codes[j] < codes[minIdx]) minIdx = j;
            swapCode = codes[minIdx];
            codes[minIdx] = codes[i];
            codes[i] = swapCode;
            swapCode = indices[minIdx];
            indices[minIdx] = indices[i];
            indices[i] = swapCode;
        }

        return indices;
    }


    /**
     * The codes, xs and widths arrays are kept and reordered in place, not copied, so the caller's
     * arrays end up sorted by code; xs and widths need at least as many entries as codes.
     */
    public BitmapFont(Image image, short[] codes, short[] xs, byte[] widths, int letterSpacing, boolean zero) {
        this.fontImage = image;
        this.glyphHeight = image.getHeight();
        this.letterSpacing = letterSpacing;

        charCodes = codes;
        glyphX = xs;
        glyphWidths = widths;
        maxSymbolWidth = 0;
        digitWidth = 0;

        short[] order = sortByCode(charCodes, true);

        int length = order.length;
        short[] swapX = new short[length];
        byte[] swapWidths = new byte[length];

        // Copies are needed because the permutation reads old positions while the originals are
        // being overwritten.
        System.arraycopy(glyphX, 0, swapX, 0, length);
        System.arraycopy(glyphWidths, 0, swapWidths, 0, length);

        while(length-- != 0) {
            glyphX[length] = swapX[order[length]];
            glyphWidths[length] = swapWidths[order[length]];
        }

        int idx = charCodes.length;
        while(idx-- != 0) {
            int gw = glyphWidths[idx];
            short  code = charCodes[idx];

            // Widths of '0' to '9' feed digitWidth, and every other glyph feeds maxSymbolWidth.
            if(code >= 0x30 && code <= 0x39) {
                if(gw > digitWidth) digitWidth = gw;
            } else if(gw > maxSymbolWidth) maxSymbolWidth = gw;
        }

        spacing = letterSpacing;

        // These alias the arrays just sorted, so measureChars searches the same data as
        // measureString.
        this.sortedWidths = widths;
        this.sortedCodes = codes;
    }

    /**
     * Binary search on ascending codes. A hit returns its index, and a miss returns minus one
     * minus the insertion point, so any negative result means no glyph.
     */
    private static int findGlyphIndex(short[] codes, short value) {
        int fromIdx = 0;
        int toIdx = codes.length - 1;

        while (fromIdx <= toIdx) {
            int idx = (fromIdx + toIdx) >>> 1;

            short midVal = codes[idx];

            if (midVal < value)
                fromIdx = idx + 1;
            else if (midVal > value)
                toIdx = idx - 1;
            else
                return idx;
        }

        return -(fromIdx + 1);
    }

    public final int measureString(String value) {
        int idx = value.length();
        int charIdx = 0;
        short charCode = 0;

        int width = 0;

        // Each glyph adds its width plus letterSpacing, and codes with no glyph add nothing. With
        // widths 5 and 6 and spacing 1 the sum is 13, and dropping the trailing spacing gives 12.
        while(idx-- > 0) {
            charCode = (short) value.charAt(charIdx++);
            if(charCode != 92) {
                int glyphIdx = findGlyphIndex(charCodes, charCode);
                if(glyphIdx >= 0) width += glyphWidths[glyphIdx] + letterSpacing;
            } else {
                // A backslash (92) skips itself and the next character without adding width.
                charIdx++;
                idx--;
            }
        }

        return width == 0 ? 0 : width - letterSpacing;
    }

    /**
     * Same sum as measureString over length chars of str starting at offset.
     */
    public final int measureChars(char[] str, int offset, int length) {
        short charCode = 0;

        int charIdx = offset;
        int idx = length;
        int width = 0;

        while(idx-- > 0) {
            charCode = (short) str[charIdx++];

            if(charCode != 92) {
                int glyphIdx = findGlyphIndex(sortedCodes, charCode);
                if(glyphIdx >= 0) width += sortedWidths[glyphIdx] + spacing;
            } else {
                charIdx++;
                idx--;
            }
        }

        return width == 0 ? 0 : width - spacing;
    }

    /**
     * Returns the pen x after the last glyph, which still includes one trailing letterSpacing.
     * When any glyph is found, that is x plus measureString plus the spacing.
     */
    public final int drawString(Graphics g, int x, int y, String value) {

        short charCode = 0;

        int idx = value.length();
        int charIdx = 0;
        int xPos = x;

        // The caller's clip is saved so each glyph can restore it before narrowing, since clipRect
        // only intersects.
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        int clipX = g.getClipX();
        int clipWidth = g.getClipWidth();

        while(idx-- > 0) {
            charCode = (short) value.charAt(charIdx++);
            
            if(charCode != 92) {
                int glyphIdx = findGlyphIndex(charCodes, charCode);
                
                if(glyphIdx >= 0) {
                    byte charWidth = glyphWidths[glyphIdx];

                    // A space advances the pen without drawing.
                    if(charCode != 0x20) {
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        g.clipRect(xPos, y, charWidth, glyphHeight);
                        // Shifting the strip left by the glyph's x offset puts that glyph at xPos,
                        // and the clip hides the rest of the strip.
                        g.drawImage(fontImage, xPos - glyphX[glyphIdx], y, Graphics.LEFT | Graphics.TOP);
                    }

                    xPos += charWidth + letterSpacing;
                }
            } else {
                charIdx++;
                idx--;
            }
        }

        // Restores the caller's clip.
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        return xPos;
    }
}
