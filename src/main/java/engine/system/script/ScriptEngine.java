package engine.system.script;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import engine.core.assets.GameData;

/**
 * Runs a script: each tick the current command goes to the ScriptHandler, and the script advances
 * when the handler returns true.
 * <p>
 * File format: UTF-8 resource /script/&lt;name&gt;.txt, one command per line: the id (decimal int),
 * then operands separated by spaces, each a decimal int or a "double-quoted string" (no escapes).
 * A line ":name" labels the next command; blank lines and lines starting with // are ignored.
 * <p>
 * There is no call/return: a jump just moves to the label. So a block entered from a waiting
 * command (startFade, 28) has to issue that command again at its end if it should complete.
 */
public class ScriptEngine {

    /** At most this many commands run in one tick, so a loop of completing commands cannot hang a frame. */
    private static final int MAX_STEPS = 50;

    private static final Object[] NO_ARGS = new Object[0];

    private ScriptHandler handler;
    private final int argCapacity;

    /** Command ids (Integer) and operand arrays (Object[] of Integer/String), in file order. */
    private Vector ids;
    private Vector args;
    /** Label name to command index. */
    private Hashtable labels;

    /** Index of the current command. */
    private int pc;
    /** Operands of the command being executed. */
    private Object[] current = NO_ARGS;
    private boolean enabled;
    private boolean ended;
    /** Set by jump, load and end, so tick knows the handler moved the script itself. */
    private boolean moved;

    /**
     * Makes an engine with nothing loaded. unused is ignored; the ints are initial capacities for
     * commands, labels and operands per command. The handler is not called here, and the engine
     * starts disabled.
     */
    public ScriptEngine(ScriptHandler handler, boolean unused, int commands, int labelCount, int operands) {
        this.handler = handler;
        this.argCapacity = Math.max(1, operands);
        this.ids = new Vector(Math.max(1, commands));
        this.args = new Vector(Math.max(1, commands));
        this.labels = new Hashtable(Math.max(1, labelCount));
        this.ended = true;
    }

    /** Turns ticking on or off; the position in the script is kept. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** True when enabled, a script is loaded, it has not ended and the handler is not released. */
    public boolean isRunning() {
        return enabled && !ended && handler != null;
    }

    /**
     * Loads /script/name.txt and starts it at its first command. On failure (missing resource or a
     * malformed line) an IOException is thrown and the previous script is left as it was.
     */
    public synchronized void load(String name) throws IOException {
        String path = "/script/" + name + ".txt";
        Vector newIds = new Vector(ids.size() + 1);
        Vector newArgs = new Vector(ids.size() + 1);
        Hashtable newLabels = new Hashtable(labels.size() + 1);
        parse(GameData.readText(path), path, newIds, newArgs, newLabels);
        ids = newIds;
        args = newArgs;
        labels = newLabels;
        pc = 0;
        ended = false;
        moved = true;
    }

    /**
     * Continues at the first command after label. Inside executeCommand that command runs next (it
     * is not skipped); from outside (keys, paint) the wait on the current command is dropped and the
     * label runs on the next tick. A script that had ended starts again. An unknown label throws
     * IllegalArgumentException naming it and changes nothing; thrown out of executeCommand it also
     * leaves tick, and the same command runs again on the next tick.
     */
    public synchronized void jump(String label) {
        Integer target = (Integer) labels.get(label);
        if (target == null) {
            throw new IllegalArgumentException("unknown script label: " + label);
        }
        pc = target.intValue();
        ended = false;
        moved = true;
    }

    /** Stops the script; nothing runs until the next load or jump. */
    public synchronized void end() {
        ended = true;
        moved = true;
    }

    /** Drops the handler and the script; the handler is never called again. */
    public synchronized void release() {
        handler = null;
        ended = true;
        ids.removeAllElements();
        args.removeAllElements();
        labels.clear();
        current = NO_ARGS;
    }

    /**
     * Called once per frame. Runs the current command; false keeps it for the next tick, true moves
     * on and runs further commands until one returns false or MAX_STEPS commands have run. Running
     * past the last command ends the script. Synchronized because keys and paint may jump from the
     * UI thread.
     */
    public synchronized void tick() {
        for (int step = 0; step < MAX_STEPS && isRunning(); step++) {
            if (pc >= ids.size()) {
                ended = true;
                return;
            }
            int id = ((Integer) ids.elementAt(pc)).intValue();
            current = (Object[]) args.elementAt(pc);
            moved = false;
            boolean done = handler.executeCommand(id);
            current = NO_ARGS;
            if (!moved) {
                if (!done) {
                    return;
                }
                pc++;
            } else if (!done) {
                // The handler jumped or loaded but is not finished: the new place runs next tick.
                return;
            }
            // After a jump or load that completed, pc already points at the next command to run.
        }
    }

    /** Int operand argPos of the current command; 0 for a string or a missing operand. */
    public int getInt(int argPos) {
        Object o = arg(argPos);
        return o instanceof Integer ? ((Integer) o).intValue() : 0;
    }

    /** String operand argPos of the current command; an int gives its decimal text, a missing one "". */
    public String getString(int argPos) {
        Object o = arg(argPos);
        return o == null ? "" : o.toString();
    }

    /** Label operand argPos of the current command; the same as getString. */
    public String getLabel(int argPos) {
        return getString(argPos);
    }

    private Object arg(int argPos) {
        Object[] a = current;
        return argPos >= 0 && argPos < a.length ? a[argPos] : null;
    }

    /** Fills ids, args and labels from the script text; throws IOException naming a bad line. */
    private void parse(String text, String path, Vector ids, Vector args, Hashtable labels) throws IOException {
        int lineNo = 0;
        int start = 0;
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            start = 1;
        }
        Vector ops = new Vector(argCapacity);
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            lineNo++;
            if (line.length() == 0 || line.startsWith("//")) {
                continue;
            }
            String where = path + ":" + lineNo + ": ";
            if (line.charAt(0) == ':') {
                String name = line.substring(1).trim();
                if (name.length() == 0 || labels.containsKey(name)) {
                    throw new IOException(where + "empty or duplicate label");
                }
                labels.put(name, new Integer(ids.size()));
                continue;
            }
            ops.removeAllElements();
            int pos = 0;
            while (pos < line.length()) {
                char c = line.charAt(pos);
                if (c == ' ' || c == '\t') {
                    pos++;
                } else if (c == '"') {
                    int close = line.indexOf('"', pos + 1);
                    if (close < 0) {
                        throw new IOException(where + "unclosed string");
                    }
                    ops.addElement(line.substring(pos + 1, close));
                    pos = close + 1;
                } else {
                    int tokenEnd = pos;
                    while (tokenEnd < line.length() && line.charAt(tokenEnd) != ' ' && line.charAt(tokenEnd) != '\t') {
                        tokenEnd++;
                    }
                    try {
                        ops.addElement(new Integer(Integer.parseInt(line.substring(pos, tokenEnd))));
                    } catch (NumberFormatException e) {
                        throw new IOException(where + "bad number " + line.substring(pos, tokenEnd));
                    }
                    pos = tokenEnd;
                }
            }
            if (!(ops.elementAt(0) instanceof Integer)) {
                throw new IOException(where + "command id must be a number");
            }
            Object[] a = new Object[ops.size() - 1];
            for (int k = 0; k < a.length; k++) {
                a[k] = ops.elementAt(k + 1);
            }
            ids.addElement(ops.elementAt(0));
            args.addElement(a);
        }
    }
}
