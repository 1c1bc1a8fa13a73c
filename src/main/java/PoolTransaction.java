import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Transaction within a pool: one creditor, a list of indebted members and the pool they belong to.
 * Persisted as one record in the "transactions" record store, fields joined by a section-sign
 * separator.
 */
public class PoolTransaction extends Transaction {

    private final static String STORE_NAME = "transactions";

    private Pool pool;
    private Person lentBy;
    private Person[] indebted;

    /**
     * Return the name of the record store used to store transactions.
     */
    public static String getStoreName() { return STORE_NAME; }

    /**
     * Return all of the PoolTransactions stored in the system.
     *
     * @throws ScredException if something unexpected happened. This could
     *                        indicate corrupted storage.
     * @throws PoolDoesNotExistException if one of the transactions refers to
     *                                   a pool that does not exist.
     * @throws RecordStoreException if there is trouble opening record stores
     */
    public static PoolTransaction[] getStoredPoolTransactions()
                            throws RecordStoreException,
                                   ScredException,
                                   PoolDoesNotExistException {

        RecordStore recordStore;
        // -1 means no record has been read yet, so a PoolDoesNotExistException thrown before the
        // first record is not tagged with a record ID.
        int recordID = -1;
        PoolTransaction[] result;
        String description = null;
        boolean synchronised = false;

        // Open record store
        try {
            recordStore = RecordStore.openRecordStore(STORE_NAME, false);
            // Sized from the record count; each record that loads fills one slot, so the array is
            // only full if every record loads.
            result = new PoolTransaction[recordStore.getNumRecords()];
        } catch (RecordStoreNotFoundException e) {
            return new PoolTransaction[0];
        }

        try {

            // Get enumerator
            RecordEnumeration records = 
                                    recordStore.enumerateRecords(
                                    null, null, false);
            int i = 0;
            while (records.hasNextElement()) {
                recordID = records.nextRecordId();
                // Debug:
                Debug.println("*** Record ID: " + recordID);
                byte[] data = recordStore.getRecord(recordID);
                // Uses the platform default encoding, matching String.getBytes() in getBytes(), so
                // stored records round-trip on the same device.
                String stringData = new String(data);
                // Debug
                Debug.println("*** Stored record: " + stringData);

                Tokeniser tokens = new Tokeniser(
                                     stringData, 
                                     "\u00a7");
                // Field order must match getStorageSerialisation(): pool, lent by, indebted,
                // amount, currency, date, description, synchronised, data error.
                String poolString = tokens.next();
                String lentBy = tokens.next();
                String indebted = tokens.next();
                String amount = tokens.next();
                String currency = tokens.next();
                String date = tokens.next();
                description = tokens.next();
                String synched = tokens.next();
                // Any value other than "true", including a missing field, reads as not
                // synchronised.
                if(synched.equals("true"))
                    synchronised = true;
                else
                    synchronised = false;

                // A failing pool lookup throws PoolDoesNotExistException here, and the handler
                // below tags it with this record's ID, sync flag and description.
                Pool retrievedPool = Pool.getPoolByName(poolString);
                
                // Read any stored data error
                Debug.println("Get transaction error");
                // Serialisation always writes the data error field, empty when there is no error.
                String dataError = tokens.next();

                // Indebted:
                Debug.println("Get indebted list");
                Tokeniser indebtedTokens = new Tokeniser(indebted, ",");
                Vector indebtedVec = new Vector();
                String token = indebtedTokens.next();
                while(token != null) {
                    indebtedVec.addElement(Person.getPersonByName(token));
                    token = indebtedTokens.next();
                }
                Person indebtedArray[] = new Person[indebtedVec.size()];
                // The array is sized to the vector first, so vectorToArray fills it exactly.
                Util.vectorToArray(indebtedVec, indebtedArray);

                // The date field holds milliseconds since the epoch, as written by
                // getDate().getTime(). The constructor runs verifyContents(), so a stored record
                // that fails validation stops the whole load.
                result[i++] = new PoolTransaction(
                         retrievedPool,
                         Person.getPersonByName(lentBy),
                         indebtedArray,
                         amount,
                         Currency.getBySymbol(currency),
                         new Date(Long.parseLong(date)),
                         description,
                         synchronised);
                if(dataError != null)
                    result[i-1].setDataError(dataError);

                // Remember our storage ID
                result[i-1].setStoreID(recordID);
            }
        } catch (PoolDoesNotExistException e) {
            // Lets the caller find and handle the transaction that names a missing pool.
            if(recordID != -1) {
                e.setTransactionRecordID(recordID);
                e.transactionSynced(synchronised);
                e.setTransactionDescription(description);
            }
            throw e;
        } catch(PersonValueException e) {
            throw new ScredException("Corrupt data: empty user name");
        } catch (InvalidRecordIDException e) {
            throw new ScredException("Fatal error: " + e);
        } finally {
            // Runs on success and on every exception path, so the store is never left open.
            recordStore.closeRecordStore();
        }
        return result;
    }

