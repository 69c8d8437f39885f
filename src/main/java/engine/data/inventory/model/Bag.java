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
        int k = ids.indexOf(new Integer(id));
        if (k < 0) {
            ids.addElement(new Integer(id));
            counts.addElement(new Integer(count));
        } else {
            counts.setElementAt(new Integer(countOf(id) + count), k);
        }
    }

    /** The id of the k-th item held. */
    public int idAt(int k) {
        return ((Integer) ids.elementAt(k)).intValue();
    }

    public int countOf(int id) {
        int k = ids.indexOf(new Integer(id));
        return k < 0 ? 0 : ((Integer) counts.elementAt(k)).intValue();
    }

    /** Removes count of the item when that many are held; false and no change otherwise. */
    public boolean take(int id, int count) {
        int held = countOf(id);
        if (held < count) return false;
        int k = ids.indexOf(new Integer(id));
        if (held == count) {
            ids.removeElementAt(k);
            counts.removeElementAt(k);
        } else {
            counts.setElementAt(new Integer(held - count), k);
        }
        return true;
    }
}
