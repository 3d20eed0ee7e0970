package com.belbelio.streamline.model.icounters.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belbelio.streamline.model.icounters.v3.InstructionCounterFunctionRows.FunctionRow;

import org.junit.Test;

/**
 * The native report fills only the cells it knows, so a row's values can hold null at a column's
 * index; such a cell shows no value.
 */
public class StreamlineNativeColumnTest
{
    @Test
    public void aCellTheReportLeftEmptyHasNoValue()
    {
        final FunctionRow row = new FunctionRow(null, new long[] { 5 }, new long[] { 9 }, new Number[] { 5L, 12.5, null });
        assertEquals(Long.valueOf(5), new StreamlineNativeColumn.LongIndexColumn<FunctionRow>(0, null, "Self", "", true).mapToNumber(row));
        assertNull(new StreamlineNativeColumn.LongIndexColumn<FunctionRow>(2, null, "Count", "", true).mapToNumber(row));
        assertNull(new StreamlineNativeColumn.DecimalIndexColumn<FunctionRow>(2, null, "Ratio", "", true).mapToNumber(row));
    }
}
