import javax.microedition.rms.RecordComparator;

/**
 * Compare two string objects.
 */

public class StringRecordComparator implements RecordComparator
{
    private boolean ignoreCase = false;
    
    /**
     * Default constructor. Compares strings with case sensitivity.
     */
    
    public StringRecordComparator()
    {
        this(false);
    }
    
    /**
     * Constructor, allows the user to set whether case is ignored when
     * comparing strings.
     *
     * @param  ignoreCase  Whether case should be ignored.
     */
    
    public StringRecordComparator(boolean ignoreCase)
    {
        this.ignoreCase = ignoreCase;
    }

    public int compare(byte[] rec1, byte[] rec2)
    {
        // Uses the platform default encoding, so records must be stored in that same encoding to
        // compare as intended.
        String s1 = new String(rec1);
        String s2 = new String(rec2);
        
        if (ignoreCase)
        {
            s1 = s1.toLowerCase();
            s2 = s2.toLowerCase();
        }
        
        // Maps the sign onto the RecordComparator constants PRECEDES, FOLLOWS and EQUIVALENT.
        int cResult = s1.compareTo(s2);
        
        if (cResult < 0)
            return PRECEDES;
        else if (cResult > 0)
            return FOLLOWS;
        else
            return EQUIVALENT;
    }
}
