/*
 * Entry point that builds one shared BubbleGameCanvas on the first start, shows it, and forwards
 * pause and resume to it. The static fields let other classes reach the MIDlet, the canvas and the
 * texts.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

    /**
     * Set by the constructor so that the static quit method can call the lifecycle methods.
     */
    static GameMidlet instance;
    static BubbleGameCanvas screen = null;
    public static TextResources texts = null;
    private Command backCommand = new Command("Back", Command.BACK, 0);
    private Command exitCommand = new Command("Exit", Command.EXIT, 0);

    public GameMidlet()
    {
        super();
        instance = this;
        texts = new TextResources();
    }

    public void startApp()
    {
        // made here before the canvas thread asks for it: two threads at once get two Displays in MicroEmulator
        Display.getDisplay(instance);
        if(screen == null)
        {
            // The canvas is created and started only on the first startApp; later calls resume it
            // through showNotify.
            screen = new BubbleGameCanvas();
            screen.start();
            screen.removeCommand(exitCommand);
            screen.removeCommand(backCommand);
        } else
        {
            screen.showNotify();
        }
        try
        {
            Display.getDisplay(instance).setCurrent(screen);
        }
        catch(Throwable e) { }
    }

    public void pauseApp()
    {
        screen.hideNotify();
    }

    public void destroyApp(boolean unconditional)
    {
        // Clearing the canvas's gameThread reference is all the cleanup done here.
        screen.gameThread = null;
    }

    static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
