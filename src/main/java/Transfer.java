/*
 * Holds one money transfer within a pool (who lent, who owes, amount, currency, date and
 * description), checks it on construction and keeps it in an RMS record store. getBytes and
 * getStoredTransfers form a pair: one joins nine fields with '§' into a record, and the other
 * splits them back and resolves pool, people and currency from their stored strings. store() adds
 * a record the first time and overwrites it afterwards, using the record ID kept in the object.
 * getYaml builds the form sent to the server, with one credit entry for the lender and one debit
 * per indebted person.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Transfer {

    private Pool pool;
    private String description;
    private RecordStore store;
    private int id;

    private Person lentBy;
    private String amount;
    private Person[] indebted;
    private Currency currency;
    private Date date;
    private boolean synchronised;
    private String dataError;
    
    /**
     * Rebuilds one Transfer per record, in the store's enumeration order, giving each its record
     * ID so later store() calls overwrite rather than add.
     */
    public static Transfer[] getStoredTransfers(ScredAPIConnection conn,
	    RecordStore store)
	    throws RecordStoreException, ScredException, IOException, 
	    YamlException, PoolDoesNotExistException {
	Transfer[] transfers = new Transfer[store.getNumRecords()];
	RecordEnumeration i = store.enumerateRecords(null, null, false);
	String description = null;
	// Kept outside the loop so the handler for a missing pool can report which record was being
	// read.
	int recordID = -1;
	boolean synced = false;

	Debug.println("*** Size of record: " + store.getNumRecords());

	try {
	    int t = 0;
	    while (i.hasNextElement()) {
		recordID = i.nextRecordId();

		Debug.println("*** Record ID: " + recordID);

		byte[] itemBytes = store.getRecord(recordID);
		String itemStr = new String(itemBytes);

		Debug.println("*** Stored record: " + itemStr);

		Tokeniser toke = new Tokeniser(itemStr, "§");
		String pool = toke.next();
		String lentBy = toke.next();
		String indebted = toke.next();
		String amount = toke.next();
		String currency = toke.next();
		String date = toke.next();
		description = toke.next();
		// Only the exact text "true" counts as synchronised; anything else reads as false.
		if (toke.next().equals("true")) {
		    synced = true;
		}
		else {
		    synced = false;
		}
		// Looked up after description and synced are set, so a PoolDoesNotExistException carries
		// the failing record's values.
		Pool thispool = Pool.getPoolByName(pool);

		Debug.println("Get transaction error");
		String error = toke.next();

		Debug.println("Get indebted list");
		// The indebted field is a comma list of names, rebuilt into Person objects in stored
		// order.
		Tokeniser indebtedToke = new Tokeniser(indebted, ",");
		Vector indebtedVector = new Vector();
		String v = indebtedToke.next();
		while (v != null) {
		    indebtedVector.addElement(Person.getPersonByName(v));
		    v = indebtedToke.next();
		}
		Person[] indebtedArray = new Person[indebtedVector.size()];
		Util.vectorToArray(indebtedVector, indebtedArray);

		// The date is stored as milliseconds since the epoch, as getBytes writes it with
		// getTime(). Construction runs verifyContents, so a record that breaks a rule throws
		// ScredFieldError from here.
		transfers[t] = new Transfer(
			store,
			thispool,
			Person.getPersonByName(lentBy),
			indebtedArray,
			amount,
			Currency.getBySymbol(currency),
			new Date(Long.parseLong(date)),
			description,
			synced
		);

		if (error != null) {
		    transfers[t].setDataError(error);
		}

		transfers[t].setID(recordID);

		t++;
	    }
	} catch (PoolDoesNotExistException e) {
	    // The exception is given the record's ID, sync state and description before it is
	    // rethrown, so a caller can tell which record failed.
	    if (recordID != -1) {
		e.setTransactionRecordID(recordID);
		e.transactionSynced(synced);
		e.setTransactionDescription(description);
	    }
	    throw e;
	} catch (PersonValueException e) {
	    // PersonValueException is reported as an empty user name and a vanished record ID as
	    // fatal; both surface as ScredException.
	    throw new ScredException("Corrupt data: empty user name");
	} catch (InvalidRecordIDException e) {
	    throw new ScredException("Fatal error: " + e);
	}
	return transfers;
    }



    public Transfer(RecordStore store, Pool pool,
	    Person lentBy, Person[] indebted,
	    String amount, Currency currency,
	    Date date, String description, boolean synced)
	    throws ScredFieldError {
	this.pool = pool;
	this.lentBy = lentBy;
	this.indebted = indebted;
	this.date = date;
	this.amount = amount;
	this.currency = currency;
	this.description = description;
	// -1 marks a transfer with no record yet; store() adds one and delete() does nothing until
	// then.
	this.id = -1;
	this.synchronised = synced;
	this.dataError = null;
	this.store = store;
	verifyContents();
    }

    public Transfer(RecordStore store, Pool pool,
	    Person lentBy, Person[] indebted,
	    String amount, Currency currency,
	    Date date, String description)
	    throws ScredFieldError {
	this(store, pool, lentBy, indebted, amount, currency,
		date, description, false);
    }

    /**
     * Throws ScredFieldError at the first broken rule, in this order: lender in the pool, at least
     * one indebted person, not just the lender owing himself, non-empty amount, digits with at
     * most one point, a short enough decimal part, non-empty description.
     */
    public void verifyContents() throws ScredFieldError {
	/* Is the person in this pool? */
	if (!pool.containsMember(lentBy)) {
	    throw new ScredFieldError(
		    "User name '" + lentBy + "' from " +
		    "'Lent by' field is not " +
		    "a member of the pool '" + pool + "'."
	    );
	}

	/* Is there anyone in the indebted list? */
	if (indebted.length == 0) {
	    throw new ScredFieldError(
		    "No indebted people selected."
	    );
	}

	/* 
	 * Is it just the person who owes the money, and what
	 * he or she paid is equal to what he or she owes?
	 */
	if (indebted.length == 1 && indebted[0].equals(lentBy)) {
	    throw new ScredFieldError(
		    "Cannot have only one indebted person " +
		    "if it matches the person lending."
	    );
	}

	/* Is the amount empty */
	if (amount.equals("")) {
	    throw new ScredFieldError(
		    "Empty amount."
	    );
	}

	/* Is the amount a valid number? */
	int dp = -1;
	// Accepts only digits and '.', so a sign or a space fails. "12.50" passes with dp = 2, while
	// "1.2.3" fails at the second point.
	for (int i = 0; i < amount.length(); i++) {
	    char c = amount.charAt(i);
	    if (!Character.isDigit(c) && c != '.') {
		throw new ScredFieldError(
			"Amount was not a valid number"
		);
	    }
	    if (c == '.') {
		if (dp != -1) {
		    throw new ScredFieldError(
			    "Two many decimal points in amount."
		    );
		}
		dp = i;
	    }
	}

	/* Less pennies that would fit into currency? */
	if (dp != -1) {
	    String dpString = amount.substring(dp + 1);
	    // More digits than the currency's sub-units have would be fractions of a sub-unit;
	    // fewer always stay below its penny amount.
	    if (dpString.length() >= String.valueOf(currency.pennyAmount()).length()) {
		// For a currency whose pennyAmount() is 100 the limit string is "100", so "3.99" passes
		// with two decimal digits and "3.999" fails with three.
		throw new ScredFieldError(
			"Decimal part '" + dpString + "' of amount is invalid " +
			"for currency '" + currency + "'."
		);
	    }
	}

	/* Is the description empty? */
	if (description.equals("")) {
	    throw new ScredFieldError(
		    "Empty description"
	    );
	}

    }

    public void synchronised(boolean b) {
	synchronised = b;
    }

    public boolean isSynchronised() {
	return synchronised;
    }

    public void setDataError(String e) {
	dataError = e;
    }

    public String getDataError() {
	return dataError;
    }

    public int getID() {
	return id;
    }

    public void setID(int id) {
	this.id = id;
    }

    public Pool getPool() {
	return pool;
    }

    public void setPool(Pool pool) {
	this.pool = pool;
    }

    public String getAmount() {
	return amount;
    }

    public void setAmount(String amount) {
	this.amount = amount;
    }

    public String getDescription() {
	return description;
    }

    public void setDescription(String description) {
	this.description = description;
    }

    public Person getLentBy() {
	return lentBy;
    }

    public void setLentBy(Person lentBy) {
	this.lentBy = lentBy;
    }

    public Person[] getIndebted() {
	return indebted;
    }

    public void setIndebted(Person[] indebted) {
	this.indebted = indebted;
    }

    public Currency getCurrency() {
	return currency;
    }

    public void setCurrency(Currency currency) {
	this.currency = currency;
    }

    /**
     * Uses setRecord when the object already has an ID, otherwise addRecord, keeping the new ID so
     * the next call overwrites that record.
     */
    public void store() throws RecordStoreException {
	Debug.println("Get transfer bytes");
	byte[] itemBytes = getBytes();
	Debug.println("Store to record");
	if (id != -1) {
	    store.setRecord(id, itemBytes, 0, itemBytes.length);
	}
	else {
	    id = store.addRecord(itemBytes, 0, itemBytes.length);
	}
    }

    public void delete() throws RecordStoreException {
	if (id != -1) {
	    store.deleteRecord(id);
	}
    }

    // Delimiter is the section symbol - '§'

    public byte[] getBytes() {
	// Names are joined with commas and no trailing separator, the form getStoredTransfers splits
	// on ','.
	String indebtedStr = "";
	String comma = "";
	for (int i = 0; i < indebted.length; i++) {
	    indebtedStr += comma + indebted[i].getName();
	    comma = ",";
	}
	String error;
	if (dataError != null) {
	    error = dataError;
	}
	else {
	    // A missing error is written as an empty ninth field.
	    error = "";
	}
	// synchronised is written as "true" or "false", matching the equality test in
	// getStoredTransfers.
	return (pool + "§" +
		lentBy + "§" +
		indebtedStr + "§" +
		amount + "§" +
		currency + "§" +
		date.getTime() + "§" +
		description + "§" +
		synchronised + "§" +
		error
		).getBytes();
    }

    public YamlObject getYaml() {
	YamlObject transferObject = new YamlObject();

	transferObject.addField("currency", currency.toString());
	Calendar cal = Calendar.getInstance();
	cal.setTime(date);
	// Calendar months start at zero, hence the +1. Parts are not zero-padded, so the fifth day of
	// March comes out with month 3 and day 5.
	transferObject.addField("date",
		cal.get(Calendar.YEAR) + "-" +
		(cal.get(Calendar.MONTH) + 1) + "-" +
		cal.get(Calendar.DAY_OF_MONTH));
	transferObject.addField("description", description);
	transferObject.addField("value", amount);

	YamlObject lentTransferObj = new YamlObject();
	lentTransferObj.addField("user", lentBy.getName());
	lentTransferObj.addField("type", "credit");
	// All entries go under the one key "transfers": the lender first as credit, then each indebted
	// person as debit in array order.
	transferObject.addChild("transfers", lentTransferObj);

	for (int i = 0; i < indebted.length; i++) {
	    YamlObject indebtedTransferObj = new YamlObject();
	    indebtedTransferObj.addField("user", indebted[i].getName());
	    indebtedTransferObj.addField("type", "debit");
	    transferObject.addChild("transfers", indebtedTransferObj);
	}

	return transferObject;
    }

    public String getYamlData() {
	return getYaml().toString();
    }
}
