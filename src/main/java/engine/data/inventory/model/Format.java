package engine.data.inventory.model;

import engine.core.Entity;

/**
 * Item definitions from /items.txt: one line an item, its id followed by its flags. Flag 0 is
 * the item's class (5 marks items that come in pairs).
 */
public class Format {
    static int[][] items;

    /** The flag of an item; 0 for an unknown item or flag. */
    public static int getFlag(int id, int flag) {
        if (items == null) items = Entity.loadTable("/items.txt");
        for (int k = 0; k < items.length; k++) {
            if (items[k][0] == id) return flag + 1 < items[k].length ? items[k][flag + 1] : 0;
        }
        return 0;
    }
}
