/*
 * Shows a running capture as an editor. init registers it for capture callbacks; createPartControl
 * builds the labels, a chart/series/value table and the stop and discard buttons; captureStarted
 * then starts a loop that redraws the table on the UI thread every REFRESH_MS. Callbacks may
 * arrive on other threads, so widget work is posted to the UI thread and the shared state sits in
 * volatile fields. The loop runs until captureFinished or dispose sets m_ended, and dispose undoes
 * the registration made in init.
 */
package com.belbelio.streamline.live;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import com.belbelio.streamline.application.preferences.IPreferences;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.databrowser.DeviceConnectionModel;
import com.belbelio.streamline.databrowser.DocumentsView;
import com.belbelio.streamline.databrowser.ICaptureProxy;
import com.belbelio.streamline.databrowser.ILiveCapture;
import com.belbelio.streamline.databrowser.TargetLauncher;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.live.CaptureInput;
import com.belbelio.streamline.model.live.LiveCaptureDataProvider;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.widget.Error;

/**
 * The view of a capture under way: where it goes, how long it has run, the latest value of each
 * series of the live charts, and buttons to stop it (it is then analysed and opened) or discard it.
 */
public class LiveEditor extends EditorPart implements ICaptureProxy
{
    /** The live view is shown while the program captures with its workbench. */
    public static final boolean SHOW = true;

    /**
     * The delay between refreshes: two redraws a second.
     */
    private static final int REFRESH_MS = 500;

    private @Nullable Label m_status;
    private @Nullable Label m_elapsed;
    private @Nullable Table m_values;
    private @Nullable Button m_stop;
    private @Nullable Button m_discard;
    /**
     * Set on the UI thread when the capture starts and cleared when it stops; while it is null,
     * refresh updates only the elapsed time.
     */
    private volatile @Nullable LiveCaptureDataProvider m_live;
    private volatile long m_startedAt;
    /**
     * Once true, the next refresh returns without rescheduling itself, which ends the timer loop.
     */
    private volatile boolean m_ended;

    @Override
    public void init(IEditorSite _site, IEditorInput _input) throws PartInitException
    {
        // Only capture inputs carry the launcher that the editor reads its target, output path and
        // stop calls from.
        if (!(_input instanceof CaptureInput))
        {
            throw new PartInitException("Not a capture: " + _input); //$NON-NLS-1$
        }
        setSite(_site);
        setInput(_input);
        setPartName(_input.getName());
        // Registered here and removed in dispose; from now on, capture state changes arrive as
        // calls on this editor.
        DeviceConnectionModel.get().addCaptureStateProxy(this);
    }

    private @NonNull TargetLauncher getLauncher()
    {
        return ((CaptureInput) getEditorInput()).getTargetLauncher();
    }

