/*
 * Checks how ScriptEngine steps a loaded script, using a handler that logs every command into one
 * buffer. A command whose handler returns true lets the tick go on to the next command in the same
 * tick. A command whose handler returns false ends the tick, and that same command is called again
 * on the next tick. Each test starts with Test loaded and enabled, and reads the log through
 * ticks.
 */
package engine.system.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** Tick rules of ScriptEngine, run against script/Test.txt and script/Test2.txt. */
public class ScriptEngineTest {

    private ScriptEngine engine;
    private final StringBuilder log = new StringBuilder();
    /**
     * Counts the calls of command 1 across ticks; JUnit builds a new instance for each test, so
     * each test starts it at zero.
     */
    private int waitCalls;

    /** 4 logs "4:arg0", 1 completes on its arg0-th call, 2 jumps, 3 ends, 5 loads, 9 waits forever. */
    private final ScriptHandler handler = new ScriptHandler() {
        public boolean executeCommand(int id) {
            // Command 4 logs its first int operand, so the trace shows which of several 4s ran.
            log.append(id == 4 ? "4:" + engine.getInt(0) : String.valueOf(id)).append(' ');
            switch (id) {
                case 1:
                    // Returning false leaves the engine on this command. Per the expected trace,
                    // the first 1 in Test completes on its third call, so calls one and two wait.
                    return ++waitCalls >= engine.getInt(0);
                case 2:
                    engine.jump(engine.getLabel(0));
                    return true;
                case 3:
                    engine.end();
                    return true;
                case 5:
                    try {
                        engine.load(engine.getString(0));
                    } catch (IOException e) {
                        // This executeCommand declares no checked exceptions, so the IOException
                        // is rethrown unchecked.
                        throw new RuntimeException(e.toString());
                    }
                    return true;
                case 9:
                    return false;
                default:
                    return true;
            }
        }

        public int getValue(int id) {
            return 0;
        }
    };

    @Before
    public void setUp() throws Exception {
        engine = new ScriptEngine(handler, false, 10, 10, 10);
        engine.load("Test");
        engine.setEnabled(true);
    }

    /** Runs n ticks and returns the calls made, ticks separated by "|". */
    private String ticks(int n) {
        // Cleared so each call returns only its own ticks, since a test may call it more than
        // once.
        log.setLength(0);
        for (int i = 0; i < n; i++) {
            engine.tick();
            log.append('|');
        }
        return log.toString();
    }

    @Test
    public void waitIsCalledOncePerTickAndJumpInsideLandsOnLabel() {
        // 1 waits three calls; 2 jumps to lbl, whose first command (4:1) runs, 4:99 never does.
        assertEquals("4:7 1 |1 |1 2 4:1 9 |9 |", ticks(4));
    }

    @Test
    public void operandsArePositionalAcrossTypes() throws Exception {
        final String[] seen = new String[1];
        engine = new ScriptEngine(new ScriptHandler() {
            public boolean executeCommand(int id) {
                seen[0] = engine.getInt(0) + "," + engine.getInt(1) + "," + engine.getString(2) + ","
                        + engine.getInt(2) + "," + engine.getString(0) + "," + engine.getLabel(7) + ".";
                return false;
            }

            public int getValue(int id) {
                return 0;
            }
        }, false, 1, 1, 1);
        engine.tick();
        assertEquals(null, seen[0]); // nothing loaded, not enabled
        engine.load("Test");
        engine.setEnabled(true);
        engine.tick();
        // getInt on the string operand reads 0, getString on the int 7 reads its digits, and label
        // 7 reads as empty.
        assertEquals("7,-3,a b #r,0,7,.", seen[0]);
    }

    @Test
    public void jumpFromOutsideCancelsWaitAndEndStops() {
        ticks(4); // now waiting on 9
        // A jump from outside drops the wait on 9: the next tick runs from out, where 3 ends the
        // script, so later ticks call nothing.
        engine.jump("out");
        assertEquals("4:2 3 ||||", ticks(4));
        assertFalse(engine.isRunning());
    }

    @Test
    public void runningOffTheEndStops() {
        engine.jump("tail");
        assertEquals("4:6 |||", ticks(3));
        assertFalse(engine.isRunning());
    }

    @Test
    public void loadInsideRunsTheNewFirstCommand() {
        engine.jump("load");
        // The new script's first command runs in the same tick as the 5 that loaded it.
        assertEquals("5 4:42 9 |9 |", ticks(2));
    }

    @Test
    public void releaseStopsCalls() {
        ticks(4);
        engine.release();
        assertEquals("||", ticks(2));
    }

    @Test
    public void badJumpOrLoadThrowsAndKeepsTheWait() {
        ticks(4);
        try {
            engine.jump("nope");
            fail("unknown label must throw");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().indexOf("nope") >= 0);
        }
        try {
            engine.load("Missing");
            fail("missing script must throw");
        } catch (IOException e) {
            // expected
        }
        // Neither failure moves the engine: the next tick still calls the waiting 9.
        assertEquals("9 |", ticks(1));
    }
}
