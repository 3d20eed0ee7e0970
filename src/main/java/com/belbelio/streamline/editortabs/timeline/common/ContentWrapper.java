/*
 * Stacks the timeline's panels in one block root and is that root's layout, so every setter that
 * changes a panel ends in relayout. The fixed panels are built once in the constructor. The detail
 * panel, its toolbar and the bookmark pop-over are swapped by their setters, which remove the old
 * block from its parent before adding the new one. layout hands out height from the top down: the
 * charts get the divider position or their preferred height, and the detail panel gets what is
 * left.
 */
package com.belbelio.streamline.editortabs.timeline.common;

import com.belbelio.streamline.editortabs.timeline.common.bookmarks.BookmarkPopOver;
import com.belbelio.streamline.editortabs.timeline.common.charts.ChartsPanel;
import com.belbelio.streamline.editortabs.timeline.common.csm.CrossSectionHandlePanel;
import com.belbelio.streamline.editortabs.timeline.common.divider.DividerPanel;
import com.belbelio.streamline.editortabs.timeline.common.ruler.RulerPanel;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.BlockComposite;
import com.belbelio.streamline.widget.lightweight.BlockRoot;
import com.belbelio.streamline.widget.lightweight.BlockToolbar;
import com.belbelio.streamline.widget.lightweight.IBlockLayout;
import com.belbelio.streamline.widget.lightweight.ScrollingBlock;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The drawing surface of a timeline. From the top: the ruler, the cross-section marker handles,
 * the scrolling charts, the divider (with the horizontal scroll bar), the detail panel (heat map,
 * samples, processes...) and its toolbar. The divider position is the height given to the charts;
 * -1 lets the charts take their preferred height. A bookmark pop-over floats under the ruler.
 */
public class ContentWrapper extends BlockComposite implements IBlockLayout
{
    /** The least height left to the detail panel when the charts take their preferred height. */
    private static final int MIN_BOTTOM_HEIGHT = 100;

    private final @NonNull RulerPanel mRulerPanel;
    private final @NonNull CrossSectionHandlePanel mCrossSectionHandlePanel;
    private final @NonNull ChartsPanel mChartsPanel;
    private final @NonNull ScrollingBlock mChartsScroller;
    private final @NonNull DividerPanel mDividerPanel;
    /**
     * Null until a detail panel is set; layout then gives it all the height between the divider
     * and the toolbar.
     */
    private @Nullable Block mBottomPanel;
    private @Nullable BlockToolbar mBottomToolbar;
    private @Nullable BookmarkPopOver mBookmarkPopOver;
    /**
     * Charts height in pixels, or -1 for their preferred height. layout clamps either to the space
     * available, so a stored value taller than the window is kept but not reached.
     */
    private int mDividerPosition = -1;
    private boolean mLaidOut;

    public ContentWrapper(final @NonNull BaseTimelineContent _content, final int _handleWidth)
    {
        super(_content, SWT.NONE);
        final BlockRoot root = getRoot();
        // The wrapper is the root's layout, so getPreferredSize, getMinimumSize and layout below
        // are called for the root.
        root.setLayout(this);

        mRulerPanel = new RulerPanel(_content);
        mCrossSectionHandlePanel = new CrossSectionHandlePanel(_content);
        mChartsPanel = new ChartsPanel(_content, _handleWidth);
        mChartsScroller = new ScrollingBlock(mChartsPanel);
        // The content supplies the divider panel, while the other fixed panels are built here.
        mDividerPanel = _content.createDividerPanel();

        // The fixed panels are added top to bottom; the detail panel, the toolbar and the pop-over
        // are only added later by their setters.
        root.add(mRulerPanel);
        root.add(mCrossSectionHandlePanel);
        root.add(mChartsScroller);
        root.add(mDividerPanel);
    }

    public final @NonNull RulerPanel getRulerPanel()
    {
        return mRulerPanel;
    }

