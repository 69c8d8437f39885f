package engine.core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.assets.GameData;
import engine.world.Camera;

/**
 * A set of entities addressed by index: position in map pixels, kind, current action and the
 * action queued after it, facing, done flag, per-entity parameters, and the per-step movement
 * and boxes that the action table gives for each kind and action.
 * <p>
 * The action table is the text resource /actions.txt, one record a line:
 * {@code kind action frames dx dy ox oy w h hx hy hw hh}. Action -1 is the kind's default for
 * actions it does not list. dx is the step for an entity facing right; facing left negates it.
 */
public class Entity {
    /** Per-index data; grows when spawn runs out of room. */
    int count;
    /** The index the last spawn filled. */
    protected int last;
    int[] xs = new int[0];
    int[] ys = new int[0];
    short[] kinds = new short[0];
    short[] ids = new short[0];
    int[] actions = new int[0];
    int[] queued = new int[0];
    int[] frames = new int[0];
    boolean[] facings = new boolean[0];
    boolean[] done = new boolean[0];
    boolean[] enabled = new boolean[0];
    boolean[] visible = new boolean[0];
    byte[] params = new byte[0];
    byte[] variants = new byte[0];
    int[] tileXs = new int[0];
    int[] tileYs = new int[0];
    byte[] stepX = new byte[0];
    byte[] stepY = new byte[0];
    /** While true an action with nothing queued starts over; otherwise it holds its last frame. */
    boolean looping;
    /** Placeholder art drawn for every entity of the set, clipped to its body box. */
    public Image sprite;

    static int[][] table;

    public Entity(boolean looping) {
        this.looping = looping;
        grow(8);
    }

    /** The record for kind and action, the kind's default (-1), or null. */
    static int[] record(int kind, int action) {
        if (table == null) table = loadTable("/actions.txt");
        int[] fallback = null;
        for (int k = 0; k < table.length; k++) {
            if (table[k][0] != kind) continue;
            if (table[k][1] == action) return table[k];
            if (table[k][1] == -1) fallback = table[k];
        }
        return fallback;
    }

    /** Reads whitespace-separated integer records, one a line; lines starting with // are skipped. */
    public static int[][] loadTable(String path) {
        String[] lines = GameData.readLines(path);
        int[][] rows = new int[lines.length][];
        for (int k = 0; k < lines.length; k++) {
            Vector values = new Vector();
            String line = lines[k];
            int start = 0;
            while (start < line.length()) {
                while (start < line.length() && line.charAt(start) <= ' ') start++;
                int end = start;
                while (end < line.length() && line.charAt(end) > ' ') end++;
                if (end > start) values.addElement(new Integer(Integer.parseInt(line.substring(start, end))));
                start = end;
            }
            rows[k] = new int[values.size()];
            for (int v = 0; v < rows[k].length; v++) rows[k][v] = ((Integer) values.elementAt(v)).intValue();
        }
        return rows;
    }

    int field(int i, int column) {
        int[] r = record(kinds[i], actions[i]);
        return r == null || column >= r.length ? 0 : r[column];
    }

    /** Sets this step's movement from the current action and facing. */
    protected void prepare(int i) {
        int dx = field(i, 3);
        stepX[i] = (byte) (facings[i] ? -dx : dx);
        stepY[i] = (byte) field(i, 4);
    }

    /**
     * Adds an entity, reusing the slot of a finished one that was itself spawned (index 0 is never
     * reused). The arguments are position, kind, two unused bytes, facing, an unused name, the
     * per-entity parameter and variant, the starting action and the id indexOf looks up.
     */
    public void spawn(int x, int y, short kind, byte unusedA, byte unusedB, boolean facing, String name, byte param, byte variant, byte action, short id) {
        int slot = count;
        for (int k = 1; k < count; k++) {
            if (done[k] && ids[k] < 0) {
                slot = k;
                break;
            }
        }
        if (slot == count) {
            if (count == xs.length) grow(count * 2 + 8);
            count++;
        }
        last = slot;
        xs[slot] = x;
        ys[slot] = y;
        kinds[slot] = kind;
        ids[slot] = id;
        facings[slot] = facing;
        params[slot] = param;
        variants[slot] = variant;
        tileXs[slot] = x / Offsets.TILE;
        tileYs[slot] = y / Offsets.TILE;
        done[slot] = false;
        enabled[slot] = false;
        visible[slot] = true;
        setAction(slot, action, 0);
    }

    void grow(int size) {
        xs = copy(xs, size);
        ys = copy(ys, size);
        actions = copy(actions, size);
        queued = copy(queued, size);
        frames = copy(frames, size);
        tileXs = copy(tileXs, size);
        tileYs = copy(tileYs, size);
        kinds = copy(kinds, size);
        ids = copy(ids, size);
        facings = copy(facings, size);
        done = copy(done, size);
        enabled = copy(enabled, size);
        visible = copy(visible, size);
        params = copy(params, size);
        variants = copy(variants, size);
        stepX = copy(stepX, size);
        stepY = copy(stepY, size);
    }

    static int[] copy(int[] a, int size) {
        int[] r = new int[size];
        System.arraycopy(a, 0, r, 0, a.length);
        return r;
    }

    static short[] copy(short[] a, int size) {
        short[] r = new short[size];
        System.arraycopy(a, 0, r, 0, a.length);
        return r;
    }

    static byte[] copy(byte[] a, int size) {
        byte[] r = new byte[size];
        System.arraycopy(a, 0, r, 0, a.length);
        return r;
    }

