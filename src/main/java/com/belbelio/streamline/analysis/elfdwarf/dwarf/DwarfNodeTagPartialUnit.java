/*
 * Represents a DWARF partial-unit entry that keeps no attributes of its own; readAttribute passes
 * every attribute to readAllTagAttributes.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import com.belbelio.streamline.analysis.fileio.OffsetFileReader;

/* Partial unit entry in DWARF information */
class DwarfNodeTagPartialUnit extends DwarfNode {

	public DwarfNodeTagPartialUnit(int addressSize, int offsetSize) {
		super(DW_TAG_partial_unit, addressSize, offsetSize);
	}

	@Override
	public void readAttribute(OffsetFileReader debugInfo, OffsetFileReader debugRange, OffsetFileReader debugStr,
			int attr, int form, int debugInfoStartOfs) throws Exception {
		readAllTagAttributes(debugInfo, debugStr, attr, form);
	}
}
