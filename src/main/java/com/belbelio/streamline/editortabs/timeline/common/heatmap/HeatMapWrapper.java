/*
 * Puts a HeatMapsPanel inside a ScrollingBlock and acts as its own layout, so the scroller fills
 * the wrapper and the size queries go straight to it. Selection and handle-width calls are passed
 * on to the heat maps panel, which is also given this wrapper when it is built.
 */
package com.belbelio.streamline.editortabs.timeline.common.heatmap;

import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.IAutoResizableHandle;
import com.belbelio.streamline.editortabs.timeline.common.IProcessSelectionBlock;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.IBlockLayout;
import com.belbelio.streamline.widget.lightweight.ScrollingBlock;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The heat map detail panel: the rows of processes, threads and cores in a vertical scroller. Its
 * row selection is the process and thread selection the other tabs follow.
 */
public class HeatMapWrapper extends Block implements IProcessSelectionBlock, IAutoResizableHandle, IBlockLayout
{
    private final @NonNull HeatMapsPanel mHeatMapsPanel;
    private final @NonNull ScrollingBlock mScroller;

    /**
     * @param _selectedRowIds the rows selected when the capture was last shown, or null
     */
    public HeatMapWrapper(final @NonNull BaseTimelineContent _content, final @Nullable TIntHashSet _selectedRowIds)
    {
        // The panel must exist before the scroller that wraps it; this wrapper is passed as its
        // third argument.
        mHeatMapsPanel = new HeatMapsPanel(_content, _selectedRowIds, this);
        mScroller = new ScrollingBlock(mHeatMapsPanel);
        // Being its own IBlockLayout, the getPreferredSize, getMinimumSize and layout methods
        // below decide how the scroller is placed.
        setLayout(this);
        add(mScroller);
    }

    public final @NonNull HeatMapsPanel getHeatMapsPanel()
    {
        return mHeatMapsPanel;
    }

    @Override
    public @NonNull TIntSet getSelectedUIDs()
    {
        // A new set built from the selection map's keys, so changing it leaves the panel's
        // selection as it is.
        return new TIntHashSet(mHeatMapsPanel.getSelection().keySet());
    }

    @Override
    public void selectUIDs(final @NonNull TIntSet _uids, final boolean _notify)
    {
        // Whether other views are told is left to the heat maps panel, through _notify.
        mHeatMapsPanel.selectUIDs(_uids, _notify);
    }

    @Override
    public int getPreferredHandlePanelsWidth()
    {
        return mHeatMapsPanel.getPreferredHandlePanelsWidth();
    }

    @Override
    public Point getPreferredSize(final Block _target, final int _widthHint, final int _heightHint)
    {
        // The scroller is the only child, so the wrapper's sizes are the scroller's, whatever the
        // target.
        return mScroller.getPreferredSize(_widthHint, _heightHint);
    }

    @Override
    public Point getMinimumSize(final Block _target, final int _widthHint, final int _heightHint)
    {
        return mScroller.getMinimumSize(_widthHint, _heightHint);
    }

    @Override
    public void layout(final Block _target)
    {
        final Rectangle bounds = getLocalBounds();
        // The scroller takes the whole local area and deals with any height beyond it.
        mScroller.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    }
}
