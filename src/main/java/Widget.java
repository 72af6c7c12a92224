import javax.microedition.lcdui.Graphics;

public interface Widget {
	void draw(Graphics g);

	String describe(int index);

	void drawBox(Graphics g, int x, int y, int width, int height);

	void drawState(Graphics g, int x, int y, int state, boolean selected, boolean enabled);

	void tick();

	void drawAt(Graphics g, int y);

	void drawOverlay(Graphics g, int y);

	boolean isDone();
}
