package game.heli.core.engine.screen;

import app.license.ByteLoader;
import app.license.ResourceSource;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
  * The MIDlet of a game: loads the saved state, checks the licence, shows
  * the loading progress, runs the game screen and records its score at
  * the end.
  */
public abstract class GameApp extends ResourceSource implements LoadListener
{
    /** the product key */
    public String prefix;
    GameScreen screen;
    Gauge progress;

    public abstract GameScreen createScreen();

    public void startApp()
    {
        if (screen!=null)
        {
            display.setCurrent(screen);
            return;
        }
        userKey=prefix;
        super.startApp();
        if (initScreens())
        {
            screen=createScreen();
            progress=new Gauge(null,false,100,0);
            Form fm=new Form(null);
            fm.append(progress);
            display.setCurrent(fm);
            new Thread(this).start();
        }
    }

    /** loads the assets, then shows and starts the game screen */
    public void run()
    {
        screen.loadAssets(this);
        display.setCurrent(screen);
        screen.start();
    }

    public void setProgress(int percent)
    {
        progress.setValue(percent);
    }

    public Image createBuffer(Canvas canvas)
    {
        return Image.createImage(canvas.getWidth(),canvas.getHeight());
    }

    /** ends the game: the score goes to the name prompt and the table, then the MIDlet ends */
    public void exit()
    {
        screen.stop();
        getPrompt().handleSubmit(screen.getScore());
        notifyDestroyed();
    }

    public boolean hasLicense()
    {
        return isSlotSet(0) || tryUnlock(0);
    }

    public int nextLetterOffset()
    {
        return ByteLoader.nextRandom(26);
    }

    /** the error form's command ends the MIDlet */
    public void commandAction(Command command, Displayable displayable)
    {
        if (command==menuCommand)
            notifyDestroyed();
        else
            super.commandAction(command,displayable);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        if (screen!=null)
            screen.stop();
    }
}
