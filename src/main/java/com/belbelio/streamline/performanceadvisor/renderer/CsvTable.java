package com.belbelio.streamline.performanceadvisor.renderer;

import com.belbelio.streamline.performanceadvisor.capturedata.Frame;

import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The whole per-frame table of a CSV report: one row per frame, one column per series.
 */
public class CsvTable {

    private final @NonNull List<@NonNull String> columnTitles;
    private final @NonNull List<double[]> columns;
    private final @NonNull List<@NonNull Frame> frames;
    private final int startFrameIndex;

    CsvTable(@NonNull List<@NonNull String> _columnTitles, @NonNull List<double[]> _columns,
            @NonNull List<@NonNull Frame> _frames, int _startFrameIndex) {
        this.columnTitles = Collections.unmodifiableList(_columnTitles);
        this.columns = Collections.unmodifiableList(_columns);
        this.frames = _frames;
        this.startFrameIndex = _startFrameIndex;
    }

    public @NonNull List<@NonNull String> getColumnTitles() {
        return columnTitles;
    }

    public @NonNull List<double[]> getColumns() {
        return columns;
    }

    public @NonNull List<@NonNull Frame> getFrames() {
        return frames;
    }

    /** The index in the capture's frame list of the first row's frame. */
    public int getStartFrameIndex() {
        return startFrameIndex;
    }
}
