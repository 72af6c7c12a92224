import javax.microedition.lcdui.Graphics;

public interface Widget {
	void draw(Graphics g);

	String describe(int index);

	void drawInputBox(Graphics g, int x, int y, int width, int height);

	void drawState(Graphics g, int x, int y, int state, boolean selected, boolean enabled);

	void returnToMenu();

	void drawRightSoftKey(Graphics g, int y);

	void drawLeftSoftKey(Graphics g, int y);

	boolean isDone();
}
