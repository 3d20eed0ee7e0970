package com.belbelio.streamline.editortabs.function;

import com.belbelio.utils.text.NumericStringComparator;

import java.util.Comparator;

/**
 * Sorts function names first by the position of their leading character in the list of special
 * prefix characters (names without such a prefix come first), then by a case-insensitive
 * numeric-aware comparison of the whole name.
 */
public class FunctionNameComparator implements Comparator<String> {

    /**
     * The position of a character in this string sets its group order.
     */
    private final static String PREFIX = "._$<"; //$NON-NLS-1$
    public final static FunctionNameComparator COMPARATOR = new FunctionNameComparator();

    private FunctionNameComparator() {
    }

    @Override
    public int compare(String name1, String name2) {
        // Empty names and names without a listed prefix get -1 and sort first. For example, "main"
        // comes before ".L1", then "_start", "$x" and "<f>". Null names throw.
        int v1 = -1, v2 = -1;
        if (name1.length() > 0) {
            v1 = PREFIX.indexOf(name1.charAt(0));
        }
        if (name2.length() > 0) {
            v2 = PREFIX.indexOf(name2.charAt(0));
        }
        if (v1 < v2) {
            return -1;
        }
        else if (v1 > v2) {
            return +1;
        }
        return NumericStringComparator.CASELESS_COMPARATOR.compare(name1, name2);
    }
}
