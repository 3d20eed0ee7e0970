/*
 * Wraps a content block in a viewport child and two scroll bar children, acting as its own layout.
 * Layout decides which bars show, sizes the viewport and content, and sets each bar's maximum to
 * the content size and thumb to the view size, so a bar's value is the scroll offset. The content
 * is placed at the negated bar values; bar changes from the user or from scrollRootRectIntoView
 * only move it.
 */
package com.belbelio.streamline.widget.lightweight;

import com.belbelio.streamline.widget.Colors;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Shows part of a content block through a viewport, with scroll bars along the right and bottom
 * edges that appear when the content does not fit.
 */
public class ScrollingBlock extends Block implements BlockScrollBar.IBlockScrollListener, IBlockLayout
{
    /**
     * How wide the content is made.
     */
    public enum Expansion
    {
        /** The content's preferred size, at least the viewport's; a scroll bar shows when larger. */
        PREFERRED,
        /** Exactly the viewport's size; no scroll bar is needed in that direction. */
        SIZE_OF_VIEWPORT
    }

    private final Block mContent;
    private final Block mViewport = new Block();
    private final BlockScrollBar mVerticalBar;
    private final BlockScrollBar mHorizontalBar;
    private Expansion mHorizontalExpansion = Expansion.PREFERRED;
    /**
     * Set during layout so a re-entered layout returns at once and scroll bar notifications from
     * the setters do not place the content before its final size is known.
     */
    private boolean mLayingOut;

    public ScrollingBlock(Block _content)
    {
        mContent = _content;
        mVerticalBar = new BlockScrollBar(false, Colors.getWidgetBackground());
        mHorizontalBar = new BlockScrollBar(true, Colors.getWidgetBackground());
        mVerticalBar.addScrollListener(this);
        mHorizontalBar.addScrollListener(this);
        mViewport.add(_content);
        add(mViewport);
        add(mVerticalBar);
        add(mHorizontalBar);
        setLayout(this);
    }

    public Block getContent()
    {
        return mContent;
    }

    public BlockScrollBar getVerticalBar()
    {
        return mVerticalBar;
    }

    public BlockScrollBar getHorizontalBar()
    {
        return mHorizontalBar;
    }

    public void setHorizontalExpansion(Expansion _expansion)
    {
        mHorizontalExpansion = _expansion;
        layout();
    }

    /**
     * @return how far the content is scrolled: the content point shown at the viewport's top left
     */
    public Point getViewOffset()
    {
        return new Point((int) mHorizontalBar.getValue(), (int) mVerticalBar.getValue());
    }

    /**
     * @return the viewport in root coordinates
     */
    Rectangle getViewPortRootBounds()
    {
        // The viewport's size, moved to its root origin.
        Rectangle bounds = mViewport.getLocalBounds();
        Point origin = mViewport.toRoot(0, 0);
        bounds.x = origin.x;
        bounds.y = origin.y;
        return bounds;
    }

    /**
     * Scrolls so that _rect (root coordinates) shows, as far as it fits.
     */
    void scrollRootRectIntoView(Rectangle _rect)
    {
        Rectangle view = getViewPortRootBounds();
        // setValue clamps, so scrolling stops at the content's ends.
        mVerticalBar.setValue(mVerticalBar.getValue() + delta(_rect.y, _rect.height, view.y, view.height));
        mHorizontalBar.setValue(mHorizontalBar.getValue() + delta(_rect.x, _rect.width, view.x, view.width));
    }

    private static int delta(int _start, int _length, int _viewStart, int _viewLength)
    {
        // Something before the view, or too long to fit, is aligned to the view's start; something
        // past the end is brought just inside: view 100..150 and rect 130..170 give 20.
        if (_start < _viewStart || _length > _viewLength)
        {
            return _start - _viewStart;
        }
        if (_start + _length > _viewStart + _viewLength)
        {
            return _start + _length - (_viewStart + _viewLength);
        }
        return 0;
    }

    @Override
    public Point getPreferredSize(Block _target, int _widthHint, int _heightHint)
    {
        Point size = mContent.getPreferredSize(-1, -1);
        return new Point(_widthHint != -1 ? _widthHint : size.x, _heightHint != -1 ? _heightHint : size.y);
    }

