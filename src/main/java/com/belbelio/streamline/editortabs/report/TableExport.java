/*
 * Writes outline rows under chosen columns as text, either tab- or comma-separated or as a
 * fixed-width table with bottom-aligned, centred multi-line headers and a dashed underline. For
 * the fixed-width form, export first measures widths with preflightExportRow over the rows and
 * their children, then writes them with exportRow. Both passes share a seen set, so a row already
 * reached as a child of an earlier row is not written again as a top-level entry. The first row's
 * owner is marked as exporting for the whole run and unmarked in finally.
 */
package com.belbelio.streamline.editortabs.report;

import com.belbelio.eclipse.toolkit.utility.io.CharacterConversionOutputStream;
import com.belbelio.streamline.widget.outline.Column;
import com.belbelio.streamline.widget.outline.ICell;
import com.belbelio.streamline.widget.outline.MappedHeaderDetails;
import com.belbelio.streamline.widget.outline.PercentageCell;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.RowSorter;
import com.belbelio.streamline.widget.outline.TextCell;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;

public class TableExport {
    public static <C extends Column<C>> void export(OutputStream out, boolean useTabs, boolean useCSV,
            boolean includeChildren, @NonNull List<@NonNull C> rawColumns, @NonNull List<@NonNull Row<C>> rows)
            throws IOException {

        // Labels may contain newlines; each newline-separated piece becomes one header line in the
        // fixed-width form.
        final List<Pair<String, C>> columnsAndLabels = MappedHeaderDetails.getExportableColumnsList(rawColumns, true);

        final List<C> justColumns = columnsAndLabels //
                .stream() //
                .map(p -> p.second) //
                .toList();

        // Wrap the output stream in a converter that writes the micro sign as 'u'
        final PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(new CharacterConversionOutputStream(out, 'µ', 'u')));

        final HashSet<Row<C>> seen = new HashSet<>();
        // widths stays null for delimited output, and exportRow takes null to mean no padding.
        int[] widths = null;
        int hLines = 1;

        if (!rows.isEmpty()) {
            // Only the first row's owner is flagged; the finally block clears the flag even when
            // writing fails.
            rows.get(0).getOwner().setExporting(true);
        }