    public final @NonNull CrossSectionHandlePanel getCrossSectionHandlePanel()
    {
        return mCrossSectionHandlePanel;
    }

    public final @NonNull ChartsPanel getChartsPanel()
    {
        return mChartsPanel;
    }

    public final @NonNull ScrollingBlock getChartsScroller()
    {
        return mChartsScroller;
    }

    public final @NonNull DividerPanel getDividerPanel()
    {
        return mDividerPanel;
    }

    public final @Nullable Block getBottomPanel()
    {
        return mBottomPanel;
    }

    /** Shows another detail panel below the divider. */
    public final void setBottomPanel(final @NonNull Block _panel)
    {
        final Block old = mBottomPanel;
        // Passing the current panel again returns at once; otherwise it would be removed and
        // re-added.
        if (old == _panel)
        {
            return;
        }
        if (old != null)
        {
            old.removeFromParent();
        }
        mBottomPanel = _panel;
        getRoot().add(_panel);
        relayout();
    }

    public final @Nullable BlockToolbar getBottomToolbar()
    {
        return mBottomToolbar;
    }

    public final void setBottomToolbar(final @Nullable BlockToolbar _toolbar)
    {
        final BlockToolbar old = mBottomToolbar;
        // There is no identity check here. Null removes the toolbar, and layout then counts its
        // height as 0.
        if (old != null)
        {
            old.removeFromParent();
        }
        mBottomToolbar = _toolbar;
        if (_toolbar != null)
        {
            getRoot().add(_toolbar);
        }
        relayout();
    }

    public final @Nullable BookmarkPopOver getBookmarkPopOver()
    {
        return mBookmarkPopOver;
    }

    /** Shows a bookmark pop-over, or closes the one shown with null. */
    public final void setBookmarkPopOver(final @Nullable BookmarkPopOver _popOver)
    {
        final BookmarkPopOver old = mBookmarkPopOver;
        if (old == _popOver)
        {
            return;
        }
        if (old != null)
        {
            old.removeFromParent();
        }
        mBookmarkPopOver = _popOver;
        if (_popOver != null)
        {
            getRoot().add(_popOver);
        }
        relayout();
    }

    public final int getDividerPosition()
    {
        return mDividerPosition;
    }

    public final void setDividerPosition(final int _position)
    {
        mDividerPosition = _position;
        relayout();
    }

    /** True once the blocks have been given bounds, so that sizes are known. */
    public final boolean hasBeenLaidOut()
    {
        return mLaidOut;
    }

    /** The block that should have the keyboard focus when the timeline is shown. */
    public final void setFocus(final @NonNull Block _block)
    {
        // This only marks the block as focusable; no focus is moved here.
        _block.setFocusable(true);
    }

    @Override
    public boolean setFocus()
    {
        // forceFocus gives the keyboard focus to this control itself rather than passing it to a
        // child.
        return forceFocus();
    }

    private void relayout()
    {
        // Before the first layout pass sizes are unknown, so changes are only stored; that first
        // pass picks them up.
        if (mLaidOut)
        {
            getRoot().layout();
            getRoot().repaint();
        }
    }

    // ---- layout of the root ------------------------------------------------

    @Override
    public Point getPreferredSize(final Block _target, final int _widthHint, final int _heightHint)
    {
        // Adds up the preferred heights of the blocks present; the floating pop-over adds nothing.
        int height = mRulerPanel.getPreferredSize(_widthHint, SWT.DEFAULT).y + mCrossSectionHandlePanel.getPreferredSize(_widthHint, SWT.DEFAULT).y
                + mChartsScroller.getPreferredSize(_widthHint, SWT.DEFAULT).y + mDividerPanel.getPreferredSize(_widthHint, SWT.DEFAULT).y;
        if (mBottomPanel != null)
        {
            height += mBottomPanel.getPreferredSize(_widthHint, SWT.DEFAULT).y;
        }
        if (mBottomToolbar != null)
        {
            height += mBottomToolbar.getPreferredSize(_widthHint, SWT.DEFAULT).y;
        }
        // With no width hint, a width of 600 is asked for.
        return new Point((_widthHint != SWT.DEFAULT) ? _widthHint : 600, height);
    }

