/*
 * Draws a hover popup for a timeline bookmark: a translucent black rounded panel with an upward
 * arrow, a time string, edit and delete icons from a sprite atlas, and wrapped tool tip text.
 * positionAt is the entry point. It stores the text, sizes the frame to fit it, centres the frame
 * over the given x, and keeps it inside the parent. It also moves the arrow so it still points at
 * x, then either sets the frame at once when hidden or animates it. Background opacity serves as
 * visibility: at 0 nothing is drawn and mouse events are unregistered, and every other opacity is
 * multiplied by it. Clicking an icon opens the annotation view or removes the bookmark, and both
 * fade the popup out.
 */
package com.belbelio.streamline.editortabs.timeline.bookmark;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class BookmarkPopupView extends ViView implements BookmarkPopupViewInterface {

    /**
     * Passed to the scene to clear its tool tip when the pointer is off the icons or leaves the
     * popup.
     */
    private static final String EMPTY = "";

    /**
     * Size of one cell in the sprite atlas; the icon rects in setBounds use the same size.
     */
    private static final int SPRITE_WIDTH = 25;
    private static final int SPRITE_HEIGHT = 17;

    private static final ViColor TIME_COLOR = new ViColor(0.235, 0.439, 0.803);
    /**
     * Lower limits that adjustFrameToFitContents applies to both width and height.
     */
    private static final ViSize MIN_SIZE = new ViSize(100, 50);

    private TimelineScene mScene;

    private ViSpriteAtlas mSprite;

    private ViRect mTimeRect;
    private ViRect mEditIconRect;
    private ViRect mDeleteIconRect;
    private ViRect mEditClickAreaRect;
    private ViRect mDeleteClickAreaRect;
    private ViRect mToolTipTextRect;

    /**
     * Starts at 0, so the popup starts hidden; the first rise above 0 in setBackgroundOpacity
     * registers for mouse events.
     */
    private double mBackgroundOpacity = 0;
    /**
     * Icons rest at half opacity and go to 1 while the pointer is over their click area.
     */
    private double mEditIconOpacity = 0.5;
    private double mDeleteIconOpacity = 0.5;
    private double mToolTipTextOpacity = 1;

    /**
     * Local x of the arrow tip, set by adjustForCanvasConstraints and read by drawBackground.
     */
    private double mArrowX = 0;
    /**
     * Width and height of the arrow; the height is also the y of the panel's top edge.
     */
    private ViSize mArrowDimensions = new ViSize(15, 13);
    /**
     * Created lazily in drawBackground and released in dispose.
     */
    private ViPath mPath;

    // Text drawn in the time rect and the tool tip text rect.
    private String mTime = null;
    private String mToolTipText = null;
    private Bookmark mBookmark = null;

    /**
     * While true, drawBackground rebuilds the outline from the current bounds and arrow position
     * on every draw.
     */
    private boolean mRecreatePath = true;
    /**
     * When true, the next adjustForCanvasConstraints sets the arrow at once instead of animating
     * it, and then clears the flag. setToolTipText sets it only while the popup is visible.
     */
    private boolean mReset = true;

    public BookmarkPopupView(ViView parentView, ViRect frame) {
        super(parentView);
        // The cast requires the parent to belong to a TimelineScene.
        mScene = (TimelineScene) getScene();
        mSprite = new ViSpriteAtlas(StreamlinePlugin.getImage("TimelineBookmarksPopup.png"), SPRITE_WIDTH, SPRITE_HEIGHT, 1);
        init(frame);
    }

    /**
     * Drops the bookmark reference and frees the path before the base class disposes.
     */
    @Override
    public void dispose() {
        mBookmark = null;
        if (mPath != null) {
            mPath.dispose();
            mPath = null;
        }
        super.dispose();
    }

    /**
     * The arc calls in drawBackground take angles in degrees, such as 180 and -90.
     */
    private double radiansToDegrees(double value) {
        return (180 / Math.PI) * value;
    }

    @Override
    public void draw(GC gc, ViRect inRect) {
        // If the background opacity is 0 then the BookmarkPopupView is hidden, so don't draw anything.
        if (mBackgroundOpacity > 0) {
            // Draw the entire BookmarkPopupView with the given BackgroundOpacity.
            setDrawingOpacity(mBackgroundOpacity, gc);
            // The order matters: background first, then time and icons on top, then clipping to
            // the redraw rect only for the tool tip text. Opacity is reset to 1 at the end.
            setFont(Fonts.getNormal(), gc);
            drawBackground(gc);
            drawTime(gc);
            drawIcons(gc);
            setClipping(gc, translateRect(inRect));
            drawToolTipText(gc);
            setDrawingOpacity(1, gc);
        }
    }

    /**
     * Blue, left-aligned in mTimeRect; nothing is drawn when no time was given.
     */
    private void drawTime(GC gc) {
        if (mTime != null) {
            setForegroundColor(TIME_COLOR, gc);
            drawStringInRect(gc, mTime, mTimeRect, SWT.LEFT, false, true);
        }
    }

    /**
     * Sprite cells (3,1) and (3,2) are the edit and delete icons. Each is drawn at its hover
     * opacity times the background opacity, e.g. 0.5 × 0.8 = 0.4.
     */
    private void drawIcons(GC gc) {
        // Draw the edit icon with the given BackgroundOpacity multiplied by the EditIconOpacity.

        setDrawingOpacity(mEditIconOpacity * mBackgroundOpacity, gc);
        drawImage(gc, mSprite.image(), mSprite.getSpriteSourceRect(3, 1), mEditIconRect);
        setDrawingOpacity(mDeleteIconOpacity * mBackgroundOpacity, gc);
        drawImage(gc, mSprite.image(), mSprite.getSpriteSourceRect(3, 2), mDeleteIconRect);
        setDrawingOpacity(mBackgroundOpacity, gc);
    }

    /**
     * The text is also faded by mToolTipTextOpacity, which positionAt animates from 0 to 1 when a
     * visible popup moves.
     */
    private void drawToolTipText(GC gc) {
        // Only draw the ToolTipText if it isn't null and the path is not null.
        if (mToolTipText != null && mPath != null) {
            // Set the opacity and draw the ToolTipText.
            setDrawingOpacity(mToolTipTextOpacity * mBackgroundOpacity, gc);
            setForegroundColor(ViColor.whiteColor(), gc);
            drawTextInRect(gc, mToolTipText, mToolTipTextRect, SWT.LEFT, false, true);
            setDrawingOpacity(mBackgroundOpacity, gc);
        }
    }

    /**
     * The outline runs from the left edge below the arrow through an optional top-left arc, the
     * three arrow points, the top edge, and an optional top-right arc. It then follows the right
     * edge and the bottom-right and bottom-left arcs, and closes. It is filled black at 75% of the
     * background opacity and stroked white.
     */
    private void drawBackground(GC gc) {
        float cornerRadius = 5;
        float cornerDiameter = cornerRadius * 2;
        // Inset by 1 so the stroked outline stays inside the bounds.
        float right = (float) ViRect.right(getBounds()) - 1;
        float bottom = (float) ViRect.bottom(getBounds()) - 1;
        // The left edge starts one corner radius below the arrow base, where the top-left arc
        // begins.
        float top = (float) (mArrowDimensions.height + cornerRadius);

        if (mPath == null) {
            mPath = new ViPath(this);
        }

        if (mRecreatePath) {
            // The arrow base spans half its width plus 1 pixel on each side of mArrowX, clamped to
            // 0. For example, mArrowX 50 gives 50 - 7.5 - 1 = 41.5.
            double arrowLeft = Math.max(0, mArrowX - mArrowDimensions.width * 0.5 - 1);
            // The result is |min(5, arrowLeft) - 5|: 0 when the arrow is at least one radius from
            // the left edge, and up to 5 as it reaches the edge. For arrowLeft 41.5 the ratio is 0
            // and the angle is -acos(0) = -90, a full corner. For arrowLeft 2 the width is 3, the
            // ratio 0.6 and the angle about -53.13.
            float leftCornerWidth = (float) Math.min(cornerRadius, arrowLeft) - cornerRadius;
            leftCornerWidth = Math.max(leftCornerWidth, leftCornerWidth * -1);
            float ratio = leftCornerWidth / cornerRadius;
            float topLeftAngle = (float) radiansToDegrees(Math.acos(ratio) * -1);

            // Same on the right, with arrowRight clamped to the right edge and the angle made
            // positive.
            double arrowRight = Math.min(right, mArrowX + mArrowDimensions.width * 0.5 + 1);
            float rightCornerWidth = (float) Math.min(cornerRadius, (right - arrowRight)) - cornerRadius;
            rightCornerWidth = Math.max(rightCornerWidth, rightCornerWidth * -1);
            ratio = rightCornerWidth / cornerRadius;
            float topRightAngle = (float) radiansToDegrees(Math.acos(ratio) * -1);
            topRightAngle = Math.max(topRightAngle, topRightAngle * -1);

            mPath.clear();
            mPath.moveToPoint(new ViPoint(0.0, top));

            // At ratio 1, with the arrow at the edge, the angle is 0 and the corner arc is left
            // out.
            if (!Float.isNaN(topLeftAngle) && (topLeftAngle != 0.0F))
                mPath.addArc(cornerDiameter, cornerDiameter, 180.0F, topLeftAngle, false);

            mPath.addLineToPoint(new ViPoint(arrowLeft, mArrowDimensions.height));
            mPath.addLineToPoint(new ViPoint(mArrowX, 0));
            mPath.addLineToPoint(new ViPoint(arrowRight, mArrowDimensions.height));

            // The straight top edge is added only when the arrow leaves room before the right
            // corner.
            if (right - cornerRadius > arrowRight) {
                mPath.addLineToPoint(new ViPoint(right - cornerRadius, mArrowDimensions.height));
            }

            if (!Float.isNaN(topRightAngle) && (topRightAngle != 0.0F))
                mPath.addArc((float) Math.min(cornerDiameter, ((right - arrowRight) * 2)), cornerDiameter, topRightAngle, topRightAngle * -1, false);
            mPath.addLineToPoint(new ViPoint(right, bottom - cornerRadius));

            // Bottom-right corner, then the bottom edge, then the bottom-left corner back up to
            // the start.
            mPath.addArc(cornerDiameter, cornerDiameter, 0.0F, -90.0F, false);
            mPath.addLineToPoint(new ViPoint(cornerRadius, bottom));

            mPath.addArc(cornerDiameter, cornerDiameter, 270.0F, -90F, false);
            mPath.closePath();
        }

        setBackgroundColor(ViColor.blackColor(), gc);
        setForegroundColor(ViColor.whiteColor(), gc);
        setAntialiasing(true, gc);
        setDrawingOpacity(mBackgroundOpacity * 0.75, gc);
        fillPath(mPath, gc);
        drawPath(mPath, gc);
        setAntialiasing(false, gc);
        setDrawingOpacity(mBackgroundOpacity, gc);
    }

    /**
     * The bounds come from a clone of the new frame, so setBounds below lays out the inner rects
     * on every frame change.
     */
    @Override
    public void setFrame(ViRect frame) {
        super.setFrame(frame);
        setBounds(frame.clone(true, true, false, false));
    }

    @Override
    public void setBounds(ViRect bounds) {
        super.setBounds(bounds);

        // The time and both icons sit on one row at y 23, right-aligned. With bounds at x 0 and
        // width 100, the edit icon is at x 68 and its click area spans 64–80. The delete icon is
        // at x 84 with its click area at 80–96.
        double y = 23;

        mTimeRect = new ViRect(5, y, getBounds().size.width - 10, 10);
        mEditIconRect = new ViRect(ViRect.right(bounds) - 32, y, SPRITE_WIDTH, SPRITE_HEIGHT);
        mEditClickAreaRect = new ViRect(ViRect.right(bounds) - 36, y, 16, 16);
        mDeleteIconRect = new ViRect(ViRect.right(bounds) - 16, y, SPRITE_WIDTH, SPRITE_HEIGHT);
        mDeleteClickAreaRect = new ViRect(ViRect.right(bounds) - 20, y, 16, 16);
        // Starts below the arrow at y 14 and spans the full height; draw clips it to the redraw
        // rect.
        mToolTipTextRect = new ViRect(5, 14, getBounds().size.width - 10, getBounds().size.height);
    }

    /**
     * Width is 10 padding + the time width + the space from the edit icon to the right edge + 5,
     * or the tool tip width if that is wider. For example, bounds 100, edit icon at 68 and time 40
     * give 10 + 40 + 32 + 5 = 87, which rises to the minimum of 100. It reads mEditIconRect, so
     * setBounds must have run first.
     */
    private ViRect adjustFrameToFitContents(ViRect frame) {
        ViSize timeSize = new ViSize(TextMeasurer.getExtent(Fonts.getNormal(), mTime));

        //if there's text in mToolTipText, adjust the frame to fit the size of the text.
        if (willDrawToolTipText()) {
            ViSize toolTipSize = new ViSize(TextMeasurer.getExtent(Fonts.getNormal(), mToolTipText));

            // Subtract mEditIconRect.point.x for room for the buttons on the right side of the Popup.
            frame.size.width = Math.max(MIN_SIZE.width, 10 + Math.max(timeSize.width + (getBounds().size.width - mEditIconRect.point.x) + 5, toolTipSize.width));
            // The tool tip text sits between 34 pixels above it and 12 below.
            frame.size.height = Math.max(MIN_SIZE.height, 34 + toolTipSize.height + 12);
        } else {  // If the BookmarkPopupView will not draw the ToolTipText, then the standard height is sufficient.
            frame.size.width = Math.max(MIN_SIZE.width, 10 + timeSize.width + (getBounds().size.width - mEditIconRect.point.x) + 5);
            frame.size.height = Math.max(MIN_SIZE.height, 17);
        }

        return frame;
    }

    /**
     * Moves the frame inside the parent horizontally and shifts the arrow by the opposite amount,
     * so the arrow still points at the requested x. The frame is changed in place. Example: bounds
     * width 100 gives arrow 50; with frame x -30 and parent x 0, xDiff is 30 and the arrow moves
     * to 20.
     */
    private ViRect adjustForCanvasConstraints(ViRect frame) {
        ViRect oldFrame = frame.clone();
        double xDiff = 0;

        // Uses the bounds width that positionAt has just set to the new frame width.
        double arrowX = getBounds().size.width / 2.0;
        double parentX = parent().getBounds().point.x;

        if (frame.point.x < parentX) {
            frame.point.x = parentX;
            xDiff = frame.point.x - oldFrame.point.x;
        } else if (ViRect.right(frame) > ViRect.right(parent().getBounds())) {
            frame.point.x = ViRect.right(parent().getBounds()) - frame.size.width;
            xDiff = frame.point.x - oldFrame.point.x;
        }


        if (xDiff != 0) {
            // The arrow jumps only when mReset is set; otherwise it is animated. Either way mReset
            // is cleared.
            if (mReset) {
                setArrowX(arrowX - xDiff);
            } else {
                animator().setArrowX(arrowX - xDiff);
            }
            mReset = false;
        } else {
            if (mReset) {
                setArrowX(arrowX);
            } else animator().setArrowX(arrowX);
            mReset = false;
        }

        return frame;
    }

    @Override
    public void mouseClick(ViMouseEvent event) {

        // Both actions need mBookmark, which positionAt sets. Each one then fades the popup out
        // with mScene.animate(200).
        if (ViRect.isPointInRect(event.localPoint(), mEditClickAreaRect)) {
            //edit view
            mScene.showBookmarkAnnotationView(mBookmark, false, mBookmark.getCaption());
            // Fade out the BookmarkPopupView.
            animator().setBackgroundOpacity(0);
            // Let the animation play out.
            mScene.animate(200);
        } else if (ViRect.isPointInRect(event.localPoint(), mDeleteClickAreaRect)) {
            mScene.getBookmarkController().removeBookmark(mBookmark, true);
            // Fade out the BookmarkPopupView.
            animator().setBackgroundOpacity(0);
            // Let the animation play out.
            mScene.animate(200);
        }
        // Clicking in unclickable areas does nothing meaningful.
    }

    /**
     * Below device y 30 the pointer is over the icon row, and hovering an icon raises it to full
     * opacity, lowers the other and sets the scene tool tip. Higher up, the event is forwarded to
     * the timeline view. The view and scene are then redrawn.
     */
    @Override
    public void mouseMove(ViMouseEvent event) {

        boolean redraw = true;

        // If y value is not above 30 then we will forward the event to the TimelineView.
        if (event.devicePoint().y > 30) {
            // If this mouse event hits the button, we need to set the associated opacity.
            // If the mouse moves out of the relevant rect structures, we'll lower back to normal.
            if (ViRect.isPointInRect(event.localPoint(), mEditClickAreaRect)) {
                if (mEditIconOpacity != 1) redraw = true;
                mEditIconOpacity = 1;
                mDeleteIconOpacity = 0.5;
                mScene.setToolTip(BookmarkPopupView_LS.EDIT_TOOL_TIP);
            } else if (ViRect.isPointInRect(event.localPoint(), mDeleteClickAreaRect)) {
                if (mDeleteIconOpacity != 1) redraw = true;
                mDeleteIconOpacity = 1;
                mEditIconOpacity = 0.5;
                mScene.setToolTip(BookmarkPopupView_LS.DELETE_TOOL_TIP);
            } else {
                if (mEditIconOpacity == 1 || mDeleteIconOpacity == 1) {
                    redraw = true;
                }
                mEditIconOpacity = 0.5;
                mDeleteIconOpacity = 0.5;
                mScene.setToolTip(EMPTY);
            }
        } else {
            // Pass the event along to the TimelineView.
            mScene.getTimelineView().mouseMove(mScene.getTimelineView().updateMouseEvent(event));
        }

        if (redraw) {
            setNeedsRedraw(true);
            mScene.redraw();
        }
    }

    /**
     * Fading to 0 also unregisters mouse events through setBackgroundOpacity.
     */
    @Override
    public void mouseLeave(ViMouseEvent event) {
        mScene.setToolTip(EMPTY);
        animator().setBackgroundOpacity(0);

        // Let the animation play out.
        mScene.animate(200);
    }

    /**
     * True only for a non-null, non-empty string.
     */
    public boolean willDrawToolTipText() {
        if (mToolTipText != null && mToolTipText.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * The text is stored before measuring, since adjustFrameToFitContents reads it. The bounds
     * width is updated before adjustForCanvasConstraints, since the arrow is placed from it.
     * setToolTipText decides through mReset whether the arrow jumps. Each call adds 1 to an
     * analytics count.
     */
    public void positionAt(Bookmark bookmark, double x, String time, String toolTipText) {
        ViRect frame = getFrame().clone();

        setToolTipText(toolTipText);

        mTime = time;

        frame = adjustFrameToFitContents(frame);

        // Assign the new bounds width to BookmarkPopupView so that we can use it
        // for position calculations.
        getBounds().size.width = frame.size.width;

        // Center the BookmarkPopupView horizontally over x.
        frame.point.x = x - frame.size.width * 0.5;

        // Adjust the frame so that it fits within the parent view.
        adjustForCanvasConstraints(frame);

        mBookmark = bookmark;

        // If the BookmarkPopupView isn't being shown, set its frame immediately instead of animating it.
        if (isHidden()) {
            // A hidden popup jumps to the new frame; positionAt does not change the background
            // opacity, so showing it is left to the caller.
            setFrame(frame);
            setToolTipTextOpacity(1.0);
        } else {
            // Otherwise fade the ToolTipText in from invisible while animating to the new frame.
            setToolTipTextOpacity(0.0);

            animator().setToolTipTextOpacity(1.0);
            animator().setFrame(frame);
        }
        AnalyticsCollector.addToCount("streamline", "timeline_bookmark_show", 1L);
    }

    /**
     * Cast so the popup's own animated setters, such as opacity and arrow position, can be
     * reached.
     */
    @Override
    public BookmarkPopupViewInterface animator() {
        return (BookmarkPopupViewInterface) super.animator();
    }

    @Override
    public double getBackgroundOpacity() {
        return mBackgroundOpacity;
    }

    /**
     * Registration changes only on crossings of 0. For example, 0 → 0.5 registers and sets z order
     * 0, 0.5 → 1 changes nothing, and 1 → 0 unregisters.
     */
    @Override
    public void setBackgroundOpacity(double value) {
        // Stop receiving mouse events when hidden and start again when shown.
        if (value == 0 && mBackgroundOpacity > 0) {
            unregisterForMouseEvents();
        } else if (value > 0 && mBackgroundOpacity == 0) {
            registerForMouseEvents();
            setZOrder(0);
        }

        mBackgroundOpacity = value;
        setNeedsRedraw(true);
    }

    public String getToolTipText() {
        return mToolTipText;
    }

    /**
     * Text longer than 256 characters is cut to its first 255 plus " [...]", then wrapped at 30
     * columns.
     */
    public void setToolTipText(String value) {
        //max 256 chars are allowed in tool tips big text. (wrapped every 30 chars)
        if (value != null && value.length() > 256) {
            value = value.substring(0, Math.max(0, Math.min(255, value.length()))).concat(" [...]");
        }
        mToolTipText = TextFilter.wrap(value, 30);
        // A visible popup gets mReset, so the next placement sets the arrow at once.
        if (mBackgroundOpacity > 0) {
            mReset = true;
        } else {
            mReset = false;
        }
    }

    @Override
    public double getToolTipTextOpacity() {
        return mToolTipTextOpacity;
    }

    @Override
    public void setToolTipTextOpacity(double value) {
        mToolTipTextOpacity = value;
        // Mark the view as needing to be redrawn.
        setNeedsRedraw(true);
    }

    /**
     * Same test that draw and setBackgroundOpacity use: opacity exactly 0.
     */
    public boolean isHidden() {
        if (mBackgroundOpacity == 0) {
            return true;
        } else {
            return false;
        }
    }

    public Bookmark getBookmark() {
        return mBookmark;
    }

    public void setBookmark(Bookmark bookmark) {
        mBookmark = bookmark;
    }

    @Override
    public double getArrowX() {
        return mArrowX;
    }

    @Override
    public void setArrowX(double value) {
        mArrowX = value;
    }
}
