package com.belbelio.streamline.editortabs.timeline.common.charts;

import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.bookmarks.IBookmarkListener;
import com.belbelio.streamline.editortabs.timeline.common.divider.ITimelinePositionListener;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.IBlockLayout;

import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The charts of the timeline, one ChartHandlePanel each, stacked top to bottom. It holds the width
 * of the handle area (the chart titles left of the data), which the ruler, the cross-section
 * handles and the detail panels follow.
 */
public class ChartsPanel extends Block implements IBlockLayout, ITimelinePositionListener, IBookmarkListener
{
    /** The narrowest handle area. */
    private static final int MIN_HANDLE_AREA_WIDTH = 120;

    private final @NonNull BaseTimelineContent mContent;
    private final List<IHandleAreaListener> mHandleAreaListeners = new ArrayList<>();
    private int mHandleAreaWidth;

    public ChartsPanel(final @NonNull BaseTimelineContent _content, final int _handleAreaWidth)
    {
        mContent = _content;
        mHandleAreaWidth = Math.max(MIN_HANDLE_AREA_WIDTH, _handleAreaWidth);
        setLayout(this);
        _content.addBookmarkListener(this);
        for (final IChartDataProvider chart : _content.getCaptureDataProvider().getChartList())
        {
            add(new ChartHandlePanel(this, chart));
        }
    }

    public final @NonNull BaseTimelineContent getBaseTimelineContent()
    {
        return mContent;
    }

    public final @NonNull ICaptureDataProvider getCaptureDataProvider()
    {
        return mContent.getCaptureDataProvider();
    }

    public final int getSlotWidth()
    {
        return mContent.getSlotWidth();
    }

    public final synchronized void addHandleAreaListener(final IHandleAreaListener _listener)
    {
        mHandleAreaListeners.add(_listener);
    }

    public final int getHandleAreaWidth()
    {
        return mHandleAreaWidth;
    }

    /** Sets the handle area width (not below the narrowest), and tells the listeners. */
    public final void setHandleAreaWidth(final int _width)
    {
        final int width = Math.max(MIN_HANDLE_AREA_WIDTH, _width);
        if (width == mHandleAreaWidth)
        {
            return;
        }
        mHandleAreaWidth = width;
        layout();
        repaint();
        final IHandleAreaListener[] listeners;
        synchronized (this)
        {
            listeners = mHandleAreaListeners.toArray(new IHandleAreaListener[mHandleAreaListeners.size()]);
        }
        for (final IHandleAreaListener listener : listeners)
        {
            listener.handleAreaWidthChanged();
        }
    }

    /**
     * The handle area width that fits the widest chart title, or _extraPreferredWidth when a detail
     * panel needs more.
     */
    public final int getDefaultHandleAreaWidth(final int _extraPreferredWidth)
    {
        int width = Math.max(MIN_HANDLE_AREA_WIDTH, _extraPreferredWidth);
        for (final Block child : getChildren())
        {
            if (child instanceof ChartHandlePanel)
            {
                width = Math.max(width, ((ChartHandlePanel) child).getPreferredWidth());
            }
        }
        return width;
    }

    /** True while the charts show only the selected processes and threads. */
    public final boolean isFilteringActive()
    {
        final TIntSet selection = mContent.getSelectedProcessAndThreadIds();
        return (selection != null) && !selection.isEmpty();
    }

    /**
     * Whether the charts draw the values at the cross-section marker on its left, so that they stay
     * in view; all charts decide alike, as the first chart does.
     */
    public final boolean shouldDrawSeriesValuesOnLeft()
    {
        return getFlattenedChildren().filter(ChartPanel.class::isInstance).map(ChartPanel.class::cast).findFirst()
                .map(ChartPanel::shouldDrawSeriesValuesOnLeft).orElse(Boolean.FALSE).booleanValue();
    }

    @Override
    public void timelinePositionChanged()
    {
        repaint();
    }

    @Override
    public void bookmarkChanged()
    {
        repaint();
    }

    // ---- layout ------------------------------------------------------------

    @Override
    public Point getPreferredSize(final Block _target, final int _widthHint, final int _heightHint)
    {
        int width = 0;
        int height = 0;
        for (final Block child : getChildren())
        {
            if (child.isVisible())
            {
                final Point size = child.getPreferredSize(_widthHint, SWT.DEFAULT);
                width = Math.max(width, size.x);
                height += size.y;
            }
        }
        return new Point((_widthHint != SWT.DEFAULT) ? _widthHint : width, height);
    }

    @Override
    public Point getMinimumSize(final Block _target, final int _widthHint, final int _heightHint)
    {
        return getPreferredSize(_target, _widthHint, _heightHint);
    }

    @Override
    public void layout(final Block _target)
    {
        final Rectangle bounds = getLocalBounds();
        int y = bounds.y;
        for (final Block child : getChildren())
        {
            if (child.isVisible())
            {
                final int height = child.getPreferredSize(bounds.width, SWT.DEFAULT).y;
                child.setBounds(bounds.x, y, bounds.width, height);
                y += height;
            }
        }
    }
}
