/*
 * Collects a subprogram entry's name, pc range, declaration position and inline kind, together
 * with the debug-info offsets given by its abstract origin and specification. Flags record whether
 * DW_AT_inline and DW_AT_abstract_origin appeared, so callers can tell an absent attribute from a
 * zero value. getType turns the stored inline kind into readable text.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import com.belbelio.streamline.analysis.fileio.OffsetFileReader;

/* Subroutine entry in DWARF information */
class DwarfNodeTagSubprogram extends DwarfNode {
	public int mLowPC;
	public int mHighPC;
	public int mDeclFile;
	public int mDeclLine;
	public int mDeclColumn;
	public String mName;
	public int mAbstractOffset;
	public int mInlineType;
	public boolean mInlineInfoPresent;
	public boolean mAbstractOriginPresent;
	public int mSpecType;

	public DwarfNodeTagSubprogram(int addressSize, int offsetSize) {
		super(DW_TAG_subprogram, addressSize, offsetSize);
		// Empty rather than null, so an entry without DW_AT_name still yields a usable name.
		mName = "";
	}

	@Override
	public void readAttribute(OffsetFileReader debugInfo, OffsetFileReader debugRange, OffsetFileReader debugStr,
			int attr, int form, int debugInfoStartOfs) throws Exception {
		switch (attr) {
			case DW_AT_name:
				mName = readStringData(debugInfo, debugStr, attr, form);
				break;
			case DW_AT_abstract_origin:
				mAbstractOriginPresent = true;
				mAbstractOffset = readReferenceValue(debugInfo, debugStr, attr, form, debugInfoStartOfs);
				break;
			case DW_AT_low_pc:
				// The pc values are narrowed to int, which keeps only their low 32 bits.
				mLowPC = (int)readIntData(debugInfo, attr, form);
				break;
			case DW_AT_high_pc:
				mHighPC = (int)readIntData(debugInfo, attr, form);
				break;
			case DW_AT_decl_file:
				mDeclFile = (int)readIntData(debugInfo, attr, form);
				break;
			case DW_AT_decl_line:
				mDeclLine = (int)readIntData(debugInfo, attr, form);
				break;
			case DW_AT_decl_column:
				mDeclColumn = (int)readIntData(debugInfo, attr, form);
				break;
			case DW_AT_inline:
				mInlineInfoPresent = true;
				mInlineType = (int)readIntData(debugInfo, attr, form);
				break;
			case DW_AT_specification:
				mSpecType = readReferenceValue(debugInfo, debugStr, attr, form, debugInfoStartOfs);
				break;
			default:
				readAllTagAttributes(debugInfo, debugStr, attr, form);
				break;
		}
	}

	/**
	 * If no DW_AT_inline was read, mInlineType is still 0, and that is the value converted.
	 */
	String getType() {
		return DW_INL_GetStringReadable(mInlineType);
	}
}
