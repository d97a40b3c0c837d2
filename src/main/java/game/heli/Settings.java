package game.heli;

/**
 * Plain holder of layout values; every field is zero until assigned.
 */
public class Settings {
    public int left;
    public int top;
    public int width;
    public int height;
    public int margin;
}
