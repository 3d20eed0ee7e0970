/*
 * Collects columns across append calls: the first list appended fixes the frame list and start
 * index, and each later list is checked against them before its columns are added. build copies
 * titles and columns into a new CsvTable, so appending afterwards leaves tables already built
 * unchanged; the frame list is shared, not copied.
 */
package com.belbelio.streamline.performanceadvisor.renderer;

import com.belbelio.streamline.performanceadvisor.capturedata.Frame;
import com.belbelio.streamline.performanceadvisor.common.LogicError;
import com.belbelio.streamline.performanceadvisor.section.PartialColumnList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Joins the column lists of the sections into one table. Every list must cover the same frames;
 * each column is titled "&lt;section title&gt; - &lt;series&gt;".
 */
public class CsvTableBuilder {

    private final @NonNull List<@NonNull String> titles = new ArrayList<>();
    private final @NonNull List<double[]> columns = new ArrayList<>();
    private @NonNull List<@NonNull Frame> frames = Collections.emptyList();
    private int startFrameIndex = 0;
    /**
     * With no append before build, the table has no frames and start index 0.
     */
    private boolean first = true;

    public @NonNull CsvTableBuilder append(@NonNull PartialColumnList _columnList) {
        if (first) {
            frames = _columnList.getFrames();
            startFrameIndex = _columnList.getStartFrameIndex();
            first = false;
        } else if (_columnList.getFrames().size() != frames.size()
                || _columnList.getStartFrameIndex() != startFrameIndex) {
            // Frames are compared by count and start index only, not by their contents.
            throw new LogicError("CSV column list '" + _columnList.getTitle() + "' covers other frames than the first");
        }
        for (int i = 0; i < _columnList.getColumns().size(); i++) {
            double[] column = _columnList.getColumns().get(i);
            // Columns longer than the frame list are accepted; a shorter one throws, leaving the
            // columns of earlier lists, and the earlier columns of this list, already added.
            if (column.length < frames.size()) {
                throw new LogicError("CSV column '" + _columnList.getColumnNames().get(i) + "' has too few values");
            }
            titles.add(_columnList.getTitle() + " - " + _columnList.getColumnNames().get(i)); //$NON-NLS-1$
            columns.add(column);
        }
        return this;
    }

    public @NonNull CsvTable build() {
        return new CsvTable(new ArrayList<>(titles), new ArrayList<>(columns), frames, startFrameIndex);
    }
}
