/**
 * Replaces every space in the string with "%20" and leaves all other characters as they are.
 */
public class UrlEncoder {
    public static String encode(String str) {
	int start = 0;
	int curr;
	String result = "";
	while ((curr = str.indexOf(" ", start)) != -1) {
	    result += str.substring(start, curr) + "%20";
	    start = curr + 1;
	}
	result += str.substring(start);
	return result;
    }
}
