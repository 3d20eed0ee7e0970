package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.editortabs.EditorTab;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.ProcessingDialog;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.plugin.VetoablePageChangeListener;
import com.belbelio.streamline.widget.CustomToolbar;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor tab showing the timeline: charts, processes and threads, with its toolbar. Its content is
 * shared with the call path and function tabs, which follow its process and thread selection.
 */
public class TimelineTab extends EditorTab implements VetoablePageChangeListener
{
    private @Nullable TimelineContent mContent;

    /**
     * Registers for page-change vetoes; widgetDisposed removes the registration again.
     */
    public TimelineTab(final @NonNull AnalysisEditor _editor)
    {
        super(_editor);
        init();
        _editor.addVetoablePageChangeListener(this);
    }

    @Override
    protected Composite createContent()
    {
        final TimelineContent content = new TimelineContent(this);
        mContent = content;
        return content;
    }

    @Override
    protected void fillToolbar(final CustomToolbar _toolbar)
    {
        getContent().fillToolbar(_toolbar);
    }

    @Override
    public @Nullable BaseTimelineContent getBaseTimelineContent()
    {
        return mContent;
    }

    private @NonNull TimelineContent getContent()
    {
        final TimelineContent content = mContent;
        if (content == null)
        {
            throw new IllegalStateException("Timeline content not created"); //$NON-NLS-1$
        }
        return content;
    }

    @Override
    public ISelectionProvider getSelectionProvider()
    {
        // The timeline content offers no selection of its own to the workbench.
        return null;
    }

    @Override
    protected String getHelpID()
    {
        return "com.belbelio.streamline.timelines"; //$NON-NLS-1$
    }

    @Override
    protected void initActionMap(final Map<String, IAction> _actionMap)
    {
    }

    @Override
    public boolean setFocus()
    {
        final TimelineContent content = mContent;
        return (content != null) ? content.setFocus() : super.setFocus();
    }

    @Override
    public void recomputeFromModel()
    {
        // Called on the recompute's worker thread.
        Task.callOnUIThread(() -> {
            final TimelineContent content = mContent;
            if ((content != null) && !content.isDisposed())
            {
                content.redraw();
            }
        });
    }

    @Override
    public void widgetDisposed(final DisposeEvent _event)
    {
        final AnalysisEditor editor = getEditor();
        if (editor != null)
        {
            editor.removeVetoablePageChangeListener(this);
        }
        super.widgetDisposed(_event);
    }

    @Override
    public boolean allowPageChange(final EditorTabID _currentTab, final EditorTabID _newTab)
    {
        // A tab that is of no use while processing is refused while the analysis is busy, and a
        // dialog shows the progress instead.
        if (!_newTab.okToShowWhileProcessing() && getAnalysis().isBusy())
        {
            getDisplay().asyncExec(() -> {
                final ProcessingDialog busyDialog = new ProcessingDialog(getEditor(), _newTab);
                busyDialog.create();
                busyDialog.open();
            });
            return false;
        }
        return true;
    }
}
