package com.belbelio.streamline.editortabs.timeline.visualannotation;

import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Visual Annotation View class. The square image that changes on mouse move
 */
public class VisualAnnotationView extends ViView implements VisualAnnotationViewInterface {
    protected long mIndex;
    protected int mBatchIndex;
    protected long mSlotIndex;
    protected long mTimeIndex;
    protected double mTopMargin;
    /**
     * Pixel width of one time slot; mouse positions and caliper offsets are converted to and from
     * slots using it.
     */
    protected double mSlotWidth = 5.0;
    private boolean mDrawingVisibility = false;
    private boolean mLoadedImage = false;
    private boolean mPosterImage = false;
    private boolean mForget = false;
    /**
     * Offsets in pixels relative to this view's frame, recalculated on every draw. At -1 no cue
     * line is drawn.
     */
    protected double mSelectionOffsetLeft = -1;
    protected double mSelectionOffsetRight = -1;

    private String mImagePath = null;
    private String mFullSizeImagePath = null;
    private String mTextAnnotation = null;
    protected VisualAnnotationGroupViewController mGroupController = null;

    private Image mImage = null;
    private Image mImageFiltered = null;
    private Image mImageLoading = null;

    /**
     * Draws a 100x75 region of the image. The destination starts at x = 1 so the left edge line
     * does not cover it, and its y is set to the top margin.
     */
    private ViRect mImageSourceRect = new ViRect(0, 0, 100, 75);
    private ViRect mImageDestRect = new ViRect(1, 0, 100, 75);

    private ViRect mBsodTitleRect = null;
    private ViColor mBsodDarkColor;

    protected TimelineScene mScene;

    private static final String BSOD_MESSAGE = "IMAGE ERROR";
    // Blue screen style colours for the error image
    private static final ViColor BSOD_COLOR = new ViColor(0, 0.008, 0.667);
    private static final ViColor BSOD_TEXT_HIGHLIGHT_COLOR = new ViColor(0.667, 0.667, 0.667);

    /**
     * Square Image representing the image at a given time.
     * 
     * @param parentView
     *            parent view
     * @param frame
     *            frame size
     * @param index
     *            index of the image
     * @param imageName
     *            image name
     * @param topMargin
     *            top margin of the image
     */
    public VisualAnnotationView(ViView parentView, ViRect frame, String textAnnotation, long index, int batchIndex,
            long slotIndex, long timeIndex, VisualAnnotationGroupViewController groupController, String imageName,
            String fullSizeImageName, double topMargin) {
        super(parentView);
        init(frame);

        mScene = (TimelineScene) getScene();

        mGroupController = groupController;

        mImagePath = imageName;
        mFullSizeImagePath = fullSizeImageName;

        // A shared image that this view must not dispose. Its grey copy below belongs to this
        // view.
        mImageLoading = StreamlinePlugin.getImage("VisualAnnotationLoadingPattern.png");

        // This grey copy stands in for the dimmed image until load() replaces it with a grey copy
        // of the real image.
        mImageFiltered = new Image(getScene().getCanvas().getDisplay(), mImageLoading, SWT.IMAGE_GRAY);

        mTopMargin = topMargin;
        mImageDestRect.point.y = mTopMargin;

        setTextAnnotation(textAnnotation);
        setIndex(index);
        setBatchIndex(batchIndex);
        setSlotIndex(slotIndex);
        setTimeIndex(timeIndex);

        setNeedsRedraw(true);
    }

    private void setUpBSOD() {
        Point size = TextMeasurer.getExtent(Fonts.getSmall(), BSOD_MESSAGE);

        size.x += 6;
        size.y += 6;

        // The title box is the message size plus 6 px, centred in the bounds at first use and not
        // recomputed. For text 60x12 and bounds 102x75, the 66x18 box goes at (18, 28.5).
        mBsodTitleRect = new ViRect((getBounds().size.width / 2.0) - (size.x / 2), (getBounds().size.height - size.y)
                / 2.0, size.x, size.y);

        mBsodDarkColor = ViColor.darkenColor(BSOD_COLOR, 0.2);
    }

    @Override
    public void dispose() {
        // The isDisposed checks allow dispose to follow a failed or partial load.
        if (mImage != null) {
            if (!mImage.isDisposed()) {
                mImage.dispose();
            }

            mImage = null;
        }

        if (mImageFiltered != null) {
            if (!mImageFiltered.isDisposed()) {
                mImageFiltered.dispose();
            }

            mImageFiltered = null;
        }

        // Don't dispose mImageLoading as it is shared via getImage()

        super.dispose();
    }

