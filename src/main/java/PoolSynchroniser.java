/*
 * Runs a full pool sync with the server on its own thread and reports the outcome to a
 * PoolSyncListener. run fetches the pool list, then wipes the local pools store and every member,
 * currency and last-currency store. It then writes one "name§currency" record per pool and
 * refetches each pool's members and currencies through Pool. Finally it reloads Pool's cache and
 * restores the previously current pool by name, falling back to the first pool. The status screen
 * is updated as each stage begins.
 */
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class PoolSynchroniser implements Runnable {
    /**
     * Bound to this runnable at construction; start can be called only once, since a Java Thread
     * cannot be restarted.
     */
    private Thread thread = new Thread(this);
    private ScredAPIConnection apiConnection;
    private StatusScreen statusScreen;
    private PoolSyncListener syncListener;

    public PoolSynchroniser(ScredAPIConnection apiConnection,
                            StatusScreen statusScreen,
                            PoolSyncListener syncListener) {
        this.apiConnection = apiConnection;
        this.statusScreen = statusScreen;
        this.syncListener = syncListener;
    }

    public void start() {
        thread.start();
    }

    /**
     * Issues a update message to the server to obtain all the user's pools
     * (names and default currencies) followed by a pool detail call to each of
     * the servers returned pools.
     */
    public void run() {
        try {
	    statusScreen.setStatus("Getting pools ...");
            String poolData = apiConnection.sendMsg("pools");

            Debug.println("poolData: " + poolData);
            YamlObject[] topYaml = new YamlParser(poolData).parse();

            int poolCount = topYaml.length;
            Debug.println("Amount of pools: " + poolCount);

            try {
                RecordStore.deleteRecordStore("pools");
            } catch (RecordStoreNotFoundException rsnfe) {
                // Ignore
            }
            // Every store on the device is listed and filtered by prefix, which also removes the
            // data of pools that no longer exist on the server.
            String[] recStoreNames = RecordStore.listRecordStores();

            for (int i = 0; i < recStoreNames.length; i++) {
                try {
                    if (recStoreNames[i].startsWith("pm-")) {
                        Debug.println("Delete member pool: " + recStoreNames[i]);
                        RecordStore.deleteRecordStore(recStoreNames[i]);
                    } else if (recStoreNames[i].startsWith("pc-")) {
                        RecordStore.deleteRecordStore(recStoreNames[i]);
                    } else if (recStoreNames[i].startsWith("lc-")) {
                        RecordStore.deleteRecordStore(recStoreNames[i]);
                    }
                } catch (RecordStoreNotFoundException rsnfe) {
                    // A store that was listed a moment ago but is missing on deletion becomes a
                    // ScredException, ending the sync through the listener.
                    throw new ScredException("Pool related RecordStore '" +
                                             recStoreNames[i] + "' does not " +
                                             "exist on deletion after " +
                                             "listing. This is a fatal " +
                                             "condition, please report.");
                }
            }

            // Opened once the clean-up is done, so the try below always closes it.
            RecordStore rs = RecordStore.openRecordStore("pools", true);
            try {
                // Index into topYaml of the pool to make current; it stays 0, the first pool, when
                // the old current pool is not in the new list.
                int currentPool = 0;
                Pool oldCurrentPool = null;
                if (Pool.currentPoolIsSet(apiConnection)) {
                    // Runs before refreshPools replaces the pool map, so the lookup goes through
                    // the pools loaded before this sync.
                    oldCurrentPool = Pool.getCurrentPool(apiConnection);
                }

                statusScreen.setStatus("Getting pool data ...");
                for (int i = 0; i < topYaml.length; i++) {
                    String poolName = topYaml[i].getField("name");
                    statusScreen.setStatus("Getting pool data ... " + poolName);
                    Debug.println("Handling pool " + poolName);

                    // Matching by name keeps the user's current pool across the sync even when its
                    // position in the list changes.
                    if ((oldCurrentPool!=null) &&
                        (poolName.equals(oldCurrentPool.getName()))) {
                        currentPool = i;
                    }

                    // Same "name§symbol" layout that Pool.getPools splits to set each pool's
                    // default currency.
                    byte[] msg = (poolName + "§" +
                                  topYaml[i].getField("currency")).getBytes();

                    rs.addRecord(msg, 0, msg.length);
                    Pool.syncPoolMembers(apiConnection, poolName);
                    Pool.syncPoolCurrencies(apiConnection, poolName);
                }

                // Rebuilds every Pool from the newly written stores; the current pool is set
                // afterwards so that it names a pool in the new map.
                Pool.refreshPools();
                if (topYaml.length > 0) {
                    // With an empty pool list, the old current-pool record is left as it was.
                    Pool.setCurrentPool(Pool.getPoolByName(topYaml[currentPool].getField("name")));
                }
                syncListener.poolSyncComplete();
            } finally {
                rs.closeRecordStore();
            }
        } catch (IOException ioe) {
            syncListener.poolSyncException(ioe);
        } catch (ScredException ie) {
            syncListener.poolSyncException(ie);
        } catch (RecordStoreException rse) {
            syncListener.poolSyncException(rse);
        } catch (YamlException ye) {
            syncListener.poolSyncException(ye);
        }
    }

}
