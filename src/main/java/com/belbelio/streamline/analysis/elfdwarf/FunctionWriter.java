/*
 * Writes functions.xml. Each function becomes an element carrying its address, offset, size, stack
 * and names, with one child element per instruction (holding the opcode, source file and line, and
 * an inlined flag), or a break element for each data range. The constructor opens the document and
 * the functions element. write() is called once per function, and close() ends the document and
 * drops the generator, so no write may follow close().
 */
package com.belbelio.streamline.analysis.elfdwarf;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.streamline.analysis.elfdwarf.dwarf.InlinedSubroutine;
import com.belbelio.streamline.analysis.elfdwarf.dwarf.InlinedSubroutineList;

import java.io.File;
import java.io.IOException;

public class FunctionWriter {
    private static final boolean DEBUG = false;

    public static final String TAG_AARCH64 = "aarch64";
    public static final String TAG_ARM = "arm";

    public static final String TAG_BREAK = "break"; 

    public static final String TAG_FUNCTION = "function";
    public static final String TAG_FUNCTIONS = "functions";
    public static final String TAG_THUMB = "thumb";
    public static final String TAG_THUMB2 = "thumb2";  

    public static final String ATTR_ADDRESS = "address";
    public static final String ATTR_FILE = "file";
    public static final String ATTR_INLINED = "inlined";
    public static final String ATTR_LINE = "line";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_OFFSET = "offset";
    public static final String ATTR_OPCODE = "opcode";
    public static final String ATTR_SIZE = "size";
    public static final String ATTR_STACK = "stack";
    public static final String ATTR_HAS_STACK_FRAME = "has_stack_frame";
    public static final String ATTR_UNMANGLED = "unmangled";
    public static final String ATTR_VERSION = "version";
    
    private boolean mNoOffset;
    private XMLGenerator mXml;

    public FunctionWriter(final File path, boolean noOffset) throws IOException {
        mNoOffset = noOffset;
        
        mXml = XMLGenerator.create(new File(path.getCanonicalPath(), "functions.xml"));

        mXml.startDocument();
        mXml.startTag(TAG_FUNCTIONS);
        mXml.addAttribute(ATTR_VERSION, 1);
    }

    public void close() throws IOException {
        mXml.endTag();
        mXml.endDocument();

        mXml.close();
        mXml = null;
    }

