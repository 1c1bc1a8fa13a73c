/**
 * Compare two string objects.
 */

public class StringComparator implements SortComparator
{
    private boolean ignoreCase = false;
    
    /**
     * Default constructor. Compares strings with case sensitivity.
     */
    
    public StringComparator()
    {
        this(false);
    }
    
    /**
     * Constructor, allows the user to set whether case is ignored when
     * comparing strings.
     *
     * @param  ignoreCase  Whether case should be ignored.
     */
    
    public StringComparator(boolean ignoreCase)
    {
        this.ignoreCase = ignoreCase;
    }
    
    public int compare(Object ob1, Object ob2)
    {
        // A null argument throws NullPointerException.
        String s1 = ob1.toString();
        String s2 = ob2.toString();
        
        if (ignoreCase)
        {
            s1 = s1.toLowerCase();
            s2 = s2.toLowerCase();
        }
        
        // compareTo orders by UTF-16 code unit. Case-sensitive, "B" precedes "a". With ignoreCase
        // both become lowercase first.
        int cResult = s1.compareTo(s2);
        
        if (cResult < 0)
            return PRECEDES;
        else if (cResult > 0)
            return FOLLOWS;
        else
            return EQUIVALENT;
    }
}
