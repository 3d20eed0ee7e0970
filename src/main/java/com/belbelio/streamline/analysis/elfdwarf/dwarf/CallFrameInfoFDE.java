/*
 * Reads one frame description entry: its initial location, then a copy of its instruction bytes
 * with zero padding appended for later decoding. The CIE pointer stays a raw value until
 * DwarfFrame rewrites it as a list index.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import com.belbelio.streamline.analysis.fileio.OffsetFileReader;

import gnu.trove.TByteArrayList;

import java.io.IOException;

/**
 * DWARF2/3/4 Call Frame Information (FDE)
 */
class CallFrameInfoFDE {
	int mCIEpointer;
	long mInitialLocation;

	byte[] mInstructions;

	public CallFrameInfoFDE(OffsetFileReader debugFrame, int offset, int length, int ciePointer, int addressSize)
			throws IOException {
		mCIEpointer = ciePointer;
		mInitialLocation = debugFrame.readAddress(addressSize);
		/* address_range = */debugFrame.readAddress(addressSize);
		// Bytes left in the record after the two addresses, counted the same way as in
		// CallFrameInfoCIE.
		int extra = length - (debugFrame.getPosition() - offset - 4);
		TByteArrayList byteInstructions = new TByteArrayList(extra + 8);
		while (extra-- > 0) {
			byteInstructions.add((byte) debugFrame.read1byte());
		}

		// pad the instructions with 8 zero bytes (DW_CFA_nop)
		for (int i = 0; i < 8; i++) {
			byteInstructions.add((byte) 0);
		}
		mInstructions = byteInstructions.toNativeArray();
	}
}
