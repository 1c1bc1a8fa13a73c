/**
 * Transaction synchronisation instances monitor transaction synchronisation,
 * such as sending and receiving changes from the API.
 */

public interface TransactionSyncListener
{
    /**
     * Called when a sync ends, with its return codes, the transactions involved and any exception.
     */
    public void transactionSyncComplete(int retCode, Transaction[] transactions, int errorRetCode, Exception e);
}
