package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import static org.junit.Assert.assertEquals;

import com.belbelio.streamline.analysis.elfdwarf.FunctionRecord;
import com.belbelio.streamline.analysis.elfdwarf.FunctionRecordMap;
import com.belbelio.streamline.analysis.elfdwarf.SectionRecord;
import com.belbelio.streamline.analysis.fileio.OffsetFileReader;

import org.junit.Test;

/**
 * The stack size taken from .debug_frame: DW_CFA_def_cfa_offset carries a plain byte offset.
 */
public class DwarfFrameTest
{
    @Test
    public void defCfaOffsetIsNotScaledByTheDataAlignmentFactor() throws Exception
    {
        byte[] frame = {
            // CIE: length 12, id -1, version 1, no augmentation, code factor 1, data factor -4,
            // return register 14, DW_CFA_def_cfa r13 + 0
            12, 0, 0, 0, -1, -1, -1, -1, 1, 0, 1, 0x7c, 14, 0x0c, 13, 0,
            // FDE: length 16, CIE at 0, function 0x1000 of 0x20 bytes, advance_loc 1,
            // DW_CFA_def_cfa_offset 16, nop
            16, 0, 0, 0, 0, 0, 0, 0, 0, 0x10, 0, 0, 0x20, 0, 0, 0, 0x41, 0x0e, 16, 0 };
        SectionRecord text = new SectionRecord(".text", 0x1000, 0x100, 0, true, false, null, 1);
        FunctionRecord function = new FunctionRecord("f", 0x1000, 0x20, text);
        FunctionRecordMap functions = new FunctionRecordMap();
        functions.add(0x1000, function);
        new DwarfFrame(new OffsetFileReader(frame), functions, 4);
        assertEquals(16, function.getStackSize());
    }
}
