package game.heli;

import static org.junit.Assert.fail;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import game.heli.core.engine.screen.GameApp;

/** Starts SpriteFactory in MicroEmulator, as the phone does, and works its keys and soft keys. */
class Phone
{
    static
    {
        // each test JVM starts with an empty record store
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    /** the host keeps its MIDlets only weakly; this holds the one started last */
    static MIDletContext context;

    static GameApp boot()
    {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "101", "80",
            "--rms", "file", "game.heli.SpriteFactory"});
        context = MIDletBridge.getMIDletContext();
        return (GameApp) context.getMIDlet();
    }

    /** boots and waits for the game screen at its first message */
    static HelicopterGame bootGame()
    {
        boot();
        waitFor("the game screen", () -> current() instanceof HelicopterGame);
        return (HelicopterGame) current();
    }

    static DisplayAccess display()
    {
        return context.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        return display().getCurrent();
    }

    static void press(int key)
    {
        display().keyPressed(key);
    }

    static void release(int key)
    {
        display().keyReleased(key);
    }

    static void tap(int key)
    {
        press(key);
        release(key);
    }

    /** presses the soft key of the current screen whose label is given */
    static void command(String label)
    {
        Displayable d = current();
        for (Object o : display().getCurrentUI().getCommandsUI())
        {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label))
            {
                display().commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /** presses the only soft key of the current screen (an alert's) */
    static void dismiss()
    {
        display().commandAction(((CommandUI) display().getCurrentUI().getCommandsUI().elementAt(0)).getCommand(),
            current());
    }

    static boolean ended(MIDlet app)
    {
        return MIDletBridge.getCurrentMIDlet() != app;
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            sleep(30);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** ends the MIDlet started last, as the phone does when it is switched off */
    static void shutdown()
    {
        if (context != null && MIDletBridge.getCurrentMIDlet() == context.getMIDlet())
        {
            try
            {
                context.getMIDletAccess().destroyApp(true);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    static void delete(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }
}
