/**
 * Comparator used for sorting.
 */

public interface SortComparator
{
    /**
     * Possible values returned by the compare method.
     */
    
    public static final int PRECEDES = -1;
    /**
     * QuickSort tests results with ==, so implementations must return exactly these values, not
     * just any negative or positive number.
     */
    public static final int EQUIVALENT  =  0;
    public static final int FOLLOWS  =  1;
    
    /**
     * Compare two objects to see if one precedes, is equivalent to, or follows
     * the other
     * 
     * @param  ob1  First object.
     * @param  ob2  Second object.
     * @return EQUIVALENT if ob1 is equivalent to ob2,
     *         PRECEDES if ob1 precedes ob2,
     *         and FOLLOWS if ob1 follows ob2.
     */
    
    public int compare(Object ob1, Object ob2);
}
