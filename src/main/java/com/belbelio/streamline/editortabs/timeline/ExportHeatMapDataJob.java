/*
 * Exports the heat map values of a range of timeline bins as a delimited text table, run as a
 * user-visible Eclipse job. The run method first walks the provider tree to pick the rows matching
 * a set of UIDs, then opens the output file through a CharacterConversionOutputStream given 'µ'
 * and 'u' and passes a writer to doExport. doExport keeps only process, thread and CPU rows and
 * writes a title line. It then writes one line per bin from firstBin to lastBin inclusive, each
 * holding a formatted time and one value per kept row. Write failures are shown in an error dialog
 * rather than returned as the job status.
 */
package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.streamline.cmdline.CmdLineMessages;
import com.belbelio.streamline.cmdline.ReportProcessor;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.editortabs.report.TableExport;
import com.belbelio.streamline.model.process.ITimelineRowProvider;
import com.belbelio.streamline.model.process.TimelineRowType;
import com.belbelio.eclipse.toolkit.utility.io.CharacterConversionOutputStream;
import com.belbelio.utils.NullChecking;

import gnu.trove.set.TIntSet;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class ExportHeatMapDataJob extends Job {
    private final @NonNull String fullPath;
    private final ReportProcessor.@NonNull Format format;
    private final int firstBin;
    private final int lastBin;
    /**
     * Row UIDs chosen by the user; may be null, and null or empty keeps every process row together
     * with the threads beneath it.
     */
    private final TIntSet selection;
    private final @NonNull List<@NonNull ITimelineRowProvider> allRowProviders;
    private final @NonNull ZoomLevel resolution;
    private final @NonNull TimeUnit timeUnit;
    private final boolean averageHeatmapPerCore;

    /**
     * from and to are bin indices, both inclusive: the export loop runs while bin <= to.
     */
    public ExportHeatMapDataJob(final ReportProcessor.@NonNull Format format, final int from,
                                final int to, @NonNull final List<@NonNull ITimelineRowProvider> allRowProviders,
                                @Nullable final TIntSet selection,
                                @NonNull final String fullPath, @NonNull final ZoomLevel resolution,
                                @NonNull final TimeUnit timeUnit, final boolean averageHeatmapPerCore) {
        super(TimelineMessages.EXPORTING_HEATMAP_JOB_TITLE);
        setUser(true);
        this.fullPath = fullPath;
        this.format = format;
        this.firstBin = from;
        this.lastBin = to;
        this.allRowProviders = allRowProviders;
        this.selection = selection;
        this.resolution = resolution;
        this.timeUnit = timeUnit;
        this.averageHeatmapPerCore = averageHeatmapPerCore;
    }

    @SuppressWarnings({"squid:S1149", "squid:S2259"})
    @Override
    protected @NonNull IStatus run(final @NonNull IProgressMonitor monitor) {
        final @NonNull String nonNullPath = NullChecking.neverNull(fullPath);
        @NonNull final List<@NonNull ITimelineRowProvider> selectedProviders = getSelectedProviders(allRowProviders, selection);
        // Closing the writer at the end of the inner block also closes out, so the checkError
        // below sees failures from that final flush as well as from earlier writes.
        try (PrintStream out = new PrintStream(new CharacterConversionOutputStream(
                new BufferedOutputStream(new FileOutputStream(nonNullPath)), 'µ', 'u'))) {
            try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(out))) {
                @NonNull final HeatmapExportFormatter formatter = new HeatmapExportFormatter();
                doExport(monitor, format, selectedProviders, writer, firstBin, lastBin, formatter, resolution, timeUnit,
                        averageHeatmapPerCore);
            }
            // PrintStream swallows IOExceptions and only sets an error flag, so the flag is turned
            // into an exception here to reach the shared error handler.
            if (out.checkError()) {
                throw new IOException("Failed to write " + nonNullPath);
            }
        } catch (IOException e) {
            com.belbelio.streamline.widget.Error.show(e.getMessage());
        }
        // The job reports OK even when writing failed; the failure has already been shown through
        // the error dialog.
        return Status.OK_STATUS;
    }

    /**
     * Writes to a writer owned by the caller: it is flushed but never closed here. Progress is one
     * unit per bin, e.g. bins 10 to 14 give a task of 14 - 10 + 1 = 5 units. If firstBin is
     * greater than lastBin, only the title line is written.
     */
    public static void doExport(final @NonNull IProgressMonitor monitor,
                                final ReportProcessor.@NonNull Format format,
                                final @NonNull List<@NonNull ITimelineRowProvider> selectedProviders,
                                final @NonNull PrintWriter writer, final int firstBin,
                                final int lastBin, @NonNull final IHeatmapExportFormatter formatter,
                                @NonNull final ZoomLevel resolution, @NonNull final TimeUnit timeUnit,
                                final boolean averageHeatmapPerCore) throws IOException {
        monitor.beginTask(TimelineMessages.EXPORTING_HEATMAP_JOB_TITLE, lastBin - firstBin + 1);

        final boolean useTabs = format == ReportProcessor.Format.TABS;
        final boolean useCommas = format == ReportProcessor.Format.COMMAS;

        /*
         * Titles:
         * - Time Stamp, followed by first row, second row, etc... that have a non-null map
         */
        final List<ITimelineRowProvider> selectedProvidersWithMapData = new ArrayList<>();
        // Rows that carry no heat map data (groups, annotations, VM UIDs) are dropped, and an
        // unknown row type fails with an AssertionError. getSelectedProviders never adds a CPU row
        // itself, so CPU rows only come from other callers of this public method.
        for (final ITimelineRowProvider provider : selectedProviders) {
            final TimelineRowType rowType = provider.getRowType();
            switch (rowType) {
                case PROCESS:
                case THREAD:
                case CPU:
                    selectedProvidersWithMapData.add(provider);
                    break;
                case GROUP:
                case ANNOTATION:
                case VMUID:
                    break;
                default:
                    throw new AssertionError(rowType);
            }
        }

        final int size = selectedProvidersWithMapData.size();
        int index;
        // One array is reused for every output line: slot 0 holds the time, and slots 1 to size
        // hold one value per kept row, e.g. 3 kept rows give 4 columns.
        final String[] strings = new String[size + 1];
        index = 0;
        strings[index] = MessageFormat.format(CmdLineMessages.TIME, timeUnit.getBaseSymbol());
        index++;

        for (ITimelineRowProvider provider : selectedProvidersWithMapData) {
            strings[index++] = formatter.formatColumnTitle(NullChecking.neverNull(provider));
        }
        TableExport.exportTextInColumns(writer, null, useTabs, useCommas, strings, 0);
        for (int bin = firstBin; bin <= lastBin; ++bin) {
            index = 0;
            strings[index] = formatter.formatTime(bin, resolution, timeUnit);
            index++;
            for (ITimelineRowProvider provider : selectedProvidersWithMapData) {
                // Asks for a single-bin range (bin to bin) and uses only the first element of the
                // returned array.
                final int[] data = provider.getMapData(bin, bin, averageHeatmapPerCore);
                strings[index] = formatter.formatBinValue(data[0], averageHeatmapPerCore);
                index++;
            }
            TableExport.exportTextInColumns(writer, null, useTabs, useCommas, strings, 0);
            monitor.worked(1);
        }

        writer.flush();

        monitor.done();
    }

    /**
     * Public entry to the recursive selection walk, starting with no enclosing process or thread
     * row.
     */
    public static @NonNull List<@NonNull ITimelineRowProvider> getSelectedProviders(
            @NonNull final List<@NonNull ITimelineRowProvider> allProviders,
            @Nullable final TIntSet selection) {
        return getSelectedProviders(allProviders, selection, null);
    }

    @SuppressWarnings("squid:S3776")
    private static @NonNull List<@NonNull ITimelineRowProvider> getSelectedProviders(
            @NonNull final List<@NonNull ITimelineRowProvider> allProviders,
            @Nullable final TIntSet selection,
            @Nullable final ITimelineRowProvider processOrThreadRow) {

        @NonNull final List<@NonNull ITimelineRowProvider> result = new ArrayList<>();
        for (final ITimelineRowProvider provider : allProviders) {
            switch (provider.getRowType()) {
                case CPU:
                case VMUID:
                    // CPU and VMUID rows are only containers: they are never added themselves, and
                    // their children are searched with the same selection. The assert only runs
                    // when assertions are enabled.
                    assert (processOrThreadRow == null);
                    result.addAll(getSelectedProviders(provider.getChildren(), selection, null));
                    break;
                case PROCESS:
                    assert (processOrThreadRow == null);
                    final int uid = provider.getUID();
                    // A process counts as selected when the selection is null, empty, or holds its
                    // UID. Its children are then walked with a null selection, which adds every
                    // thread below it and nothing for groups or annotations. Otherwise the process
                    // is passed down so that a selected group or annotation beneath it can pull it
                    // in.
                    if ((selection == null || selection.isEmpty()) || selection.contains(uid)) {
                        result.add(provider);
                        result.addAll(getSelectedProviders(provider.getChildren(), null, null));
                    } else {
                        result.addAll(getSelectedProviders(provider.getChildren(), selection, provider));
                    }
                    break;
                case THREAD:
                    int threadUid = provider.getUID();
                    // Unlike processes, an empty selection does not select a thread here; only a
                    // null selection or its own UID does.
                    if ((selection == null) || selection.contains(threadUid)) {
                        result.add(provider);
                    } else {
                        result.addAll(getSelectedProviders(provider.getChildren(), selection, provider));
                    }
                    break;
                case ANNOTATION:
                case GROUP:
                    // Groups and annotations matter only when there is both a selection and an
                    // enclosing row. A selected one adds that enclosing row and returns at once,
                    // skipping the remaining siblings in this list. An unselected one is searched
                    // further with the same enclosing row.
                    if ((selection != null) && (processOrThreadRow != null)) {
                        int groupUid = provider.getUID();
                        if (selection.contains(groupUid)) {
                            result.add(processOrThreadRow);
                            return result;
                        } else {
                            result.addAll(getSelectedProviders(provider.getChildren(), selection, processOrThreadRow));
                        }
                    }
                    break;

                default:
                    throw new AssertionError(provider.getRowType());
            }
        }
        return result;
    }
}
