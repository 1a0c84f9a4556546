import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Starts the MIDlet once in MicroEmulator's Headless host and makes Engines beside it, driven
 * frame by frame as its thread would: tick, then paint.
 */
final class Host
{
    static synchronized void start() throws Exception
    {
        if (NET_Lizard.instance == null)
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--propertiesjad",
                    "lizard.jad", "--appclassloader", "system", "NET_Lizard" });
        for (int i = 0; i < 100 && NET_Lizard.instance.engine == null; i++)
            Thread.sleep(50);
    }

    /** A new Engine on the start menu with no saved progress. */
    static Engine engine() throws Exception
    {
        start();
        try
        {
            RecordStore.deleteRecordStore("save");
        }
        catch (Exception e)
        {
        }
        return new Engine();
    }

    /** A new Engine playing the given level, after the loading screen. */
    static Engine play(int level) throws Exception
    {
        Engine e = engine();
        e.level = (byte) level;
        Navigator.openLoading();
        while (e.showLoading)
            frame(e);
        return e;
    }

    static void frame(Engine e)
    {
        e.tick();
        e.paint(Image.createImage(e.width, e.height).getGraphics());
    }

    static void frames(Engine e, int n)
    {
        for (int i = 0; i < n; i++)
            frame(e);
    }

    static void press(Engine e, int gameAction)
    {
        key(e, e.getKeyCode(gameAction));
    }

    static void key(Engine e, int code)
    {
        e.keyPressed(code);
        e.keyReleased(code);
        frame(e);
    }

    static void hold(Engine e, int gameAction, int n)
    {
        e.keyPressed(e.getKeyCode(gameAction));
        frames(e, n);
        e.keyReleased(e.getKeyCode(gameAction));
    }

    static void tap(Engine e, int x, int y)
    {
        e.pointerPressed(x, y);
        e.pointerReleased(x, y);
        frame(e);
    }

    /** Puts the player beside creature i and presses fire until the capture is settled. */
    static void capture(Engine e, int i)
    {
        Creature player = e.creatures[0], target = e.creatures[i];
        player.row = target.row;
        player.posX = target.posX;
        player.posY = target.posY;
        while (e.captureCooldown > 0 || !Engine.isActionReady())
            frame(e);
        for (int n = 0; n < 60 && (n == 0 || player.targetIndex >= 0); n++)
        {
            press(e, Canvas.FIRE);
            frame(e);
        }
    }
}
