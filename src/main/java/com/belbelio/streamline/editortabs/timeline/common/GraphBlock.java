package com.belbelio.streamline.editortabs.timeline.common;

import com.belbelio.streamline.application.StreamlineTheme;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.common.model.Position;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.capture.Bookmark;
import com.belbelio.streamline.model.capture.Calipers;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.DragTracker;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Base of the blocks that draw data along the timeline (charts, heat map rows, activity maps). Its
 * local x = 0 is the start of the chart area: the slot at x is found from the timeline's scroll
 * position and slot width. It follows the pointer (for the time readout and the subclasses), lets
 * a click or drag place the cross-section marker, and draws the background, calipers, bookmarks
 * and cross-section marker over the data.
 */
public abstract class GraphBlock extends Block
{
    /** The background of the dark theme. */
    protected static final Color DARK_BACKGROUND = Colors.create(38, 38, 38);
    private static final Color LIGHT_BACKGROUND = Colors.create(242, 242, 242);
    /** Minimum distance between two vertical grouping markers, in pixels. */
    private static final int MARKER_SPACING = 60;

    private final @NonNull BaseTimelineContent mContent;
    private @Nullable DragTracker mTracker;
    private long mLastMouseSlot = -1;
    private int mMouseX = -1;
    private int mMouseY = -1;
    private Color mThemeBackground = DARK_BACKGROUND;
    private Color mThemeBorder = Colors.create(90, 90, 90);
    private Color mThemeMarker = Colors.create(56, 56, 56);

