package engine.data.inventory.model;

import java.util.Vector;

/**
 * The player's items: item ids with their counts, and the gold shared by every bag.
 */
public class Bag {
    public static int gold;
    Vector ids = new Vector();
    Vector counts = new Vector();

    /** The number of different items held. */
    public int size() {
        return ids.size();
    }

    public void addItem(int id, int count) {
        int index = ids.indexOf(new Integer(id));
        if (index < 0) {
            ids.addElement(new Integer(id));
            counts.addElement(new Integer(count));
        } else {
            counts.setElementAt(new Integer(countOf(id) + count), index);
        }
    }

    /** The id of the item held at index. */
    public int idAt(int index) {
        return ((Integer) ids.elementAt(index)).intValue();
    }

    public int countOf(int id) {
        int index = ids.indexOf(new Integer(id));
        return index < 0 ? 0 : ((Integer) counts.elementAt(index)).intValue();
    }

    /** Removes count of the item when that many are held; false and no change otherwise. */
    public boolean take(int id, int count) {
        int held = countOf(id);
        if (held < count) return false;
        int index = ids.indexOf(new Integer(id));
        if (held == count) {
            ids.removeElementAt(index);
            counts.removeElementAt(index);
        } else {
            counts.setElementAt(new Integer(held - count), index);
        }
        return true;
    }
}
