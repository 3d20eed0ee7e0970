package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.utils.text.NumericStringComparator;

import java.util.Comparator;

/**
 * Compare two functions based on their name.  By default, this ignores
 * case.  Strings are compared using {@link NumericStringComparator} so as
 * to respect embedded numbers.
 */
public class NameComparator
implements Comparator<FunctionBox>
{
    /** Comparator that compares functions in ascending order, ignoring case. 
     * @see NumericStringComparator#CASELESS_COMPARATOR */
    public static final NameComparator ASCENDING
        = new NameComparator(true, false);
    
    /** Comparator that compares functions in descending order, ignoring case.
     * @see NumericStringComparator#CASELESS_COMPARATOR */
    public static final NameComparator DESCENDING
        = new NameComparator(false, false);
    
    /** Comparator that compares functions in ascending order, paying attention
     * to the case.  @see NumericStringComparator#COMPARATOR */
    public static final NameComparator ASCENDING_CASE_SENSITIVE
        = new NameComparator(true, true);
    
    /** Comparator that compares functions in descending order, paying 
     * attention to the case.  @see NumericStringComparator#COMPARATOR */
    public static final NameComparator DESCENDING_CASE_SENSITIVE
        = new NameComparator(false, true);
    
    /** True if sorting in ascending order. */
    private boolean mAscending;
    
    /** True if case matters. */
    private boolean mCaseSensitive;

    /**
     * Construct a sorter.
     * 
     * @param ascending <b>true</b> if to compare in ascending order.
     * @param caseSensitive <b>true</b> if the case of the function name matters.
     */
    private NameComparator(boolean ascending,
                           boolean caseSensitive)
    {
        // The constructor is private, so the four shared constants are the only instances. They
        // hold no per-call state.
        mAscending = ascending;
        mCaseSensitive = caseSensitive;
    }

    
    /**
     * Compare two objects.
     * 
     * @return <ul>
     *  <li>negative number if, ascending, function1 less than function2
     * </ul>
     */
    @Override
    public int compare(FunctionBox function1,
                       FunctionBox function2)
    {
        // Null functions sort after all others when ascending and before them when descending.
        if (function1 == null || function2 == null) {
            if (function1 == null && function2 == null) {
                return 0;
            }
            if (function1 == null) {
                return mAscending ? 1 : -1;
            } else if (function2 == null) {
                return mAscending ? -1 : 1;
            }
        }
        
        String name1 = function1.getName();
        String name2 = function2.getName();
        // Null names go the opposite way to null functions: first when ascending, last when
        // descending.
        if (name1 == null || name2 == null) {
            if (name1 == null && name2 == null) {
                return 0;
            }
            if (name1 == null) {
                return mAscending ? -1 : 1;
            } else if (name2 == null) {
                return mAscending ? 1 : -1;
            }
        }
        // Descending swaps the arguments rather than negating the result, so a comparator that
        // returns Integer.MIN_VALUE still reverses correctly.
        if (mAscending) {
            return mCaseSensitive ? NumericStringComparator.COMPARATOR.compare(name1, name2)
                                  : NumericStringComparator.CASELESS_COMPARATOR.compare(name1, name2);
        } else {
            return mCaseSensitive ? NumericStringComparator.COMPARATOR.compare(name2, name1)
                                  : NumericStringComparator.CASELESS_COMPARATOR.compare(name2, name1);
            
        }
    }
}
