/*
 * Holds string pairs and converts them to and from text of the form "key {value} key {value}". The
 * parsing constructor fills the table; set marks the cached text stale, and toString rebuilds it
 * only then.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class KeyValueList {

  // Fields
  String listStr;
  boolean strRepUpToDate;
  Hashtable fields;

  private static final int READ_KEY = 0;
  private static final int READ_VALUE = 1;

  public KeyValueList() {
    strRepUpToDate = true;
    listStr = "";
    fields = new Hashtable();
  }

  /**
   * Parses the pairs in one pass: a key runs up to the first space, and its value runs from after
   * the brace to the next '}'. For "a {b} c {d}" this stores a=b and c=d.
   */
  public KeyValueList(String str) {
    this();

    int state = READ_KEY;
    int beginning = 0;
    String key = null;

    // The source text is not kept as the cached form, so the first toString rebuilds it from the
    // table.
    strRepUpToDate = false;

    int i = 0;
    while (i < str.length()) {
      switch (state) {
        case (READ_KEY):
          if (str.charAt(i) == ' ') {
            key = str.substring(beginning, i);
            state = READ_VALUE;
            // This extra step past the space, together with the loop's own i++, skips the opening
            // brace so the value starts right after it.
            i++;
            beginning = i + 1;
          }
          break;
        case (READ_VALUE):
          if (str.charAt(i) == '}') {
            String value = str.substring(beginning, i);
            Debug.println("Key-value set: " + key + ", " + value);
            fields.put(key, value);
            state = READ_KEY;
            i++;
            beginning = i + 1;
          }
          break;
      }
      i++;
    }
  }

  public boolean hasKey(String key) {
    return fields.containsKey(key);
  }

  public void set(String key, String value) {
    strRepUpToDate = false;
    fields.put(key, value);
  }

  /**
   * Throws instead of returning null so callers can report a missing key as corrupt data.
   */
  public String get(String key)
    throws MissingKeyException
  {
    if (!fields.containsKey(key)) {
      throw new MissingKeyException(
        "Key value list does not contain key '" + key + "'"
      );
    }
    return (String) fields.get(key);
  }

  public String toString() {
    if (!strRepUpToDate) {
      String lStr = "";
      // Hashtable enumeration order is unspecified, so pairs may come out in a different order
      // than they were set; parsing does not depend on order.
      Enumeration enu = fields.keys();
      String keyStr = "", value, space = "";
      while (enu.hasMoreElements()) {
        keyStr = (String) enu.nextElement();
        value = (String) fields.get(keyStr);
        lStr = lStr + space + keyStr + " {" + value + "}";
        space = " ";
      }
      listStr = lStr;
      strRepUpToDate = true;
    }
    return listStr;
  }

}
