/*
 * Decodes the line-number program that a compile unit points to in .debug_line and fills a
 * LineInfoMap with address-to-line rows. readAttribute runs first, while the unit's entry is
 * parsed, and captures the name, compilation directory, low PC and stmt_list offset.
 * readDwarfLineInfo then reads the line header with its directory and file tables and runs the
 * opcodes against a DwarfStateMachine. Rows are emitted through copy. getSourceFileIndex turns
 * file-table entries into indices in the shared SourceFileList, appending paths it has not seen.
 * readDwarfLineInfo does work only once, and only after DW_AT_stmt_list has been read.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.streamline.analysis.elfdwarf.LineInfo;
import com.belbelio.streamline.analysis.elfdwarf.LineInfoMap;
import com.belbelio.streamline.analysis.elfdwarf.SourceFileList;
import com.belbelio.streamline.analysis.fileio.OffsetFileReader;

import gnu.trove.TIntIntHashMap;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

/* Compile unit entry in DWARF information */
class DwarfNodeTagCompileUnit extends DwarfNode
{
	long mLowPC;
	String mFileName;
	/**
	 * Set by DW_AT_stmt_list and cleared by readDwarfLineInfo, so the line program is decoded at
	 * most once per unit.
	 */
	private boolean mStmlistPresent;
	private String mCompDir;
	int mStart;
	int mEnd;
	/**
	 * Offset of this unit's line program within .debug_line; meaningful only while mStmlistPresent
	 * is true.
	 */
	private int mStmtList;	

	/**
	 * Standard opcode numbers. Opcode 0 starts an extended opcode, other opcodes below the
	 * header's mOpcodeBase are standard, and opcodes at or above it are special.
	 */
	private static final int DW_LNS_copy = 0x01;
	private static final int DW_LNS_advance_pc = 0x02;
	private static final int DW_LNS_advance_line = 0x03;
	private static final int DW_LNS_set_file = 0x04;
	private static final int DW_LNS_set_column = 0x05;
	private static final int DW_LNS_negate_stmt = 0x06;
	private static final int DW_LNS_set_basic_block = 0x07;
	private static final int DW_LNS_const_add_pc = 0x08;
	private static final int DW_LNS_fixed_advance_pc = 0x09;
	private static final int DW_LNS_set_prologue_end = 0x0a;
	private static final int DW_LNS_set_epilogue_begin = 0x0b;
	private static final int DW_LNS_set_isa = 0x0c;

	/**
	 * Extended opcode numbers, read after a zero byte and a ULEB128 length.
	 */
	private static final int DW_LNE_end_sequence = 0x01;
	private static final int DW_LNE_set_address = 0x02;
	private static final int DW_LNE_define_file = 0x03;
	private static final int DW_LNE_set_discriminator = 0x04;

	public DwarfNodeTagCompileUnit(int addressSize, int offsetSize) {
		super(DW_TAG_compile_unit, addressSize, offsetSize);
	}

	/**
	 * Adds no row while both file index and line are zero, unless this is an end of sequence. If
	 * the map already holds a non-end-sequence row at the address, that row is added again
	 * unchanged, so the first row at an address wins; an end-sequence row there is replaced by a
	 * new one. The prologue and epilogue flags cover one row only, so they are cleared after every
	 * call.
	 */
	private void copy(DwarfStateMachine dwarfState, LineInfoMap lineInfoMap)
	{
		if (dwarfState.mNativeFileIdx != 0 || dwarfState.mLine != 0 || dwarfState.mEndSequence) {
			sanitiseAddress(dwarfState);
			LineInfo lineInfo = lineInfoMap.findAt(dwarfState.mAddress);
			if (lineInfo == null || lineInfo.isEndSequence()) {
				lineInfo = new LineInfo(dwarfState.mNativeFileIdx, dwarfState.mAddress,
						dwarfState.mLine, dwarfState.mEndSequence);
			}
			lineInfoMap.add(lineInfo.getAddress(), lineInfo);
		}
		dwarfState.mPrologueEnd = false;
		dwarfState.mEpilogueBegin = false;
	}

