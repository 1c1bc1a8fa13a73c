/**
 * Callback that receives the newly selected pool when the pool changes.
 */
public interface PoolChangeListener {
    public void poolChange(Pool newPool);
}
