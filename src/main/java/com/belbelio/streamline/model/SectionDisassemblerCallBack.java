/*
 * Disassembler callback that annotates addresses within one section. For D_BORBL instructions it
 * looks up the function in the functions file that contains the address. It returns an empty
 * string for any other instruction type, and also when no function is found.
 */
package com.belbelio.streamline.model;

import com.belbelio.debug.disasslib.swig.DisasslibCallbackBase;
import com.belbelio.debug.disasslib.swig.InstructionType;
import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;

/** Section disassembler call-back class */
public class SectionDisassemblerCallBack extends DisasslibCallbackBase {

	/** functions file */
    private FunctionsFile mFunctionsFile;
    /** Section index */
	private long mSection;
	
	/**
	 * Constructor 
	 * @param functionsFile functions file
	 * @param section section
	 */
    public SectionDisassemblerCallBack(FunctionsFile functionsFile, long section) {
    	mFunctionsFile = functionsFile;
    	mSection = section;
    }
    

    @Override
    public String callback(InstructionType type, int offset, long address, int width) {
        StringBuilder buffer = new StringBuilder();
        if (type == InstructionType.D_BORBL) {
            Function function = mFunctionsFile.getFunctionInSection(mSection, address);
            if (function != null) {
                long functionAddress = function.getAddress();
                // At a function's exact start the text is "name ; address".
                if (address == functionAddress) {
                    buffer.append(function.getName()).append(" ; ").append(NumberUtils.formatAddress(address)); //$NON-NLS-1$
                }
                else {
                    // Inside a function the text is "address ; name + 0xOFFSET", with the offset
                    // in upper-case hex; an address 0x8010 in a function at 0x8000 gives an offset
                    // of 0x10.
                    buffer.append(NumberUtils.formatAddress(address)).append(" ; ") //$NON-NLS-1$
                        .append(function.getName()).append(" + ") //$NON-NLS-1$
                        .append("0x").append(Long.toHexString(address - functionAddress).toUpperCase()); //$NON-NLS-1$
                }
            }
        }
        
        return buffer.toString();
    }
}
