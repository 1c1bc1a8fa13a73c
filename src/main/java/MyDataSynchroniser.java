import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * This <code>MyDataSynchroniser</code> is an object that communicates with
 * the Scred server. In a separate thread it pulls all currencies, the profile
 * (default currency) and the pools with their members and currencies into
 * local record stores, and restores the current pool.
 * <p/>
 * Completion or failure is reported to the given synchronisation listener.
 */

public class MyDataSynchroniser implements Runnable {

    private ScredAPIConnection apiConnection;
    private StatusScreen statusScreen;
    private MyDataSyncListener syncListener;
    private Thread thread;

    /**
     * Set up the synchroniser.
     *
     * @param apiConnection the API connection to use to communicate with the
     *                      Scred server
     * @param statusScreen  a status screen to update with messege during
     *                      synchronisation
     * @param syncListener  a synchronisation listener, listening for
     *                      completion of synchroniser
     */
    public MyDataSynchroniser(ScredAPIConnection apiConnection,
                              StatusScreen statusScreen,
                              MyDataSyncListener syncListener) {
        // The thread is made once here, so start() can only be called once; a second
        // Thread.start() throws.
        thread = new Thread(this);
        this.apiConnection = apiConnection;
        this.statusScreen = statusScreen;
        this.syncListener = syncListener;
    }

    public void start() {
        thread.start();
    }

    private void getCurrencies() throws ScredException, IOException,
        YamlException {
        //clean data store for subsequent writing
        try {
            // The old store is dropped before the server is asked, so a failed fetch leaves the
            // store empty or partly written.
            RecordStore.deleteRecordStore("currencies");
        } catch (RecordStoreNotFoundException e) {
            //ignore if store did not exist; it means data was cleaned
        } catch (RecordStoreException e) {
            //serious problem: bundle in Scred exception...
            throw new ScredException("Error handling currency storage: " + e);
        }

        //create/open the store for writing
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("currencies", true);
        } catch (RecordStoreException e) {
            //serious problem: bundle in Scred exception...
            throw new ScredException("Error handling currency storage: " + e);
        }

        try {
            // IOException and YamlException pass straight up to run(); the finally block still
            // closes the store.
            String currencyData = apiConnection.sendMsg("currencies_all");
            Debug.println("currencyData: " + currencyData);
            YamlParser yamlParser = new YamlParser(currencyData);
            YamlObject[] yamlObjects = yamlParser.parse();
            Debug.println("Total number of currencies: " +
                yamlObjects.length);
            //save them as yaml records in the record store
            for (int i = 0; i < yamlObjects.length; i++) {
                byte[] data = new Currency(yamlObjects[i]).
                    getStorageSerialisation().getBytes();
                rs.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            //serious problem: bundle in Scred exception...
            throw new ScredException("Error writing currency data: " + e);
        } finally {
            try {
                // A failure on close is dropped, so it cannot replace an exception already being
                // thrown.
                rs.closeRecordStore();
            } catch(RecordStoreException e) {
            }
        }
    }

    private void getProfile() throws ScredException, IOException,
                                     YamlException {
        String profileData = apiConnection.sendMsg("profile");
        Debug.println("Profile data: " + profileData);
        YamlParser yamlParser = new YamlParser(profileData);
        YamlObject[] yamlObjects = yamlParser.parse();
        // Only the first parsed object is read. run() calls this after the currencies are stored.
        Preferences.setDefaultCurrency(Currency.
            getBySymbol(yamlObjects[0].getField("currency")));
    }

