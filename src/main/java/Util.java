import java.util.Vector;

public class Util {

    /**
     * No bounds check is made; dest must have room for source.length elements from destOffset
     * onward.
     */
    public static void arrayCopy(Object[] source, Object[] dest, int destOffset) {
	for (int i = 0; i < source.length; i++) {
	    dest[destOffset] = source[i];
	    destOffset++;
	}
    }

    /**
     * The array must be at least v.size() long. Extra slots are left unchanged.
     */
    public static void vectorToArray(Vector v, Object[] a) {
	for (int i = 0; i < v.size(); i++) {
	    a[i] = v.elementAt(i);
	}
    }
    
    public static String[] split(String str, String token) {
	Tokeniser toke = new Tokeniser(str, token);
	Vector v = new Vector();
	String tokVal;
	while ((tokVal = toke.next()) != null) {
	    v.addElement(tokVal);
	}

	String[] r = new String[v.size()];
	Util.vectorToArray(v, r);
	return r;
    }
    
    /**
     * pad is prepended until the length reaches targetLength, so a pad longer than one
     * character can overshoot the target.
     */
    public static String padFront(String s, int targetLength, String pad) {
	while (s.length() < targetLength) {
	    s = pad + s;
	}
	return s;
    }

}
