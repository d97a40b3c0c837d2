package game.heli.core.engine.screen;

/**
  * Told how far the loading of the game's assets has come.
  */
public interface LoadListener
{
    public void setProgress(int percent);
}
