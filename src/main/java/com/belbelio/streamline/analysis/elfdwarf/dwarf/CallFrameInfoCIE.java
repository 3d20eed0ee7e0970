/*
 * Reads the body of one common information entry after its length and id, keeping the address size
 * and data alignment factor and skipping everything else up to the end of the record.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import com.belbelio.streamline.analysis.fileio.OffsetFileReader;

import java.io.IOException;

/**
 * DWARF2/3/4 Call Frame Information (CIE)
 */
class CallFrameInfoCIE {
	int mAddressSize;
	int mDataAlignmentFactor;

	public CallFrameInfoCIE(OffsetFileReader debugFrame, int offset, int length, int defaultAddressSize)
			throws IOException {
		int version = debugFrame.read1byte();
		debugFrame.readString();
		if (version >= 4) {
			mAddressSize = debugFrame.read1byte();
			/* segment_selector_size = */debugFrame.advance(1);
		} else {
			mAddressSize = defaultAddressSize;
		}
		/* code_alignment_factor = */debugFrame.readULEB128();
		mDataAlignmentFactor = (int) debugFrame.readSLEB128();
		/* return_address_register_column = */debugFrame.read1byte();
		// length excludes its own 4-byte field; e.g. offset 100, length 16 and position 114 leave
		// 6 unread bytes.
		int extra = (length - (debugFrame.getPosition() - offset - 4));
		while (extra-- > 0)
			debugFrame.read1byte();
	}
}
