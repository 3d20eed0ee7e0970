/*
 * Dialog that asks for an output path, a file format and a value reporting mode, then writes a
 * timeline report for an analysis. show clamps the requested bin range and runs
 * ReportProcessor.dumpTimeline in a cancellable progress dialog. While the report is written the
 * analysis is flagged as generating a report, and the flag is cleared in a finally block. The
 * reporting mode lives in a static field, so a choice made in the combo carries over to later
 * dialogs.
 */
package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.streamline.cmdline.ReportProcessor;
import com.belbelio.streamline.cmdline.ValueReporting;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.editortabs.report.BaseExportDialog;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.eclipse.toolkit.utility.io.CharacterConversionOutputStream;
import com.belbelio.utils.text.SWTLabelFilter;

import gnu.trove.set.TIntSet;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ExportTimelineDialog extends BaseExportDialog {
    /**
     * Shared by all dialogs; read when the combo is built and when the export runs, and written by
     * combo selection and by setDefaultValueReporting.
     */
    private static ValueReporting DEFAULT_VALUE_REPORTING = ValueReporting.AGGREGATE;

    private Combo mValueReportingCombo;

    public static void setDefaultValueReporting(ValueReporting valueReporting) {
        DEFAULT_VALUE_REPORTING = valueReporting;
    }

    public static void show(final Analysis analysis, long start, long end, final TIntSet selectedProcessAndThreadIds) {
        // The default file name embeds the analysis's string form.
        final String fileName = MessageFormat.format("timeline_for_{0}.csv", analysis);
        final String defaultFullPath = FilePath.getFullPath(getDefaultPath(), fileName);
        final String path = FilePath.getPathForPlatform(defaultFullPath);

        final ExportTimelineDialog dialog = new ExportTimelineDialog(path);
        dialog.create();
        if (dialog.open() == Window.OK) {
            try {
                // A negative start becomes 0. The end is kept only if it lies within 0..binCount,
                // otherwise binCount is used: with 500 bins, an end of -1 or 800 becomes 500, and
                // an end of 300 stays 300.
                final long actualStart = (start < 0 ? 0 : start);
                final int binCount = analysis.getBinCount();
                final long actualEnd = (end >= 0 && end <= binCount ? end : binCount);

                @NonNull final ZoomLevel zoomLevel;

                zoomLevel = analysis.getScales().getZoomLevel();

                // Format and path are read after open returned OK, so they reflect the user's
                // final choices.
                final ReportProcessor.Format format = getSelectedFormat();
                final String outputPath = dialog.getPath();
                // With fork and cancelable both true, the runnable runs off the UI thread and can
                // be cancelled. run blocks until it ends, so the finally block below runs after
                // the export.
                new ProgressMonitorDialog(null).run(true, true, monitor -> {
                    try (PrintStream out = new PrintStream(new CharacterConversionOutputStream(
                            new BufferedOutputStream(new FileOutputStream(outputPath)), 'µ', 'u'))) {
                        // The flag is raised only once the output file has opened, but the finally
                        // block clears it in every case.
                        analysis.setReportGeneration(true);
                        ReportProcessor.dumpTimeline(analysis, DEFAULT_VALUE_REPORTING, zoomLevel, actualStart, actualEnd,
                                selectedProcessAndThreadIds, out, format, monitor);
                        // PrintStream hides write errors behind a flag, so the flag is checked and
                        // turned into an IOException for the handler below.
                        if (out.checkError()) {
                            throw new IOException("Failed to write " + outputPath);
                        }
                    } catch (IOException ioe) {
                        com.belbelio.streamline.widget.Error.show(ioe);
                    }
                });
            } catch (InterruptedException e) {
                /* Intended */
            } catch (Exception exception) {
                com.belbelio.streamline.widget.Error.show(exception);
            } finally {
                analysis.setReportGeneration(false);
            }
        }
    }

    private ExportTimelineDialog(String path) {
        super(path, TimelineMessages.EXPORT_TIMELINE_MESSAGE, "com.belbelio.streamline.export_timeline");
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        if (event.widget == mValueReportingCombo) {
            // The combo items were added in ValueReporting.values() order, so the selection index
            // maps straight to a constant. The new default takes effect immediately, even if the
            // dialog is later cancelled.
            setDefaultValueReporting(ValueReporting.values()[mValueReportingCombo.getSelectionIndex()]);
        } else {
            super.widgetSelected(event);
        }
    }

    @Override
    protected void addAdditionalOptions() {
        addDivider();
        createLabel(mContent, TimelineMessages.EXPORT_TIMELINE_TITLE, TimelineMessages.EXPORT_TIMELINE_TOOLTIP);
        mValueReportingCombo = createCombo(mContent, TimelineMessages.EXPORT_TIMELINE_TOOLTIP, ValueReporting.values());
    }

    private Combo createCombo(Composite parent, String tooltip, Object[] values) {
        final Combo combo = new Combo(parent, SWT.READ_ONLY);
        for (int i = 0; i < values.length; ++i) {
            combo.add(values[i].toString());
            // Identity comparison against the shared default preselects the item matching the last
            // choice.
            if (values[i] == DEFAULT_VALUE_REPORTING) {
                combo.select(i);
            }
        }
        // Shows all items without scrolling.
        combo.setVisibleItemCount(combo.getItemCount());
        combo.setToolTipText(SWTLabelFilter.filterForToolTip(tooltip));
        combo.addSelectionListener(this);
        GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).span(2, 1).applyTo(combo);
        return combo;
    }

}
