package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import com.belbelio.streamline.analysis.fileio.OffsetFileReader;

import java.io.IOException;

/**
 * DWARF2/3/4 Line Number Information headers (see 6.2.4)
 */
class DebugLineHeader {
	/**
	 * sequenceEnd and prologueEnd are stored as absolute offsets
	 * into the file so that we don't need to pass around the length
	 * of the original debugInfo array
	 */
	private int mSequenceEnd;
	private int mPrologueEnd;

	int mMinimumInstructionLength;
	int mLineBase;
	int mLineRange;
	int mOpcodeBase;

	DebugLineHeader(OffsetFileReader debugInfo, int stmtList) throws IOException {
		// Advances by stmtList from the current position, so the reader must start at the
		// beginning of the line table data.
		debugInfo.advance(stmtList);
		int length = (debugInfo.read4bytes());
		// The 4-byte unit_length counts the bytes after itself, so the end is the position after
		// reading it plus length.
		mSequenceEnd = debugInfo.getPosition() + length;
		int version = (debugInfo.read2bytes());
		length = (debugInfo.read4bytes());
		// header_length likewise counts from just after itself to the first opcode of the line
		// program.
		mPrologueEnd = debugInfo.getPosition() + length;
		mMinimumInstructionLength = debugInfo.read1byte();
		if (version >= 4) {
			/* maximum_operations_per_instruction = */debugInfo.read1byte();
		}

		/* default_is_stmt = */debugInfo.read1byte();
		// line_base is signed; the byte cast sign-extends, so 0xFB becomes -5.
		mLineBase = (byte) debugInfo.read1byte();
		mLineRange = debugInfo.read1byte();
		mOpcodeBase = debugInfo.read1byte();

		// The version is checked only after all fields are read, so the version 4 field has
		// already been consumed or skipped.
		if (version < 2 || version > 4) {
			throw new IOException("invalid version (only versions 2, 3 and 4 supported)");
		}

		// Rejected because address advances in the line program are multiples of this value.
		if (mMinimumInstructionLength == 0) {
			throw new IOException("invalid minimum_instruction_length");
		}
	}

	/**
	 * 
	 * @return a pointer to the first byte past the DebugInfo Sequence
	 *         this DebugLineHeader describes
	 */
	int sequenceEnd() {
		return mSequenceEnd;
	}

	/**
	 * @return the absolute offset in debugInfo where the
	 *         line number program begins
	 */
	int prologueEnd() {
		return mPrologueEnd;
	}

};
