/*
 * Derives a stack size for functions from DWARF call frame data. A first pass splits the data into
 * common information entries and frame description entries, then closes the reader. A second pass
 * turns each description's CIE pointer into a list index. A last pass gives each function whose
 * address equals a description's initial location the largest absolute CFA offset in its
 * instructions. Every loop also stops early when the current thread is interrupted.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import com.belbelio.streamline.analysis.elfdwarf.FunctionRecord;
import com.belbelio.streamline.analysis.elfdwarf.FunctionRecordMap;
import com.belbelio.streamline.analysis.fileio.OffsetFileReader;

import gnu.trove.TLongIntHashMap;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

public class DwarfFrame {
	// CFA instructions
	// Low operand encoded in the opcode
	// see: DWARF4 specification section 7.23
	private static final int DW_CFA_advance_loc = 0x40; /* +goff */
	/**
	 * These primary opcodes keep their operand in the low six bits, so findMaxOffset matches them
	 * against ch & 0xC0.
	 */
	private static final int DW_CFA_offset = 0x80; /* +goff */
	private static final int DW_CFA_restore = 0xc0; /* +goff */

	// High operand is 0
	// see: DWARF4 specification section 7.23
	private static final int DW_CFA_nop = 0x00;
	/**
	 * Extended opcodes use the whole byte with the top two bits clear, and are decoded only when
	 * the masked value is 0.
	 */
	private static final int DW_CFA_set_loc = 0x01;
	private static final int DW_CFA_advance_loc1 = 0x02; /* +1 */
	private static final int DW_CFA_advance_loc2 = 0x03; /* +2 */
	private static final int DW_CFA_advance_loc4 = 0x04; /* +4 */
	private static final int DW_CFA_offset_extended = 0x05; /* +a,+b */
	private static final int DW_CFA_restore_extended = 0x06; /* +a */
	private static final int DW_CFA_undefined = 0x07; /* +a */
	private static final int DW_CFA_same_value = 0x08; /* +a */
	private static final int DW_CFA_register = 0x09; /* +a, +b */
	private static final int DW_CFA_remember_state = 0x0a;
	private static final int DW_CFA_restore_state = 0x0b;
	private static final int DW_CFA_def_cfa = 0x0c; /* +a, +b */
	private static final int DW_CFA_def_cfa_register = 0x0d; /* +a */
	private static final int DW_CFA_def_cfa_offset = 0x0e; /* +a */
	private static final int DW_CFA_def_cfa_expresssion = 0x0f; /* +a */
	private static final int DW_CFA_expression = 0x10; /* +a, +b */
	private static final int DW_CFA_offset_extended_sf = 0x11; /* +a, +b */
	private static final int DW_CFA_def_cfa_sf = 0x12; /* +a, +b */
	private static final int DW_CFA_def_cfa_offset_sf = 0x13; /* +a */
	private static final int DW_CFA_val_offset = 0x14; /* +a, +b */
	private static final int DW_CFA_val_offset_sf = 0x15; /* +a, +b */
	private static final int DW_CFA_val_expression = 0x16; /* +a, +b */

	public DwarfFrame(OffsetFileReader debugFrame, FunctionRecordMap functionRecordList, int addressSize)
			throws IOException {
		Thread thisThread = Thread.currentThread();
		// Maps the reader position at which each CIE began to its index in cie_list.
		TLongIntHashMap cie_map = new TLongIntHashMap();
		ArrayList<CallFrameInfoCIE> cie_list = new ArrayList<CallFrameInfoCIE>();
		// Keyed by initial location, so a later entry with the same location replaces an earlier
		// one.
		TLongObjectHashMap<CallFrameInfoFDE> fde_list = new TLongObjectHashMap<CallFrameInfoFDE>();

		// Eight bytes are the minimum for the length and id fields read next; each constructor
		// consumes the rest of its record, so the next pass starts at the next record.
		while ((debugFrame.remaining() >= 8) && !thisThread.isInterrupted()) {

			int offset = debugFrame.getPosition();
			int length = debugFrame.read4bytes();
			int ciePointer = debugFrame.read4bytes();

			CallFrameInfoFDE fde;
			CallFrameInfoCIE cie;

			// An id of 0xffffffff, read as -1, marks a CIE; any other value is the FDE's pointer
			// to its CIE.
			if (ciePointer == -1) {
				cie = new CallFrameInfoCIE(debugFrame, offset, length, addressSize);
				cie_map.put(offset, cie_list.size());
				cie_list.add(cie);
			} else {
				fde = new CallFrameInfoFDE(debugFrame, offset, length, ciePointer, addressSize);
				fde_list.put(fde.mInitialLocation, fde);
			}
		}

		// Finished with the debugFrame. Release memory. 
		debugFrame.close();
		debugFrame = null;

		// resolve references to CIEs
		TLongObjectIterator<CallFrameInfoFDE> it = fde_list.iterator();
		while (it.hasNext() && !thisThread.isInterrupted()) {
			it.advance();
			CallFrameInfoFDE fde = it.value();
			if (cie_map.containsKey(fde.mCIEpointer)) {
				// From here on mCIEpointer is an index, which the cie_list.get in the last pass
				// depends on.
				fde.mCIEpointer = cie_map.get(fde.mCIEpointer);
				assert fde.mCIEpointer < cie_list.size();
			} else {
				int unresolvedPointer = fde.mCIEpointer;
				fde.mCIEpointer = 0;
				String self;
				if (addressSize == 4) {
					self = String.format("0x%08X", (int) (fde.mInitialLocation));
				} else {
					self = String.format("0x%016X", fde.mInitialLocation);
				}
				String msg = MessageFormat.format(DwarfFrame_LS.INIT_ERROR, self,
						String.format("0x%08X", unresolvedPointer)); //$NON-NLS-1$
				throw new IOException(msg);
			}
		}

		// Don't proceed if interrupted
		if (thisThread.isInterrupted()) {
			// Leaves the function records unchanged when interrupted.
			return;
		}

		if (fde_list.size() == 0) {
			throw new IOException(DwarfFrame_LS.FDE_ERROR);
		}

		if (cie_list.size() == 0) {
			throw new IOException(DwarfFrame_LS.CIE_ERROR);
		}

		int n = functionRecordList.size();
		for (int i = 0; i < n && !thisThread.isInterrupted(); i++) {
			FunctionRecord function_record = functionRecordList.getElement(i);
			// this function has a maximum stack size of:
			int stack_size = -1;
			long symbolAddress = function_record.getAddress();
			// Only an FDE whose initial location equals the function address exactly is used;
			// functions without one keep their stack size untouched.
			CallFrameInfoFDE fde = fde_list.get(symbolAddress);
			if (fde != null) {
				// a sanity check
				if (fde.mInitialLocation == symbolAddress) {
					CallFrameInfoCIE cie = cie_list.get(fde.mCIEpointer);
					// findMaxOffset never returns less than 0, so this value always replaces the
					// initial -1.
					int st_sz = findMaxOffset(cie, fde);

					if (st_sz > stack_size) {
						stack_size = st_sz;
					}
					// a maximum stack size of zero means there is no stack frame
					if (stack_size == 0) {
						function_record.setHasStackFrame(false);
					}
				}
				function_record.setStackSize(stack_size);
			}
		}
	}

	private int findMaxOffset(CallFrameInfoCIE cie, CallFrameInfoFDE fde) throws IOException {
		int max_offset = 0;
		// Only the FDE's own instructions are scanned; the CIE's initial instructions were skipped
		// when it was read.
		OffsetFileReader instructions = new OffsetFileReader(fde.mInstructions);
		// Runs to the end of the array, so the trailing zero padding decodes as no-ops.
		while (instructions.canRead()) {
			int ch = instructions.read1byte();

			int cfa_offset;
			// The top two bits select a primary opcode; any other byte falls through to the
			// extended decoding below.
			switch (ch & 0xC0) {
				case DW_CFA_advance_loc:
				case DW_CFA_restore:
					cfa_offset = 0;
					break;
				// The low bits name the register, and the ULEB128 operand is read only to stay
				// aligned.
				case DW_CFA_offset:
					instructions.readULEB128();
					cfa_offset = 0;
					break;
				// Only the def_cfa family sets cfa_offset; every other case just consumes its
				// operands so the next byte read is an opcode, and an unlisted opcode consumes
				// none.
				default:
					cfa_offset = 0;
					switch (ch) {
						case DW_CFA_def_cfa_sf:
							instructions.readULEB128();
							// Factored forms scale by the CIE's data alignment factor; e.g.
							// operand 4 with factor -4 gives -16, which becomes 16 below.
							cfa_offset = (int) (instructions.readSLEB128()) * cie.mDataAlignmentFactor;
							break;
						case DW_CFA_def_cfa_offset_sf:
							cfa_offset = (int) (instructions.readSLEB128()) * cie.mDataAlignmentFactor;
							break;
						case DW_CFA_def_cfa:
							instructions.readULEB128();
							cfa_offset = (int) (instructions.readULEB128());
							break;
						case DW_CFA_def_cfa_offset:
							cfa_offset = (int) (instructions.readULEB128());
							break;
						case DW_CFA_nop:
							break;
						case DW_CFA_set_loc:
							instructions.readAddress(cie.mAddressSize);
							break;
						case DW_CFA_advance_loc1:
							instructions.read1byte();
							break;
						case DW_CFA_advance_loc2:
							instructions.read2bytes();
							break;
						case DW_CFA_advance_loc4:
							instructions.read4bytes();
							break;
						case DW_CFA_offset_extended:
							instructions.readULEB128();
							instructions.readULEB128();
							break;
						case DW_CFA_restore_extended:
						case DW_CFA_undefined:
						case DW_CFA_same_value:
							instructions.readULEB128();
							break;
						case DW_CFA_register:
							instructions.readULEB128();
							instructions.readULEB128();
							break;
						case DW_CFA_remember_state:
							break;
						case DW_CFA_restore_state:
							break;
						case DW_CFA_def_cfa_register:
							instructions.readULEB128();
							break;
						case DW_CFA_def_cfa_expresssion: {
							int len = (int) (instructions.readULEB128());
							instructions.advance(len);
							break;
						}
						case DW_CFA_expression: {
							instructions.readULEB128();
							int len = (int) (instructions.readULEB128());
							instructions.advance(len);
							break;
						}
						case DW_CFA_offset_extended_sf:
							instructions.readULEB128();
							instructions.readSLEB128();
							break;
						case DW_CFA_val_offset:
							instructions.readULEB128();
							instructions.readULEB128();
							break;
						case DW_CFA_val_offset_sf:
							instructions.readULEB128();
							instructions.readULEB128();
							break;
						case DW_CFA_val_expression: {
							instructions.readULEB128();
							int len = (int) (instructions.readULEB128());
							instructions.advance(len);
							break;
						}
					}
					break;
			}

			// The sign of a factored offset follows the alignment factor, so only the magnitude is
			// compared.
			if (cfa_offset < 0) {
				cfa_offset = -cfa_offset;
			}

			if (cfa_offset > max_offset) {
				max_offset = cfa_offset;
			}
		}

		return max_offset;
	}

}
