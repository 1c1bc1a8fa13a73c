/*
 * Models currencies and keeps a static registry of them keyed by symbol, which each constructor
 * call feeds. While currenciesRead is false, getCurrencies loads currencies from the "currencies"
 * record store. Each one is rebuilt from a comma-separated record in the getStorageSerialisation
 * layout, and the method then returns every registered currency sorted. Equality and hashing use
 * only the symbol, so currencies compare and hash by symbol alone.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Currency {
    private String symbol;
    private String name;
    private String briefName; //name of whole unit
    private String subName; //name of fractional unit
    private int pennyAmount; // atomic units per unit...
    
    /**
     * Shared by all instances; holds the first Currency constructed for each symbol.
     */
    private static Hashtable currencyHash = new Hashtable();
    private static boolean currenciesRead = false;
    
    public static Currency getBySymbol(String symbol) {
        return (Currency)currencyHash.get(symbol);
    }
    
    /**
     * Registers currencies only through the constructor's side effect; nothing here stores the
     * objects. A missing store is not an error and leaves the registry unchanged.
     */
    private static void readCurrencies() throws ScredException {
        RecordStore currencyStore;
        try {
            currencyStore = RecordStore.openRecordStore("currencies", false);
        } catch (RecordStoreException e) {
            return;
        }
        
        try {
            RecordEnumeration currencyEnum = currencyStore.enumerateRecords(null, new StringRecordComparator (), false);
            while (currencyEnum.hasNextElement()) {
                int currencyId = currencyEnum.nextRecordId();        
                byte[] record = currencyStore.getRecord(currencyId);
                String recordData = new String(record);
                String[] memberData = Util.split(recordData, ",");
                // A record must split into at least five fields, in the order symbol, penny
                // amount, name, brief name and sub name.
                if (memberData.length < 5) {
                    throw new ScredException("Currency data corrupt");
                }
                Currency currency = new Currency(memberData[0], Integer.parseInt(memberData[1]));
                currency.setName(memberData[2]);
                currency.setBriefName(memberData[3]);
                currency.setSubName(memberData[4]);
            }
        } catch (RecordStoreException e) {
            throw new ScredException("Error when reading currencies (" + e + ")");
        } finally {
            // Runs after a successful open, whether reading finished or threw; a failure to close
            // is ignored.
            try {
                currencyStore.closeRecordStore();
            } catch (RecordStoreException e2) {}
        }
    }
    
    public static Currency[] getCurrencies() throws ScredException {
        if (!currenciesRead) {
            readCurrencies();
        }
        
        // Sized from the registry as it is now, so the array also includes currencies built from
        // YAML or directly in code.
        Currency[] currencies = new Currency[currencyHash.size()];
        
        int i = 0;
        for (Enumeration e = currencyHash.elements(); e.hasMoreElements(); i++) {
            currencies[i] = (Currency)e.nextElement();
        }
    
        QuickSort.sort(currencies, new StringComparator());
        
        return currencies;
    }
    
    /**
     * A later Currency with a symbol that is already registered is still built but not stored, so
     * getBySymbol keeps returning the first one.
     */
    public Currency(String symbol, int pennyAmount) {
        this.symbol = symbol;
        this.pennyAmount = pennyAmount;
        name = symbol;
        briefName = symbol;
        subName = "fraction";
        if (!currencyHash.containsKey(symbol)) {
            currencyHash.put(symbol, this);
        }
    }
    
    public Currency(YamlObject currencyData) {
        this(currencyData.getField("symbol"), Integer.parseInt(currencyData.getField("fraction")));
        setName(currencyData.getField("name"));
        setBriefName(currencyData.getField("unit_name"));
        setSubName(currencyData.getField("subunit_name"));
    }
    
    /**
     * Example: symbol EUR, 100 pennies and names Euro, euro, cent give "EUR,100,Euro,euro,cent",
     * which readCurrencies splits back in the same field order.
     */
    public String getStorageSerialisation() {
        return symbol + "," + pennyAmount + "," + name + "," + briefName + "," + subName;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setBriefName(String briefName) {
        this.briefName = briefName;
    }    
    
    public String getBriefName() {
        return briefName;
    }
    
    public void setSubName(String subName) {
        this.subName = subName;
    }
    
    public String getSubName() {
        return subName;
    }
    
    public boolean equals(Object other) {
        try {
            Currency otherCurrency = (Currency)other;
            Debug.println("Currency compare: " + this + " vs: " + otherCurrency);
            return getSymbol().equals(otherCurrency.getSymbol());
        } catch (ClassCastException e) {
            return false;
        }
    }
    
    /**
     * Derived from the symbol alone, matching equals.
     */
    public int hashCode() {
        Debug.println("hashCode() for currency " + this + ": " + getSymbol().hashCode());
        return getSymbol().hashCode();
    }
    
    public String getSymbol() {
        return symbol;
    }
    
    /**
        Returns the amount of pennies (atomic units) that constitute a whole unit
        of this currency
     */
    public int pennyAmount() {
        return pennyAmount;
    }
    
    public String toString() {
        return symbol;
    }
}
