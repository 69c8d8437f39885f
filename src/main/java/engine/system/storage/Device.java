package engine.system.storage;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import engine.core.assets.GameData;
import engine.data.inventory.model.Bag;

/**
 * The task log and the place entries, read from a text table (/mission.dat), one record a line,
 * fields separated by '|':
 * <pre>
 * mission|id|title|script|item:amount,...   a chapter: its strings, and the items it grants (list 0)
 * task|id|type|mode|class|item|amount|label|message   a log entry
 * place|stage|kind|column|row|message                 a message tied to a map tile
 * </pre>
 * Opening a chapter puts in the log the tasks whose id divided by 100 is the chapter id.
 * Task types: 0 defeat enemies of a class, 1 hand in items, 2 apply, 3 reach. The log keeps,
 * for each entry, its state: 0 open, 1 marked, 2 completed.
 */
public class Device {
    static Vector missions;
    static Vector tasks = new Vector();
    static Vector places;
    /** List 0: item and amount pairs granted by the open chapter. */
    static Vector grants = new Vector();
    /** [0] is the log index of the entry picked by the last select. */
    public static int[] selection = new int[]{-1};
    static int[] reading = new int[0];

    static Vector table(String kind) {
        if (missions == null) {
            missions = new Vector();
            places = new Vector();
            String[] lines = GameData.readLines("/mission.dat");
            Vector all = new Vector();
            for (int k = 0; k < lines.length; k++) all.addElement(split(lines[k], '|'));
            for (int k = 0; k < all.size(); k++) {
                String[] r = (String[]) all.elementAt(k);
                if (r[0].equals("mission")) missions.addElement(r);
                else if (r[0].equals("place")) places.addElement(r);
                else if (r[0].equals("task")) taskTable.addElement(r);
            }
        }
        return kind.equals("place") ? places : missions;
    }

    static Vector taskTable = new Vector();

    static String[] split(String line, char sep) {
        Vector parts = new Vector();
        int start = 0;
        while (true) {
            int end = line.indexOf(sep, start);
            if (end < 0) {
                parts.addElement(line.substring(start));
                break;
            }
            parts.addElement(line.substring(start, end));
            start = end + 1;
        }
        String[] r = new String[parts.size()];
        parts.copyInto(r);
        return r;
    }

    static int num(String[] r, int k) {
        return k < r.length && r[k].length() > 0 ? Integer.parseInt(r[k].trim()) : 0;
    }

    // ── Chapters ───────────────────────────────

    /**
     * Opens the chapter record with this id and returns a handle for readString; the chapter's
     * granted items become list 0 and its tasks enter the log. A missing record gives a handle
     * whose first read is null.
     */
    public static int open(String path, int id) {
        Vector missionRows = table("mission");
        for (int k = 0; k < missionRows.size(); k++) {
            String[] r = (String[]) missionRows.elementAt(k);
            if (num(r, 1) != id) continue;
            grants.removeAllElements();
            String[] pairs = r.length > 4 && r[4].length() > 0 ? split(r[4], ',') : new String[0];
            for (int p = 0; p < pairs.length; p++) grants.addElement(split(pairs[p], ':'));
            for (int t = 0; t < taskTable.size(); t++) {
                String[] task = (String[]) taskTable.elementAt(t);
                if (num(task, 1) / 100 == id && find(num(task, 1)) < 0) tasks.addElement(new int[]{num(task, 1), num(task, 2), num(task, 3), 0, num(task, 4), num(task, 5), num(task, 6), 0, t});
            }
            reading = new int[]{k, 2};
            return 0;
        }
        reading = new int[]{-1, 2};
        return 0;
    }

    /** The next string of the opened record, or null past its end or when it is missing. */
    public static String readString(int handle) {
        if (reading.length == 0 || reading[0] < 0) return null;
        String[] r = (String[]) table("mission").elementAt(reading[0]);
        if (reading[1] >= r.length || reading[1] > 3) return null;
        return r[reading[1]++];
    }

    public static int count(int list) {
        return grants.size();
    }

    public static int sizeOf(int list) {
        return count(list);
    }

    public static int getItem(int list, int i) {
        return Integer.parseInt(((String[]) grants.elementAt(i))[0].trim());
    }

    public static int getAmount(int list, int i) {
        return Integer.parseInt(((String[]) grants.elementAt(i))[1].trim());
    }

    // ── The log ────────────────────────────────
    // An entry is {id, type, mode, state, class, item, amount, collected, table row}.

    static int[] entry(int i) {
        return (int[]) tasks.elementAt(i);
    }

    static String text(int i, int field) {
        String[] r = (String[]) taskTable.elementAt(entry(i)[8]);
        return field < r.length && r[field].length() > 0 ? r[field] : null;
    }

    public static int size() {
        return tasks.size();
    }

    public static int getId(int i) {
        return entry(i)[0];
    }

    /** The log index of the entry with this id, or -1. */
    public static int find(int id) {
        for (int i = 0; i < tasks.size(); i++) {
            if (entry(i)[0] == id) return i;
        }
        return -1;
    }

    /** The type of the entry at a log index; -1 when there is none. */
    public static int getType(int i) {
        return i >= 0 && i < tasks.size() ? entry(i)[1] : -1;
    }

