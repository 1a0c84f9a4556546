import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the one Engine, shows it and runs its thread.
 */
public final class NET_Lizard extends MIDlet
{
    static NET_Lizard instance;
    /** 1 once started, 2 while paused. MenuScreen.openUrl waits for 2. */
    static int netState;
    Engine engine;

    public NET_Lizard()
    {
        instance = this;
    }

    protected void startApp()
    {
        netState = 1;
        if (engine == null)
        {
            engine = new Engine();
            new Thread(engine).start();
        }
        Display.getDisplay(this).setCurrent(engine);
    }

    protected void pauseApp()
    {
        netState = 2;
    }

    protected void destroyApp(boolean unconditional)
    {
        if (engine != null)
            engine.appActive = false;
    }
}
