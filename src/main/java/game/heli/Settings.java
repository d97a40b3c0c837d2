package game.heli;

/**
 * A landing pad from the level file; every field is zero until assigned.
 */
public class Settings {
    public int left;
    public int right;
    public int row;
    public int id;
    public int index;
}
