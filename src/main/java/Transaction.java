import java.util.Date;

import javax.microedition.rms.RecordStoreException;

/**
 * Base of pool and direct transactions. Subclasses handle storage, YAML and validation.
 */
public abstract class Transaction
{
    private Date date;              // Date of transaction.
    private String description;     // Text to describe purpose of transaction.
    /**
     * Package-private, so subclasses in the same package use these fields directly.
     */
    String amount;          // Amount owed.
    Currency currency;              // Currency of debt.
    /**
     * -1 marks a transaction not yet stored. It is compared by storeIDExists.
     */
    private int storeID = -1;       // ID to allow retrieval from store. -1 => null.
    // Flag whether or not this transaction has been synchronised with the
    // server yet. If it has not, the client cannot write any secrets, etc,
    // related to it yet.
    boolean synchronised = false;

    // Occassionally a transaction will have an error flag, which indicates
    // corruption on the phone. This may occur with storage corruption or
    // a bug in the client.
    
    // Where an unrecoverable error has occurred regarding the transaction, 
    // the error string is stored here, otherwise it is null. It is used to
    // flag that something is wrong when the transaction is viewed, etc.
    private String dataError = null;
 

    /**
     * Return all transactions as an array, both pool and direct.
     */

    public static Transaction[] getStoredTransactions()
        throws RecordStoreException, ScredException, PoolDoesNotExistException
    {
        // Pool transactions come first, then direct ones, in the returned array.
        PoolTransaction[] poolTransactions = PoolTransaction.getStoredPoolTransactions();
        DirectTransaction[] directTransactions = DirectTransaction.getStoredDirectTransactions();
        
        Transaction[] allTransactions =
            new Transaction[poolTransactions.length + directTransactions.length];
            
        Util.arrayCopy(poolTransactions, allTransactions, 0);
        Util.arrayCopy(directTransactions, allTransactions, poolTransactions.length);
        
        return allTransactions;
    }

    public Transaction()
    {
        // Starts with no data error, so hasDataError is false until setDataError is given a
        // non-null string.
        this.dataError = null;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public String getAmount()
    {
        return amount;
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean hasDataError()
    {
        // Any non-null string counts as an error, including an empty one.
        if (dataError == null)
            return false;
        else
            return true;
    }

    /**
     * Passing null clears the error.
     */
    public void setDataError(String errorStr)
    {
        this.dataError = errorStr;
    }

    /**
     * Returns info about a data problem stored in this transaction. This should
     * be null unless the hasDataError method returns true. Note that this is
     * not the same thing as an invalid value, that is valid but is not
     * consistent with the rest of the pool.
     *
     * @return A string describing the data problem.
     */

    public String getDataError()
    {
        return dataError;
    }

    /**
     * Get the currency that the transaction was performed in.
     *
     * @return Currency of transaction.
     */

    public Currency getCurrency()
    {
        return currency;
    }

    /**
     * Set the currency for the transaction.
     *
     * @param currency Currency of transaction.
     */

    public void setCurrency(Currency currency)
    {
        this.currency = currency;
    }

    /**
     * Return whether or not this transaction has been stored yet by
     * checking a field.
     */

    public boolean storeIDExists()
    {
        // True only after setStoreID has been given a value other than -1.
        if (storeID == -1)
            return false;
        else
            return true;
    }

    /**
     * Get store ID from field. Should only be called if storeIDExists()
     * returns true.
     *
     * @return Store ID from last time the transaction record was read.
     */

    public int getStoreID()
    {
        // Returns -1 if the transaction has never been stored.
        return storeID;
    }

    /**
     * Set the ID used to identify the transaction in the store. Used for
     * database lookups;
     */

    public void setStoreID(int storeID)
    {
        this.storeID = storeID;
    }

    /**
     * Once a transaction has been synchronised (e.g. created, read or updated)
     * the client needs to know this so that it can read in any required data
     * such as hashes, etc. The synchronised flag is called to do this.
     * 
     * @param  b  New value of synchronised.
     */

    public void synchronised(boolean b)
    {
        // Callers must set this after a sync before the client writes any related secrets.
        this.synchronised = b;
    }

    /**
     * See if the transaction has been synchronised yet.
     * 
     * @return Whether the transaction has been syncrhonised yet.
     */

    public boolean isSynchronised()
    {
        return synchronised;
    }

    /**
     * Return YAML object representing this transaction. This YAML object
     * should be suitible for sending to the Scred server. Returned YAML
     * object is not nested.
     */

    public abstract YamlObject getYaml();

    /**
     * Store the transaction in the record store in a serialised form.
     * It is also necessary to rebuild any transaction indexes.
     */

    public abstract void store() throws RecordStoreException;

    /*
     * Delete the transaction from the record store. It is also necessary to
     * rebuild any transaction indexes.
     */

    public abstract void delete() throws RecordStoreException;

    /**
     * This method is used to ensure that the validity of the data in the
     * transaction is acceptable according to Scred. A ScredFieldError is thrown
     * if it isn't, and nothing, i.e. it returns void, if it is. The data
     * may be reconstructed as a result of calling this method, such as
     * rounding money data, etc.
     */

    public abstract void verifyContents() throws ScredFieldError, ScredException;

    /**
     * Get a string serialisation of the transaction for storage in a
     * database.
     */

    public abstract String getStorageSerialisation();
}
