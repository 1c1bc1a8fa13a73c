/*
 * Keeps the user's pools in device record stores and rebuilds Pool objects from them. The "pools"
 * store holds one "name§symbol" record per pool. Each pool's members and active currencies live in
 * "pm-<name>" and "pc-<name>" stores, which the sync methods fill from the server when they are
 * missing; its last-used currency lives in "lc-<name>". getPools builds every Pool once and caches
 * the array, and each constructor registers its pool in a static name map, so getPoolByName and
 * getCurrentPool find pools only after getPools has run. The chosen pool's name is kept in the
 * "currentPool" store.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Pool {
    /**
     * Cached result of getPools, valid only while poolsUpToDate is true.
     */
    private static Pool[] pools;
    private static boolean poolsUpToDate = false;
    /**
     * Name-to-Pool map filled by the constructor; refreshPools replaces it, so pools built before
     * a refresh are no longer found by name.
     */
    private static Hashtable poolMap = new Hashtable();
    /**
     * Used by refreshPools, which takes no connection argument; it must be set through
     * setAPIConnection before refreshing.
     */
    private static ScredAPIConnection apiConnection = null;
    private String name;
    /**
     * Filled once by the constructor in the order the members store's comparator gives; getMembers
     * returns this array itself.
     */
    private Person[] members;
    private Currency[] currencies;
    /**
     * Stays null unless the pool's record carried a symbol after the § separator.
     */
    private Currency defaultCurrency;

    public static void setAPIConnection(ScredAPIConnection conn) {
        apiConnection = conn;
    }
    
    /**
     * Retrieve pools locally information, including pool names, members and
     * currencies.
     * <p>
     * Pools are read from the local "pools" record store in the order given
     * by the string record comparator.
     */
    public static Pool[] getPools(ScredAPIConnection apiConnection)
    throws RecordStoreException, ScredException, IOException, YamlException {
        // Later calls return the same array without touching storage until refreshPools clears the
        // flag.
        if (poolsUpToDate) {
            return pools;
        } else {
            RecordStore rs;
            try {
                rs = RecordStore.openRecordStore("pools", false);
            } catch (RecordStoreNotFoundException rsnfe) {
                // A missing store means no sync has written pools yet; this empty result is not
                // cached, so the next call checks storage again.
                return new Pool[0];
            }
            try {
                RecordEnumeration recEnum =
                    rs.enumerateRecords(null, new StringRecordComparator(), false);
                // The array is sized from the record count, so each enumerated record fills one
                // slot.
                pools = new Pool[rs.getNumRecords()];

                int index = 0;
                while (recEnum.hasNextElement()) {
                    int id = recEnum.nextRecordId();
                    String val = new String(rs.getRecord(id));
                    // Example: the record "Flat§EUR" splits into the pool name "Flat" and the
                    // symbol "EUR", which is looked up as the default currency.
                    String[] valArr = Util.split(val, "§");

                    // Building a pool may call the server to fill its member and currency stores
                    // when they do not exist.
                    pools[index] = new Pool(apiConnection, valArr[0]);

                    if (valArr.length > 1) {
                        Currency curr = Currency.getBySymbol(valArr[1]);
                        pools[index].setDefaultCurrency(curr);
                    }
                    index++;
                }
                poolsUpToDate = true;
                return pools;
            } finally {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException rse) {
                    Debug.println("Warning: on closing record store: " + rse);
                }
            }
        }
    }

    public static void refreshPools()
    throws RecordStoreException, ScredException, IOException, YamlException {
        // Both the cache flag and the name map are reset before reloading, so every Pool is
        // rebuilt from the current stores and registered in the fresh map.
        poolsUpToDate = false;
        poolMap = new Hashtable();
        getPools(apiConnection);
    }

    /**
     * Returns the pool named in the "currentPool" store; when that store is missing or empty, it
     * picks the first pool from getPools, records it as current and returns it.
     */
    public static Pool getCurrentPool(ScredAPIConnection apiConnection)
    throws ScredException, IOException, YamlException,
    PoolDoesNotExistException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("currentPool", false);
            Debug.println("Current pool found in store");
            if (rs.getNumRecords() == 0) {
                // Do nothing
            } else {
                int id = rs.enumerateRecords(null, null, false).nextRecordId();
                String name = new String(rs.getRecord(id));
                // The lookup uses only the pool map, so pools must already be loaded through
                // getPools, or PoolDoesNotExistException is thrown.
                return Pool.getPoolByName(name);
            }
        } catch (RecordStoreNotFoundException rse) {
            // Ignore, so we can set a default
        } catch (RecordStoreException ie) {
            throw new ScredException("Problem handling current pool record " +
                                     "store: " + ie);
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException rse) {
                    Debug.println("ERROR closing store: " + rse);
                }
            }
        }

        // Reached only when the current-pool store is missing or has no record.
        try {
            Pool[] allPools = Pool.getPools(apiConnection);
            // With no pools there is nothing to fall back to, so the caller gets a ScredException.
            if (allPools.length == 0) {
                throw new ScredException("No pools available.");
            }
            Pool firstPool = allPools[0];

            Pool.setCurrentPool(firstPool);
            return firstPool;
        } catch (RecordStoreException rse) {
            throw new ScredException("Problem with current pool record: " + rse);
        }
    }

    private static void registerPool(Pool p) {
        String name = p.getName();
        // An existing entry under the same name is kept, so the first pool built for a name stays
        // until the map is replaced.
        if (! poolMap.containsKey(name)) {
            poolMap.put(name, p);
        }
    }

    public static Pool getPoolByName(String name)
    throws PoolDoesNotExistException {
        if (! poolMap.containsKey(name)) {
            throw new PoolDoesNotExistException(name);
        }
        return (Pool)poolMap.get(name);
    }

    /**
     * Reports whether a current-pool record exists, without checking that the stored name matches
     * a loaded pool.
     */
    public static boolean currentPoolIsSet(ScredAPIConnection apiConnection)
    throws RecordStoreException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("currentPool", false);
            if (rs.getNumRecords() == 0) {
                return false;
            } else {
                return true;
            }
        } catch (RecordStoreNotFoundException rse) {
           return false;
        } finally {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
    }

    public static void unsetCurrentPool()
    throws RecordStoreException {
        try {
            // Deleting the whole store makes currentPoolIsSet return false and sends
            // getCurrentPool to its first-pool fallback.
            RecordStore.deleteRecordStore("currentPool");
        } catch (RecordStoreNotFoundException rse) {
            // Ignore
        }
    }

    public static void setCurrentPool(Pool pool)
    throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore("currentPool", true);

        try {
            // toString returns the pool name, which getCurrentPool reads back.
            byte[] msg = pool.toString().getBytes();

            if (rs.getNumRecords() == 0) {
                rs.addRecord(msg, 0, msg.length);
            } else {
                // This store only ever receives one record, added to an empty store, so that
                // record has ID 1 and is overwritten in place.
                rs.setRecord(1, msg, 0, msg.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void syncPoolMembers(ScredAPIConnection apiConnection,
                                       String name)
    throws RecordStoreException, ScredException, IOException, YamlException {
        // The server is asked first, so a failed request leaves the old members store untouched.
        YamlObject[] members =
            apiConnection.sendMsgGetYaml("members/" + name);

        String storeName = "pm-" + name;
        try {
            // Recreating the store drops every old member, so the store holds exactly the server's
            // current list.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException rsnfe) {
            // Ignore
        }
        RecordStore rs = RecordStore.openRecordStore(storeName, true);

        try {
            for (int i = 0; i < members.length; i++) {
                // Each member becomes one record holding its user field.
                String user = members[i].getField("user");
                byte[] data = user.getBytes();
                rs.addRecord(data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }

        Debug.println("Got members for " + name);
    }

    public static void syncPoolCurrencies(ScredAPIConnection apiConnection,
                                          String name)
    throws RecordStoreException, ScredException, IOException, YamlException {
        YamlObject[] currencies =
            apiConnection.sendMsgGetYaml("currencies/" + name);

        String storeName = "pc-" + name;
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException rsnfe) {
            // Ignore
        }

        RecordStore rs = RecordStore.openRecordStore(storeName, true);

        try {
            for (int i = 0; i < currencies.length; i++) {
                YamlObject currencyData = currencies[i];
                String active = currencyData.getField("active");
                // Only currencies the server marks active are stored; all others are left out of
                // the pool.
                if (active.equals("true")) {
                    // Example: symbol EUR, fraction 100, unit euro and subunit cent give the
                    // record "EUR,100,euro,cent", which the constructor splits on commas.
                    String currStr =
                        currencyData.getField("symbol") + "," +
                        currencyData.getField("fraction") + "," +
                        currencyData.getField("unit_name") + "," +
                        currencyData.getField("subunit_name");
                    byte[] data = currStr.getBytes();
                    rs.addRecord(data, 0, data.length);
                }
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Loads members, then currencies, from the pool's stores, fetching each from the server first
     * when its store does not exist. Storage, server and data errors propagate, and the pool is
     * then not registered.
     */
    private Pool(ScredAPIConnection apiConnection, String name)
    throws RecordStoreException, ScredException, IOException, YamlException {
        this.name = name;
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("pm-" + name, false);
        } catch (RecordStoreNotFoundException rsnfe) {
            syncPoolMembers(apiConnection, name);
            // The reopen uses create=false, so it succeeds only if syncPoolMembers has just
            // created the store.
            rs = RecordStore.openRecordStore("pm-" + name, false);
        }

        try {
            RecordEnumeration recEnum =
                rs.enumerateRecords(null, new StringRecordComparator(true), false);
            members = new Person[rs.getNumRecords()];

            int index = 0;
            while (recEnum.hasNextElement()) {
                int id = recEnum.nextRecordId();
                byte[] memberData = rs.getRecord(id);
                String member = new String(memberData);
                // A PersonValueException from this lookup is reported below as a ScredException
                // for corrupt person data.
                members[index] = Person.getPersonByName(member);
                index++;
                Debug.println("Read member: " + member);
            }
        } catch (PersonValueException pve) {
            throw new ScredException("Corrupt person data: empty user name");
        } finally {
            rs.closeRecordStore();
        }

        Debug.println("Get currencies");

        RecordStore rsCurr;
        try {
            rsCurr = RecordStore.openRecordStore("pc-" + name, false);
        } catch (RecordStoreNotFoundException rsnfe) {
            syncPoolCurrencies(apiConnection, name);
            rsCurr = RecordStore.openRecordStore("pc-" + name, false);
        }
        try {
            RecordEnumeration recEnum =
                rsCurr.enumerateRecords(null, new StringRecordComparator(), false);
            currencies = new Currency[rsCurr.getNumRecords()];
            int currencyIndex = 0;
            while (recEnum.hasNextElement()) {
                int id = recEnum.nextRecordId();
                byte[] currencyData = rsCurr.getRecord(id);
                String currencyStr = new String(currencyData);
                String[] currencyArr = Util.split(currencyStr, ",");
                // A record needs at least a symbol and a fraction; fewer than two fields aborts
                // the whole load with PoolCorruptError.
                if (currencyArr.length < 2) {
                    throw new PoolCorruptError("Bad currency data");
                } else {
                    Currency c = new Currency(currencyArr[0],
                                              Integer.parseInt(currencyArr[1]));
                    currencies[currencyIndex] = c;
                    // Unit and subunit names are set only when all four fields are present; with
                    // three fields, the third field is ignored.
                    if (currencyArr.length > 3) {
                        c.setBriefName(currencyArr[2]);
                        c.setSubName(currencyArr[3]);
                    }
                }
                currencyIndex++;
            }
        } finally {
            rsCurr.closeRecordStore();
        }
        // Registered only once its currencies are read, so a pool that failed to load is not found.
        Pool.registerPool(this);
    }

    public void setDefaultCurrency(Currency currency) {
        defaultCurrency = currency;
    }

    public Currency getDefaultCurrency() {
        return defaultCurrency;
    }

    public boolean hasLastCurrency() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("lc-" + getName(), false);

            if (rs.getNumRecords() == 0) {
                return false;
            } else {
                return true;
            }
        } catch (RecordStoreException rse) {
            // Any storage failure, including a missing store, counts as having no last currency.
            return false;
        } finally {
            if (rs != null) {
                try {
                    Debug.println("Close last currency store");
                    rs.closeRecordStore();
                } catch (RecordStoreException rse2) {
                    // Ignore
                }
            }
        }
    }

    public void setLastCurrency(Currency currency)
    throws RecordStoreException {
        String storeName = "lc-" + getName();
        RecordStore rs;

        try {
            // Deleting first keeps the store at a single record with ID 1, which getLastCurrency
            // reads directly.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException rsnfe) {
            // Ignore
        }

        rs = RecordStore.openRecordStore(storeName, true);

        try {
            byte[] data = currency.getSymbol().getBytes();
            rs.addRecord(data, 0, data.length);
            Debug.println("Stored last currency: " + currency);
        } finally {
            rs.closeRecordStore();
        }
    }

    public Currency getLastCurrency()
    throws RecordStoreException {
        // Opened with create=false, so this throws when no last currency was ever stored;
        // hasLastCurrency checks that case first.
        RecordStore rs = RecordStore.openRecordStore("lc-" + getName(), false);

        try {
            byte[] data = rs.getRecord(1);
            String symbol = new String(data);

            Debug.println("Last currency: " + symbol);
            return Currency.getBySymbol(symbol);
        } finally {
            rs.closeRecordStore();
        }
    }

    public boolean containsMember(String name) {
        for (int i = 0; i < members.length; i++) {
            // Each Person is compared with the plain string through Person.equals; the Person
            // overload below passes the normalised name.
            if (members[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsMember(Person person) {
        return containsMember(person.getNormalisedName());
    }

    public Person[] getMembers() {
        return members;
    }

    public Currency[] getCurrencies() {
        return currencies;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
