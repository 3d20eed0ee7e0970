/*
 * Prints one row through TableExport.exportTextInColumns in csv, tab and space styles and compares
 * the text. The line helper writes to a string and turns the platform line break into a newline.
 */
package com.belbelio.streamline.editortabs.report;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.swt.SWT;
import org.junit.Test;

/**
 * The report lines (C5, E11) in the three -format values: csv quotes what would break a field,
 * tab keeps tabs out of the cells, space pads to the column widths.
 */
public class ReportFormatTest
{
    private static String line(int[] _widths, boolean _tabs, boolean _csv, int _alignment, String... _text)
    {
        StringWriter out = new StringWriter();
        // Closing the writer flushes it before the buffer is read.
        try (PrintWriter writer = new PrintWriter(out))
        {
            TableExport.exportTextInColumns(writer, _widths, _tabs, _csv, _text, _alignment);
        }
        return out.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    public void csvQuotesCommasQuotesAndLeadingSpaces()
    {
        // The null cell adds no field, giving five fields from six values. A comma, embedded
        // quotes (doubled) and a leading space each cause quoting.
        assertEquals("1.5,\"a,b\",\"say \"\"hi\"\"\",\" main\",plain\n",
                line(null, false, true, SWT.LEFT, "1.5", "a,b", "say \"hi\"", " main", null, "plain"));
    }

    @Test
    public void tabFormatReplacesTabsInCells()
    {
        // The tab inside "a\tb" becomes a space. A comma needs no quoting here.
        assertEquals("Time (s)\ta b\t,\n", line(null, true, false, SWT.LEFT, "Time (s)", "a\tb", ","));
    }

    @Test
    public void spaceFormatPadsToWidthAndNeverTruncates()
    {
        // Cells are joined by two spaces and padded to width. The 4-character "long" overflows its
        // width of 2 and is printed whole.
        int[] widths = { 4, 6, 2 };
        assertEquals("   1      22  long\n", line(widths, false, false, SWT.RIGHT, "1", "22", "long"));
        assertEquals("1     22      long\n", line(widths, false, false, SWT.LEFT, "1", "22", "long"));
        // Centring puts the odd spare space on the right: 1 in width 4 gets one space before and
        // two after.
        assertEquals(" 1      22    long\n", line(widths, false, false, SWT.CENTER, "1", "22", "long"));
    }
}
