/**
 * In-place quicksort over inclusive index ranges. The comparator must return exactly PRECEDES,
 * EQUIVALENT or FOLLOWS, because results are tested with ==.
 */
public class QuickSort
{
    /**
     * Sort the given array using a quicksort.
     * 
     * @param  array       Array to sort.
     * @param  comparator  Comparator object comparing objects in array.
     */
    
    public static void sort(Object[] array, SortComparator comparator)
    {
        // An empty array gives right = -1, so the range check returns at once and nothing is
        // touched.
        sort(array, comparator, 0, array.length - 1);
    }
    
    /**
     * Sort a subsection of the given array.
     * 
     * @param  array       Array of objects to sort.
     * @param  comparator  Comparator object which compares objects in array.
     * @param  left        Starting index of sub-array to sort (inclusive).
     * @param  right       Ending index of sub-array to sort (inclusive).
     */
    
    private static void sort(Object[] array, SortComparator comparator, int left, int right)
    {
        // A range of zero or one element is already sorted. This check also stops the recursion.
        if (left >= right)
            return;
        
        int i = left;
        int j = right;
        // The pivot value of the array. Values smaller than or equal to this
        // will end up to its left. Values larger will end up to its right.
        Object pivot = array[(i + j) / 2];
        
        while (i < j)
        {
            // Advance from the left until we find a value greater than the
            // pivot, to be put towards the right of the array.
            while (i < j && comparator.compare(array[i], pivot) == SortComparator.PRECEDES)
                i++;
            // Advance from the right until we find a value less than or equal
            // to the pivot, to be put towards the left of the array.
            while (i < j && comparator.compare(array[j], pivot) == SortComparator.FOLLOWS)
                j--;
            
            if (i < j)
            {
                // Swap i-th and j-th items in array.
                Object tmp = array[i];
                array[i] = array[j];
                array[j] = tmp;
            }
        }
        
        if (j < i)
        {
            int tmp = i;
            i = j;
            j = tmp;
        }
        
        sort(array, comparator, left, i);
        // The two ranges share index i. If i equals left, the second range would be the whole
        // range again and never shrink, so it starts at i + 1.
        sort(array, comparator, i == left ? i + 1 : i, right);
    }
}