    @Override
    public Point getMinimumSize(final Block _target, final int _widthHint, final int _heightHint)
    {
        return new Point((_widthHint != SWT.DEFAULT) ? _widthHint : 100, 100);
    }

    @Override
    public void layout(final Block _target)
    {
        final Rectangle bounds = _target.getLocalBounds();
        final int width = bounds.width;
        int y = bounds.y;

        int height = mRulerPanel.getPreferredSize(width, SWT.DEFAULT).y;
        mRulerPanel.setBounds(bounds.x, y, width, height);
        y += height;

        height = mCrossSectionHandlePanel.getPreferredSize(width, SWT.DEFAULT).y;
        mCrossSectionHandlePanel.setBounds(bounds.x, y, width, height);
        y += height;

        final int dividerHeight = mDividerPanel.getPreferredSize(width, SWT.DEFAULT).y;
        final int toolbarHeight = (mBottomToolbar != null) ? mBottomToolbar.getPreferredSize(width, SWT.DEFAULT).y : 0;
        // Height left for the charts once the ruler, handles, divider and toolbar are taken.
        // Example: height 500, ruler 20, handles 10, divider 8, toolbar 24 gives 500 - 30 - 8 - 24
        // = 438.
        final int available = Math.max(0, bounds.y + bounds.height - y - dividerHeight - toolbarHeight);

        int chartsHeight;
        if (mDividerPosition >= 0)
        {
            chartsHeight = Math.min(mDividerPosition, available);
        }
        else
        {
            // With the preferred height, at least MIN_BOTTOM_HEIGHT stays below. Example: 438
            // available and charts wanting 600 gives min(600, 338) = 338, leaving the detail panel
            // exactly 100.
            chartsHeight = Math.min(mChartsScroller.getPreferredSize(width, SWT.DEFAULT).y, Math.max(0, available - MIN_BOTTOM_HEIGHT));
        }
        mChartsScroller.setBounds(bounds.x, y, width, chartsHeight);
        y += chartsHeight;

        mDividerPanel.setBounds(bounds.x, y, width, dividerHeight);
        y += dividerHeight;

        // The detail panel takes the rest above the toolbar. y advances even without a panel, so
        // the toolbar still sits at the bottom.
        final int bottomHeight = Math.max(0, bounds.y + bounds.height - y - toolbarHeight);
        if (mBottomPanel != null)
        {
            mBottomPanel.setBounds(bounds.x, y, width, bottomHeight);
        }
        y += bottomHeight;
        if (mBottomToolbar != null)
        {
            mBottomToolbar.setBounds(bounds.x, y, width, toolbarHeight);
        }

        final BookmarkPopOver popOver = mBookmarkPopOver;
        if (popOver != null)
        {
            final Point size = popOver.getPreferredSize(SWT.DEFAULT, SWT.DEFAULT);
            // This is read after the handle panel's bounds were set above, so the pop-over's top
            // sits just under the ruler.
            final int top = mCrossSectionHandlePanel.getY();
            final long x = mRulerPanel.translateFromSlot(popOver.getSlot());
            // Keeps the pop-over inside the width. Example: width 800, pop-over 200, slot at x =
            // 700 gives min(700, 600) = 600. A pop-over wider than the block starts at bounds.x.
            final int left = (int) Math.max(bounds.x, Math.min(x, bounds.x + width - size.x));
            popOver.setBounds(left, top, size.x, size.y);
        }

        // This is set last, so relayout and hasBeenLaidOut only report laid-out state once every
        // block has bounds.
        mLaidOut = true;
    }
}
