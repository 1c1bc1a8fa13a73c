/**
 * Raised when a pool name is not in the loaded pool map. Besides the pool name, it can carry
 * details of a transaction that a caller attaches: whether that transaction was synced, its
 * description, and its record ID. The record ID starts at -1, which hasTransactionRecordID treats
 * as "none set", so a real ID of -1 is indistinguishable from no ID.
 */
public class PoolDoesNotExistException extends ScredException {
    private String poolName;
    private int recordID = -1;
    private boolean transactionSynced;
    private String transactionDesc;

    public PoolDoesNotExistException(String poolName) {
        super("The pool '" + poolName + "' is not one of the current user's " +
              "pools.");
        this.poolName = poolName;
    }

    public String getPoolName() {
        return poolName;
    }

    public void transactionSynced(boolean transactionSynced) {
        this.transactionSynced = transactionSynced;
    }

    public boolean isTransactionSynced() {
        return transactionSynced;
    }

    public void setTransactionDescription(String transactionDesc) {
        this.transactionDesc = transactionDesc;
    }

    public String getTransactionDescription() {
        return transactionDesc;
    }

    public void setTransactionRecordID(int id) {
        this.recordID = id;
    }

    public boolean hasTransactionRecordID() {
        if (recordID == -1) {
            return false;
        } else {
            return true;
        }
    }

    public int getTransactionRecordID() {
        return recordID;
    }
}
