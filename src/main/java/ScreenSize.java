/**
 * Caches the canvas size once, on first use; GameMidlet.screen must already exist by then.
 */
public final class ScreenSize
{

    static int width;
    static int height;

    public ScreenSize()
    {
    }

    static 
    {
        width = GameMidlet.screen.getWidth();
        height = GameMidlet.screen.getHeight();
    }
}