    @Override
    public Point getMinimumSize(Block _target, int _widthHint, int _heightHint)
    {
        int thickness = mVerticalBar.getPreferredSize(-1, -1).x;
        // Room for both bars: 24 by 24 with 12-pixel bars.
        return new Point(thickness * 2, thickness * 2);
    }

    @Override
    public void layout(Block _target)
    {
        if (mLayingOut)
        {
            return;
        }
        mLayingOut = true;
        try
        {
            Rectangle area = getLocalBounds();
            int thickness = mVerticalBar.getPreferredSize(-1, -1).x;
            // SIZE_OF_VIEWPORT asks for the content's height at the full width first.
            Point preferred = mContent.getPreferredSize(
                    mHorizontalExpansion == Expansion.SIZE_OF_VIEWPORT ? area.width : -1, -1);
            // Showing one bar takes room from the other direction, so decide both together.
            boolean vertical = preferred.y > area.height;
            boolean horizontal = mHorizontalExpansion == Expansion.PREFERRED
                    && preferred.x > area.width - (vertical ? thickness : 0);
            // A horizontal bar takes height, so recheck vertical: in a 200 by 100 area with
            // 12-pixel bars, content 250 by 95 needs a horizontal bar, leaving 88 rows, so a
            // vertical bar is needed too. A vertical bar's effect on width is already in the
            // horizontal test.
            if (horizontal && !vertical)
            {
                vertical = preferred.y > area.height - thickness;
            }
            int viewWidth = Math.max(0, area.width - (vertical ? thickness : 0));
            int viewHeight = Math.max(0, area.height - (horizontal ? thickness : 0));
            if (mHorizontalExpansion == Expansion.SIZE_OF_VIEWPORT && vertical)
            {
                // The vertical bar narrowed the view, so ask again for the height at that width.
                preferred = mContent.getPreferredSize(viewWidth, -1);
            }
            int contentWidth = mHorizontalExpansion == Expansion.SIZE_OF_VIEWPORT ? viewWidth
                    : Math.max(viewWidth, preferred.x);
            int contentHeight = Math.max(viewHeight, preferred.y);

            mViewport.setBounds(0, 0, viewWidth, viewHeight);
            mVerticalBar.setVisible(vertical);
            mHorizontalBar.setVisible(horizontal);
            // Hidden bars get zero thickness; the viewport already excludes their room.
            mVerticalBar.setBounds(viewWidth, 0, vertical ? thickness : 0, viewHeight);
            mHorizontalBar.setBounds(0, viewHeight, viewWidth, horizontal ? thickness : 0);
            // The value range is content minus view: content height 150 in an 88-pixel view
            // scrolls 0..62.
            mVerticalBar.setMaximum(contentHeight);
            mVerticalBar.setThumb(viewHeight);
            // Content without IScrollableBlock steps 20 pixels.
            mVerticalBar.setIncrement(mContent instanceof IScrollableBlock
                    ? ((IScrollableBlock) mContent).getVerticalIncrement() : 20);
            mHorizontalBar.setMaximum(contentWidth);
            mHorizontalBar.setThumb(viewWidth);
            mHorizontalBar.setIncrement(mContent instanceof IScrollableBlock
                    ? ((IScrollableBlock) mContent).getHorizontalIncrement() : 20);
            // Placed last, after the bars have clamped their values to the new ranges.
            placeContent(contentWidth, contentHeight);
        }
        finally
        {
            mLayingOut = false;
        }
    }

    private void placeContent(int _width, int _height)
    {
        mContent.setBounds(-(int) mHorizontalBar.getValue(), -(int) mVerticalBar.getValue(), _width, _height);
    }

    @Override
    public void scrollBarWasAdjusted(BlockScrollBar _scrollBar, boolean _adjustedByUser)
    {
        if (!mLayingOut)
        {
            // Keeps the content's size and only moves it to the new offset.
            placeContent(mContent.getWidth(), mContent.getHeight());
        }
    }

    @Override
    protected boolean mouseScrolled(Point _where, int _stateMask, int _amount, boolean _vertical)
    {
        // Only the bar for the wheel's direction scrolls.
        BlockScrollBar bar = _vertical ? mVerticalBar : mHorizontalBar;
        if (!bar.isVisible())
        {
            // A hidden bar means nothing to scroll that way, so it reports false.
            return false;
        }
        // Same step as BlockScrollBar's wheel handling, clamped by setValue.
        bar.setValue(bar.getValue() - (long) _amount * bar.getIncrement());
        return true;
    }
}