    static boolean[] copy(boolean[] a, int size) {
        boolean[] r = new boolean[size];
        System.arraycopy(a, 0, r, 0, a.length);
        return r;
    }

    /** Empties the set; every index then reads as done. */
    public void clear() {
        count = 0;
    }

    public int getEntityCount() {
        return count;
    }

    /** The index carrying the id, or -1. */
    public int indexOf(short id) {
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) return i;
        }
        return -1;
    }

    public int getX(int i) {
        return xs[i];
    }

    public int getY(int i) {
        return ys[i];
    }

    public void setPosition(int i, int x, int y) {
        xs[i] = x;
        ys[i] = y;
    }

    /** Moves at once, outside the frame advance. */
    public void move(int i, byte dx, byte dy) {
        xs[i] += dx;
        ys[i] += dy;
    }

    public int getType(int i) {
        return kinds[i];
    }

    /** The current action. */
    public int getAction(int i) {
        return actions[i];
    }

    /** Starts an action at the given frame and drops any queued one. */
    public void setAction(int i, int action, int frame) {
        actions[i] = action;
        frames[i] = frame;
        queued[i] = -1;
        prepare(i);
    }

    /** Queues the action that starts when the current one ends. */
    public void setNextAction(int i, byte action) {
        queued[i] = action;
    }

    /** true faces left, toward lower x. */
    public void setFacing(int i, boolean left) {
        facings[i] = left;
        prepare(i);
    }

    public boolean isFacing(int i) {
        return facings[i];
    }

    /** true marks the entity finished: out of play and not drawn. Index -1 stands for none. */
    public void setDone(int i, boolean finished) {
        if (i >= 0) done[i] = finished;
    }

    public boolean isDone(int i) {
        return i >= count || done[i];
    }

    public void setEnabled(int i, boolean on) {
        enabled[i] = on;
    }

    public boolean isEnabled(int i) {
        return enabled[i];
    }

    public void setVisible(int i, boolean on) {
        visible[i] = on;
    }

    /** True while the entity's body box overlaps the viewport. */
    public boolean canAct(int i) {
        int x = getX(i) + getOffsetX(i) - Camera.getX();
        int y = getY(i) + getOffsetY(i) - Camera.getY();
        return x + getW(i) >= 0 && y + getH(i) >= 0 && x <= Camera.screenW && y <= Camera.screenH;
    }

    /** Body box: offset from the position, mirrored when facing left. */
    public int getOffsetX(int i) {
        return facings[i] ? -(field(i, 5) + field(i, 7)) : field(i, 5);
    }

    public int getOffsetY(int i) {
        return field(i, 6);
    }

    public byte getW(int i) {
        return (byte) field(i, 7);
    }

    public byte getH(int i) {
        return (byte) field(i, 8);
    }

    /** Attack box of the current action; 0x0 when it has none. */
    public int getHitOffsetX(int i) {
        return facings[i] ? -(field(i, 9) + field(i, 11)) : field(i, 9);
    }

    public int getHitOffsetY(int i) {
        return field(i, 10);
    }

    public int getHitW(int i) {
        return field(i, 11);
    }

    public int getHitH(int i) {
        return field(i, 12);
    }

    /** This step's movement, applied by refreshCell. */
    public int getStepX(int i) {
        return stepX[i];
    }

    public int getStepY(int i) {
        return stepY[i];
    }

    /** Replaces this step's movement. */
    public void setStep(int i, byte dx, byte dy) {
        stepX[i] = dx;
        stepY[i] = dy;
    }

    /** The per-entity parameter: class id of an enemy, item id of a pickup, code of a hint. */
    public int getClassId(int i) {
        return params[i];
    }

    public int getItemId(int i) {
        return params[i];
    }

    public int getVariant(int i) {
        return variants[i];
    }

    /** The tile the entity was placed on. */
    public int getTileX(int i) {
        return tileXs[i];
    }

    public int getTileY(int i) {
        return tileYs[i];
    }

    /**
     * The frame advance: applies this step's movement and moves to the next frame. When the
     * action's last frame has passed, onEvent runs while the action is still current, then the
     * queued action starts, or the action starts over.
     */
    public void refreshCell(int i) {
        xs[i] += stepX[i];
        ys[i] += stepY[i];
        frames[i]++;
        int length = field(i, 2);
        if (frames[i] >= (length < 1 ? 1 : length)) {
            int action = actions[i];
            onEvent(i);
            if (actions[i] == action) {
                if (queued[i] != -1) setAction(i, queued[i], 0);
                else frames[i] = looping ? 0 : frames[i] - 1;
            }
        }
        prepare(i);
    }

    /** Called when index i finishes its action; the base set leaves it alone, subclasses react by kind. */
    public void onEvent(int i) {
    }

    /** Draws every live, visible entity as its placeholder art at its body box on screen. */
    public void paint(Graphics g) {
        for (int i = 0; i < count; i++) {
            if (done[i] || !visible[i]) continue;
            int x = getX(i) + getOffsetX(i) - Camera.getX();
            int y = getY(i) + getOffsetY(i) - Camera.getY();
            g.setClip(x, y, getW(i), getH(i));
            if (sprite != null) g.drawImage(sprite, x, y, 0);
            else g.fillRect(x, y, getW(i), getH(i));
        }
        g.setClip(0, 0, Camera.screenW, Camera.screenH);
    }
}
