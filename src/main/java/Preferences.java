/*
 * Persists the default currency as its symbol in a record store of its own and reads it back.
 * Setting deletes that store and recreates it with a single record. Reading can therefore fetch
 * record 1 directly, since record IDs in a new store start at 1.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Preferences {

    Currency defaultCurrency;

    public static void setDefaultCurrency(Currency cur) throws ScredException {
        try {
            // Deleting first leaves the fresh store with exactly one record, which gets ID 1.
            RecordStore.deleteRecordStore("pref-defCurrency");
        } catch(RecordStoreNotFoundException e) {
            // That's okay, we'll create it now
        } catch(RecordStoreException e) {
            throw new ScredException("Error updating currency info: " + e);
        }
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("pref-defCurrency", true);
        } catch (RecordStoreException e) {
            throw new ScredException("Error setting your currency: " + e);
        }
        try {
            try {
                // Only the symbol is stored; getDefaultCurrency maps it back with
                // Currency.getBySymbol.
                byte[] data = cur.getSymbol().getBytes();
                store.addRecord(data, 0, data.length);
            } catch (RecordStoreException e) {
                throw new ScredException("Error setting your currency: "
                        + e);
            }
        } finally {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                throw new ScredException("Error setting your currency: "
                        + e);
            }
        }
    }

    /**
     * Returns null when no default has ever been set, because the store does not exist yet.
     */
    public static Currency getDefaultCurrency() throws ScredException {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("pref-defCurrency",
                    false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            throw new ScredException(
                    "Error getting default currency: " + e);
        }
        try {
            try {
                byte[] data = store.getRecord(1);
                String s = new String(data);
                Debug.println("Stored default currency: " + s);
                // The finally below still closes the store after this return.
                return Currency.getBySymbol(s);
            } catch (RecordStoreException e) {
                throw new ScredException(
                        "Error getting your default currency: " + e);
            }
        } finally {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                throw new ScredException(
                        "Error getting default currency: " + e);
            }
        }
    }
}
