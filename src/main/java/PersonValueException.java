/**
 * Class to represent a bad value to a Person object
 */
public class PersonValueException extends PersonException {
  /**
   * The constructor is package-private, so only same-package code creates it.
   */
  PersonValueException(String s) {
    super(s);
  }
}
