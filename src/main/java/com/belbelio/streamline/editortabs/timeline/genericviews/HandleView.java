/*
 * Draws the title bar of a timeline container and turns mouse gestures on it into drag, vertical
 * resize or horizontal resize of that container. mouseDown picks one gesture and records it in one
 * of the mouse fields, mouseMove acts on whichever field is set, and mouseUp clears them and
 * restores the scroll view. The six active color fields are shared state: setSelected, flash and
 * restoreColor swap whole palettes into them, and draw only reads them. draw also strokes and
 * fills the paths that CTMupdated rebuilds from the current bounds.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.graph.GraphContainerView;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

public class HandleView extends ViView {

    /**
     * Three palettes of six colors each follow: plain grey, SELECTED_ bluish and FLASH_ yellow;
     * each palette is copied as a whole into the active color fields below.
     */
    protected static final ViColor TOP_FILL_COLOR = new ViColor(0.62, 0.62, 0.62);

    protected static final ViColor BOTTOM_FILL_COLOR = new ViColor(0.72, 0.72, 0.72);

    protected static final ViColor LEFT_EDGE_COLOR = new ViColor(0.78, 0.78, 0.78);

    protected static final ViColor TOP_EDGE_COLOR = new ViColor(0.84, 0.84, 0.84);

    protected static final ViColor BOTTOM_INNER_EDGE_COLOR = new ViColor(0.54, 0.54, 0.54);

    protected static final ViColor BOTTOM_OUTER_EDGE_COLOR = new ViColor(0.35, 0.35, 0.35);

    protected static final ViColor SELECTED_TOP_FILL_COLOR = new ViColor(0.50, 0.57, 0.62);

    protected static final ViColor SELECTED_BOTTOM_FILL_COLOR = new ViColor(0.61, 0.67, 0.78);

    protected static final ViColor SELECTED_LEFT_EDGE_COLOR = new ViColor(0.71, 0.75, 0.84);

    protected static final ViColor SELECTED_TOP_EDGE_COLOR = new ViColor(0.76, 0.80, 0.87);

    protected static final ViColor SELECTED_BOTTOM_INNER_EDGE_COLOR = new ViColor(0.40, 0.48, 0.66);

    protected static final ViColor SELECTED_BOTTOM_OUTER_EDGE_COLOR = new ViColor(0.27, 0.33, 0.48);

    /**
     * The flash palette is shown twice: first at 0.25 saturation, then at full strength once the
     * 150 ms delayed task in flash runs.
     */
    protected static final ViColor FLASH_TOP_FILL_COLOR = new ViColor(0.744, 0.62, 0);

    protected static final ViColor FLASH_BOTTOM_FILL_COLOR = new ViColor(0.864, 0.72, 0.0);

    protected static final ViColor FLASH_LEFT_EDGE_COLOR = new ViColor(0.936, 0.78, 0.0);

    protected static final ViColor FLASH_TOP_EDGE_COLOR = new ViColor(1, 0.84, 0.0);

    protected static final ViColor FLASH_BOTTOM_INNER_EDGE_COLOR = new ViColor(0.648, 0.54, 0.0);

    protected static final ViColor FLASH_BOTTOM_OUTER_EDGE_COLOR = new ViColor(0.42, 0.35, 0.0);

    /**
     * Active colors that draw reads; they start as the plain palette and are replaced only as a
     * set.
     */
    protected ViColor mTopFillColor = TOP_FILL_COLOR;

    protected ViColor mBottomFillColor = BOTTOM_FILL_COLOR;

    protected ViColor mLeftEdgeColor = LEFT_EDGE_COLOR;

    protected ViColor mTopEdgeColor = TOP_EDGE_COLOR;

    protected ViColor mBottomOuterEdgeColor = BOTTOM_OUTER_EDGE_COLOR;

    protected ViColor mBottomInnerEdgeColor = BOTTOM_INNER_EDGE_COLOR;

    /**
     * Closed outline with a rounded left end, rebuilt by CTMupdated and released in dispose.
     */
    protected ViPath mBorderPath = null;

    /**
     * Only the left arc of the outline, stroked separately in the left edge color.
     */
    protected ViPath mLeftPath = null;

    protected String mTitle = "";

    /**
     * Replaced by setBounds so the title keeps a 20 px margin on each side.
     */
    protected ViRect mTitleRect = new ViRect();

    protected ContainerView mContainerView;

    protected TimelineScene mScene;

    /**
     * Copy of the container frame taken on each accepted press; vertical resize adds the drag
     * delta to its height, and while it is non-null mouseUp runs the end-of-gesture cleanup.
     */
    protected ViRect mMouseDownFrame = null;

    /**
     * Non-null only during a drag; its local y is the grab offset that keeps the grabbed point
     * under the cursor.
     */
    protected ViMouseEvent mMouseDownEvent = null;

    protected ViMouseEvent mMouseEventPrevious = null;

    /**
     * Device point of the press when a vertical resize started; mouseDown sets at most one of
     * this, mResizeHorizontally and mMouseDownEvent.
     */
    protected ViPoint mResizeVertically = null;

    protected ViPoint mResizeHorizontally = null;

    protected Image mSnapHook = null;

    protected boolean mSelected = false;

    protected boolean mVerticallyResizable = false;

    protected boolean mManuallyResized = false;

    protected boolean mUseSmallTitleFont = false;
    
    /**
     * A third of the width; the grip and its hit zone span the middle third.
     */
    protected double mGripWidth = 0;

    /**
     * Pending task that switches to the full flash palette; cancelled by a new flash or by
     * restoreColor.
     */
    protected UITask mFlashDelay = null;
    
    /**
     * True from flash until restoreColor; the delayed task applies the flash palette only while it
     * is set, and draw then uses palette colors for the grip.
     */
    protected boolean mSnapHover = false;

    /**
     * A null title is stored as an empty string by setTitle.
     */
    public HandleView(ContainerView containerView, ViRect frame, TimelineScene scene, String title) {
        super(containerView);

        setContainerView(containerView);
        setTitle(title);

        mScene = scene;
        mSnapHook = StreamlinePlugin.getImage("TimelineSnapHook.png");

        init(frame);
        registerForMouseEvents();
    }

    @Override
    public void dispose() {
        // Both paths are disposed and set to null so a later CTMupdated builds new ones instead of
        // clearing disposed paths.
        if (mBorderPath != null) {
            mBorderPath.dispose();
            mBorderPath = null;
        }

        if (mLeftPath != null) {
            mLeftPath.dispose();
            mLeftPath = null;
        }

        super.dispose();
    }

    @Override
    public void draw(GC gc, ViRect inRect) {
        final double bottom = ViRect.bottom(getBounds());
        final double right = ViRect.right(getBounds());

        final double width = getBounds().size.width;
        final double height = getBounds().size.height;

        setAntialiasing(true, gc);
        // The outline fill goes first so the edge lines drawn next sit on top of it.
        fillPathWithGradient(mBorderPath, gc, true, mTopFillColor, mBottomFillColor);
        
        // left corner
        setForegroundColor(mLeftEdgeColor, gc);
        drawPath(mLeftPath, gc);

        // top edge
        setBackgroundColor(mLeftEdgeColor, gc);
        // Edge strips start at x 5, where the left arc ends, and run width - 6 long; with width
        // 100 they cover x 5 to 98, leaving the last column for the right edge.
        fillRectangle(new ViRect(5d, 1, width - 6, 1d), gc);
        
        // top edge highlight
        setBackgroundColor(mTopEdgeColor, gc);
        fillRectangle(new ViRect(5d, 0d, width - 6, 1d), gc);

        // bottom edge outer
        setBackgroundColor(mBottomOuterEdgeColor, gc);
        fillRectangle(new ViRect(5d, bottom - 1, width - 6, 1d), gc);

        // bottom edge inner
        setBackgroundColor(mBottomInnerEdgeColor, gc);
        fillRectangle(new ViRect(5d, bottom - 2, width - 6, 1d), gc);
        
        // right
        fillRectangle(new ViRect(right - 1, 1d, 1d, height - 1), gc);

        // Antialiasing is off again for the text and the one-pixel grip lines.
        setAntialiasing(false, gc);

        // Draw the label
        setForegroundColor(ViColor.blackColor(), gc);

        if (mUseSmallTitleFont == false) {
            setFont(Fonts.getNormal(), gc);
        } else {
            setFont(Fonts.getSmall(), gc);
        }

        drawStringInRect(gc, mTitle, mTitleRect, SWT.LEFT, true, true);
        
        // Draw the vertical resize handle
        if (isVerticallyResizable() == true) {
            
            if(mSnapHover) {
                setBackgroundColor(mBottomInnerEdgeColor, gc);
            } else if (isSelected() == false) {
                setBackgroundColor(new ViColor(0.45, 0.45, 0.45), gc);
            } else {
                setBackgroundColor(mBottomInnerEdgeColor, gc);
            }

            // Both lines start at x = mGripWidth and are mGripWidth long; with width 90 they cover
            // x 30 to 60.
            fillRectangle(new ViRect(mGripWidth, ViRect.bottom(getBounds()) - 6, mGripWidth, 1), gc);
            fillRectangle(new ViRect(mGripWidth, ViRect.bottom(getBounds()) - 4, mGripWidth, 1), gc);
            
            if(mSnapHover) {
                setBackgroundColor(mTopEdgeColor, gc);
            } else if (isSelected() == false) {
                setBackgroundColor(new ViColor(0.75, 0.75, 0.75), gc);
            } else {
                setBackgroundColor(mTopEdgeColor, gc);
            }

            fillRectangle(new ViRect(mGripWidth, ViRect.bottom(getBounds()) - 5, mGripWidth, 1), gc);
            fillRectangle(new ViRect(mGripWidth, ViRect.bottom(getBounds()) - 3, mGripWidth, 1), gc);
        }

        // The snap hook marker, an 8 by 7 region of the image, is drawn 30 px in from both bottom
        // corners only while this container is the scene's snapped container.
        if (mScene.getSnappedContainer() == getContainerView()) {
            drawImage(gc, mSnapHook, new ViRect(0, 0, 8, 7), new ViRect(30, ViRect.bottom(getBounds()) - 7, 8, 7));
            drawImage(gc, mSnapHook, new ViRect(0, 0, 8, 7),
                    new ViRect(ViRect.right(getBounds()) - 30, ViRect.bottom(getBounds()) - 7, 8, 7));
        }
    }

    @Override
    public void setFrame(ViRect frame) {
        super.setFrame(frame);
        // Deriving the bounds from the frame makes setBounds recompute the grip width and title
        // rectangle.
        setBounds(frame.clone(true, true, false, false));
    }

    @Override
    public void setBounds(ViRect bounds) {
        super.setBounds(bounds);
        
        // With width 120 this gives a grip width of 40 and a title rectangle 80 px wide.
        mGripWidth = getBounds().size.width/3;

        mTitleRect = new ViRect(20d, 2d, getBounds().size.width - 40d, 15d);
    }

    @Override
    public void CTMupdated() {
        final double right = ViRect.right(getBounds());
        final double bottom = ViRect.bottom(getBounds());

        // The path objects are reused and cleared rather than recreated on each update.
        if (mBorderPath == null) {
            mBorderPath = new ViPath(this);
        } else {
            mBorderPath.clear();
        }

        // Outline runs from (5, 0) along the top, down the right side, back along the bottom to x
        // 5, and the arc closes the left end.
        mBorderPath.moveToPoint(new ViPoint(5, 0));
        mBorderPath.addLineToPoint(new ViPoint(right, 0));
        mBorderPath.addLineToPoint(new ViPoint(right, bottom));
        mBorderPath.addLineToPoint(new ViPoint(5, bottom));
        mBorderPath.addArc(5, (float) getBounds().size.height, 270, -180, false);

        if (mLeftPath == null) {
            mLeftPath = new ViPath(this);
        } else {
            mLeftPath.clear();
        }

        mLeftPath.moveToPoint(new ViPoint(5, bottom));
        mLeftPath.addArc(5, (float) getBounds().size.height, 270, -180, false);
    }

    @Override
    public void mouseDown(ViMouseEvent event) {
        // Only the primary button starts a gesture; other presses leave all gesture fields
        // untouched.
        if (event.button1() == false) {
            return;
        }

        getContainerView().setZOrder(0);

        // Snapshot of the container frame before any change, used as the base height for vertical
        // resize.
        mMouseDownFrame = getContainerView().getFrame().clone();

        // The vertical grip zone is tested first, then the right-edge zone; anywhere else starts a
        // drag.
        if ((isVerticallyResizable() == true) && (mouseCursorIntersectsVerticalResize(event.localPoint()) == true)) {
            // The scroll view is anchored to this container and held in place, and the scene's
            // automatic height layout is turned off so the manual height is kept.
            mResizeVertically = event.devicePoint();
            getContainerView().getScrollView().setAnchorView(getContainerView());
            getContainerView().getScrollView().setStickPosition(true);
            mScene.setAutoHeightLayout(false);
        } else if (mouseCursorIntersectsHorizontalResize(event.localPoint()) == true) {
            mResizeHorizontally = event.devicePoint();
        } else {
            // A drag lifts clipping restrictions, shows the closed hand and pauses scroll view
            // updates from subview changes; mouseUp restores all three.
            mContainerView.setRestrictedClipping(false);
            setMouseCursor(ToolkitPlugin.getClosedHandCursor());
            mMouseDownEvent = event;
            mMouseEventPrevious = event;
            mContainerView.setDragging(true);
            getContainerView().getScrollView().setUpdateWithSubviewChanges(false);
        }
    }

    @Override
    public void mouseMove(ViMouseEvent event) {
        if (mMouseDownEvent != null) {
            // The grab offset is scaled to device units and subtracted so the container moves by
            // its grabbed point; grabbed at local y 4 at scale 1 with the cursor at device y 204,
            // translateScreenY receives 200.
            final double holdDistance = scaleY(mMouseDownEvent.localPoint().y);
            final double y = getContainerView().getScrollView()
                    .translateScreenY(event.devicePoint().y - holdDistance);
            mMouseEventPrevious = event;
            setMouseCursor(ToolkitPlugin.getClosedHandCursor());
            getContainerView().move(y);
        } else if (mResizeVertically != null) {
            AnalyticsCollector.incrementCount("streamline", "timeline_chart_resize_v");

            final GraphContainerView container = (GraphContainerView)getContainerView();
            ViRect frame = container.getFrame().clone();
            
            final double minimumHeight = container.minimumHeight();
            
            // New height is start height plus vertical cursor travel; starting at 120 with the
            // press at device y 300 and the cursor now at 340 gives 160.
            frame.size.height = mMouseDownFrame.size.height + (event.devicePoint().y - mResizeVertically.y);

            // Both branches apply the new height; they differ only in mManuallyResized, which ends
            // true only when the height is above minimumHeight.
            if(frame.size.height > minimumHeight) {
                getContainerView().updateContentHeight(frame.size.height);
                getContainerView().setFrame(frame);
                mManuallyResized = true;
            } else if(frame.size.height <= minimumHeight) {
                getContainerView().updateContentHeight(frame.size.height);
                getContainerView().setFrame(frame);
                mManuallyResized = false;
            }

            // Other containers are repositioned after the height change, then the scene is
            // redrawn.
            getContainerView().getCollectionController().setContainerPositions(-1, false);
            mScene.redraw();

        } else if (mResizeHorizontally != null) {
            AnalyticsCollector.incrementCount("streamline", "timeline_chart_resize_h");

            // Horizontal resize hands the cursor's local x to the scene, which sets the handle
            // width.
            mScene.updateHandleWidth(event.localPoint().x);

        } else if ((isVerticallyResizable() == true) && (mouseCursorIntersectsVerticalResize(event.localPoint()) == true)) {
            setMouseCursor(SWT.CURSOR_SIZENS);
        } else if (mouseCursorIntersectsHorizontalResize(event.localPoint()) == true) {
            setMouseCursor(SWT.CURSOR_SIZEWE);
        } else {
            setMouseCursor(ToolkitPlugin.getOpenHandCursor());
        }
    }

    @Override
    public void mouseUp(ViMouseEvent event) {
        if (mResizeVertically != null) {
            getContainerView().getScrollView().setStickPosition(false);
            mResizeVertically = null;
        }

        // mMouseDownFrame is set on every accepted press, so this cleanup also runs after a
        // resize, not only after a drag; it does a final positioning pass with true and completes
        // the scroll move.
        if ((mMouseDownEvent != null) || (mMouseDownFrame != null)) {
            mMouseDownEvent = null;
            mMouseDownFrame = null;
            mMouseEventPrevious = null;
            mContainerView.setDragging(false);
            getContainerView().getCollectionController().setContainerPositions(-1, true);
            getContainerView().getScrollView().setAnchorView(null);
            getContainerView().getScrollView().completeMove();
        }

        // These resets run on every release, even when no gesture started.
        mResizeHorizontally = null;
        getContainerView().getScrollView().setUpdateWithSubviewChanges(true);
        getContainerView().setRestrictedClipping(true);
    }

    protected boolean mouseCursorIntersectsVerticalResize(ViPoint cursorLocation) {
        // Hit zone is the bottom 5 px across the middle third; with width 90 and height 30 it is x
        // 30 to 60 and y 25 or more.
        if ((cursorLocation.y >= ViRect.bottom(getBounds()) - 5) && 
                (cursorLocation.x >= mGripWidth) &&
                (cursorLocation.x <= (getBounds().size.width - mGripWidth))) {
            return true;
        }

        return false;
    }

    protected boolean mouseCursorIntersectsHorizontalResize(ViPoint cursorLocation) {
        // Hit zone is the rightmost 5 px at any height.
        if (cursorLocation.x >= ViRect.right(getBounds()) - 5) {
            return true;
        }

        return false;
    }

    /**************************/
    /**** GETTERS/SETTERS *****/
    /**************************/

    public ContainerView getContainerView() {
        return mContainerView;
    }

    public void setContainerView(ContainerView containerView) {
        mContainerView = containerView;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String value) {
        // Null is replaced by an empty string so draw never receives a null title.
        if (value != null) {
            mTitle = value;
        } else {
            mTitle = "";
        }
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean value) {
        // Nothing happens when the value is unchanged; otherwise the whole palette is swapped and
        // a redraw is requested.
        if (mSelected != value) {
            mSelected = value;

            if (mSelected == true) {
                mTopFillColor = SELECTED_TOP_FILL_COLOR;
                mBottomFillColor = SELECTED_BOTTOM_FILL_COLOR;
                mLeftEdgeColor = SELECTED_LEFT_EDGE_COLOR;
                mTopEdgeColor = SELECTED_TOP_EDGE_COLOR;
                mBottomOuterEdgeColor = SELECTED_BOTTOM_OUTER_EDGE_COLOR;
                mBottomInnerEdgeColor = SELECTED_BOTTOM_INNER_EDGE_COLOR;
            } else {
                mTopFillColor = TOP_FILL_COLOR;
                mBottomFillColor = BOTTOM_FILL_COLOR;
                mLeftEdgeColor = LEFT_EDGE_COLOR;
                mTopEdgeColor = TOP_EDGE_COLOR;
                mBottomOuterEdgeColor = BOTTOM_OUTER_EDGE_COLOR;
                mBottomInnerEdgeColor = BOTTOM_INNER_EDGE_COLOR;
            }

            setNeedsRedraw(true);
        }
    }

    public boolean isVerticallyResizable() {
        return mVerticallyResizable;
    }

    public void setVerticallyResizable(boolean value) {
        mVerticallyResizable = value;
    }

    public boolean isManuallyResized() {
        return mManuallyResized;
    }
    
    public void flash() {
        // The desaturated flash palette is shown at once and the full palette follows after 150
        // ms.
        mTopFillColor = ViColor.colorWithSaturation(FLASH_TOP_FILL_COLOR, 0.25);
        mBottomFillColor = ViColor.colorWithSaturation(FLASH_BOTTOM_FILL_COLOR, 0.25);
        mLeftEdgeColor = ViColor.colorWithSaturation(FLASH_LEFT_EDGE_COLOR, 0.25);
        mTopEdgeColor = ViColor.colorWithSaturation(FLASH_TOP_EDGE_COLOR, 0.25);
        mBottomOuterEdgeColor = ViColor.colorWithSaturation(FLASH_BOTTOM_OUTER_EDGE_COLOR, 0.25);
        mBottomInnerEdgeColor = ViColor.colorWithSaturation(FLASH_BOTTOM_INNER_EDGE_COLOR, 0.25);
        
        mSnapHover = true;
        setNeedsRedraw(true);
        mScene.forceRedraw();
        
        // Any earlier pending task is cancelled so repeated flashes restart the 150 ms delay.
        if(mFlashDelay != null) {
            mFlashDelay.cancel();
            mFlashDelay = null;
        }
        
        mFlashDelay = new UITask(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, so a restoreColor in the meantime keeps the flash
                // colors from coming back.
                if(mSnapHover) {
                    mTopFillColor = FLASH_TOP_FILL_COLOR;
                    mBottomFillColor = FLASH_BOTTOM_FILL_COLOR;
                    mLeftEdgeColor = FLASH_LEFT_EDGE_COLOR;
                    mTopEdgeColor = FLASH_TOP_EDGE_COLOR;
                    mBottomOuterEdgeColor = FLASH_BOTTOM_OUTER_EDGE_COLOR;
                    mBottomInnerEdgeColor = FLASH_BOTTOM_INNER_EDGE_COLOR;

                    setNeedsRedraw(true);
                    mScene.forceRedraw();
                }
            }
        });
        
        mFlashDelay.schedule(150, TimeUnit.MILLISECONDS);
    }
    
    public void restoreColor() {
        // The flag is cleared before cancelling, so a task that still runs finds mSnapHover false
        // and changes nothing.
        mSnapHover = false;
        
        if(mFlashDelay != null) {
            mFlashDelay.cancel();
        }
        
        // The palette chosen matches the current selection, undoing either flash stage.
        if(mSelected) {
            mTopFillColor = SELECTED_TOP_FILL_COLOR;
            mBottomFillColor = SELECTED_BOTTOM_FILL_COLOR;
            mLeftEdgeColor = SELECTED_LEFT_EDGE_COLOR;
            mTopEdgeColor = SELECTED_TOP_EDGE_COLOR;
            mBottomOuterEdgeColor = SELECTED_BOTTOM_OUTER_EDGE_COLOR;
            mBottomInnerEdgeColor = SELECTED_BOTTOM_INNER_EDGE_COLOR;
        } else {
            mTopFillColor = TOP_FILL_COLOR;
            mBottomFillColor = BOTTOM_FILL_COLOR;
            mLeftEdgeColor = LEFT_EDGE_COLOR;
            mTopEdgeColor = TOP_EDGE_COLOR;
            mBottomOuterEdgeColor = BOTTOM_OUTER_EDGE_COLOR;
            mBottomInnerEdgeColor = BOTTOM_INNER_EDGE_COLOR;
        }
        
        setNeedsRedraw(true);
        mScene.redraw();
    }
}