    public static int getMode(int i) {
        return entry(i)[2];
    }

    public static void setState(int id, byte state) {
        int i = find(id);
        if (i >= 0) entry(i)[3] = state;
    }

    public static void complete(int i) {
        if (i >= 0 && i < tasks.size()) entry(i)[3] = 2;
    }

    public static void remove(int i) {
        if (i >= 0 && i < tasks.size()) tasks.removeElementAt(i);
    }

    /** Marks the entry applied: its goal counts as reached. */
    public static void apply(int i) {
        entry(i)[7] = entry(i)[6];
        entry(i)[3] = 1;
    }

    /** Gives the selected entry's items back to the bag. */
    public static void restore(Bag bag) {
        int i = selection[0];
        if (i >= 0 && i < tasks.size()) bag.addItem(entry(i)[5], entry(i)[6]);
    }

    /** Selects the open entry that asks for this item (or carries this id) into selection[0]. */
    public static void select(int item) {
        selection[0] = -1;
        for (int i = 0; i < tasks.size(); i++) {
            if (entry(i)[3] != 2 && (entry(i)[5] == item || entry(i)[0] == item)) {
                selection[0] = i;
                return;
            }
        }
    }

    /**
     * 1 when the bag holds the selected entry's item in its amount (the items are then handed
     * in and the entry completed), 0 when it holds too few, -1 when nothing is selected.
     */
    public static int match(Bag bag, int item) {
        int i = selection[0];
        if (i < 0 || i >= tasks.size() || entry(i)[5] != item) return -1;
        if (!bag.take(item, entry(i)[6])) return 0;
        complete(i);
        return 1;
    }

    /** The number of open entries that ask for items. */
    public static int getItemTotal() {
        int n = 0;
        for (int i = 0; i < tasks.size(); i++) {
            if (entry(i)[3] != 2 && entry(i)[1] == 1) n++;
        }
        return n;
    }

    /** The type of the open entry asking for the item, as a byte; -1 when none does. */
    public static byte getItemKind(int item) {
        for (int i = 0; i < tasks.size(); i++) {
            if (entry(i)[3] != 2 && entry(i)[5] == item) return (byte) entry(i)[1];
        }
        return -1;
    }

    /**
     * The open defeat entry for an enemy class, counting this defeat; the index is returned on the
     * defeat that reaches the amount, -1 otherwise and when there is no such entry. The label it
     * plays completes the entry.
     */
    public static int findSlot(int enemyClass) {
        for (int i = 0; i < tasks.size(); i++) {
            int[] e = entry(i);
            if (e[3] == 0 && e[1] == 0 && e[4] == enemyClass) {
                e[7]++;
                return e[7] == e[6] ? i : -1;
            }
        }
        return -1;
    }

    /** The script label of the entry, played when it is reached. */
    public static String getScriptLabel(int i) {
        return i >= 0 && i < tasks.size() ? text(i, 7) : null;
    }

    /** The message label of the entry, played when it is finished. */
    public static String getMessage(int i) {
        return i >= 0 && i < tasks.size() ? text(i, 8) : null;
    }

    /** Counts a dropped item for the open hand-in entries that ask for it. */
    public static void collect(int item) {
        for (int i = 0; i < tasks.size(); i++) {
            if (entry(i)[3] != 2 && entry(i)[5] == item) entry(i)[7]++;
        }
    }

    // ── Places ─────────────────────────────────

    /** The place entry the last step stood on, -1 for none. */
    static int standing = -1;

    /**
     * The index of the place entry at this stage, kind and tile when the step arrives on it, or
     * -1: further steps on the same tile find nothing, so the player can walk off it.
     */
    public static int findEntry(int stage, int kind, int col, int row) {
        Vector placeRows = table("place");
        int found = -1;
        for (int k = 0; k < placeRows.size() && found < 0; k++) {
            String[] r = (String[]) placeRows.elementAt(k);
            if (num(r, 1) == stage && num(r, 2) == kind && num(r, 3) == col && num(r, 4) == row) found = k;
        }
        int arrived = found == standing ? -1 : found;
        standing = found;
        return arrived;
    }

    public static String getPlaceMessage(int i) {
        return ((String[]) table("place").elementAt(i))[5];
    }

    // ── Saving ─────────────────────────────────

    /** Writes the log into record store "log" + slot, replacing what was there. */
    public static void save(int slot) throws Exception {
        try {
            RecordStore.deleteRecordStore("log" + slot);
        } catch (Exception e) {
        }
        RecordStore store = RecordStore.openRecordStore("log" + slot, true);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(tasks.size());
        for (int i = 0; i < tasks.size(); i++) {
            for (int f = 0; f < 9; f++) out.writeInt(entry(i)[f]);
        }
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** Empties the log for a new game. */
    public static void reset() {
        tasks.removeAllElements();
        grants.removeAllElements();
        selection[0] = -1;
        standing = -1;
    }

    /** Reads the log back; a missing store leaves an empty log. */
    public static void load(int slot) {
        tasks.removeAllElements();
        table("mission");
        try {
            RecordStore store = RecordStore.openRecordStore("log" + slot, false);
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int[] e = new int[9];
                for (int f = 0; f < 9; f++) e[f] = in.readInt();
                tasks.addElement(e);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            tasks.removeAllElements();
        }
    }
}
