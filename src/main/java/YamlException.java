/**
 * Checked exception carrying only a message, thrown for unusable YAML data.
 */
public class YamlException extends Exception {
    public YamlException(String e) {
	super(e);
    }
}
