/**
 * ScredException raised when a pool's stored currency data is malformed.
 */
public class PoolCorruptError extends ScredException {
    PoolCorruptError(String text) {
        super(text);
    }
}