        try {
            if (useTabs || useCSV) {
                for (int i = 0; i < columnsAndLabels.size(); i++) {
                    String data = columnsAndLabels.get(i).first;
                    if (useCSV)
                        data = makeCSVSafe(data);
                    else
                        data = makeTabSafe(data);
                    if (i != 0)
                        writer.print(useTabs ? '\t' : ',');
                    writer.print(data);
                }
                writer.println();
            } else {
                // Widths start at the longest header line, and hLines becomes the largest header
                // line count. For example, "Total\nTime" gives a width of 5 and 2 lines.
                widths = new int[columnsAndLabels.size()];
                for (int i = 0; i < columnsAndLabels.size(); i++) {
                    int count = 0;
                    final StringTokenizer tokenizer = new StringTokenizer(columnsAndLabels.get(i).first, "\n");
                    while (tokenizer.hasMoreTokens()) {
                        final int width = tokenizer.nextToken().length();
                        if (width > widths[i])
                            widths[i] = width;
                        count += 1;
                    }
                    if (count > hLines)
                        hLines = count;
                }

                // Pre-flight the rows so we have a maximum length for this column
                for (int i = 0; i < rows.size(); i++) {
                    // A row already visited as a descendant of an earlier list entry is not
                    // measured again as a root.
                    if (!includeChildren || !seen.contains(rows.get(i)))
                        preflightExportRow(widths, rows.get(i), justColumns, includeChildren, seen);
                }

                final String[] data = new String[hLines];
                for (int i = 0; i < hLines; i++) {
                    for (int j = 0; j < columnsAndLabels.size(); j++) {
                        int count = 0;
                        final StringTokenizer tokenizer = new StringTokenizer(columnsAndLabels.get(j).first, "\n");
                        // Headers are bottom-aligned by padding shorter ones with empty lines at
                        // the top. With hLines = 2, "Name" fills data as ["", "Name"]. Every
                        // column refills all hLines entries, so reusing the array is fine.
                        count = hLines - tokenizer.countTokens();
                        for (int k = 0; k < count; k++)
                            data[k] = "";
                        while (tokenizer.hasMoreTokens())
                            data[count++] = tokenizer.nextToken();
                        if (j != 0)
                            writer.print("  ");
                        writeField(writer, SWT.CENTER, widths[j], data[i]);
                    }
                    writer.println();
                }
                // One run of dashes under each column, as wide as the column.
                for (int i = 0; i < columnsAndLabels.size(); i++) {
                    if (i != 0)
                        writer.print("  ");
                    writer.print(makeFiller(widths[i], '-'));
                }
                writer.println();
            }

            // Cleared so the writing pass skips the same rows that the measuring pass skipped.
            seen.clear();
            for (int i = 0; i < rows.size(); i++) {
                if (!includeChildren || !seen.contains(rows.get(i)))
                    exportRow(writer, widths, useTabs, useCSV, rows.get(i), justColumns, includeChildren, seen);
            }
            writer.flush();
        } finally {
            if (rows.size() > 0) {
                rows.get(0).getOwner().setExporting(false);
            }
        }
    }

    public static void exportTextInColumns(PrintWriter out, int[] widths, boolean useTabs, boolean useCSV, String[] text,
            int alignment) {
        // Null entries are skipped with no separator written for them. CSV takes precedence over
        // tabs; otherwise fields are separated by two spaces when widths are given and by one
        // space when they are not.
        for (int j = 0; j < text.length; j++) {
            String data = text[j];
            if (data == null)
                continue;
            if (j != 0) {
                if (useCSV)
                    out.print(',');
                else if (useTabs)
                    out.print('\t');
                else if (widths != null)
                    out.print("  ");
                else
                    out.print(' ');
            }
            if (useCSV)
                data = makeCSVSafe(data);
            else if (useTabs)
                data = makeTabSafe(data);

            if (widths != null)
                writeField(out, alignment, widths[j], data);
            else
                out.print(data);
        }
        out.println();
    }

    /**
     * amt must not be negative, because the StringBuilder capacity argument throws for negative
     * values; zero gives an empty string.
     */
    public static @NonNull String makeFiller(int amt, char filler) {
        final StringBuilder buffer = new StringBuilder(amt);
        for (int j = 0; j < amt; j++)
            buffer.append(filler);
        return buffer.toString();
    }

    private static <C extends Column<C>> void exportRow(PrintWriter out, int[] widths, boolean useTabs, boolean useCSV,
            @NonNull Row<C> row, @NonNull List<@NonNull C> columns, boolean includeChildren, HashSet<Row<C>> seen)
            throws IOException {
        // Depth is 0 for a row whose path has one element. The primary column is indented by two
        // spaces per level, so depth 2 gives 4 spaces.
        final int depth = row.getPath().length - 1;
        if (includeChildren)
            seen.add(row);
        for (int i = 0; i < columns.size(); i++) {
            String data = NullChecking.neverNullOr(row.getDataAsText(columns.get(i)), "");
            // Fixed-width output separates with two spaces; otherwise a comma for CSV, else a tab.
            if (i != 0)
                if (widths != null)
                    out.print("  ");
                else if (useCSV)
                    out.print(',');
                else
                    out.print('\t');
            if (columns.get(i).isPrimary())
                data = makeFiller(2 * depth, ' ') + data;
            if (useCSV)
                data = makeCSVSafe(data);
            else if (useTabs)
                data = makeTabSafe(data);

            if (widths != null) {
                final ICell<C> cell = columns.get(i).getRowCell(row);
                // Pick the alignment from the cell type
                int alignment;
                // Text cells keep their own alignment, percentage cells are right-aligned and
                // other cells are left-aligned.
                if (cell instanceof TextCell)
                    alignment = ((TextCell) cell).getHAlignment();
                else if (cell instanceof PercentageCell)
                    alignment = SWT.RIGHT;
                else
                    alignment = SWT.LEFT;
                writeField(out, alignment, widths[i], data);
            } else
                out.print(data);
        }
        out.println();
        if (includeChildren && row.hasChildren()) {
            // The children are copied into a new list before sorting, so the row's own child list
            // is not reordered. The measuring pass walks them unsorted, which does not change the
            // widths.
            final List<@NonNull Row<C>> rows = new ArrayList<>(row.getChildren());
            RowSorter.sort(columns, rows);
            for (final Row<C> aRow : rows) {
                exportRow(out, widths, useTabs, useCSV, aRow, columns, includeChildren, seen);
            }
        }
    }

    /**
     * Quoting is triggered by a leading space, a comma, a line break or a quote. Quotes inside are
     * doubled, so a"b becomes "a""b".
     */
    public static String makeCSVSafe(@NonNull String data) {
        final String quote = "\"";
        if (data.startsWith(" ") || data.contains(",") || data.contains("\n") || data.contains("\r")
                || data.contains(quote)) {
            if (data.contains(quote))
                data = data.replaceAll(quote, "\"\"");
            data = quote + data + quote;
        }
        return data;
    }

    private static String makeTabSafe(@NonNull String data) {
        // XXX: we should also normalize line endings here
        return data.replaceAll("\t", " ");
    }

    private static <C extends Column<C>> void preflightExportRow(int[] widths, @NonNull Row<C> row,
            @NonNull List<@NonNull C> columns, boolean includeChildren, HashSet<Row<C>> seen) {
        final int depth = row.getPath().length - 1;
        if (includeChildren)
            seen.add(row);
        for (int i = 0; i < columns.size(); i++) {
            // The primary column's measured width includes the same indentation that exportRow
            // adds, so the padded output fits.
            int width = row.getDataAsText(columns.get(i)).length();
            if (columns.get(i).isPrimary())
                width += 2 * depth;
            if (width > widths[i])
                widths[i] = width;
        }
        if (includeChildren && row.hasChildren()) {
            for (final Row<C> aRow : NullChecking.neverNull(row.getChildren())) {
                preflightExportRow(widths, aRow, columns, includeChildren, seen);
            }
        }
    }

    /**
     * Pads the text to width but never truncates it; longer text is printed whole. For centring,
     * width 7 with "abc" leaves 2 spaces on each side, and width 8 gives 2 on the left and 3 on
     * the right. Unknown alignments are treated as left.
     */
    private static void writeField(PrintWriter out, int alignment, int width, String data) {
        switch (alignment) {
        case SWT.RIGHT:
            if (width > data.length())
                out.print(makeFiller(width - data.length(), ' '));
            out.print(data);
            break;
        case SWT.CENTER:
            int remaining = width - data.length();
            int half = remaining / 2;
            if (half > 0)
                out.print(makeFiller(half, ' '));
            out.print(data);
            half = remaining - half; // handles odd values correctly
            if (half > 0)
                out.print(makeFiller(half, ' '));
            break;
        default:
            out.print(data);
            if (width > data.length())
                out.print(makeFiller(width - data.length(), ' '));
        }
    }
}
