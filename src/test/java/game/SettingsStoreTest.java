package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class SettingsStoreTest {

    /**
     * This has to run before any RecordStore call in the tests.
     */
    @BeforeClass
    public static void emulator() {
        // RecordStore asks MIDletBridge's MicroEmulator for its RecordStoreManager; a Common
        // registers itself there when built.
        new Common(null).setRecordStoreManager(new MemoryRecordStoreManager());
    }

    /** A saved key reads back after reopening; saving a known key again rewrites its record. */
    @Test
    public void putThenOpenReadsTheRecordBack() throws Exception {
        SettingsStore store = new SettingsStore();
        store.open("highScore");
        store.put("point0", "123");
        store.close();
        store = new SettingsStore();
        store.open("highScore");
        // getInt is static and reads the store opened last.
        assertEquals(123, SettingsStore.getInt("point0", 0));
        RecordStore records = RecordStore.openRecordStore("highScore", false);
        // The first record has id 1 and holds "store:key:value".
        assertEquals("highScore:point0:123", new String(records.getRecord(1)));

        store.put("point0", "456");
        store.close();
        new SettingsStore().open("highScore");
        assertEquals("456", SettingsStore.get("point0"));
        // Saving a known key again rewrites its record instead of adding a second one.
        assertEquals(1, records.getNumRecords());
    }
}
