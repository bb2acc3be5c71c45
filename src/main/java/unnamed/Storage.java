package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * The caller passes only a store name and no data, so createStore makes sure that the store exists.
 */
public final class Storage {

    /**
     * Failures are printed and swallowed.
     */
    public static void createStore(String name) {
        try {
            // Opening with true creates the store if it is missing. Closing it right away leaves
            // no store open.
            RecordStore.openRecordStore(name, true).closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
