package com.belbelio.streamline.widget.lightweight.outline;

import com.belbelio.streamline.widget.lightweight.DragTracker;

import org.eclipse.swt.graphics.Point;

/**
 * Resizes a column of a {@link BlockOutline} while its divider is dragged; a double click on the
 * divider gives the column its preferred width instead.
 */
public class BlockColumnResizeTracker extends DragTracker
{
    /** The narrowest a column is dragged to. */
    private static final int MIN_WIDTH = 10;

    private final BlockOutline mOutline;
    private final BlockColumn mColumn;
    private final int mStartX;
    private final int mStartWidth;

    /**
     * @param _startX where the drag started, in the outline's coordinates
     * @param _index the column's index in the model's columns
     * @param _count the click count of the press that started the drag
     */
    public BlockColumnResizeTracker(BlockOutline _outline, int _startX, int _index, int _count)
    {
        super(_outline);
        mOutline = _outline;
        mColumn = _outline.getModel().getColumnAtIndex(_index);
        mStartX = _startX;
        mStartWidth = _outline.getColumnWidth(mColumn);
        if (_count == 2)
        {
            mColumn.setPreferredWidth(-1);
            resize(mColumn.getPreferredWidth(_outline));
        }
    }

    private void resize(int _width)
    {
        mColumn.setPreferredWidth(_width);
        mColumn.setWidth(mOutline, _width);
        mOutline.lazyAdjust();
        mOutline.redrawAll();
    }

    @Override
    public void mouseDrag(Point _where, int _stateMask)
    {
        resize(Math.max(MIN_WIDTH, mStartWidth + _where.x - mStartX));
    }
}
