/*
 * Writes report sections as a UTF-8 CSV table with one row per frame. Each section contributes at
 * most one non-excluded CSV partial column list, and CsvTableBuilder merges these in section order
 * into one table. The output is a title line, then a header row of three fixed frame columns plus
 * the table's column titles, then a row per frame with its index, start time, duration and each
 * column's value. When no section contributes a column list, nothing is written.
 */
package com.belbelio.streamline.performanceadvisor.renderer;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.capturedata.Frame;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.LogicError;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.ElementType;
import com.belbelio.streamline.performanceadvisor.section.PartialColumnList;
import com.belbelio.streamline.performanceadvisor.section.Section;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class CsvRenderer implements Renderer {

    /**
     * Renders and writes a report to a file
     *
     * @param sections
     *            The sections that will be rendered
     * @param destination
     *            The destination to render to.
     */
    @Override
    public void render(@NonNull List<@NonNull Section> sections, @NonNull Path destination) throws RuntimeException {
        // FileOutputStream creates or truncates the file before rendering, so a report with no
        // data still leaves an empty file. Any IOException is logged and rethrown as FatalError.
        try (OutputStream outputStream = new FileOutputStream(destination.toFile())) {
            render(sections, outputStream);
        }
        catch (IOException e) {
            Application.LOG.severe(e.getMessage());
            throw new FatalError("Error when encoding report to CSV.");
        }
    }

    /**
     * Renders and writes a report to an {@link OutputStream}
     *
     * @param sections The sections that will be rendered
     * @param outputStream The stream to write to.
     */
    public void render(@NonNull List<@NonNull Section> sections, @NonNull OutputStream outputStream)
            throws IOException {
        @NonNull
        List<@NonNull PartialColumnList> columnLists = getPartialColumnLists(sections);

        // This returns before any writer wraps the stream, so the caller's stream is left open and
        // untouched. On the writing path, closing the writer also closes outputStream.
        if (columnLists.isEmpty()) {
            Application.LOG.warning(() -> "There is no data to write to CSV report file");
            return; // if there is no data, do not write a report
        }

        try (Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
            @NonNull
            CsvTable reportTable = extractCsvTable(columnLists);

            writeStringCell(writer, "Per Frame Values");
            // Two newlines leave a blank line between the title and the header row.
            writer.write("\n\n");
            writeStringCell(writer, "Frame index");
            writer.write(", ");
            writeStringCell(writer, "Frame start time (s)");
            writer.write(", ");
            writeStringCell(writer, "Frame duration (ms)");

            // Column titles follow the three fixed header cells on the same line, each prefixed by
            // ", ". Title order must therefore match the column order that writeColumns uses.
            writeColumnTitles(writer, reportTable);
            writeColumns(writer, reportTable);
        }
    }

    /**
     * Wraps the value in double quotes without altering its contents.
     */
    private static void writeStringCell(@NonNull Writer writer, @NonNull String value) throws IOException {
        writer.write("\"");
        writer.write(value);
        writer.write("\"");
    }

    private static void writeColumns(@NonNull Writer writer, @NonNull CsvTable reportTable) throws IOException {
        @NonNull
        List<double[]> columns = reportTable.getColumns();
        @NonNull
        List<@NonNull Frame> frames = reportTable.getFrames();
        int startFrameIndex = reportTable.getStartFrameIndex();

        // Rows are driven by the frame list, so every column array must hold at least
        // frames.size() values or data[row] throws. Printed frame numbers add the table's start
        // offset plus one: with startFrameIndex 4, row 0 prints frame 5.
        for (int row = 0; row < frames.size(); row++) {
            writer.write(Integer.toString(startFrameIndex + row + 1)); // frames are 1 based
            writer.write(", ");
            @NonNull
            Frame frame = frames.get(row);
            writer.write(convertToSeconds(frame.getStart()));
            writer.write(", ");
            writer.write(getFrameDuration(frame));

            for (double[] data : columns) {
                writer.write(", ");
                writer.write(Double.toString(data[row]));
            }
            writer.write("\n");
        }
    }

    private static void writeColumnTitles(@NonNull Writer writer, @NonNull CsvTable reportTable) throws IOException {
        @NonNull
        List<@NonNull String> titles = reportTable.getColumnTitles();
        for (@NonNull
        String title : titles) {
            writer.write(", ");
            writeStringCell(writer, title);
        }

        writer.write("\n");
    }

    /**
     * Column lists are appended in section order, which fixes the left-to-right order of both
     * columns and titles.
     */
    private static @NonNull CsvTable extractCsvTable(@NonNull List<@NonNull PartialColumnList> columnLists) {
        @NonNull
        CsvTableBuilder csvTableBuilder = new CsvTableBuilder();
        for (@NonNull
        PartialColumnList columnList : columnLists) {
            csvTableBuilder.append(columnList);
        }
        return csvTableBuilder.build();
    }

    private static @NonNull List<@NonNull PartialColumnList> getPartialColumnLists(@NonNull List<@NonNull Section> sections) {
        @NonNull
        List<@NonNull PartialColumnList> reportTables = new ArrayList<>();
        for (@NonNull
        Section section : sections) {
            List<Element> filteredElements = section.getElements().stream() //
                    .filter(e -> !e.getExcludeFromCsv()) // drop elements excluded from CSV
                    .filter(e -> e.getElementType() == ElementType.CSV) // keep only CSV elements
                    .filter(e -> e instanceof PartialColumnList).collect(Collectors.toList());
            // A section may contribute zero or one column list. A second one throws LogicError,
            // and a section with none adds nothing.
            if (filteredElements.size() > 1) {
                throw new LogicError("Each section must have exactly one partial column list");
            }

            List<PartialColumnList> partialColumnList = filteredElements //
                    .stream() //
                    .map(element -> ((PartialColumnList) element)) // do the unsafe cast
                    .collect(Collectors.toList());
            reportTables.addAll(partialColumnList);
        }

        return Collections.unmodifiableList(reportTables);
    }

    private static @Nullable String convertToSeconds(int timeInMs) {
        // Dividing by a power of ten always gives an exact decimal, so divide needs no rounding
        // mode. For example, 1234 ms becomes 1.234 and 5 ms becomes 0.005, printed as "0.005"
        // because the pattern keeps one integer digit and three decimals.
        BigDecimal bd = BigDecimal.valueOf(timeInMs);
        bd = bd.divide(BigDecimal.valueOf(1000L));
        @NonNull
        DecimalFormat df = new DecimalFormat("#0.000");
        return df.format(bd);
    }

    private static @Nullable String getFrameDuration(@NonNull Frame frame) {
        // The draw time is printed unscaled with exactly three decimals, so a value of 16 prints
        // as "16.000". Any further digits are rounded by DecimalFormat's default half-even mode.
        BigDecimal bd = BigDecimal.valueOf(frame.getDrawTime());
        @NonNull
        DecimalFormat df = new DecimalFormat("#0.000");
        return df.format(bd);
    }
}
