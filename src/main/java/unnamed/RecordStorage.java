package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps one record in a named record store; a later save replaces it.
 */
public final class RecordStorage {

    /**
     * Creates the store when missing. Failures are printed and swallowed.
     */
    public static void save(String name, ByteArrayOutputStream data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.toByteArray();
            if (store.getNumRecords() > 0) {
                // In a record store the first added record gets ID 1. Overwriting record 1
                // therefore replaces the record that addRecord created.
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