    /**
     * Construct a transaction.
     *
     * @param pool The pool that this transaction occurred in.
     * @param lentBy The person who lent the money in this transaction.
     * @param indebted The list of people who where indebted by this 
     *                 transaction.
     * @param amount The amount of the transaction.
     * @param currency The currency of the transaction amount.
     * @param date The date of the transaction.
     * @param description A description of the transaction.
     * @param synchronised Set to true if this transaction has been 
     *                     synchronised.
     *
     * @throws ScredFieldError if the contents of the transaction are bad.
     * @throws ScredException if something unexpected happened during
     *                        initialisation.
     */
    public PoolTransaction(
                     Pool pool,
                     Person lentBy,
                     Person[] indebted,
                     String amount,
                     Currency currency,
                     Date date,
                     String description,
                     boolean synchronised)
                     throws ScredFieldError, ScredException {
        this.pool = pool;
        this.lentBy = lentBy;
        this.indebted = indebted;
        setDate(date);
        setAmount(amount);
        setCurrency(currency);
        setDescription(description);
        synchronised(synchronised);
        // Runs last, after every field is set, because it reads them back through the getters.
        verifyContents();
    }

    public PoolTransaction(
                     Pool pool,
                     Person lentBy,
                     Person[] indebted,
                     String amount,
                     Currency currency,
                     Date date,
                     String description)
                     throws ScredFieldError, ScredException {
        this(pool, lentBy, indebted, amount, currency, date,
                                                    description, false);
    }

    /**
     * Check that the contents of this transaction are valid.
     *
     * @throws ScredFieldError if the contents of the transaction are bad.
     * @throws ScredException if something unexpected happened during
     *                        initialisation.
     */
    public void verifyContents() throws ScredFieldError, ScredException {

        // A transaction is good if:
        // 1. The 'lent by' person is a member of the pool.
        // 2. There is at least one indebted person.
        // 3. If there is only one indebted person, they are not the
        //    person who lent.
        // 4. The amount is not empty and contains only digits and '.'.
        // 5. The decimal part is less than the currency's penny amount.
        // 6. The description field is not empty.
        
        int decimalPos = -1;

        // 1.
        if(!(pool.containsMember(lentBy)))
            throw new ScredFieldError(
                       "User name '" + lentBy + "' from " +
                       "'Lent by' field is not " +
                       "a member of the pool '" + pool + "'.");

        // 2.
        if(indebted.length == 0)
            throw new ScredFieldError("No indebted people selected.");

        // 3.
        if(indebted.length == 1)
            if(indebted[0].equals(lentBy))
                throw new ScredFieldError("Cannot have only one " +
                    "indebted person if it matches the person lending.");

        // 4.
        String amount = getAmount();
        // Rule 4 relies on getAmount() never returning null.
        if(amount.equals(""))
            throw new ScredFieldError("Empty amount.");
        for(int i = 0; i < amount.length(); i++) {
            char c = amount.charAt(i);
            // The empty statement body is intentional: digits and '.' fall through, and anything
            // else throws.
            if(Character.isDigit(c) || c == '.');
            else throw new ScredFieldError("Amount was not a " +
                                           "valid number");
            if(c == '.') {
                if(decimalPos != -1)
                    throw new ScredFieldError(
                                "Two many decimal points in amount.");
                else
                    decimalPos = i;
            }
        }

        // 5.
        if(decimalPos != -1) {
            // A trailing point such as "12." leaves an empty decimal part, which counts as zero.
            String decPart = amount.substring(decimalPos+1);
            // More digits than the currency's sub-units have would be fractions of a sub-unit;
            // fewer always stay below its penny amount.
            if(decPart.length() >= String.valueOf(getCurrency().pennyAmount()).length()) {
                throw new ScredFieldError("Decimal part '" + decPart +
                        "' of amount is invalid " +
                        "for currency '" + getCurrency() + "'.");
            }
        }

        // 6.
        if(getDescription().equals(""))
            throw new ScredFieldError("Empty description");
    }

