/*
 * Saves and restores parts of the game, each in a record store of its own that holds one record.
 * write replaces a store's contents and read returns its record 1 as a data stream. The bag is
 * stored as gold, then the item count, then an id and count per item. The hotkeys are stored as
 * one int per slot, and the position as the player's x then y. A store that cannot be opened makes
 * read throw before any field is assigned, and each caller swallows the exception.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import engine.data.inventory.model.Bag;

/**
 * The save records besides record 1, each a record store of its own: the bag ("bag" + slot),
 * the hotkeys ("keys" + slot) and the player's position under a given name. Loading a missing
 * store changes nothing.
 */
public class Storage {
    GameCanvas game;

    public Storage(GameCanvas game) {
        this.game = game;
    }

    /**
     * Deleting first leaves the new store holding only this record, so read's getRecord(1) finds
     * it. The delete fails quietly when the store does not exist yet.
     */
    static void write(String name, byte[] data) {
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save " + name + " Error:" + e.toString());
        }
    }

    static DataInputStream read(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // Record ids start at 1, and write leaves exactly one record per store.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The bag's items and the gold. */
    public void saveData(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(Bag.gold);
            // The count goes before the pairs so loadData knows how many pairs to read.
            out.writeInt(game.board.size());
            for (int k = 0; k < game.board.size(); k++) {
                out.writeInt(game.board.idAt(k));
                out.writeInt(game.board.countOf(game.board.idAt(k)));
            }
            write("bag" + slot, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public void loadData(int slot) {
        try {
            DataInputStream in = read("bag" + slot);
            Bag.gold = in.readInt();
            // A fresh Bag replaces the board, so only the stored items remain. Each pair is read
            // as id then count, matching saveData's order.
            game.board = new Bag();
            for (int n = in.readInt(); n > 0; n--) game.board.addItem(in.readInt(), in.readInt());
        } catch (Exception e) {
        }
    }

    /** The hotkey slots. */
    public void saveExtras(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Slots are written in index order and loadExtras reads them back in the same order.
            for (int k = 0; k < game.slots.length; k++) out.writeInt(game.slots[k]);
            write("keys" + slot, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public void loadExtras(int slot) {
        try {
            DataInputStream in = read("keys" + slot);
            for (int k = 0; k < game.slots.length; k++) game.slots[k] = in.readInt();
        } catch (Exception e) {
        }
    }

    /** The player's position. */
    public void save(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(game.unit.getX(0));
            out.writeInt(game.unit.getY(0));
            write(name, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public void load(String name) {
        try {
            DataInputStream in = read(name);
            // The position goes into savedX and savedY; the player entity itself is not moved
            // here.
            game.savedX = in.readInt();
            game.savedY = in.readInt();
        } catch (Exception e) {
        }
    }
}
