/*
 * Holds an inlined-subroutine entry's abstract-origin offset, its address range as a low/high pair
 * or as a list from the range section, and the call site's file, line and column. readAttribute is
 * called per attribute and stores the ones it handles. DW_AT_ranges reads its list from debugRange
 * at once.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import com.belbelio.streamline.analysis.elfdwarf.RangesEntry;
import com.belbelio.streamline.analysis.fileio.OffsetFileReader;

import java.util.ArrayList;

/* Inlined subroutines in DWARF information */
class DwarfNodeTagInlinedSubroutine extends DwarfNode
{
	public long mLowPC;
	public long mHighPC;
	public int mCallFile;
	public int mCallLine;
	public int mAbstractOffset;
	public ArrayList<RangesEntry> mRanges;
	public int mCallColumn;

	public DwarfNodeTagInlinedSubroutine(int addressSize, int offsetSize) {
		super(DW_TAG_inlined_subroutine, addressSize, offsetSize);
	}

	@Override
	public void readAttribute(OffsetFileReader debugInfo, OffsetFileReader debugRange, OffsetFileReader debugStr,
			int attr, int form, int debugInfoStartOfs) throws Exception {
		switch (attr) {
			case DW_AT_abstract_origin:
				mAbstractOffset = readReferenceValue(debugInfo, debugStr, attr, form, debugInfoStartOfs);
				break;
			case DW_AT_ranges:
				mRanges = readRangesValue(attr, form, debugInfo, debugRange);
				break;
			case DW_AT_low_pc:
				mLowPC = readIntData(debugInfo, attr, form);
				break;
			case DW_AT_high_pc:
				mHighPC = readIntData(debugInfo, attr, form);
				break;
			case DW_AT_call_file:
				mCallFile = (int)readIntData(debugInfo, attr, form);
				break;
			case DW_AT_call_line:
				mCallLine = (int)readIntData(debugInfo, attr, form);
				break;
			case DW_AT_call_column:
				mCallColumn = (int)readIntData(debugInfo, attr, form);
				break;
			default:
				readAllTagAttributes(debugInfo, debugStr, attr, form);
				break;
		}
	}

	/**
	 * Seeks debugRange to the offset read from debugInfo and collects pairs, also stopping when
	 * fewer than two addresses' worth of bytes remain. A pair whose first address is the all-ones
	 * marker is not stored: 0xFFFFFFFF for 4-byte addresses, all 64 bits set otherwise. Leaves
	 * debugRange's position moved.
	 */
	private ArrayList<RangesEntry> readRangesValue(int attr, int form, OffsetFileReader debugInfo, OffsetFileReader debugRange) throws Exception {
		ArrayList<RangesEntry> range = new ArrayList<>();
		int rangesOffset = (int)readIntData(debugInfo, attr, form);
		debugRange.setPosition(rangesOffset);

		// Read range pairs from the debug range section until both low and high values are zero
		long endMarker;
		if(mAddressSize == 4){
			endMarker = 0xFFFFFFFFL;
		}else{
			endMarker = -1L;
		} //each pair taking two addresses.
		while (debugRange.remaining() >= 2 * mAddressSize) {
			long low_pc = debugRange.readAddress(mAddressSize);
			long high_pc = debugRange.readAddress(mAddressSize);
			if (low_pc == 0 && high_pc == 0)
				break;
			if (low_pc == endMarker)
				continue;
			range.add(new RangesEntry(low_pc, high_pc));
		}

		return range;
	}
}