    @Override
    public boolean load() {
        Image filteredImage = null;
        boolean needsRedraw = false;

        // Only the first call loads anything. Later calls return false without touching the
        // images.
        if (!mLoadedImage) {
            final Display display = getScene().getCanvas().getDisplay();

            try {
                mImage = new Image(display, mImagePath);
                // The new grey copy is made before the placeholder one is released, so a failure
                // leaves the placeholder in place.
                filteredImage = new Image(display, mImage, SWT.IMAGE_GRAY);

                synchronized (this) {
                    if (mImageFiltered != null) {
                        mImageFiltered.dispose();
                    }

                    mImageFiltered = filteredImage;
                }
                filteredImage = null;

                // A redraw is requested only if the view is showing. The return value tells the
                // caller whether one was requested.
                if (willShow()) {
                    needsRedraw = true;
                }
            } catch (Exception e) {
                // On failure mImage is left null, so draw falls through to the error picture.
                if (mImage != null) {
                    mImage.dispose();
                    mImage = null;
                }

                if (filteredImage != null) {
                    filteredImage.dispose();
                }

                needsRedraw = false;
            }

            // Set after a failure as well, so a bad file is not retried and the error picture
            // stays.
            synchronized (this) {
                mLoadedImage = true; // never load it again
            }

            // The redraw is queued on the display thread. The canvas check avoids posting work to
            // a canvas that has already been disposed.
            if (!getScene().getCanvas().isDisposed() && needsRedraw) {
                getScene().getCanvas().getDisplay().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        setNeedsRedraw(true);
                    }
                });
            }
        }

        return needsRedraw;
    }

    @Override
    public void draw(GC gc, ViRect inRect) {
        // A hidden view draws nothing. Before load it draws the placeholder pattern; after load it
        // draws the image, or the error picture if the load failed.
        synchronized (this) {
            if (mDrawingVisibility) {
                if (mLoadedImage) {
                    drawImage(gc);
                } else {
                    drawLoadingPattern(gc);
                }

                drawSelection(gc);

                drawEdge(gc);
            }
        }
    }

    private void drawImage(GC gc) {
        if (mImage != null) {
            drawImage(gc, mImage, mImageSourceRect, mImageDestRect);
        } else {
            if (mBsodTitleRect == null) {
                setUpBSOD();
            }

            setForegroundColor(BSOD_COLOR, gc);
            setBackgroundColor(mBsodDarkColor, gc);

            fillRectangleWithGradient(mImageDestRect, gc, true);

            setBackgroundColor(BSOD_TEXT_HIGHLIGHT_COLOR, gc);
            fillRectangle(mBsodTitleRect, gc);

            setFont(Fonts.getSmall(), gc);

            drawStringInRect(gc, BSOD_MESSAGE, mBsodTitleRect, SWT.CENTER, true, true);
        }
    }

    private void drawLoadingPattern(GC gc) {
        drawImage(gc, mImageLoading, mImageSourceRect, mImageDestRect);
    }

    /**
     * Allows the image to be recognizable from the background
     * 
     * @param gc
     */
    private void drawEdge(GC gc) {
        setBackgroundColor(ViColor.blackColor(), gc);
        // One-pixel black lines on the right and left edges.
        fillRectangle(new ViRect(ViRect.right(getBounds()) - 1, 0, 1, getBounds().size.height), gc);
        fillRectangle(new ViRect(getBounds().point.x, 0, 1, getBounds().size.height), gc);
    }

    /**
     * Draws the filtered image in an alternating line manner over what is drawn
     * at the moment. i.e. makes the unselected areas slightly darker than the
     * selected areas.
     */
    protected void drawSelection(GC gc) {
        calculateFilterSelection();

        // Left of the selection, the grey image is drawn up to the offset, capped at the image
        // width.
        if (mSelectionOffsetLeft > 0) {
            double width = Math.min(mImageDestRect.size.width, mSelectionOffsetLeft);

            drawImage(gc, mImageFiltered,
                    new ViRect(0, 0, width, mImageDestRect.size.height),
                    new ViRect(mImageDestRect.point.x, mImageDestRect.point.y, width, mImageDestRect.size.height));

            setBackgroundColor(ViColor.blackColor(), gc);
            setDrawingOpacity(0.5, gc);

            // For image
            int y = 0;
            // Every second row is darkened at 50% opacity. For a 75 px image at y = 0, that is
            // rows 0, 2, ..., 74, or 38 rows.
            for (y = (int) mImageDestRect.point.y; y < ViRect.bottom(mImageDestRect); y += 2) {
                fillRectangle(mImageDestRect.point.x, y, width, 1, gc);
            }
        }

        // Right of the selection, the same dimming runs from the offset to the right edge.
        if (mSelectionOffsetRight < getBounds().size.width) {
            // Opacity is reset because the left pass leaves it at 0.5.
            setDrawingOpacity(1.0, gc);

            // Capped at both the image width and the space left after the offset.
            double width = Math.min(mImageDestRect.size.width, getBounds().size.width - mSelectionOffsetRight);

            drawImage(gc, mImageFiltered,
                    new ViRect(Math.max(0, mSelectionOffsetRight), 0, width, mImageDestRect.size.height),
                    new ViRect(Math.max(mImageDestRect.point.x, mSelectionOffsetRight + 1), mImageDestRect.point.y,
                            width, mImageDestRect.size.height));

            setBackgroundColor(ViColor.blackColor(), gc);
            setDrawingOpacity(0.5, gc);

            // For Image
            int y = 0;
            for (y = (int) mImageDestRect.point.y; y < ViRect.bottom(mImageDestRect); y += 2) {
                fillRectangle(Math.max(0, mSelectionOffsetRight), y, width, 1, gc);
            }
        }

        // The cue lines are white at 60% opacity and span the whole view height.
        setBackgroundColor(ViColor.whiteColor(), gc);
        setDrawingOpacity(0.6, gc);

        if (mSelectionOffsetLeft != -1) {
            fillRectangle(mSelectionOffsetLeft, 0, 1, getBounds().size.height, gc);
        }

        if (mSelectionOffsetRight != -1) {
            fillRectangle(mSelectionOffsetRight, 0, 1, getBounds().size.height, gc);
        }

        // Restores full opacity so later drawing on this GC is not faded.
        setDrawingOpacity(1.0, gc);
    }

    @Override
    public void mouseClick(ViMouseEvent event) {
        if (event.button1()) {
            mGroupController.setSelection();
        }
    }

    @Override
    public void mouseDown(ViMouseEvent event) {
        ((VisualAnnotationGroupView) parent()).mouseDown(parent().updateMouseEvent(event));
    }

    @Override
    public void mouseMove(ViMouseEvent event) {
        // Pointer position as a fraction of the view width; the controller uses it to choose which
        // image to show.
        double position = event.localPoint().x / getBounds().size.width;

        // Without button 1 the pointer just scrubs through the images. With it held, the event
        // goes to the group view as a drag.
        if (!event.button1()) {
            setMouseCursor(SWT.NONE);
            mGroupController.flipImage(position, this);
        } else {
            ((VisualAnnotationGroupView) parent()).mouseMove(event);
        }

        // Take the current position and convert it into the current time index
        // value. This is then displayed in the timeline
        double time = getFrame().point.x + position * getFrame().size.width;
        // Pixels become whole slots, then microseconds. With frame x 200, width 100 and position
        // 0.5: 250 px gives floor(250 / 5) = 50 slots, times the zoom scale.
        time = Math.floor(time / mSlotWidth);
        time *= mScene.getZoomController().getScaleFactorMicroseconds();

        mScene.updateTimeIndexDisplay((long) time);
    }

    @Override
    public void mouseUp(ViMouseEvent event) {
        ((VisualAnnotationGroupView) parent()).mouseUp(event);
    }

    @Override
    public void mouseLeave(ViMouseEvent event) {
        double x = event.localPoint().x;
        double y = event.localPoint().y;
        // Only acts when the pointer is really outside the clipped bounds; the right and bottom
        // edges count as outside.
        if (y < getClippedBounds().point.y || y >= ViRect.bottom(getClippedBounds())
                || x < getClippedBounds().point.x || x >= ViRect.right(getClippedBounds())) {
            // Returns the group to the first image of this batch, clears the cue line and hides
            // the text bubble.
            mGroupController.showImageAtIndex(getBatchIndex(), 0, false, true);
            ((VisualAnnotationGroupView) parent()).setCueX(-1);
            mGroupController.hideTextBubble();
            getScene().redraw();
        }
    }

    /**
     * Get the text annotation for this image.
     * 
     * @return the text annotation
     */
    public String getTextAnnotation() {
        return mTextAnnotation;
    }

    /**
     * Sets the text annotation.
     * 
     * @param value
     *            text annotation
     */
    public void setTextAnnotation(String value) {
        mTextAnnotation = value;
    }

    /**
     * Get the index this image represents in the list of visual annotation
     * images. Note: this is not the index of the batch this is the actual index
     * into the list of all the images.
     * 
     * @return the index
     */
    public long getIndex() {
        return mIndex;
    }

    /**
     * Sets the index of the image in the list of all of the images.
     * 
     * @param index
     *            the index
     */
    public void setIndex(long index) {
        mIndex = index;
    }

    /**
     * Gets the batch index of the image.
     * 
     * @return the batch index
     */
    public int getBatchIndex() {
        return mBatchIndex;
    }

    /**
     * Sets the batch index of the image.
     * 
     * @param index
     *            the new batch index
     */
    public void setBatchIndex(int index) {
        mBatchIndex = index;
    }

    /**
     * Gets the slot index.
     * 
     * @return the slot index
     */
    public long getSlotIndex() {
        return mSlotIndex;
    }

    /**
     * Sets the slot index.
     * 
     * @param index
     *            the new slot index
     */
    public void setSlotIndex(long index) {
        mSlotIndex = index;
    }

    /**
     * Gets the time index.
     * 
     * @return the time index
     */
    public long getTimeIndex() {
        return mTimeIndex;
    }

    /**
     * Sets the time index of the image.
     * 
     * @param index
     *            the new time index
     */
    public void setTimeIndex(long index) {
        mTimeIndex = index;
    }

    /**
     * Shows the image.
     */
    public void show() {
        mDrawingVisibility = true;
    }

    /**
     * Hides the image.
     */
    public void hide() {
        mDrawingVisibility = false;
    }

    /**
     * Check if the visual annotation image view is shown.
     * 
     * @return true, if the view is shown
     */
    public boolean willShow() {
        return mDrawingVisibility;
    }

    /**
     * Flag to check if the image is actually the poster image
     */
    public boolean isPosterImage() {
        return mPosterImage;
    }

    /**
     * Flag to set the image is actually the poster image
     */
    public void setIsPosterImage(boolean value) {
        mPosterImage = value;
    }

    /**
     * Check if the image view has been loaded yet.
     * 
     * @return true, if the image has been loaded
     */
    public boolean isLoaded() {
        return mLoadedImage;
    }

    /**
     * Returns the path to the image
     * 
     * @return the image path
     */
    public String getImagePath() {
        return mImagePath;
    }

    /**
     * Returns the path to the full size image
     * 
     * @return the path to the full sized image
     */
    public String getFullSizeImagePath() {
        return mFullSizeImagePath;
    }

    /**
     * Synchronized with shouldLoad so a forget from another thread is seen. Once set, the flag is
     * never cleared.
     */
    @Override
    public synchronized void forget() {
        mForget = true;
    }

    @Override
    public synchronized boolean shouldLoad() {
        return !mForget;
    }

    /**
     * Calculate selection relative to image by scaling the offset from the
     * caliper thumbs relative to the zoom level and re-calculating to the
     * position in the grid.
     * 
     */
    public void calculateFilterSelection() {
        // Both caliper offsets are converted to pixels on the slot grid, then made relative to
        // this view's frame.
        int left = calculateSelectionOffset(mScene.getCaliperController().getSelectionOffsetLeft());
        int right = calculateSelectionOffset(mScene.getCaliperController().getSelectionOffsetRight());

        // Get offset relative to the frame
        mSelectionOffsetLeft = left - getFrame().point.x;
        mSelectionOffsetRight = right - getFrame().point.x;
    }

    /**
     * Method to perform the offset calculation.
     * 
     * @param offset
     * @return position
     */
    private int calculateSelectionOffset(int offset) {
        // With offset 7, densest scale 8 and scale 2, the factor is 8 / 2 = 4 (integer division).
        // 7 / 4 = 1.75 slots gives 8.75 px, which is rounded up to the next slot boundary, 10.
        double output = 0;

        // Calculate for Rounding
        int factor = mScene.getZoomController().getDensestScale() / mScene.getZoomController().getScale();

        // Calculate for Scale
        output = (double) offset / factor;

        // Calculate for Grid Size
        output *= mSlotWidth;

        // Rounding
        if (output % mSlotWidth != 0) {
            // Rounds up, never down, to a whole multiple of mSlotWidth.
            output += mSlotWidth - (output % mSlotWidth);
        }

        // Truncation loses nothing here because the value is already a multiple of the 5.0 slot
        // width.
        return (int) output;
    }
}