	/**
	 * Applied before each lookup so that addresses on 4-byte targets wrap: 0xFFFFFFFE advanced by
	 * 4 becomes 0x2, not 0x100000002.
	 */
	private void sanitiseAddress(DwarfStateMachine dwarfState) {
		// Keep only the low 32 bits for 4-byte addresses
		if (mAddressSize == 4) {
			dwarfState.mAddress &= 0xffffffffL;
		}
	}

	/**
	 * Runs this unit's line program from mStmtList up to the header's sequence end and leaves
	 * debugLine at that end. Throws IOException on an unsupported address size or extended opcode,
	 * an out-of-range file index, an extended opcode whose declared length does not match the
	 * bytes read, or a program whose last instruction is not DW_LNE_end_sequence.
	 */
	public void readDwarfLineInfo(SourceFileList sourceFileList, LineInfoMap lineInfoMap, OffsetFileReader debugLine)
			throws IOException {
		if (mStmlistPresent) {
			mStmlistPresent = false;
			// An absent comp_dir becomes an empty string, so FilePath.getFullPath always receives
			// a string.
			if (mCompDir == null)
				mCompDir = "";

			TIntIntHashMap nativeFileIdxMap = new TIntIntHashMap(); // Maps file specified in DW_LNS_set_file to source file idx
			ArrayList<String> includeDirectories = new ArrayList<>();
			ArrayList<FileEntry> fileNames = new ArrayList<>();

			DebugLineHeader lineHeader = new DebugLineHeader(debugLine, mStmtList);

			// Indexed by opcode number; each entry holds the count of ULEB128 operands that opcode
			// takes, which the default case uses to skip opcodes it does not handle.
			byte[] standardOpcodeLengths = new byte[lineHeader.mOpcodeBase];
			// standardOpcodeLengths[0] is unused
			int i = 1;
			while (i < lineHeader.mOpcodeBase) {
				standardOpcodeLengths[i++] = (byte)debugLine.read1byte();
			}


			// With this padding, the table's 1-based directory indices can be used directly as
			// list indices.
			includeDirectories.add("");	// pad index 0

			while (true) {
				String directory = debugLine.readString();
				if (directory.isEmpty()) {
					break;
				}
				includeDirectories.add(directory);
			}

			// The file list is padded the same way, so DW_LNS_set_file values index fileNames
			// directly.
			fileNames.add(new FileEntry());	// pad index 0

			while (true) {
				FileEntry fileName = new FileEntry(debugLine);
				if (fileName.isEmpty()) {
					break;
				}
				fileNames.add(fileName);
			}

			// Jumps to the end of the header as the header records it, so decoding starts at the
			// first opcode whatever the table reads consumed.
			debugLine.setPosition(lineHeader.prologueEnd());

			DwarfStateMachine dwarfState = new DwarfStateMachine();
			int opcode = 0;
			int exopcode = 0;

			// An empty program adds no rows and skips the end-of-sequence check below.
			if (!debugLine.canRead() || debugLine.getPosition() >= lineHeader.sequenceEnd()) {
				return;
			}

			// Set initial index for sources
			if (fileNames.size() > 1) {
				// mFile is 1 after reset, so the first real file entry is resolved before any
				// opcode runs; with no file entries, mNativeFileIdx stays 0.
				dwarfState.mNativeFileIdx = getSourceFileIndex(sourceFileList,
						fileNames.get(dwarfState.mFile).getFullFilename(includeDirectories)
				);
			}

			while (debugLine.getPosition() < lineHeader.sequenceEnd()) {
				opcode = debugLine.read1byte();
				opcode = opcode & 0xff; //get rid of sign bit

				if (opcode < lineHeader.mOpcodeBase) {
					switch(opcode) {
						case 0: {
							int length = (int) debugLine.readULEB128();
							// The length covers the sub-opcode byte and its operands. For example,
							// 00 05 02 followed by four bytes sets a 4-byte address, and end_index
							// is checked after the switch.
							int end_index = debugLine.getPosition() + length;
							exopcode = debugLine.read1byte();
							exopcode = exopcode & 0xff; //mask off sign bits

							switch(exopcode) {
								case DW_LNE_end_sequence: {
									dwarfState.mEndSequence = true;
									copy(dwarfState, lineInfoMap);
									// Each sequence starts from fresh registers. reset zeroes
									// mNativeFileIdx, so file 1 is resolved again here.
									dwarfState.reset();
									if (fileNames.size() > 1)
										dwarfState.mNativeFileIdx = getSourceFileIndex(sourceFileList,
												fileNames.get(dwarfState.mFile).getFullFilename(includeDirectories));
								}
								break;
								case DW_LNE_set_address:
									switch (mAddressSize) {
										case 2:
											dwarfState.mAddress = debugLine.read2bytes() & 0xFFFFL;
											break;
										case 4:
											dwarfState.mAddress = debugLine.read4bytes() & 0xFFFFFFFFL;
											break;
										case 8:
											dwarfState.mAddress = debugLine.read8bytes();
											break;
										default:
											throw new IOException(MessageFormat.format(DwarfNodeTagCompileUnit_LS.UNSUPPORTED_ADDRESS_SIZE,
													mAddressSize));
									}
									break;
								case DW_LNE_define_file:
									fileNames.add(new FileEntry(debugLine));
									// Clears the cached mappings, so later DW_LNS_set_file lookups
									// go through getSourceFileIndex again.
									nativeFileIdxMap.clear();
									break;
								case DW_LNE_set_discriminator:
									debugLine.readULEB128();
									break;
								default:
									throw new IOException(MessageFormat.format(DwarfNodeTagCompileUnit_LS.SKIPPING_UNSUPPORTED, exopcode));
							}
							if (debugLine.getPosition() != end_index) {
								throw new IOException(DwarfNodeTagCompileUnit_LS.LINE_LENGTH_MISMATCH);
							}
						}
						break;
						case DW_LNS_copy:
							copy(dwarfState, lineInfoMap);
							break;
						case DW_LNS_advance_pc:
							// The operand counts instructions and is scaled by the minimum length;
							// an operand of 3 with length 4 adds 12.
							dwarfState.mAddress += debugLine.readULEB128() * lineHeader.mMinimumInstructionLength;
							break;
						case DW_LNS_advance_line:
							dwarfState.mLine += (int) debugLine.readSLEB128();
							break;
						case DW_LNS_set_file:
							dwarfState.mFile = (int) debugLine.readULEB128();
							// Any index below the current list size passes, including entries
							// added by DW_LNE_define_file.
							if (dwarfState.mFile >= fileNames.size()) {
								throw new IOException(DwarfNodeTagCompileUnit_LS.INDEX_OUT_OF_RANGE);
							}

							// The cache spares repeated switches to the same file the linear path
							// search.
							if (nativeFileIdxMap.contains(dwarfState.mFile)) {
								dwarfState.mNativeFileIdx = nativeFileIdxMap.get(dwarfState.mFile);
							} else {
								dwarfState.mNativeFileIdx = getSourceFileIndex(sourceFileList,
										fileNames.get(dwarfState.mFile).getFullFilename(includeDirectories)
								);
								nativeFileIdxMap.put(dwarfState.mFile, dwarfState.mNativeFileIdx);
							}
							break;
						case DW_LNS_set_column:
							debugLine.readULEB128();
							break;
						case DW_LNS_negate_stmt:
						case DW_LNS_set_basic_block:
							break;
						case DW_LNS_const_add_pc:
							// Adds the address step of special opcode 255 without emitting a row.
							// With mOpcodeBase 13, mLineRange 14 and instruction length 2, that is
							// (242 / 14) * 2 = 34.
							dwarfState.mAddress += ((255 - lineHeader.mOpcodeBase) / lineHeader.mLineRange) * lineHeader.mMinimumInstructionLength;
							break;
						case DW_LNS_fixed_advance_pc:
							// The operand is a raw 2-byte delta and is not scaled by the
							// instruction length.
							dwarfState.mAddress += debugLine.read2bytes();
							break;
						case DW_LNS_set_prologue_end:
							dwarfState.mPrologueEnd = true;
							break;
						case DW_LNS_set_epilogue_begin:
							dwarfState.mEpilogueBegin = true;
							break;
						case DW_LNS_set_isa:
							debugLine.readULEB128();
							break;
						// Reached only for opcodes 13 and up when mOpcodeBase is larger than 13;
						// their operand counts come from the header.
						default:
							// just ignore all standard opcodes not explicitly handled
							for (int j = 0; j < standardOpcodeLengths[opcode]; j++)
								debugLine.readULEB128();
							break;
					}
				} else {
					// Special opcode
					int adjustedOpcode = opcode - lineHeader.mOpcodeBase;
					// For example, with mOpcodeBase 13, mLineRange 14, mLineBase -5, length 2 and
					// opcode 75: adjusted is 62, the address grows by (62 / 14) * 2 = 8, the line
					// grows by -5 + 62 % 14 = 1, and then a row is emitted.
					int operationAddvance = adjustedOpcode / lineHeader.mLineRange;
					dwarfState.mAddress += operationAddvance * lineHeader.mMinimumInstructionLength;

					int lineAdvance = lineHeader.mLineBase + (adjustedOpcode % lineHeader.mLineRange);
					dwarfState.mLine += lineAdvance;

					copy(dwarfState, lineInfoMap);
				}
			}

			// Any other last instruction means the program ran out in the middle of a sequence.
			if (opcode == 0 && exopcode == DW_LNE_end_sequence) {
				debugLine.setPosition(lineHeader.sequenceEnd());
			} else {
				throw new IOException(DwarfNodeTagCompileUnit_LS.UNEXPECTED_END);
			}
		}
	}

