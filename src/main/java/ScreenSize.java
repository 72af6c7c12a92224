import javax.microedition.lcdui.Canvas;

public final class ScreenSize
{

    static int width;
    static int height;

    public ScreenSize()
    {
    }

    static 
    {
        width = ((Canvas) (GameMidlet.screen)).getWidth();
        height = ((Canvas) (GameMidlet.screen)).getHeight();
    }
}
