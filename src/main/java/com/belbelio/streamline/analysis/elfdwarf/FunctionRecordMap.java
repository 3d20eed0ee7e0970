package com.belbelio.streamline.analysis.elfdwarf;

import com.belbelio.streamline.analysis.session.AddressMap64;

import gnu.trove.TLongArrayList;

public class FunctionRecordMap extends AddressMap64<FunctionRecord> {

    @Override
    public void add(long address, FunctionRecord e) {
        /*
         * Zero length symbols must not replace existing symbols.
         */
        if ((e.getSize() != 0) || (findAt(address) == null)) {
            super.add(address, e);
        }
    }

    /*
     * Fill the map from a symbol record
     */
    public void add(long address, SymbolRecord s) {
        FunctionRecord f = new FunctionRecord(s.getName(), s.getAddress(), s.getSize(), s.getSection());
        add(address, f);
    }

    /*
     * Sets symbol size by looking for the next symbol we can find in same section.
     */
    public void fixSizes() {
        // Find zero length symbols for deletion
        final TLongArrayList delete_list = new TLongArrayList();

        // Fix sizes of symbols
        int n = size();
        // Each symbol's size becomes the gap to the next symbol in the same section, or the
        // distance to its section's end. Symbols at 0x100 and 0x140 in one section give the first
        // a size of 0x40.
        for (int i = 0; i < n - 1; i++) {
            FunctionRecord function0 = getElement(i + 0);
            FunctionRecord function1 = getElement(i + 1);

            if (function0.getSection() == function1.getSection()) {
                function0.fixSize(function1.getAddress() - function0.getAddress());
            } else {
                SectionRecord section = function0.getSection();
                function0.fixSize(section.getEnd() - function0.getAddress());
            }

            // Zero-size entries are only collected here and removed after both passes, so the
            // indices stay stable while sizing.
            if (function0.getSize() == 0)
                delete_list.add(function0.getAddress());
        }

        // Final symbol
        FunctionRecord function = getElement(n - 1);
        SectionRecord section = function.getSection();
        // A final symbol with no section keeps its original size.
        if (section != null) {
            function.fixSize(section.getEnd() - function.getAddress());
        }
        if (function.getSize() == 0)
            delete_list.add(function.getAddress());

        // Remove zero length symbols
        n = delete_list.size();
        for (int i = 0; i < n; i++) {
            removeAt(delete_list.get(i));
        }
    }
}
