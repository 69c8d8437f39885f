package engine.system.script;

/**
 * The game side of a script: ScriptEngine calls it once per tick for the current command.
 */
public interface ScriptHandler {

    /**
     * Runs one script command; its operands are read through the engine's getInt, getString and
     * getLabel. Returns true when the command is complete (the script advances) and false to be
     * called again on the next tick. Unknown ids should return true so they are skipped.
     */
    boolean executeCommand(int id);

    /** Returns the value of script variable id; 0 when the handler keeps no such variable. */
    int getValue(int id);
}
