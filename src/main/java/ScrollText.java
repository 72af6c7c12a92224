/*
 * Word-wraps a string into lines and draws each line centered, either with a system font (mode 0)
 * or with an upper-cased bitmap font (mode 1). All state is static: the constructor must run first
 * to create the fonts, and setText must run before any painting to fill the lines, their x offsets
 * and the line step. paintLines and paintAt draw every line, and paintAt adds the vertical
 * centering computed in setText. paintWindow draws only the rows that fit a given height, starting
 * at scrollPos, and records that row count so that scrollDown and canScrollDown can bound
 * scrolling.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollText {
	private static Vector lines;
	private static Font font;
	private static BitmapFont imageFont;
	private static int fontLineHeight;
	private static int imageLineHeight = 0;
	private static int lineCount;
	private static int lineStep;
	private static int mode;
	private static int drawY;
	/**
	 * Holds each line's x for horizontal centering; setText replaces the array with one sized to
	 * the line count.
	 */
	private static int[] xOffsets = new int[10];
	private static int verticalOffset;
	private static int scrollPos = 0;
	/**
	 * Only paintWindow sets this. Until it runs, the value is 0, so scrollDown can push scrollPos
	 * up to the full line count.
	 */
	private static int visibleRows = 0;

	ScrollText(Image font1Image) {
		lines = new Vector();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontLineHeight = font.getHeight();
		imageLineHeight = font.getHeight();
		imageFont = new BitmapFont(font1Image, GlyphTables.charCodes, GlyphTables.charOffsets, GlyphTables.charWidths, 0, false);
		imageLineHeight = imageFont.glyphHeight;
	}

	public static int getLineCount() {
		return lines.size();
	}

	public static int getLineStep() {
		return lineStep;
	}

	public static void setText(String text, int availableWidth, int windowHeight, int renderMode) {
		scrollPos = 0;
		verticalOffset = 0;
		mode = renderMode;
		// For any other mode the previous lines and step are kept, but mode is still stored, so
		// neither paint method draws anything.
		if (renderMode == 0) {
			lines = wrapText(text, availableWidth, renderMode);
			lineStep = fontLineHeight;
		} else if (renderMode == 1) {
			lines = wrapText(text, availableWidth, renderMode);
			lineStep = imageLineHeight;
		}

		lineCount = lines.size();
		xOffsets = new int[lineCount];
		int i;
		if (renderMode == 0) {
			for(i = 0; i < lineCount; ++i) {
				// Subtraction binds tighter than the shift, so a 100-pixel line on a 240-pixel
				// screen starts at x 70.
				xOffsets[i] = GameLayout.screenWidth - font.stringWidth(lines.elementAt(i).toString()) >> 1;
			}
		} else if (renderMode == 1) {
			for(i = 0; i < lineCount; ++i) {
				// The width is measured upper-cased because mode 1 draws the text upper-cased.
				xOffsets[i] = GameLayout.screenWidth - imageFont.measureString(lines.elementAt(i).toString().toUpperCase()) >> 1;
			}
		}

		if (windowHeight != 0) {
			// Centers the block within windowHeight; the offset is negative when the text is
			// taller, and a windowHeight of 0 leaves the offset at 0.
			verticalOffset = windowHeight - lineCount * lineStep >> 1;
		}

	}

	/**
	 * Breaks lines only at spaces and newlines, measuring from lineStart up to the current break.
	 * If that text fits, a newline ends the line and a space is remembered in lastBreak. If it
	 * does not fit, the line ends at the last remembered break. A word that is too wide and has no
	 * earlier break becomes a line of its own.
	 */
	private static Vector wrapText(String text, int availableWidth, int renderMode) {
		char[] chars = text.toCharArray();
		Vector result = new Vector();
		int charCount = chars.length;
		int lineStart = 0;
		int lastBreak = 0;

		for(int i = 0; i < charCount; ++i) {
			boolean isWordBreak = chars[i] == ' ' || chars[i] == '\n';
			if (isWordBreak) {
				int measuredWidth = measureChars(chars, lineStart, i - lineStart, renderMode);
				if (measuredWidth < availableWidth) {
					if (chars[i] == '\n') {
						result.addElement(new String(chars, lineStart, i - lineStart));
						lineStart = i + 1;
						lastBreak = lineStart;
					} else {
						lastBreak = i;
					}
				} else if (lastBreak != 0) {
					result.addElement(new String(chars, lineStart, lastBreak - lineStart));
					if (chars[i] == '\n') {
						// Steps back so that the loop checks the newline again against the new,
						// shorter line.
						--i;
					}

					// Drops the space at the break so that the next line does not start with it.
					lineStart = chars[lastBreak] == ' ' ? lastBreak + 1 : lastBreak;
					lastBreak = i + 1;
				} else {
					result.addElement(new String(chars, lineStart, i - lineStart));
					lineStart = i + 1;
					lastBreak = lineStart;
				}
			}
		}

		// Handles the text after the last break. If it is too wide, it is split once at lastBreak,
		// which yields two lines.
		if (lineStart < charCount) {
			if (measureChars(chars, lineStart, chars.length - lineStart, renderMode) < availableWidth) {
				result.addElement(new String(chars, lineStart, charCount - lineStart));
			} else {
				result.addElement(new String(chars, lineStart, lastBreak - lineStart));
				result.addElement(new String(chars, lastBreak + 1, chars.length - lastBreak - 1));
			}
		}

		System.gc();
		return result;
	}

	private static int measureChars(char[] chars, int offset, int len, int renderMode) {
		return renderMode == 0 ? font.charsWidth(chars, offset, len) : imageFont.measureChars(chars, offset, len);
	}

	public static void scrollUp() {
		--scrollPos;
		if (scrollPos < 0) {
			scrollPos = 0;
		}

	}

	public static void scrollDown() {
		++scrollPos;
		// Clamps scrollPos so that the last window still shows a full page of rows.
		if (scrollPos > lines.size() - visibleRows) {
			scrollPos = lines.size() - visibleRows;
		}

	}

	public static boolean canScrollUp() {
		if (scrollPos != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean canScrollDown() {
		if (visibleRows < lines.size() && scrollPos < lines.size() - visibleRows) {
			return true;
		} else {
			return false;
		}
	}

	public static final void paintWindow(Graphics g, int y, int visibleHeight) {
		drawY = y;
		// The row count is capped at the number of lines; lineStep must be nonzero, so setText
		// must have run in mode 0 or 1.
		visibleRows = Math.min(visibleHeight / lineStep, lines.size());
		if (mode == 0) {
			g.setColor(16777215);
			g.setFont(font);

			for(int i = 0; i < visibleRows; ++i) {
				// Offsets are indexed by the absolute line number, not by the row number on
				// screen.
				g.drawString(lines.elementAt(scrollPos + i).toString(), xOffsets[scrollPos + i], drawY, 0);
				drawY += lineStep;
			}

		} else if (mode == 1) {
			for(int i = 0; i < visibleRows; ++i) {
				imageFont.drawString(g, xOffsets[i + scrollPos], drawY, lines.elementAt(i + scrollPos).toString().toUpperCase());
				drawY += lineStep;
			}

		}
	}

	public static final void paintLines(Graphics g, int startY) {
		if (lines != null) {
			drawY = startY;
			int i;
			if (mode == 0) {
				g.setColor(16777215);
				g.setFont(font);

				for(i = 0; i < lineCount; ++i) {
					g.drawString(lines.elementAt(i).toString(), xOffsets[i], drawY, 0);
					drawY += lineStep;
				}

			} else if (mode == 1) {
				for(i = 0; i < lineCount; ++i) {
					imageFont.drawString(g, xOffsets[i], drawY, lines.elementAt(i).toString().toUpperCase());
					drawY += lineStep;
				}

			}
		}
	}

	public static final void paintAt(Graphics g, int y) {
		paintLines(g, y + verticalOffset);
	}

	public static int getFontLineHeight() {
		return fontLineHeight;
	}

	public static int getImageLineHeight() {
		return imageLineHeight;
	}

	public static void drawCentered(Graphics g, String text, int y) {
		// The whole sum is shifted, giving half of the leftover width, so the text is centered on
		// the screen.
		imageFont.drawString(g, 0 + (GameLayout.screenWidth - imageFont.measureString(text)) >> 1, y, text);
	}

	public static int getWrappedCount() {
		return lineCount;
	}
}