    public void run() {
        try {
            statusScreen.setStatus("Getting currencies ...");

            getCurrencies();

            statusScreen.setStatus("Getting profile ...");

            getProfile();

            statusScreen.setStatus("Getting pools ...");

            // Pools are fetched and parsed before any local pool store is deleted, so a failed
            // fetch leaves the old pool data in place.
            String poolData = apiConnection.sendMsg("pools");
            Debug.println("poolData: " + poolData);
            YamlParser yamlParser = new YamlParser(poolData);
            YamlObject[] poolYamlObjects = yamlParser.parse();
            Debug.println("Amount of pools: " + poolYamlObjects.length);

            //clean pool store
            try {
                RecordStore.deleteRecordStore("pools");
            } catch(RecordStoreNotFoundException e) {
                //ignore
            }

            //clean the pool member, pool currency and "lc-" record stores
            String rsNames[] = RecordStore.listRecordStores();
            for (int i = 0; i < rsNames.length; i++) {
                try {
                    if (rsNames[i].startsWith("pm-")) {
                        Debug.println("Delete member pool: " + rsNames[i]);
                        RecordStore.deleteRecordStore(rsNames[i]);
                    }
                    else if (rsNames[i].startsWith("pc-")) {
                        RecordStore.deleteRecordStore(rsNames[i]);
                    }
                    else if (rsNames[i].startsWith("lc-")) {
                        RecordStore.deleteRecordStore(rsNames[i]);
                    }
               } catch(RecordStoreNotFoundException e) {
                   throw new ScredException("Pool related RecordStore '" + 
                       rsNames[i] + "' does not " +
                       "exist on deletion after listing. " +
                       "This is a fatal condition, please " +
                       "report.");
                }
            }
            
            // Opened once the clean-up is done, so the try below always closes it.
            RecordStore rs = RecordStore.openRecordStore("pools",true);
            try {

                // Index 0 is kept, selecting the first pool, when there was no current pool or
                // none of the fetched pools has its name.
                int currentPoolIndex = 0;
                Pool currentPool = null;
                // The previous current pool is read before it is replaced below. It is matched to
                // the new list by name only.
                if (Pool.currentPoolIsSet(apiConnection)) {
                    try {
                        currentPool = Pool.getCurrentPool(apiConnection);
                    } catch (PoolDoesNotExistException e) {
                        // Not loaded, as when the start failed to read it: the first pool is set.
                    }
                }

                statusScreen.setStatus("Getting pool data ...");
                for (int i = 0; i < poolYamlObjects.length; i++) {
                    String poolName = poolYamlObjects[i].getField("name");
                    statusScreen.setStatus("Getting pool data ... " + poolName);

                    Debug.println("Handling pool " + poolName);

                    if (currentPool != null) {
                        if (poolName.equals(currentPool.getName())) {
                            currentPoolIndex = i;
                        }
                    }

                    // Each record is the pool name and its currency joined by a separator, written
                    // in the server's order.
                    byte[] data = (poolName + "§" +
                        poolYamlObjects[i].getField("currency")).
                        getBytes();
                    rs.addRecord(data, 0, data.length);

                    //NB: ScredAPIConnection can be reused!!!
                    Pool.syncPoolMembers(apiConnection, poolName);
                    Pool.syncPoolCurrencies(apiConnection, poolName);
                }

                Debug.println("Refresh pools");

                // Called only after every pool record and its members and currencies are written.
                Pool.refreshPools();

                //Set first pool as current pool, or possibly previous current pool 
                if (poolYamlObjects.length > 0) {
                    Pool.setCurrentPool(Pool.
                        getPoolByName(poolYamlObjects[currentPoolIndex].
                        getField("name")));
                } else {
                    Pool.unsetCurrentPool();
                }

                // Reported while the pools store is still open; the close follows in finally.
                syncListener.myDataSyncComplete();
            } finally {
                rs.closeRecordStore();
            }

        } catch (IOException e) {
            // Any checked failure from any step goes to the listener, and completion is then not
            // signalled.
            syncListener.myDataSyncException(e);
        } catch (ScredException e) {
            syncListener.myDataSyncException(e);
        } catch (RecordStoreException e) {
            syncListener.myDataSyncException(e);
        } catch (YamlException e) {
            syncListener.myDataSyncException(e);
        }
    }

}
