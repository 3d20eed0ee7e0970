package com.belbelio.streamline.editortabs.warnings;

import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.hacks.ControlHacks;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings.WarningType;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.utils.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A simple popup that manages its own lifecycle. Use {@link #open()} to display popup.
 *
 */
public class WarningsPopup implements Listener, Runnable
{
    public static final Color BORDER = Colors.create(67, 102, 156);

    private static final int MAX_HEIGHT = 500;
    private static final int MARGIN = 1;

    private WarningBadge mOwner;
    private Shell mShell;
    private Shell mOwningShell;
    private ScrolledComposite mScroller;
    private Composite mContent;

    // the first deactivation of the owning shell is ignored
    private boolean mWaitingForInitialParentDeactivate = true;

    /**
     * @param owner the badge the popup belongs to
     */
    public WarningsPopup(WarningBadge owner)
    {
        mOwner = owner;
        mOwningShell = owner.getShell();
        // On Linux the shell is created without SWT.ON_TOP.
        mShell = new Shell(mOwningShell, (Platform.isLinux()) ? SWT.NO_TRIM : SWT.ON_TOP | SWT.NO_TRIM);

        // the shell background shows through the margins as a 1px border.
        ControlHacks.setBackground(mShell, BORDER);

        // Deactivation of either shell closes the popup, except the owning shell's first one,
        // which opening the popup itself causes.
        mOwningShell.addListener(SWT.Deactivate, this);
        mShell.addListener(SWT.Deactivate, this);

        // let the owner know when the popup is closed
        mShell.addDisposeListener(mOwner);

        // tidy up listeners added above.
        mShell.addDisposeListener((e) ->
        {
            // The owning shell may already be disposed when the popup goes down with it.
            if (!mOwningShell.isDisposed())
            {
                mOwningShell.removeListener(SWT.Deactivate, this);
            }
        });

        // everything sits in margin area thus we can use the parent as the border colour.
        GridLayoutFactory.fillDefaults().extendedMargins(MARGIN, MARGIN, MARGIN, MARGIN).applyTo(mShell);

        mContent = createContent(mShell);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mContent);

        // compute if we can use unlimited size.
        Point size = mShell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        // Taller than MAX_HEIGHT: the content is rebuilt inside a scroller and the height fixed,
        // e.g. 800 natural becomes 500.
        if (size.y > MAX_HEIGHT)
        {
            // create a scrolling composite.
            mContent.dispose();
            mScroller = new ScrolledComposite(mShell, SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);

            mScroller.setAlwaysShowScrollBars(true);
            ControlHacks.setBackground(mScroller, Colors.getWhite());
            GridDataFactory.fillDefaults().grab(true, true).applyTo(mScroller);

            mContent = createContent(mScroller);
            mScroller.setContent(mContent);

            size = mContent.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            // ScrolledComposite does not size its content, so the natural size is set explicitly.
            mContent.setSize(size);

            // account for the border margins.
            size.x += (2 * MARGIN);

            // only add space if the scrollbar does not overlay the content.
            if (mScroller.getScrollbarsMode() != SWT.SCROLLBAR_OVERLAY)
            {
                size.x += mScroller.getVerticalBar().getSize().x;
            }

            size.y = MAX_HEIGHT;
        }

        mShell.setSize(size);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
     */
    @Override
    public final void handleEvent(Event event)
    {
        if (event.type == SWT.Deactivate)
        {
            if (mWaitingForInitialParentDeactivate && event.widget == mOwningShell)
            {
                mWaitingForInitialParentDeactivate = false;
            }
            else
            {
                // Deferred; run may be queued twice when both shells deactivate.
                Task.callOnUIThread(this);
            }
        }
    }

    /**
     * Opens the popup just below the owner.
     */
    public void open()
    {
        Point where = mOwner.toDisplay(0, 0);
        // Minus MARGIN lets the popup's top border overlap the badge's bottom edge by one pixel.
        mShell.setLocation(where.x, where.y + mOwner.getSize().y - MARGIN);
        mShell.open();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()
    {
        // Guard against a second queued run or an already disposed shell.
        if (mShell != null && !mShell.isDisposed())
        {
            mShell.dispose();
        }
    }

    /**
     * @param parent the composite to create the content in
     */
    private Composite createContent(Composite parent)
    {
        // Called twice when the scroller is needed, so it must not keep state between calls.
        Composite content = new Composite(parent, SWT.DOUBLE_BUFFERED);

        GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(content);

        Map<WarningType, List<WarningItem>> map = new HashMap<>();
        // Groups warnings by type, keeping their iteration order inside each group.
        for (WarningItem wi : mOwner.getWarnings())
        {
            List<WarningItem> list = map.get(wi.getType());
            if (list == null)
            {
                list = new ArrayList<>();
                map.put(wi.getType(), list);
            }
            list.add(wi);
        }

        // Groups appear in WarningType declaration order; types without warnings get no panel.
        for (WarningType type : WarningType.values())
        {
            List<WarningItem> list = map.get(type);
            if (list != null)
            {
                WarningsGroupPanel grp = new WarningsGroupPanel(content, type);
                GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(grp);
                for (WarningItem wi : list)
                {
                    grp.addWarning(wi);
                }
            }
        }

        return content;
    }
}
