package unnamed;

/**
 * The in-game menu's state: the cursor (saved by itself in record 1), whether it is open, and
 * its frame counter.
 */
public class GameMenu {
    byte cursor;
    boolean open;
    int tick;
}
