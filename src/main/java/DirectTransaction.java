/*
 * Stores, validates and exports a debt where one creditor is owed by a list of indebted names,
 * kept apart from pool debts. Each instance is saved as one record in the "direct_transactions"
 * RMS store, serialised as a key-value list. getStoredDirectTransactions rebuilds instances from
 * those records and tags each with its record ID, so later store and delete calls touch that same
 * record. The constructor validates every instance through verifyContents, which needs the current
 * person. getYaml renders the debt as one credit transfer plus one debit per indebted name.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class DirectTransaction extends Transaction {

  // Fields
  String creditor;
  /**
   * Names of those who owe the creditor; only element 0 is written to storage and read back.
   */
  String[] indebted;

  // Constants
  private static final String STORE_NAME = "direct_transactions";

  /**
   * Removes the whole store with every record in it; a store that does not exist yet counts as
   * already empty.
   */
  public static void deleteAll() throws RecordStoreException {
    try {
      RecordStore.deleteRecordStore(STORE_NAME);
    } catch (RecordStoreNotFoundException e) {
    }
  }

  public static DirectTransaction[] getStoredDirectTransactions()
    throws RecordStoreException, ScredException
  {
    DirectTransaction[] transactions;
    RecordStore store;

    try {
      // Opened without create, so a missing store means nothing was ever saved and an empty array
      // is returned.
      store = RecordStore.openRecordStore(STORE_NAME, false);
      // The array is sized from the record count up front; the enumeration then fills it slot by
      // slot.
      transactions = new DirectTransaction[store.getNumRecords()];
    } catch (RecordStoreNotFoundException e) {
      return new DirectTransaction[0];
    }

    try {

      RecordEnumeration enu = store.enumerateRecords(null, null, false);
      int i = 0;
      while (enu.hasNextElement()) {
        int recordId = enu.nextRecordId();
        Debug.println("*** Record ID: " + recordId);
        byte[] recordData = store.getRecord(recordId);
        // Records hold the bytes of the string from getStorageSerialisation, decoded here with the
        // platform default charset as they were encoded.
        String serialised = new String(recordData);
        Debug.println("Record: " + serialised);
        KeyValueList transactionInfo = new KeyValueList(serialised);
        Debug.println("transactionInfo: " + transactionInfo);

        // Storage keeps only a single indebted name, so a one-element array is rebuilt.
        String[] indebted = new String[1];
        Debug.println("Get indebted");
        indebted[0] = transactionInfo.get("indebted");

        Debug.println("Get currency: " +
                      transactionInfo.get("currency"));
        Currency cur = Currency.getBySymbol(transactionInfo.get("currency"));

        Debug.println("Get date");
        // The date is kept as milliseconds since the epoch, as written by getStorageSerialisation
        // from getTime().
        Date date = new Date(Long.parseLong(transactionInfo.get("date")));

        Debug.println("Create Direct Transaction");
        // The constructor runs verifyContents, so a stored record that now fails validation, or a
        // failure to read the current person, throws out of this whole load.
        transactions[i] =
          new DirectTransaction(
             transactionInfo.get("creditor"),
             indebted,
             transactionInfo.get("amount"),
             cur,
             date,
             transactionInfo.get("description")
          );

        Debug.println("Check for stored error");
        if (transactionInfo.hasKey("error")) {
          transactions[i].setDataError(transactionInfo.get("error"));
        }

        // A missing synchronised key throws MissingKeyException, reported below as corrupt data;
        // any value other than "true" leaves the flag untouched.
        Debug.println("Set ID");
        // Set more status info:
        if (transactionInfo.get("synchronised").equals("true"))
          transactions[i].synchronised(true);
        // Keeping the record ID makes a later store() overwrite this record instead of adding a
        // copy, and lets delete() remove it.
        transactions[i].setStoreID(recordId);
        i++;

      }

    } catch (InvalidRecordIDException e) {
      throw new ScredException("Fatal error: " + e);
    } catch (MissingKeyException e) {
      throw new ScredException("Corrupt data: " + e);
    } finally {
      // Closed on every path, including the rethrown errors above.
      store.closeRecordStore();
    }

    return transactions;

  }

  /**
   * Sets the fields through the inherited setters and then validates, so a constructed instance
   * has already passed verifyContents.
   */
  public DirectTransaction(
    String creditor,
    String[] indebted,
    String amount,
    Currency currency,
    Date date,
    String description)
    throws ScredFieldError, ScredException
  {
    this.creditor = creditor;
    this.indebted = indebted;
    this.setAmount(amount);
    this.setCurrency(currency);
    this.setDate(date);
    this.setDescription(description);
    verifyContents();
  }

  public void setCreditor(String creditor) {
    this.creditor = creditor;
  }

  public String getCreditor() {
    return creditor;
  }

  public String[] getIndebted() {
    return indebted;
  }

  public void setIndebted(String[] indebted) {
    this.indebted = indebted;
  }

  public String getStorageSerialisation() {
    KeyValueList vList = new KeyValueList();
    vList.set("creditor", this.creditor);
    // Only the first indebted name is serialised; the key-value format holds one string per key.
    vList.set("indebted", this.indebted[0]);
    vList.set("amount", this.getAmount());
    vList.set("currency", this.getCurrency().getSymbol());
    vList.set("date", this.getDate().getTime() + "");
    vList.set("description", this.getDescription());
    vList.set("type", "direct");
    // The flag is written on every save so that loading can always read the synchronised key.
    if (isSynchronised())
      vList.set("synchronised", "true");
    else
      vList.set("synchronised", "false");
    // The error key is written only when an error is recorded; loading checks hasKey before
    // reading it.
    if (hasDataError()) {
      vList.set("error", getDataError());
    }
    return vList.toString();
  }

  public YamlObject getYaml() {
    YamlObject yaml = new YamlObject();
    
    yaml.addField("currency", this.getCurrency().getSymbol());

    Calendar cal = Calendar.getInstance();
    cal.setTime(this.getDate());
    // Calendar months count from zero, hence the +1; parts are not zero-padded, so month index 2
    // and day 7 give "-3-7".
    yaml.addField("date", cal.get(Calendar.YEAR) + "-" +
                          (cal.get(Calendar.MONTH) + 1) + "-" +
                          cal.get(Calendar.DAY_OF_MONTH));

    yaml.addField("description", this.getDescription());
    yaml.addField("value", this.getAmount());

    // The creditor becomes a credit transfer and each indebted name a debit transfer, all added
    // under the same "transfers" key.
    YamlObject transfer = new YamlObject();
    transfer.addField("user", this.creditor);
    transfer.addField("type", "credit");
    yaml.addChild("transfers", transfer);

    for (int i = 0; i < this.indebted.length; i++) {
      transfer = new YamlObject();
      transfer.addField("user", this.indebted[i]);
      transfer.addField("type", "debit");
      yaml.addChild("transfers", transfer);
    }

    return yaml;

  }

  /**
   * Updates the record in place when this instance already has a store ID, otherwise appends a new
   * record and keeps its ID; the store is created if absent and closed even when writing fails.
   */
  public void store() throws RecordStoreException {
    byte[] serialised = this.getStorageSerialisation().getBytes();
    RecordStore pStore = RecordStore.openRecordStore(STORE_NAME, true);
    try {
      if (storeIDExists()) {
        pStore.setRecord(getStoreID(), serialised, 0, serialised.length);
      } else {
        this.setStoreID(
          pStore.addRecord(serialised, 0, serialised.length)
        );
      }
    } finally {
      pStore.closeRecordStore();
    }
  }

  /**
   * Does nothing for an instance that was never stored; opening without create means a missing
   * store raises RecordStoreNotFoundException.
   */
  public void delete() throws RecordStoreException {
    if (!storeIDExists())
      return;
    RecordStore pStore = RecordStore.openRecordStore(STORE_NAME, false);
    try {
      pStore.deleteRecord(getStoreID());
    } finally {
      pStore.closeRecordStore();
    }
  }

  /**
   * Checks in order: non-empty names, that the current person is the creditor or one of the
   * indebted, the amount's form, and a non-empty description; the first failure throws.
   */
  public void verifyContents()
    throws ScredFieldError, ScredException
  {
    if (creditor.length() == 0)
      throw new ScredFieldError("Empty creditor field");

    for (int i = 0; i < indebted.length; i++) {
      if (indebted[i].length() == 0)
        throw new ScredFieldError("Empty indebted field");
    }

    String currentPerson = null;
    try {
      // A store failure while reading the current person is rethrown as ScredException, not as a
      // field error.
      currentPerson = Person.getCurrentPerson().getName();
    } catch (RecordStoreException e) {
      throw new ScredException(
        "Error getting current person from store: " + e.getMessage()
      );
    }

    // The indebted list is scanned only when the current person is not the creditor.
    if (!creditor.equals(currentPerson)) {
      boolean found = false;
      for (int i = 0; i < indebted.length; i++) {
        if (indebted[i].equals(currentPerson)) {
          Debug.println(
            "Found person match on indebted side"
          );
          found = true;
          break;
        }
      }
      Debug.println("Found person match? " + found);
      if (!found)
        throw new ScredFieldError(
          "You must be either the creditor or indebted"
        );
    }

    String amount = getAmount();
    if (amount.equals("")) {
      throw new ScredFieldError(
        "Empty amount"
      );
    }

    // Each character must be a digit or a point, and only one point is allowed: "12.50" passes
    // with decPoint 2, while "1,5" and "1.2.3" fail.
    int decPoint = -1;
    for (int i = 0; i < amount.length(); i++) {
      char c = amount.charAt(i);
      if (!Character.isDigit(c) && c != '.') {
        throw new ScredFieldError(
          "Amount was not a valid number"
        );
      }
      if (c == '.') {
        if (decPoint != -1)
          throw new ScredFieldError(
            "Two many decimal points in amount."
          );
        decPoint = i;
      }
    }

    if (decPoint != -1) {
      String decStr = amount.substring(decPoint + 1);
      // A trailing point such as "12." has no decimals and passes. More digits than the
      // currency's sub-units have would be fractions of a sub-unit; fewer always stay below its
      // penny amount, so with a pennyAmount of 100, "1.99" passes and "1.100" fails.
      if (decStr.length() >= String.valueOf(this.getCurrency().pennyAmount()).length()) {
        throw new ScredFieldError(
          "Decimal part '" + decStr + "' of amount is invalid " +
          "for currency '" + this.getCurrency() + "'."
        );

      }
    }

    if (this.getDescription().equals("")) {
      throw new ScredFieldError(
        "Empty description"
      );
    }

  }

}