    @Override
    public void createPartControl(Composite _parent)
    {
        TargetLauncher launcher = getLauncher();
        // Two columns, so the two buttons sit side by side on the last row while every other
        // widget spans both.
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(_parent);
        Label target = new Label(_parent, SWT.NONE);
        target.setText(launcher.getSession().getTargetAddress() + "  \u2192  " + launcher.getOutputPath()); //$NON-NLS-1$
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(target);
        Label status = new Label(_parent, SWT.WRAP);
        status.setText(LiveEditorMessages.CONNECTING);
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(status);
        m_status = status;
        Label elapsed = new Label(_parent, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(elapsed);
        m_elapsed = elapsed;

        Table values = new Table(_parent, SWT.BORDER | SWT.FULL_SELECTION);
        values.setHeaderVisible(true);
        for (String title : new String[] { LiveEditorMessages.CHART, LiveEditorMessages.SERIES, LiveEditorMessages.VALUE })
        {
            TableColumn column = new TableColumn(values, SWT.LEFT);
            column.setText(title);
            column.setWidth(220);
        }
        GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(values);
        m_values = values;

        Button stop = new Button(_parent, SWT.PUSH);
        stop.setText(LiveEditorMessages.STOP);
        stop.addListener(SWT.Selection, e -> stop(false));
        m_stop = stop;
        Button discard = new Button(_parent, SWT.PUSH);
        discard.setText(LiveEditorMessages.DISCARD);
        discard.addListener(SWT.Selection, e -> stop(true));
        m_discard = discard;
    }

    /**
     * Ends the capture off the UI thread; the launcher waits for the target.
     */
    private void stop(boolean _discard)
    {
        // Disabled first, so a second click cannot send another stop while the first is under way.
        enableButtons(false);
        TargetLauncher launcher = getLauncher();
        Task.callOnAnotherThread(() -> launcher.stop(_discard));
    }

    private void enableButtons(boolean _enabled)
    {
        // Either button is null before createPartControl runs and disposed after the editor
        // closes; both cases are skipped.
        for (Button button : new Button[] { m_stop, m_discard })
        {
            if (button != null && !button.isDisposed())
            {
                button.setEnabled(_enabled);
            }
        }
    }

    private void setStatus(@NonNull String _text)
    {
        // Callers may be on any thread, so the text is set on the UI thread. The layout is redone
        // so the wrapping label takes the height the new text needs.
        Task.callOnUIThread(() -> {
            Label status = m_status;
            if (status != null && !status.isDisposed())
            {
                status.setText(_text);
                status.getParent().layout();
            }
        });
    }

    /**
     * Shows the time run and the latest value of each live series, then comes again while the capture runs.
     */
    private void refresh()
    {
        Table values = m_values;
        Label elapsed = m_elapsed;
        // No further timer is set on this path, so a disposed table or an ended capture stops the
        // loop.
        if (values == null || values.isDisposed() || elapsed == null || m_ended)
        {
            return;
        }
        // Minutes and seconds since the start: 125 s shows as 2:05.
        long seconds = (System.currentTimeMillis() - m_startedAt) / 1000;
        elapsed.setText(MessageFormat.format(LiveEditorMessages.ELAPSED, String.format("%d:%02d", seconds / 60, seconds % 60))); //$NON-NLS-1$
        LiveCaptureDataProvider live = m_live;
        if (live != null)
        {
            live.updateLastBinCount();
            // The newest bin's index; with no bins yet, last is -1 and every series shows 0.
            int last = live.getLastBinCount() - 1;
            int row = 0;
            // Table items are reused by position and new ones made only when needed, so each
            // series keeps its row across refreshes.
            for (IChartDataProvider chart : live.getChartList().toArray(new IChartDataProvider[0]))
            {
                for (ISeriesDataProvider series : chart.getSeries())
                {
                    TableItem item = row < values.getItemCount() ? values.getItem(row) : new TableItem(values, SWT.NONE);
                    double value = last >= 0 ? series.getData(last, last, null)[0] : 0;
                    item.setText(new String[] { chart.getTitle(), series.getName(),
                            String.format("%.2f %s", Double.valueOf(value), series.getConfig().getUnits()) }); //$NON-NLS-1$
                    row++;
                }
            }
            // Drops rows left over from a refresh that had more series: with 5 rows and now 3
            // series, items 3 to 4 are removed.
            if (row < values.getItemCount())
            {
                values.remove(row, values.getItemCount() - 1);
            }
        }
        // Runs again on the UI thread after REFRESH_MS.
        values.getDisplay().timerExec(REFRESH_MS, this::refresh);
    }

    @Override
    public void captureStarted(@NonNull ILiveCapture _capture, @Nullable LiveCaptureDataProvider _live, @NonNull IPreferences _settings,
            boolean _discard)
    {
        int duration = getLauncher().getSession().getDurationLimitInSecs();
        // A positive duration limit is shown: 30 gives CAPTURING_FOR filled with 30. Zero or less
        // shows plain CAPTURING.
        setStatus(duration > 0 ? MessageFormat.format(LiveEditorMessages.CAPTURING_FOR, Integer.valueOf(duration)) : LiveEditorMessages.CAPTURING);
        // The live provider, the start time and the first refresh are set together on the UI
        // thread, so the first refresh already sees both values.
        Task.callOnUIThread(() -> {
            if (_live != null)
            {
                _live.addStaticCharts(null);
            }
            m_live = _live;
            m_startedAt = System.currentTimeMillis();
            refresh();
        });
    }

    @Override
    public void captureStopped(@NonNull ILiveCapture _capture, boolean _discard)
    {
        // Stops the table updates; the elapsed time keeps counting until captureFinished sets
        // m_ended.
        m_live = null;
        setStatus(LiveEditorMessages.ENDED);
        // a kept capture that the live pass left without a report is analysed now; it opens once analysed
        if (!_discard && !_capture.hasReport(true))
        {
            DocumentsView.analyze(_capture);
        }
    }

    @Override
    public void captureFinished(boolean _isDiscarded)
    {
        // Set before closing, so a refresh that is already queued returns instead of touching the
        // closing editor.
        m_ended = true;
        Task.callOnUIThread(() -> {
            if (getSite().getPage() != null)
            {
                // False closes the editor without asking to save.
                getSite().getPage().closeEditor(this, false);
            }
        });
    }

    @Override
    public void captureError(String _message)
    {
        // String.valueOf turns a null message into the text null rather than failing.
        setStatus(String.valueOf(_message));
        Error.show(String.valueOf(_message));
    }

    @Override
    public void captureError(@NonNull Throwable _throwable)
    {
        // Unlike the message form, this one only sets the status and opens no error dialog.
        setStatus(String.valueOf(_throwable.getMessage()));
    }

    @Override
    public void liveError(String _message)
    {
        setStatus(String.valueOf(_message));
    }

    @Override
    public void liveWarning(@NonNull WarningItem _warning)
    {
        // written with the capture and shown with its analysis
    }

    @Override
    public void stopLiveRequestSend()
    {
        // Posted to the UI thread, because this callback may arrive on another thread.
        Task.callOnUIThread(() -> enableButtons(false));
    }

    @Override
    public void setFocus()
    {
        Button stop = m_stop;
        if (stop != null && !stop.isDisposed())
        {
            stop.setFocus();
        }
    }

    @Override
    public void dispose()
    {
        // Ends the refresh loop and undoes the registration from init before the part is torn
        // down.
        m_ended = true;
        DeviceConnectionModel.get().removeCaptureStateProxy(this);
        super.dispose();
    }

    @Override
    public void doSave(IProgressMonitor _monitor)
    {
        // nothing to save
    }

    @Override
    public void doSaveAs()
    {
        // nothing to save
    }

    @Override
    public boolean isDirty()
    {
        // Nothing is ever edited here, so the editor is never dirty and never offers to save.
        return false;
    }

    @Override
    public boolean isSaveAsAllowed()
    {
        return false;
    }
}
