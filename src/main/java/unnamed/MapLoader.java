package unnamed;

import java.util.Vector;

import engine.core.Entity;
import engine.core.assets.GameData;
import engine.core.Offsets;

/**
 * Loads a stage from the text resource /stage&lt;n&gt;.txt into the map and the entity sets.
 * Lines: {@code tiles} followed by rows of tile digits up to {@code end}; {@code exit col row
 * stage variant entrance}; {@code entrance n x y}; {@code role name index} for the npc set's
 * named members; and one entity a line, {@code set kind x y id param variant action facing},
 * where set is unit, npcs, enemies, effects, scenery or actors.
 */
public class MapLoader {
    GameCanvas game;
    int stage;
    int variant;
    int[][] entrances = new int[0][];

    public MapLoader(GameCanvas game) {
        this.game = game;
    }

    Entity set(String name) {
        if (name.equals("unit")) return game.unit;
        if (name.equals("npcs")) return game.npcs;
        if (name.equals("enemies")) return game.enemies;
        if (name.equals("effects")) return game.effects;
        if (name.equals("actors")) return game.bossEffects;
        return game.scenery;
    }

    /** Reads the stage, replacing the map and every set; the player keeps its state. */
    public void load(int stage, int variant) {
        this.stage = stage;
        this.variant = variant;
        reset(false);
        Vector rows = new Vector();
        Vector exits = new Vector();
        Vector doors = new Vector();
        String[] lines = GameData.readLines("/stage" + stage + ".txt");
        boolean inTiles = false;
        // The player's set is read only on a new game; later stages keep it.
        boolean keepUnit = game.unit.getEntityCount() > 0;
        for (int k = 0; k < lines.length; k++) {
            String line = lines[k];
            if (inTiles) {
                if (line.equals("end")) {
                    inTiles = false;
                } else {
                    byte[] row = new byte[line.length()];
                    for (int c = 0; c < row.length; c++) row[c] = (byte) (line.charAt(c) - '0');
                    rows.addElement(row);
                }
                continue;
            }
            String[] f = words(line);
            if (f[0].equals("tiles")) {
                inTiles = true;
            } else if (f[0].equals("exit")) {
                exits.addElement(new short[]{(short) num(f, 1), (short) num(f, 2), (short) num(f, 3), (short) num(f, 4), (short) num(f, 5)});
            } else if (f[0].equals("entrance")) {
                doors.addElement(new int[]{num(f, 1), num(f, 2), num(f, 3)});
            } else if (f[0].equals("role")) {
                game.npcs.setRole(f[1], num(f, 2));
            } else if (!(f[0].equals("unit") && keepUnit)) {
                set(f[0]).spawn(num(f, 2), num(f, 3), (short) num(f, 1), (byte) 0, (byte) 0, num(f, 8) == 1, "", (byte) num(f, 5), (byte) num(f, 6), (byte) num(f, 7), (short) num(f, 4));
            }
        }
        byte[][] tiles = new byte[rows.size()][];
        rows.copyInto(tiles);
        short[][] exitRecords = new short[exits.size()][];
        exits.copyInto(exitRecords);
        Offsets.setMap(tiles, exitRecords);
        entrances = new int[doors.size()][];
        doors.copyInto(entrances);
        game.loadedStage = stage;
        // a loaded stage starts before the alarm
        game.world.alerted = false;
        // the enemies' tables follow the loaded set, in the order CombatScreen states
        game.enemies.itemUsed = false;
        game.enemies.initArrays();
        game.enemies.clearCounters();
        game.enemies.clearStates();
        game.enemies.initAllEntities();
        game.enemies.resetAllEntities();
        if (game.entityCache.length < game.enemies.getEntityCount()) game.entityCache = new int[game.enemies.getEntityCount()][2];
    }

    /** The space-separated words of a line. */
    static String[] words(String line) {
        Vector w = new Vector();
        int p = 0;
        while (p < line.length()) {
            while (p < line.length() && line.charAt(p) == ' ') p++;
            int q = p;
            while (q < line.length() && line.charAt(q) != ' ') q++;
            if (q > p) w.addElement(line.substring(p, q));
            p = q;
        }
        String[] r = new String[w.size()];
        w.copyInto(r);
        return r;
    }

    static int num(String[] f, int k) {
        return k < f.length ? Integer.parseInt(f[k]) : 0;
    }

    /** Empties every set but the player's; with reload the current stage is read again. */
    public void reset(boolean reload) {
        if (reload) {
            load(stage, variant);
            return;
        }
        game.npcs.clear();
        game.enemies.clear();
        game.effects.clear();
        game.scenery.clear();
        game.bossEffects.clear();
    }

    /** Puts the player at the entrance of the loaded stage; with auto-save on, the game is saved there. */
    public void enterAt(int entrance, int stage, int variant) {
        for (int k = 0; k < entrances.length; k++) {
            if (entrances[k][0] == entrance) game.unit.setPosition(0, entrances[k][1], entrances[k][2]);
        }
        if (game.autoSave) game.save();
    }
}