    protected GraphBlock(final @NonNull BaseTimelineContent _content)
    {
        mContent = _content;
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

    /** The scroll position of the timeline: the pixel of slot 0's left edge left of x = 0. */
    public final long getSlotOffset()
    {
        return mContent.getDividerPanel().getPosition();
    }

    /** The x of a slot's left edge in this block. */
    public final long translateFromSlot(final long _slot)
    {
        return (_slot * getSlotWidth()) - getSlotOffset();
    }

    /** The slot at an x of this block. */
    public final long translateToSlot(final long _x)
    {
        return Math.floorDiv(_x + getSlotOffset(), getSlotWidth());
    }

    public final long getFirstVisibleSlot()
    {
        return Math.max(0, translateToSlot(0));
    }

    public final long getLastVisibleSlot()
    {
        return Math.max(0, translateToSlot(Math.max(0, getWidth() - 1)));
    }

    /** The slot under the pointer, or -1 when the pointer is not over this block. */
    public final long getLastMouseSlot()
    {
        return mLastMouseSlot;
    }

    public final int getMouseX()
    {
        return mMouseX;
    }

    public final int getMouseY()
    {
        return mMouseY;
    }

    public final @Nullable DragTracker getTracker()
    {
        return mTracker;
    }

    public final void setTracker(final @Nullable DragTracker _tracker)
    {
        mTracker = _tracker;
    }

    public final Color getThemeBackground()
    {
        return mThemeBackground;
    }

    public final Color getThemeBorder()
    {
        return mThemeBorder;
    }

    /** Picks the colours of the current theme; subclasses add theirs. */
    protected void updateThemeColors()
    {
        if (StreamlinePreferences.getTheme() == StreamlineTheme.LIGHT)
        {
            mThemeBackground = LIGHT_BACKGROUND;
            mThemeBorder = Colors.create(190, 190, 190);
            mThemeMarker = Colors.create(226, 226, 226);
        }
        else
        {
            mThemeBackground = DARK_BACKGROUND;
            mThemeBorder = Colors.create(90, 90, 90);
            mThemeMarker = Colors.create(56, 56, 56);
        }
    }

    /** Called when the slot under the pointer changed; by default the block is redrawn. */
    protected void mouseSlotWasUpdated()
    {
        repaint();
    }

    /** Follows the pointer at _where (or leaves, with null). */
    protected void updateMouseSlot(final @Nullable Point _where)
    {
        final long slot = (_where != null) ? translateToSlot(_where.x) : -1;
        mMouseX = (_where != null) ? _where.x : -1;
        mMouseY = (_where != null) ? _where.y : -1;
        if (slot != mLastMouseSlot)
        {
            mLastMouseSlot = slot;
            mouseSlotWasUpdated();
        }
    }

    /** Shows the time under the pointer in the timeline's toolbar, while the pointer is here. */
    protected final void updatePositionReadout()
    {
        if (mLastMouseSlot >= 0)
        {
            mContent.updateCurrentPosition(mLastMouseSlot);
        }
    }

    @Override
    protected void mouseMove(final Point _where, final int _stateMask)
    {
        mContent.setBookmarkPopOver(null);
        updateMouseSlot(_where);
        updatePositionReadout();
    }

    @Override
    protected void mouseExit()
    {
        updateMouseSlot(null);
        mContent.clearPositionReadoutIfNeeded();
    }

    /**
     * A left press starts placing the cross-section marker: a click puts it on the slot, a drag
     * spans the slots dragged over.
     */
    @Override
    protected void mouseDown(final Point _where, final int _button, final int _stateMask, final int _count)
    {
        if (_button == 1)
        {
            final CrossSectionMarker csm = getCaptureDataProvider().getCrossSectionMarker();
            final long slot = Math.max(0, translateToSlot(_where.x));
            mTracker = new TimelineDragTracker(this)
            {
                @Override
                public void mouseDrag(final Point _dragWhere, final int _dragStateMask)
                {
                    csm.setWithInitialPosition(slot, Math.max(0, translateToSlot(_dragWhere.x)));
                }
            };
            csm.setInitialPosition(slot);
            csm.set(slot, slot);
        }
    }

    @Override
    protected void mouseDrag(final Point _where, final int _stateMask)
    {
        updateMouseSlot(_where);
        final DragTracker tracker = mTracker;
        if (tracker != null)
        {
            tracker.mouseDrag(_where, _stateMask);
        }
    }

    @Override
    protected void mouseUp(final Point _where, final int _button, final int _stateMask, final int _count)
    {
        final DragTracker tracker = mTracker;
        mTracker = null;
        if (tracker != null)
        {
            tracker.mouseUp(_where, _button, _stateMask, _count);
        }
    }

    @Override
    protected void paintSelf(final GC _gc)
    {
        super.paintSelf(_gc);
    }

    /** The slots between two vertical grouping markers: a power of ten at least MARKER_SPACING apart. */
    private long markerInterval()
    {
        long interval = 1;
        while ((interval * getSlotWidth()) < MARKER_SPACING)
        {
            interval *= 10;
        }
        return interval;
    }

    /**
     * Fills the block with the theme background and draws the vertical grouping markers; with
     * _border, a line along the bottom as well.
     */
    protected final void drawBackgroundWithVerticalGroupingMarkers(final GC _gc, final boolean _border)
    {
        final Rectangle bounds = getLocalBounds();
        _gc.setBackground(mThemeBackground);
        _gc.fillRectangle(bounds);
        drawVerticalMarkers(_gc);
        if (_border)
        {
            _gc.setForeground(mThemeBorder);
            _gc.drawLine(bounds.x, bounds.y + bounds.height - 1, bounds.x + bounds.width - 1, bounds.y + bounds.height - 1);
        }
    }

    /** Vertical lines at every tenth, hundredth... slot, whichever is far enough apart. */
    protected final void drawVerticalMarkers(final GC _gc)
    {
        final Rectangle bounds = getLocalBounds();
        final long interval = markerInterval();
        final long last = getLastVisibleSlot() + 1;
        _gc.setForeground(mThemeMarker);
        for (long slot = (getFirstVisibleSlot() / interval) * interval; slot <= last; slot += interval)
        {
            final int x = (int) translateFromSlot(slot);
            if ((x >= bounds.x) && (x < bounds.x + bounds.width))
            {
                _gc.drawLine(x, bounds.y, x, bounds.y + bounds.height - 1);
            }
        }
    }

    /** Shades the parts of the timeline outside the calipers, when they are set. */
    protected final void drawCaliperEnds(final GC _gc)
    {
        final Calipers calipers = getCaptureDataProvider().getCalipers();
        if (!calipers.isSet())
        {
            return;
        }
        final Rectangle bounds = getLocalBounds();
        _gc.setAlpha(128);
        _gc.setBackground(Colors.getBlack());
        final long left = translateFromSlot(calipers.getLeft());
        if (left > bounds.x)
        {
            _gc.fillRectangle(bounds.x, bounds.y, (int) Math.min(left - bounds.x, bounds.width), bounds.height);
        }
        final long right = translateFromSlot(calipers.getRight());
        if (right < bounds.x + bounds.width)
        {
            final int from = (int) Math.max(right, bounds.x);
            _gc.fillRectangle(from, bounds.y, bounds.x + bounds.width - from, bounds.height);
        }
        _gc.setAlpha(255);
    }

    /** A line in each bookmark's colour at its slot, while bookmarks are shown. */
    protected final void drawBookmarks(final GC _gc)
    {
        if (!mContent.showBookmarks())
        {
            return;
        }
        final ICaptureDataProvider cdp = getCaptureDataProvider();
        final List<Bookmark> bookmarks = cdp.getBookmarks();
        if (bookmarks.isEmpty())
        {
            return;
        }
        final Rectangle bounds = getLocalBounds();
        final ZoomLevel zoomLevel = cdp.getScales().getZoomLevel();
        final int antialias = _gc.getAntialias();
        _gc.setAntialias(SWT.OFF);
        for (final Bookmark bookmark : bookmarks)
        {
            final long slot = Position.scale(bookmark.getTimestamp(), Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel);
            final long x = translateFromSlot(slot) + (getSlotWidth() / 2);
            if ((x >= bounds.x) && (x < bounds.x + bounds.width))
            {
                _gc.setForeground(Colors.create(bookmark.getRGB()));
                _gc.drawLine((int) x, bounds.y, (int) x, bounds.y + bounds.height - 1);
            }
        }
        _gc.setAntialias(antialias);
    }

    /** Highlights the slots of the cross-section marker. */
    protected final void drawCrossSectionMarker(final GC _gc)
    {
        final CrossSectionMarker csm = getCaptureDataProvider().getCrossSectionMarker();
        if (csm.isParked() || (csm.getLeft() < 0))
        {
            return;
        }
        final Rectangle bounds = getLocalBounds();
        final long left = translateFromSlot(csm.getLeft());
        final long right = translateFromSlot(csm.getRight()) + getSlotWidth();
        if ((right < bounds.x) || (left >= bounds.x + bounds.width))
        {
            return;
        }
        final int x1 = (int) Math.max(left, bounds.x);
        final int x2 = (int) Math.min(right, bounds.x + bounds.width);
        _gc.setAlpha(48);
        _gc.setBackground(Colors.getWhite());
        _gc.fillRectangle(x1, bounds.y, x2 - x1, bounds.height);
        _gc.setAlpha(255);
        _gc.setForeground(Colors.getSystemSelection(true));
        _gc.drawLine((int) left, bounds.y, (int) left, bounds.y + bounds.height - 1);
        _gc.drawLine((int) right - 1, bounds.y, (int) right - 1, bounds.y + bounds.height - 1);
    }
}
