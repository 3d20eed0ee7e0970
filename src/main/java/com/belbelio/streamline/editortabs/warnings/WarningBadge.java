/*
 * Shows the number of warnings in an IWarnings model as the badge text and opens a WarningsPopup
 * on mouse down. The constructor registers the badge as a listener on the model, and
 * warningsUpdated refreshes the count. widgetDisposed handles two sources: the badge itself and
 * each popup shell, because the popup adds this badge as a dispose listener of its shell.
 * mWarningsPopup is set when a popup opens and cleared when its shell is disposed, so only one
 * popup exists at a time. Changes to widgets and to the popup field go through
 * Task.callOnUIThread.
 */
package com.belbelio.streamline.editortabs.warnings;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.model.warnings.IWarningListener;
import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.SafeUpdate;
import com.belbelio.streamline.widget.ToolbarBadge;
import com.belbelio.utils.NullChecking;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Toolbar badge showing the number of warnings; clicking it opens a popup listing them.
 *
 */
public class WarningBadge extends ToolbarBadge implements IWarningListener, DisposeListener, MouseListener
{
    /**
     * Non-null only while a popup is open. mouseDown opens a new popup only when this is null, and
     * widgetDisposed clears it when the popup's shell is disposed.
     */
    private @Nullable WarningsPopup mWarningsPopup;
    /**
     * Set in the constructor and nulled when the badge itself is disposed. getWarnings passes it
     * through NullChecking.neverNull.
     */
    private @Nullable IWarnings mWarnings;

    public WarningBadge(Composite parent, @NonNull IWarnings warnings)
    {
        super(parent, Colors.create(248, 216, 67), StreamlinePlugin.getImage("Warning.png"));

        setToolTipText(WarningsMessages.WARNINGS_TOOLTIP);

        addDisposeListener(this);

        mWarnings = warnings;
        // The listener is registered before the initial count is read, so an update that arrives
        // after registration still reaches warningsUpdated.
        warnings.addListener(this);

        addMouseListener(this);

        // With zero warnings the text is left unset and the badge shows only its image. With 3
        // warnings the text is 3 as formatted by NumberUtils.
        int count = warnings.size();
        if (count > 0)
        {
            setText(NumberUtils.format(count));
        }
    }

    public @NonNull IWarnings getWarnings()
    {
        return NullChecking.neverNull(mWarnings);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
     */
    @Override
    public void mouseDoubleClick(MouseEvent e)
    {
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
     */
    @Override
    public void mouseDown(MouseEvent e)
    {
        // The null check inside the task makes further clicks do nothing while a popup is open.
        // The isDisposed check skips creating a popup if the badge was disposed before the task
        // ran.
        Task.callOnUIThread(() ->
        {
            if (mWarningsPopup == null)
            {
                if (!isDisposed())
                {
                    mWarningsPopup = new WarningsPopup(this);
                    mWarningsPopup.open();
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
     */
    @Override
    public void mouseUp(MouseEvent e)
    {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belbelio.streamline.common.model.warnings.IWarningListener#warningsUpdated()
     */
    @Override
    public void warningsUpdated()
    {
        // The field is copied before deferring because widgetDisposed may null mWarnings before
        // the task runs. The captured model is still used only while the badge is alive.
        final IWarnings fWarnings = mWarnings;
        Task.callOnUIThread(() ->
        {
            if ((fWarnings != null) && !isDisposed())
            {
                int count = fWarnings.size();
                // A count of zero passes null, which clears the text. The parent is laid out again
                // only when setText returns true.
                if (setText((count > 0) ? NumberUtils.format(count) : null))
                {
                    SafeUpdate.layout(getParent());
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
     */
    @Override
    public void widgetDisposed(DisposeEvent e)
    {
        final IWarnings fWarnings = mWarnings;
        // The same listener also receives dispose events from popup shells. Comparing e.widget
        // ensures that only the badge's own disposal unregisters it from the model.
        if (e.widget == this && (fWarnings != null))
        {
            fWarnings.removeListener(this);
            mWarnings = null;
        }

        // Runs for either source. Clearing the reference lets the next mouseDown open a fresh
        // popup.
        Task.callOnUIThread(() -> mWarningsPopup = null);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belbelio.streamline.widget.ToolbarBadge#paintBackground(com.belbelio.streamline.gcwrapper.GC,
     * org.eclipse.swt.graphics.Rectangle)
     */
    @Override
    protected void paintBackground(GC gc, Rectangle bounds)
    {
        // A new Pattern is built for each paint and disposed right after the fill, because an SWT
        // Pattern holds an operating-system resource.
        Pattern fPattern = new Pattern(gc.getDevice(), StreamlinePlugin.getImage("WarningStripes.png"));
        gc.setBackgroundPattern(fPattern);
        gc.fillRectangle(bounds.x, bounds.y, bounds.width, bounds.height);
        fPattern.dispose();
    }
}
