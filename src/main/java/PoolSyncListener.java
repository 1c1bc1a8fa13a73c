/**
 * Receives the outcome of a pool sync: an exception, or completion.
 */
public interface PoolSyncListener {
    public void poolSyncException(Exception se);
    public void poolSyncComplete();
}
