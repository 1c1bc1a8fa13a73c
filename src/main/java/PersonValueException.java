/**
 * Class to reperesent a bad value to0 a Person object
 */
public class PersonValueException extends PersonException {
  PersonValueException(String s) {
    super(s);
  }
}
