/*
 * Function ranges keyed by address. getArray copies the elements into a new array in the map's
 * index order.
 */
package com.belbelio.streamline.analysis.elfdwarf;

import com.belbelio.streamline.analysis.session.AddressMap64;

public class FunctionRangeMap extends AddressMap64<FunctionRange> {
    public FunctionRange[] getArray() {
        int size = size();
        FunctionRange[] range = new FunctionRange[size];
        for (int i = 0; i < size; i++) {
            range[i] = getElement(i);
        }
        return range;
    }
}
