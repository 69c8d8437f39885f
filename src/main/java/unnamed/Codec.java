package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Byte buffer for saved records, written little-endian (low byte first), and the record store
 * "save" that holds the records by id.
 */
public class Codec {
    static byte[] buffer = new byte[0];
    static int length;

    public static void clear() {
        length = 0;
    }

    public static void allocate(int size) {
        buffer = new byte[size];
        length = 0;
    }

    /** Grows the buffer when a write passes the allocated size. */
    static void put(int b) {
        if (length == buffer.length) {
            byte[] bigger = new byte[buffer.length * 2 + 16];
            System.arraycopy(buffer, 0, bigger, 0, length);
            buffer = bigger;
        }
        buffer[length++] = (byte) b;
    }

    public static void writeByte(int value) {
        put(value);
    }

    public static void writeShort(int value) {
        put(value);
        put(value >> 8);
    }

    public static void writeInt(int value) {
        put(value);
        put(value >> 8);
        put(value >> 16);
        put(value >> 24);
    }

    /** The bytes written since clear. */
    public static byte[] getBuffer() {
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        return data;
    }

    /** Stores data as record id, adding empty records before it as needed. Errors are printed. */
    public static void saveRecord(byte[] data, byte id) {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            while (store.getNextRecordID() <= id) store.addRecord(new byte[0], 0, 0);
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("saveRecord " + id + " Error:" + e.toString());
        }
    }

    /**
     * At least size bytes: the stored record, padded with -1. A missing or empty record reads as
     * all -1.
     */
    public static byte[] loadRecord(byte id, int size) {
        byte[] stored = new byte[0];
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (id < store.getNextRecordID()) {
                byte[] record = store.getRecord(id);
                if (record != null) stored = record;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("loadRecord " + id + " Error:" + e.toString());
        }
        byte[] data = new byte[Math.max(size, stored.length)];
        for (int k = 0; k < data.length; k++) data[k] = k < stored.length ? stored[k] : (byte) -1;
        return data;
    }

    /** Bytes in stream order, low byte first. */
    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        return b0 & 0xff | (b1 & 0xff) << 8 | (b2 & 0xff) << 16 | (b3 & 0xff) << 24;
    }

    public static short toShort(byte b0, byte b1) {
        return (short) (b0 & 0xff | (b1 & 0xff) << 8);
    }
}
