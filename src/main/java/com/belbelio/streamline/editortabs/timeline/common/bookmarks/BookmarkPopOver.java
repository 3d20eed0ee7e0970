/*
 * Builds one text line per bookmark when it is constructed: the bookmark's time in base symbol
 * units, followed by its title when that is not empty. The size and paint passes both lay those
 * lines out with the same margin, swatch and gap constants and the normal font, so the painted box
 * fits the measured one. The slot and zoom level are only stored and handed back, so a caller can
 * tell which slot the pop-over stands for.
 */
package com.belbelio.streamline.editortabs.timeline.common.bookmarks;

import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.capture.Bookmark;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.lightweight.Block;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Shows the bookmarks of one slot under the ruler while the pointer is over them: for each its
 * colour, its time and its title.
 */
public class BookmarkPopOver extends Block
{
    private static final int MARGIN = 6;
    private static final int SWATCH = 10;
    private static final int GAP = 6;

    private final long mSlot;
    private final @NonNull ZoomLevel mZoomLevel;
    private final @NonNull List<Bookmark> mBookmarks;
    /**
     * Filled in the same order as the bookmarks, so index i of both lists names the same bookmark.
     */
    private final @NonNull List<String> mLines = new ArrayList<>();

    public BookmarkPopOver(final @NonNull BaseTimelineContent _content, final long _slot, final @NonNull ZoomLevel _zoomLevel,
            final @NonNull List<Bookmark> _bookmarks)
    {
        mSlot = _slot;
        mZoomLevel = _zoomLevel;
        mBookmarks = _bookmarks;
        final TimeUnit timeUnit = _content.getCaptureDataProvider().getTimeUnit();
        for (final Bookmark bookmark : _bookmarks)
        {
            final String time = timeUnit.formatInBaseSymbolUnits(bookmark.getTimestamp());
            // Two spaces separate the time from the title; an empty title leaves the time alone.
            mLines.add(bookmark.getTitle().isEmpty() ? time : time + "  " + bookmark.getTitle()); //$NON-NLS-1$
        }
    }

    /** The slot whose bookmarks are shown. */
    public long getSlot()
    {
        return mSlot;
    }

    /** The zoom level the slot is at. */
    public @NonNull ZoomLevel getZoomLevel()
    {
        return mZoomLevel;
    }

    @Override
    public Point getPreferredSize(final int _widthHint, final int _heightHint)
    {
        final FontInfo info = FontInfo.get(Fonts.getNormal());
        int width = 0;
        for (final String line : mLines)
        {
            width = Math.max(width, info.getWidth(line));
        }
        // Width is the widest line plus 28 (two margins, swatch and gap); height is 12 plus one
        // font height per line, so two lines at height 15 give 42, and no bookmarks give a 28 by
        // 12 box.
        return new Point(MARGIN + SWATCH + GAP + width + MARGIN, MARGIN + (mLines.size() * info.getHeight()) + MARGIN);
    }

    @Override
    protected void paintSelf(final GC _gc)
    {
        final Rectangle bounds = getLocalBounds();
        _gc.setBackground(Colors.getListBackground());
        // Width and height less one keep the outline's right and bottom edges inside the bounds.
        _gc.fillRoundRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, MARGIN, MARGIN);
        _gc.setForeground(Colors.getDarkGray());
        _gc.drawRoundRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, MARGIN, MARGIN);

        final FontInfo info = FontInfo.get(Fonts.getNormal());
        _gc.setFont(Fonts.getNormal());
        int y = bounds.y + MARGIN;
        for (int i = 0; i < mLines.size(); i++)
        {
            _gc.setBackground(Colors.create(mBookmarks.get(i).getRGB()));
            // Centres the swatch on its text line; with a font height of 16 it sits 3 pixels down.
            _gc.fillRectangle(bounds.x + MARGIN, y + (info.getHeight() - SWATCH) / 2, SWATCH, SWATCH);
            _gc.setForeground(Colors.getListForeground());
            TextDrawing.drawString(_gc, mLines.get(i), bounds.x + MARGIN + SWATCH + GAP, y, SWT.LEFT);
            y += info.getHeight();
        }
    }
}
