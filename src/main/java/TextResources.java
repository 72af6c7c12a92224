/*
 * Loads localized strings from a binary resource and draws upper-case text with the bitmap font
 * held in BubbleGameCanvas.font. getString caches each string it finds, per instance. readString
 * reads the resource from the start every time: an int count followed by UTF key/value pairs,
 * stopping at the first matching key. initFonts must run before setFontSize. The drawing helpers
 * align text within the current clip rectangle, and two image-strip helpers draw each character by
 * clipping to one frame of a horizontal strip.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextResources {
	/**
	 * The static initializer joins this path into langFile once, so changing langPath later does
	 * not change which file is read.
	 */
	public static String langPath = "/en/";
	public static String langFile;
	static Font currentFont;
	private static Font plainFont;
	private static Font boldFont;
	static Font smallBoldFont;
	static Font pagerFont;
	static int fontHeight;
	private Hashtable cache = new Hashtable();

	TextResources() {
		new StringBuffer();
	}

	static final void initFonts() {
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		pagerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		setFontSize(Font.SIZE_SMALL);
	}

	/**
	 * SIZE_SMALL picks the small bold font. An unknown size keeps the previous font; if no font
	 * has been chosen yet, getHeight throws NullPointerException.
	 */
	static final void setFontSize(int i) {
		switch(i) {
		case Font.SIZE_MEDIUM:
			currentFont = plainFont;
			break;
		case Font.SIZE_SMALL:
			currentFont = smallBoldFont;
			break;
		case Font.SIZE_LARGE:
			currentFont = boldFont;
		}

		fontHeight = currentFont.getHeight();
	}

	/**
	 * The width comes only from the bitmap font and is measured upper-cased to match what
	 * drawUpper draws.
	 */
	static final int measureWidth(String s, int i) {
		return BubbleGameCanvas.font.measureString(s.toUpperCase());
	}

	private static void drawUpper(String s, int x, int y, Graphics g, int color) {
		// y is treated as the text's bottom, so the glyph top is placed one glyph height above it.
		int ny = y - BubbleGameCanvas.font.glyphHeight;
		BubbleGameCanvas.font.drawString(g, x, ny, s.toUpperCase());
	}

	static final void drawCentered(String s, int y, Graphics g, int color) {
		int x1 = g.getClipX() + (g.getClipWidth() - measureWidth(s, 0)) / 2;
		drawUpper(s, x1, y, g, 0);
	}

	static final void drawLeft(String s, int y, Graphics g, int color) {
		int x1 = g.getClipX();
		// A clip that starts off screen is clamped to 0, and the text is indented 3 pixels.
		if (x1 < 0) {
			x1 = 0;
		}

		drawUpper(s, x1 + 3, y, g, 0);
	}

	static final void drawRight(String s, int y, Graphics g, int color) {
		// Right-aligns the text inside the clip, leaving a 3-pixel margin.
		int x1 = g.getClipX() + (g.getClipWidth() - measureWidth(s, 0) - 3);
		drawUpper(s, x1, y, g, 0);
	}

	/**
	 * The image is a strip of equal-width frames, one for each character of pattern. For each
	 * character it clips to one frame width and shifts the image left by idx frames. Neighboring
	 * characters overlap by 1 pixel. A character that is not in pattern gives idx -1, which moves
	 * the strip outside the clip, so nothing is drawn for it. The clip is left changed afterwards.
	 */
	static final void drawImageText(Graphics g, Image img, String text, int x, int y, String pattern) {
		int w = img.getWidth() / pattern.length();
		int h = img.getHeight();
		if (text != null) {
			int dx = x;

			for(int i = 0; i < text.length(); ++i) {
				int idx = pattern.indexOf(text.charAt(i));
				g.setClip(dx, y, w, h);
				g.drawImage(img, dx - w * idx, y, Graphics.TOP | Graphics.LEFT);
				dx += w - 1;
			}

		}
	}

	static final void drawDigits(Graphics g, Image img, String text, int x, int y) {
		int dx = x;

		for(int i = 0; i < text.length(); ++i) {
			// The strip holds 12 frames in this order, and the frame size comes from GameAssets.
			int idx = "0123456789:x".indexOf(text.charAt(i));
			g.setClip(dx, y, GameAssets.nb1FrameWidth, GameAssets.nb1Height);
			g.drawImage(img, dx - GameAssets.nb1FrameWidth * idx, y, Graphics.TOP | Graphics.LEFT);
			dx += GameAssets.nb1FrameWidth - 1;
		}

	}

	final void loadText(String key, StringBuffer dest) {
		String text = this.getString(key);
		dest.setLength(0);
		dest.append(text);
		System.gc();
	}

	final void loadAbout(String key, StringBuffer dest) {
		dest.setLength(0);
		// Writes a fixed header first, then the MIDlet-Version property from the application
		// descriptor, then the text looked up by key.
		dest.append("CANDY BUBBLE BLAST \n Sample Studio \n");
		dest.append("v ");
		dest.append(GameMidlet.instance.getAppProperty("MIDlet-Version"));
		dest.append("\n \n");
		dest.append(this.getString(key));
		System.gc();
	}

	final String readString(String key) {
		InputStream stream = null;
		String result = null;

		try {
			stream = this.getClass().getResourceAsStream(langFile);
			DataInputStream in = new DataInputStream(stream);
			int count = in.readInt();

			// Scans every pair in order. A missing key reads the whole file, and any failure,
			// including a missing resource, is logged and leaves result null.
			while(count > 0) {
				String k = in.readUTF();
				String v = in.readUTF();
				if (k.equals(key)) {
					result = v.trim();
					break;
				}

				--count;
			}
		} catch (Throwable e) {
			System.out.println("ERROR executing getString: " + e.toString());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable e) {
				}
			}

		}

		if (result == null) {
			System.out.println("WARNING getString(" + key + ") returns null!");
		}

		return result;
	}

	/**
	 * A null result is not cached, so each lookup of a missing key rereads the resource.
	 */
	final String getString(String key) {
		if (this.cache.containsKey(key)) {
			return (String)this.cache.get(key);
		} else {
			String text = this.readString(key);
			if (text != null) {
				this.cache.put(key, text);
			}
			return text;
		}
	}

	static {
		langFile = langPath + "m.cs";
		currentFont = null;
	}
}