	/**
	 * Finds this unit's full path by a linear equals search. An unseen path is appended, so it
	 * gets the old size as its index, for example 3 in a list of three.
	 */
	private int getSourceFileIndex(ArrayList<String> sourceFiles, String filename) {
		String path = FilePath.getFullPath(mCompDir, filename);

		int length = sourceFiles.size();
		for (int i = 0; i < length; i++) {
			if (path.equals(sourceFiles.get(i)))
				return i;
		}
		sourceFiles.add(path);
		return length;
	}

	@Override
	public void readAttribute(OffsetFileReader debugInfo, OffsetFileReader debugRange, OffsetFileReader debugStr,
			int attr, int form, int debugInfoStartOfs) throws Exception {
		// Each case reads or skips its value so debugInfo moves past it; language and producer are
		// consumed but not kept.
		switch (attr) {
			case DW_AT_name:
				mFileName = readStringData(debugInfo, debugStr, attr, form);
				break;
			case DW_AT_comp_dir:
				mCompDir = readStringData(debugInfo, debugStr, attr, form);
				break;
			case DW_AT_stmt_list:
				mStmlistPresent = true;
				mStmtList = (int)readIntData(debugInfo, attr, form);
				break;
			case DW_AT_language:
				skipIntData(debugInfo, attr, form);
				break;
			case DW_AT_low_pc:
				mLowPC = readIntData(debugInfo, attr, form);
				break;
			case DW_AT_producer:
				skipStringData(debugInfo, debugStr, attr, form);
				break;
			default:
				readAllTagAttributes(debugInfo, debugStr, attr, form);
				break;
		}
	}

	public void setCompilationUnitStart(int start) {
		mStart = start;
	}

	public void setCompilationUnitEnd(int end) {
		mEnd = end;
	}
}
