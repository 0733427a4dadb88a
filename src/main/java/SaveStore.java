/*
 * Wraps the MIDP record stores for three save slots and the music level; each store keeps a single
 * record with id 1. write and read leave their store open in the store field, so close must follow
 * them. The volume helpers open and close their own store and swallow every failure.
 */
import javax.microedition.rms.RecordStore;

/**
 * Saved games and the music level in the phone's record stores: one store a slot ("save0" to
 * "save2") holding one record, and "volume" holding the level.
 */
public final class SaveStore {

    private RecordStore store;

    /**
     * Overwrites the slot's record.
     */
    public final void write(byte[] bytes, int slot) throws Exception {
        store = RecordStore.openRecordStore("save" + slot, true);
        writeRecord(store, bytes);
    }

    private static final void writeRecord(RecordStore store, byte[] bytes) throws Exception {
        // The first record added to a new store gets id 1, which is why later writes and reads can
        // use that fixed id.
        if (store.getNumRecords() == 0)
            store.addRecord(bytes, 0, bytes.length);
        else
            store.setRecord(1, bytes, 0, bytes.length);
    }

    /**
     * Throws for a slot that was never written.
     */
    public final byte[] read(int slot) throws Exception {
        store = RecordStore.openRecordStore("save" + slot, false);
        return store.getRecord(1);
    }

    public final void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final void saveVolume(int level) {
        try {
            RecordStore volume = RecordStore.openRecordStore("volume", true);
            writeRecord(volume, new byte[] {(byte) level});
            volume.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * 100, the first level, while nothing is saved.
     */
    public static final int loadVolume() {
        try {
            RecordStore volume = RecordStore.openRecordStore("volume", false);
            // The level is kept as one signed byte, so it comes back intact for 0 to 127, which
            // covers 100.
            int level = volume.getRecord(1)[0];
            volume.closeRecordStore();
            return level;
        } catch (Exception e) {
            return 100;
        }
    }
}
