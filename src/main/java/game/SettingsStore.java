/*
 * Caches key and value strings from a record store in a static table. Each record holds
 * "name:key:value". open loads every record into values, and put updates the cache and then
 * rewrites or adds the matching record. The static get and getInt read only the cache. open must
 * come before put, and close releases the store and drops the cache.
 */
package game;

import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SettingsStore {
    
    private String storeName;
    private boolean opened = false;
    /**
     * Static, and replaced by every constructor call, so all instances share the latest table and
     * the static readers see it.
     */
    private static Hashtable values;
    private RecordStore store;

    public SettingsStore() {
        values = new Hashtable();
    }
    
    public final void open(String name) throws RecordStoreException {
        // A second open is ignored, even with a different name.
        if(opened)
            return;
        
        this.storeName = name;
        this.store = RecordStore.openRecordStore(this.storeName, true);
        opened = true;
              
        RecordEnumeration enumRecords = this.store.enumerateRecords(null, null, false);

        while (enumRecords.hasNextElement()) { 
            int recordId = enumRecords.nextRecordId();
            byte[] buf = this.store.getRecord(recordId);
            String record = new String(buf);
            // The key runs between the first two colons and the value is everything after the
            // second one, so values may hold colons but keys may not. For example, "cfg:vol:3"
            // loads key "vol" with value "3". firstColon > 0 requires a non-empty name before the
            // key.
            int firstColon = record.indexOf(":"); 
            int secondColon = record.indexOf(":", firstColon + 1); 
            if (firstColon > 0 && secondColon > firstColon) { 
                String key = record.substring(firstColon + 1, secondColon); 
                String value = record.substring(secondColon + 1, record.length()); 
                values.put(key, value);
            } else { 
                // A malformed record stops loading with an exception. opened is already true at
                // that point, so a later open returns at once.
                throw new RecordStoreNotFoundException("Error record item:"+record.getClass()); 
            }
        }
        
    }
    

    public final void close() {
        if (opened) {
            try {
                this.store.closeRecordStore();
                this.store = null;
                opened = false;
                
                if (values != null)
                    values.clear();
                
                // After close, values is null, so get returns null through its catch, and getInt
                // returns 0 instead of def.
                values = null;
                System.gc();
            } catch (Exception e) { 
                e.printStackTrace(); 
            }
        }
    }
    

    public final void put(String key, String value) throws RecordStoreException { 
        // Whether a record exists is decided from the cache alone, so the cache must mirror the
        // store as open loaded it.
        if(values.containsKey(key)) {
            values.put(key, value);
            RecordEnumeration enumRecords = store.enumerateRecords(null, null, false); 
  
            while (enumRecords.hasNextElement()) { 
                int recordId = enumRecords.nextRecordId(); 
                byte[] buf = store.getRecord(recordId); 
                String record = new String(buf); 
  
                int firstColon = record.indexOf(":"); 
                int secondColon = record.indexOf(":", firstColon + 1); 
                if (firstColon > 0 && secondColon > firstColon) { 
                    String recordKey = record.substring(firstColon + 1, secondColon);  
                    // Only the first record with this key is rewritten, and it keeps its record
                    // id.
                    if (key.equals(recordKey)) {
                        String data = storeName + ":" + key + ":" + value; 
                        byte[] bytes = data.getBytes(); 
                        store.setRecord(recordId, bytes, 0, bytes.length);
                        break;
                    } 
                } else { 
                    throw new RecordStoreNotFoundException("Error record item:" + record.getClass()); 
                }
            }    
        } else {
            // A new key appends a record prefixed with the current store name.
            String data = storeName + ":" + key + ":" + value;
            store.addRecord(data.getBytes(), 0, data.getBytes().length);
            values.put(key, value);
        }
    }
 
    public static String get(String key){ 
        try { 
            return (String)values.get(key);
        } catch (Exception e) { 
            e.printStackTrace();
        } 
      return null; 
    }

    /**
     * A missing key yields def; a non-numeric value yields 0.
     */
    public static int getInt(String key, int def) {
        int val = 0;

        try {
            if((String)values.get(key) == null) {
                val = def;
            } else {
                val = Integer.parseInt((String)values.get(key));
            }
        } catch(Exception e) {
            // Any failure, including a null table after close, gives 0.
            val = 0;
        }

        return val;
    }

}