    public void write(FunctionRecord function, LineInfoMap lineInfoMap, InlinedSubroutineList inlinedSubroutineList) throws IOException {
        mXml.startTag(TAG_FUNCTION);

        // Addresses are zero-padded to 16 hex digits for 64-bit sections and to 8 otherwise.
        mXml.addAttribute(ATTR_ADDRESS, formatHex(function.getAddress(), function.is64Bit() ? 16 : 8));
        if (!mNoOffset) {
            // Converts the address into a file offset through the section. Example: a section at
            // 0x8000 with file offset 0x1000 puts a function at 0x8100 at offset 0x1100.
            mXml.addAttribute(ATTR_OFFSET, function.getAddress() - function.getSection().getAddress() + function.getSection().getOffset());
        }
        mXml.addAttribute(ATTR_SIZE, function.getSize());
        mXml.addAttribute(ATTR_STACK, function.getStackSize());
        
        // The flag is written only when it is false; true is left implied.
        if (!function.getHasStackFrame()) {
            mXml.addAttribute(ATTR_HAS_STACK_FRAME, function.getHasStackFrame());
        }
        mXml.addAttribute(ATTR_NAME, function.getName());
        mXml.addAttributeNotEmpty(ATTR_UNMANGLED, UnmangleCPP.unmangle(function.getName()));

        FunctionRange[] ranges = function.getRanges();

        SectionRecord section = function.getSection();

        for (FunctionRange range : ranges) {
            long start = range.getAddress();
            if (!range.isData()) {
                long end = range.getEnd();

                long address = start;
                // Unsigned comparison keeps addresses with the top bit set in order.
                while (UnsignedUtil.lessThan(address, end)) {
                    int sourceFile = 0;
                    int sourceLine = 0;

                    LineInfo li = lineInfoMap.findUpto(address);
                    if (li != null && !li.isEndSequence()) {
                        // The index is shifted by one so that 0 means "no source file", which lets
                        // the file attribute be dropped for 0 in writeInstruction.
                        sourceFile = li.getSourceFileIndex() + 1;
                        sourceLine = li.getLine();
                    }

                    // The nearest inlined subroutine at or below the address counts only if the
                    // address falls in its half-open range [lowPC, highPC).
                    InlinedSubroutine il = inlinedSubroutineList.findUpto(address);
                    boolean inlined = false;

                    if (il != null) {
                        long lowPC = il.mLowPC;
                        long highPC = il.mHighPC;
                        if (UnsignedUtil.greaterOrEqualTo(address, lowPC) && UnsignedUtil.lessThan(address, highPC))
                            inlined = true;
                    }

                    if (range.isAArch64()) {
                        int opcode = section.getArmOrAArch64Opcode(address);
                        writeInstruction(address, true, opcode, sourceFile, sourceLine, false, true, inlined);
                        address += 4;
                    } else if (range.isARM()) {
                        int opcode = section.getArmOrAArch64Opcode(address);
                        writeInstruction(address, false, opcode, sourceFile, sourceLine, false, true, inlined);
                        address += 4;
                    } else {
                        int opcode = section.getThumbOpcode(address);
                        // A Thumb halfword of 0xe800 or above begins a 32-bit Thumb2 instruction.
                        // The next halfword goes in the upper 16 bits, so 0xf000 followed by
                        // 0xb800 gives 0xb800f000, and the address steps by 4 instead of 2.
                        if (opcode >= 0xe800) {
                            // Thumb2 instruction
                            opcode += (section.getThumbOpcode(address + 2) << 16);
                            writeInstruction(address, false, opcode, sourceFile, sourceLine, true, true, inlined);
                            address += 4;
                        } else {
                            writeInstruction(address, false, opcode, sourceFile, sourceLine, true, false, inlined);
                            address += 2;
                        }
                    }
                }
            } else {
                // Data ranges emit no instructions, only a break carrying their size.
                mXml.startEmptyTag(TAG_BREAK);
                mXml.addAttribute(ATTR_SIZE, range.getSize());
            }
        }

        // Closes the function element opened at the start of write.
        mXml.endTag();
    }

    private void writeInstruction(long address, boolean is64BitAddr, int opcode, int sourceFile, int sourceLine,
            boolean thumb, boolean is32BitThumb, boolean isInlined) throws IOException {
        String tag;
        if (is64BitAddr) {
            tag = TAG_AARCH64;
        } else {
            if (thumb) {
                if (is32BitThumb) {
                    tag = TAG_THUMB2;
                } else {
                    tag = TAG_THUMB;
                }
            } else {
                tag = TAG_ARM;
            }
        }

        mXml.startEmptyTag(tag);
        if (opcode != 0) {
            // A zero opcode is left out. The width is 8 digits for ARM, AArch64 and Thumb2
            // (AArch64 is passed with is32BitThumb true) and 4 for 16-bit Thumb.
            mXml.addAttribute(ATTR_OPCODE, formatHex(opcode, (is32BitThumb | !thumb) ? 8 : 4));
        }
        mXml.addAttributeNot(ATTR_FILE, sourceFile, 0);
        mXml.addAttributeNot(ATTR_LINE, sourceLine, 0);
        mXml.addAttributeNot(ATTR_INLINED, isInlined, false);
    }

    /*
     * Lookup table for generating hex digits.
     */
    private static final char[] LOOKUP = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
            'f' };

    /**
     * Builds the digits from right to left, one low nibble at a time, so the result is always
     * exactly lengthInChars digits. Example: 0x1a with length 4 gives "0x001a", and higher digits
     * beyond the length are dropped.
     */
    private String formatHex(long value, int lengthInChars) {
        StringBuilder result = new StringBuilder();

        char[] intermediate = new char[lengthInChars];

        result.append("0x");
        for (int i = 0; i < lengthInChars; ++i) {
            int val = (int) (value & 0xf);

            intermediate[lengthInChars - i - 1] = LOOKUP[val];
            // The unsigned shift brings zeros in from the top, so a sign-extended negative opcode
            // still yields its low digits correctly.
            value = value >>> 4;
        }
        result.append(intermediate);

        return result.toString();
    }
}
