package game.heli.core.engine.screen;

import com.siemens.mp.game.Melody;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;

/**
  * The canvas a game draws on, with the sound of the device.
  */
public abstract class GameScreen extends Canvas
{
    protected GameApp app;

    public GameScreen(GameApp app)
    {
        this.app=app;
        // the game draws on the whole 101 x 80 screen
        setFullScreenMode(true);
    }

    public abstract void loadAssets(LoadListener listener);
    public abstract void start();
    public abstract void stop();
    public abstract int getScore();

    /** plays a note for ms milliseconds; a missing sound device is passed over */
    public void playTone(int note,int ms)
    {
        try
        {
            Manager.playTone(note,ms,100);
        }
        catch (Exception e)
        {
            System.out.println("playTone: "+e);
        }
    }

    /** a short low tone, the sound of a hit */
    public void playSfx(int ms)
    {
        playTone(20,ms);
    }

    public void playMelody(Melody melody)
    {
        melody.play();
    }
}
