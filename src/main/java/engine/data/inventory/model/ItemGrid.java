package engine.data.inventory.model;

import engine.core.Entity;

/**
 * A shop or equipment list read from a table resource: one line an entry, item id then price.
 * load picks the rows shown.
 */
public class ItemGrid {
    int[][] rows;
    /** The rows shown, as loaded by load. */
    public int[][] shown = new int[0][];
    public int cursor;

    /** Throws when the resource is missing or empty. */
    public ItemGrid(String path) throws Exception {
        rows = Entity.loadTable(path);
        if (rows.length == 0) throw new Exception("empty " + path);
    }

    /**
     * Shows count rows from the 1-based row first; keepCursor false moves the cursor to the top.
     */
    public void load(int first, int count, boolean keepCursor) {
        int from = Math.max(0, first - 1);
        int n = Math.max(0, Math.min(count, rows.length - from));
        shown = new int[n][];
        System.arraycopy(rows, from, shown, 0, n);
        if (!keepCursor || cursor >= n) cursor = 0;
    }
}
