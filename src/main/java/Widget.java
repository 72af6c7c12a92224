/*
 * Declares the calls a screen element must support: drawing itself, its input box, its state and
 * its soft keys, returning to the menu, and reporting when it is done.
 */
import javax.microedition.lcdui.Graphics;

public interface Widget {
	void draw(Graphics g);

	String describe(int index);

	void drawInputBox(Graphics g, int x, int y, int width, int height);

	void drawState(Graphics g, int y, int width, int height, boolean filled, boolean selected);

	void returnToMenu();

	void drawRightSoftKey(Graphics g, int frame);

	void drawLeftSoftKey(Graphics g, int frame);

	boolean isDone();
}