    /**
     * Return the pool that this transaction affects.
     */
    public Pool getPool() { return pool; }

    /**
     * Set the pool that this transaction affects.
     */
    public void setPool(Pool pool) {
        this.pool = pool;
    }

    /**
     * Return the person who lent the money during this transaction.
     */
    public Person getLentBy() { return lentBy; }

    /**
     * Set the person who lent the money during this transaction.
     */
    public void setLentBy(Person lentBy) {
        this.lentBy = lentBy;
    }

    /**
     * Return the people who were indebted during this transaction.
     */
    public Person[] getIndebted() { return indebted; }

    /**
     * Set the people who were indebted during this transaction.
     */
    public void setIndebted(Person[] indebted) {
        this.indebted = indebted;
    }

    /**
     * Store this transaction to the RecordStore.
     */
    public void store() throws RecordStoreException {
        // Serialised before the store opens, so a serialisation failure leaves no store open.
        byte[] storedBytes = getBytes();

        // Open the record store
        RecordStore scredStore = RecordStore.openRecordStore(STORE_NAME, true);
        try {
            // Store it. If there is already an ID, we are modifying the
            // transaction and should overwrite.
            if(storeIDExists()) {
                // Overwrites the record this transaction was loaded from or first stored as.
                scredStore.setRecord(getStoreID(), storedBytes, 0, storedBytes.length);
            }
            else {
                // The new record ID is kept so a later store() updates this record instead of
                // adding a duplicate.
                setStoreID(scredStore.addRecord(
                    storedBytes, 0, storedBytes.length));
            }
        } finally {
            scredStore.closeRecordStore();
        }
    }
    
    public void delete() throws RecordStoreException {
        // A transaction that was never stored has no record, so nothing is opened.
        if(storeIDExists()) {
            RecordStore scredStore = RecordStore.openRecordStore(
                                                        STORE_NAME, false);
            try {
                scredStore.deleteRecord(getStoreID());
            } finally {
                scredStore.closeRecordStore();
            }
        }
    }

    /**
     * Return a string that can be used to store this transaction in
     * the RMS.
     */
    public String getStorageSerialisation() {

        String indebtedAsString = "";
        String separator = "";
        for(int i = 0; i < indebted.length; i++) {
            // Names are joined with "," with no escaping, and the whole string is joined with the
            // section sign. A name or description holding either character changes how the record
            // reads back.
            indebtedAsString += separator + indebted[i].getName();
            separator = ",";
        }

        String dataError;
        if(hasDataError())
            dataError = getDataError();
        else dataError = "";
        // The field order here must stay in step with the parse in getStoredPoolTransactions().
        String result = pool + "\u00a7" + lentBy + "\u00a7" +
                   indebtedAsString + "\u00a7" + getAmount() +
                   "\u00a7" + getCurrency() +
                   "\u00a7" + getDate().getTime() + "\u00a7" +
                   getDescription() + "\u00a7" +
                   isSynchronised() + "\u00a7" +
                   dataError;
        return result;
    }

    /**
     * Return a byte array that can be used to store this transaction in
     * the RMS.
     */
    public byte[] getBytes() {

        String store = getStorageSerialisation();
        return store.getBytes();
    }

    /**
     * Return yaml object for this transaction.
     */
    public YamlObject getYaml() {
        YamlObject top = new YamlObject();

        // Currency
        top.addField("currency", getCurrency().getSymbol());

        // Date
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDate());
        // Month is zero-based in Calendar, so +1 is added, and no padding is used: 5 March 2009
        // gives "2009-3-5".
        String transFormattedDate = cal.get(Calendar.YEAR) + "-"
                + (cal.get(Calendar.MONTH) + 1) + "-"
                + cal.get(Calendar.DATE);
        top.addField("date", transFormattedDate);

        // Description
        top.addField("description", getDescription());

        // Amount
        top.addField("value", getAmount());

        // Creditor
        YamlObject creditor = new YamlObject();
        creditor.addField("user", lentBy.getName());
        creditor.addField("type", "credit");
        // The creditor and each debtor are all added as children under the same "transfers" key,
        // creditor first.
        top.addChild("transfers", creditor);

        // Indebted
        for(int i=0; i<indebted.length; i++) {
            YamlObject debtor = new YamlObject();
            debtor.addField("user", indebted[i].getName());
            debtor.addField("type", "debit");
            top.addChild("transfers", debtor);
        }

        return top;
    }

    public String getYamlData() {
        return getYaml().toString();
    }
}
