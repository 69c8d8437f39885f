package unnamed;

import java.util.Vector;

/**
 * The play screen's status: the prompt marker's state, the queued place messages, and the flag
 * that asks for the status line to be drawn again.
 */
public class Hud {
    boolean ready;
    boolean pending;
    boolean busy;
    int kind;
    int cue;
    boolean refreshNeeded;
    /** Messages waiting to be shown, oldest first. */
    Vector messages = new Vector();
}
