/**
 * Checked exception for Person failures; PersonValueException extends it.
 */
public class PersonException extends Exception {
  public PersonException(String s) {
    super(s);
  }
}
