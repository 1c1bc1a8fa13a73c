/**
 * Checked exception that only passes its message to Exception.
 */
public class MissingKeyException extends Exception {
  public MissingKeyException(String s) {
    super(s);
  }
}
