/*
 * Shows log entries in an outline and, when exactly one selected entry is a visual annotation,
 * paints an image preview near the top-right of the visible area over the rows.
 * getImagePreviewBounds loads the thumbnail or full image on demand and computes where it goes.
 * drawImagePreview paints it after the rows and records its virtual bounds in
 * mLastImageVirtualBoundsDrawn, which the hover, tooltip, click and redraw methods then use for
 * hit testing and invalidation. Clicking the preview toggles between thumbnail and full image, and
 * selectEntryRange selects and marks entries whose time span overlaps a given range.
 */
package com.belbelio.streamline.editortabs.log;

import com.belbelio.streamline.application.StreamlineImages;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.report.AnalysisOutline;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.LogEntry;
import com.belbelio.streamline.model.annotation.AnnotationThread;
import com.belbelio.eclipse.toolkit.utility.io.ImageUtils;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;

import gnu.trove.list.array.TIntArrayList;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class LogOutline extends AnalysisOutline<LogEntry> {

    /**
     * Width in pixels of the fading border around the preview; the image is inset by this on every
     * side.
     */
    private static final int BORDER_WIDTH = 5;

    /**
     * Path of the image held in mImagePreview; setting it to null forces a reload on the next
     * bounds computation.
     */
    private String mImagePreviewPath;

    /**
     * Loaded preview image, disposed when replaced unless it is the plugin's shared error image.
     */
    private Image mImagePreview;

    /**
     * Virtual bounds of the preview as of the last paint, or null when none was drawn.
     */
    private Rectangle mLastImageVirtualBoundsDrawn;

    /**
     * True shows the full image, false the thumbnail.
     */
    private boolean mFullImagePreview;

    /**
     * Whether the cursor is over the preview, which decides if the expand or collapse icon is
     * painted on it.
     */
    private boolean mDrawActionOverlay;

    public LogOutline(@NonNull Analysis analysis, @NonNull Composite parent,
            @NonNull OutlineModel<EnumColumn<LogEntry>> model) {
        // External selections are ignored here because the matcher never applies them, and rows
        // are shown without indent.
        super(analysis, parent, model, AnalysisOutline.ISelectionMatcher.forNone(), false);
    }

    /**
     * Unmarks every row and repaints so the change shows at once.
     */
    public void clearMarkers() {
        for (final Row<EnumColumn<LogEntry>> row : getModel().getRows()) {
            ((LogEntryRow)row).setMarked(false);
        }
        redraw();
    }

    @Override
    public void notifyOfSelectionChange() {

        // The old preview area is invalidated first because the new selection may move, resize or
        // remove the preview; the new area is invalidated after the superclass is notified.
        redrawImagePreview();

        super.notifyOfSelectionChange();

        // Computing the bounds may load a different image as a side effect.
        Rectangle bounds = getImagePreviewBounds();
        if (bounds != null) {
            redrawVirtual(getInclusiveBounds(bounds));
        }

    }

    /**
     * Select log entries within the given range.<BR/>
     * In the process, mark those log entries.
     * @param startMicros The range start, in microseconds.
     * @param endMicros The range end, in microseconds.
     */
    public void selectEntryRange(long startMicros, long endMicros) {

        final OutlineModel<EnumColumn<LogEntry>> model = getModel();
        final int count = model.getRowCount();
        // Groups row indexes by process, channel and visual-annotation flag; the same pass clears
        // every mark so rows from an earlier range end unmarked.
        final HashMap<AnnotationThread, TIntArrayList> threadMap = new HashMap<>();
        for (int i = 0; i < count; ++i) {
            final Row<EnumColumn<LogEntry>> row = model.getRowAtIndex(i);
            LogEntryRow logEntryRow = (LogEntryRow)row;
            LogEntry logEntry = logEntryRow.getModelObject();
            AnnotationThread at = new AnnotationThread(logEntry.getUniqueProcess(), logEntry.getChannel(),
                    logEntry.isVisualAnnotation());
            TIntArrayList range = threadMap.get(at);
            if (range == null) {
                range = new TIntArrayList();
                threadMap.put(at, range);
            }
            range.add(i);
            logEntryRow.setMarked(false);
        }
        // Groups are visited in hash map order, so the collected indexes are not necessarily
        // ascending.
        final TIntArrayList indexes = new TIntArrayList();
        for (Map.Entry<AnnotationThread, TIntArrayList> entry : threadMap.entrySet()) {
            TIntArrayList range = entry.getValue();
            final int[] array = range.toArray();
            final int arrayCount = array.length;
            int match = 0;
            for (int i = 0; i < arrayCount; ++i) {
                final int index = array[i];
                Row<EnumColumn<LogEntry>> row = model.getRowAtIndex(index);
                LogEntryRow logEntryRow = (LogEntryRow)row;
                LogEntry logEntry = logEntryRow.getModelObject();
                final long from = logEntry.getTimelineMarker();
                final long to = logEntry.getEndTimelineMarker();
                // Overlap test with inclusive ends: an entry spanning 10..20 matches the range
                // 20..30 since 10 <= 30 and 20 >= 20, but an entry spanning 5..19 does not.
                if (from <= endMicros && to >= startMicros) {
                    ++match;
                    indexes.add(index);
                    logEntryRow.setMarked(true);
                }
            }
        }
        // With no overlap the selection is cleared and selectionDidChange is not called; otherwise
        // the matched rows are selected and the change is announced.
        if (indexes.isEmpty()) {
            model.deselect();
        } else {
            model.select(indexes.toArray(), false);
            selectionDidChange(model);
        }
        redraw();
    }

    @Override
    protected void checkOverCustomArea(Point virtualWhere, int stateMask) {
        // Repaints only when the hover state flips, so moving within or outside the preview causes
        // no extra redraws.
        boolean over = isOverImagePreview(virtualWhere);
        if (over != mDrawActionOverlay) {
            mDrawActionOverlay = over;
            redrawImagePreview();
        }
    }

    @Override
    protected String computeTooltip(Point virtualWhere) {
        // Suppresses the row tooltip while the cursor is over the preview.
        return isOverImagePreview(virtualWhere) ? null : super.computeTooltip(virtualWhere);
    }

    @Override
    protected Outline.MouseState determineMouseState(int x, int y, int stateMask) {
        // x and y are control coordinates, so they are converted to virtual ones before testing
        // against the last drawn preview.
        if ((mLastImageVirtualBoundsDrawn != null) && mLastImageVirtualBoundsDrawn.contains(toVirtual(new Point(x, y)))) {
            return Outline.MouseState.CUSTOM;
        }
        return super.determineMouseState(x, y, stateMask);
    }

    @Override
    protected void handleCustomMouseUp(Point virtualWhere, int stateMask) {
        // Invalidates the old area, toggles the mode, clears the path so the other image is
        // loaded, recomputes bounds and hover state, then invalidates the new area; both redraws
        // are needed because thumbnail and full image differ in size.
        redrawImagePreview();
        mFullImagePreview = !mFullImagePreview;
        mImagePreviewPath = null;
        mLastImageVirtualBoundsDrawn = getImagePreviewBounds();
        checkOverCustomArea(virtualWhere, stateMask);
        redrawImagePreview();
    }

    @Override
    protected void paintCanvas(final GC gc) {

        // The preview is painted after the rows so it lies on top of them.
        super.paintCanvas(gc);

        drawImagePreview(gc);

    }

    private void drawImagePreview(GC gc) {

        // Whenever bounds are non-null, mImagePreview is set, because getImagePreviewBounds falls
        // back to the error image.
        mLastImageVirtualBoundsDrawn = getImagePreviewBounds();
        if (mLastImageVirtualBoundsDrawn != null) {

            Rectangle bounds = new Rectangle(mLastImageVirtualBoundsDrawn.x, mLastImageVirtualBoundsDrawn.y,
                    mLastImageVirtualBoundsDrawn.width, mLastImageVirtualBoundsDrawn.height);

            gc.setForeground(Colors.getBlack());
            // SWT's drawRectangle covers width + 1 by height + 1 pixels, so shrinking by one keeps
            // the outline inside the bounds.
            bounds.width--;
            bounds.height--;
            for (int i = 0; i < BORDER_WIDTH; i++) {
                // Five nested outlines, each inset by one pixel, with alpha 25, 50, 75, 100 and
                // 125 from outer to inner, give a shadow that darkens inward.
                gc.setAlpha(25 * (i + 1));
                gc.drawRectangle(bounds);
                bounds.x++;
                bounds.y++;
                bounds.width -= 2;
                bounds.height -= 2;
            }

            // Restores full opacity, which the border loop left at 125.
            gc.setAlpha(255);
            gc.drawImage(mImagePreview, mLastImageVirtualBoundsDrawn.x + BORDER_WIDTH, mLastImageVirtualBoundsDrawn.y + BORDER_WIDTH);
            // Hover is recomputed from the real cursor position, since the preview may have moved
            // under a stationary cursor.
            mDrawActionOverlay = mLastImageVirtualBoundsDrawn.contains(toVirtual(toControl(getDisplay().getCursorLocation ())));
            if (mDrawActionOverlay) {
                final Image image = StreamlinePlugin.getImage(mFullImagePreview ? StreamlineImages.COLLAPSE_IMAGE : StreamlineImages.EXPAND_IMAGE);
                // The icon sits 10 pixels in from the preview's top and right edges.
                gc.drawImage(image, mLastImageVirtualBoundsDrawn.x + mLastImageVirtualBoundsDrawn.width - (image.getBounds().width + 10),
                        mLastImageVirtualBoundsDrawn.y + 10);
            }

        }
    }

    /**
     * Returns null unless exactly one row is selected and its entry is a visual annotation;
     * otherwise it also caches the image for the current path.
     */
    private Rectangle getImagePreviewBounds() {

        Rectangle bounds = null;
        OutlineModel<EnumColumn<LogEntry>> model = getModel();
        if (model.getSelectionCount() == 1) {
            LogEntry logEntry = ((LogEntryRow)model.getSelectionAsList().get(0)).getModelObject();
            if (logEntry.isVisualAnnotation()) {

                String path = mFullImagePreview? logEntry.getImagePath() : logEntry.getThumbnailPath();
                if (!path.equals(mImagePreviewPath)) {
                    mImagePreviewPath = path;
                    // The error image comes from the plugin, so it is not disposed here.
                    if (mImagePreview != null && mImagePreview != StreamlinePlugin.getImage("ImageError.png")) {
                        mImagePreview.dispose();
                    }
                    mImagePreview = ImageUtils.load(getDisplay(), mImagePreviewPath);
                    if (mImagePreview == null) {
                        mImagePreview = StreamlinePlugin.getImage("ImageError.png");
                    }
                }

                final Rectangle clientArea = toVirtual(getClientArea());
                final Rectangle imageBounds = mImagePreview.getBounds();

                // Anchored top-right: with the client area at x 0 and 800 wide and a 100-wide
                // image, x = 800 - (100 + 10 + 10) = 680 and the box is 110 wide, leaving a
                // 10-pixel gap on the right; the top sits 20 pixels down.
                bounds = new Rectangle(clientArea.x + clientArea.width - (imageBounds.width + 2 * BORDER_WIDTH + 10), clientArea.y + 20,
                        imageBounds.width + 2 * BORDER_WIDTH, imageBounds.height + 2 * BORDER_WIDTH);

            }
        }

        return bounds;
    }

    private Rectangle getInclusiveBounds(Rectangle previewBounds) {
        // As we are drawing visual element that are a bit wider than the original rectangle, we need to extend it.
        previewBounds = new Rectangle(previewBounds.x, previewBounds.y, previewBounds.width, previewBounds.height);
        final Image image = StreamlinePlugin.getImage(mFullImagePreview ? StreamlineImages.COLLAPSE_IMAGE : StreamlineImages.EXPAND_IMAGE);
        final Rectangle actionOverlayBounds = image.getBounds();
        int width = actionOverlayBounds.width + 10;
        // Grows to at least icon size plus 10 on each axis, extending leftwards so the right edge
        // stays put: a 20-wide preview with a 16-wide icon becomes 26 wide and x moves 6 left.
        if (previewBounds.width < width) {
            previewBounds.x += (previewBounds.width - width);
            previewBounds.width = width;
        }
        int height = actionOverlayBounds.height + 10;
        if (previewBounds.height < height) {
            previewBounds.height = height;
        }
        return previewBounds;
    }

    private boolean isOverImagePreview(Point virtualWhere) {
        if (mLastImageVirtualBoundsDrawn != null && mLastImageVirtualBoundsDrawn.contains(virtualWhere.x, virtualWhere.y)) {
            return true;
        } else {
            return false;
        }

    }

    private void redrawImagePreview() {
        // Uses the last drawn bounds rather than the current selection, so it invalidates what is
        // on screen.
        if (mLastImageVirtualBoundsDrawn != null) {
            redrawVirtual(getInclusiveBounds(mLastImageVirtualBoundsDrawn));
        }
    }

}
