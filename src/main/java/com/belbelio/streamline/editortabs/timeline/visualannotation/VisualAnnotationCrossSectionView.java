/*
 * Draws the cross-section marker inside the annotation group view as a faint white band with
 * brighter 1-pixel edges. A left drag shifts the selection's start by whole slots. The group
 * view's crossSectionMarkerUpdated sets its frame. Drawing is on only while the bounds given to
 * setBounds have an x of zero or more. Right presses and button-free moves are passed to the
 * parent group view. Hovering within the margin of the top or bottom edge clears the parent's cue.
 */
package com.belbelio.streamline.editortabs.timeline.visualannotation;

import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;

public class VisualAnnotationCrossSectionView extends ViView
{
    private ViColor		BACKGROUND_COLOR	= ViColor.whiteColor();

    /**
     * Height in pixels of the bands at the top and bottom where hovering clears the parent's cue.
     */
    private double		IMAGE_MARGIN		= 5.0;

    private ViRect		mFillRect;

    private TimelineScene	mScene;

    /**
     * Device point of the last applied drag step; it is null when no left drag is in progress.
     */
    private ViPoint		mLastMousePoint;

    private boolean		mDraw				= false;

    private double					mSlotWidth	= 5.0;
    
    /**
     * Scale factor captured when the left button goes down, used to turn a slot count into index
     * steps.
     */
    private int						mFactor	= 0;

    public VisualAnnotationCrossSectionView(ViView parent, ViRect frame)
    {
        super(parent);
        init(frame);
        mScene = (TimelineScene)getScene();
        registerForMouseEvents();
        // Cascading starts on, and a left drag in mouseMove switches it off.
        setCascadeMouseEvents(true);
    }

    @Override
    public void setFrame(ViRect frame)
    {
        super.setFrame(frame);
        setBounds(frame.clone(true, true, false, false));
    }

    @Override
    public void setBounds(ViRect bounds)
    {
        super.setBounds(bounds);
        // The fill is inset 1 pixel on each side, leaving room for the edge lines drawn in draw.
        // For example, a width of 5 gives a fill at x 1 with width 3.
        mFillRect = new ViRect(1, 0, bounds.size.width - 2, bounds.size.height);
        if (bounds.point.x >= 0)
        {
            mDraw = true;
        }
        else
        {
            mDraw = false;
        }
    }

    @Override
    public void draw(GC gc, ViRect inRect)
    {
        if (mDraw)
        {
            setBackgroundColor(BACKGROUND_COLOR, gc);
            // The band is filled at 20% opacity, its two edges at 50%, and then opacity is reset
            // to full.
            setDrawingOpacity(0.2, gc);
            fillRectangle(mFillRect, gc);

            setDrawingOpacity(0.5, gc);
            fillRectangle(new ViRect(0, 0, 1, getBounds().size.height), gc);
            fillRectangle(new ViRect(ViRect.right(getBounds()) - 1, 0, 1, getBounds().size.height), gc);
            setDrawingOpacity(1.0, gc);
        }
    }

    @Override
    public void mouseDown(ViMouseEvent event)
    {
        if (event.button1())
        {
            // The point is stored in device coordinates, and mouseMove measures the drag against
            // it.
            mLastMousePoint = event.devicePoint();
            // The factor is captured at press time so the whole drag uses one zoom scale.
            mFactor = mScene.getZoomController().getScaleFactor();
        }
        else if (event.button3())
        {
            ((VisualAnnotationGroupView)parent()).mouseDown(parent().updateMouseEvent(event));
        }
    }

    @Override
    public void mouseMove(ViMouseEvent event)
    {
        setMouseCursor(9);
        if (event.button1() && mLastMousePoint != null)
        {
            setCascadeMouseEvents(false);
            // The drag is counted in whole slots. Movement under one slot is ignored, and the last
            // point stays put so it can accumulate. For example, 12 px at width 5 gives 2 slots,
            // which is 8 indices at factor 4.
            int move = (int)((event.devicePoint().x - mLastMousePoint.x) / mSlotWidth);
            // Nothing happens until the drag spans at least one whole slot in either direction.
            if (move <= -1 || (move >= 1))
            {
                move *= mFactor;
                // The start is adjusted on the clone, and the clone is then passed back through
                // setCrossSectionRange.
                CSMSelection selection = mScene.getCrossSectionMarkerController().getSelection().clone();
                // A start below zero is left alone, and mLastMousePoint is not moved in that case.
                if (selection.start() >= 0)
                {
                    selection.adjustStart(move);
                    mScene.getCrossSectionMarkerController().setCrossSectionRange(selection, true, false, false, 0);
                    // The last point jumps to the current pointer, so any leftover under one slot
                    // is dropped. For example, after 12 px at width 5, the extra 2 px are not
                    // carried over.
                    mLastMousePoint = event.devicePoint();
                }
            }
        }
        else if (!event.button1() && !event.button2() && !event.button3())
        {
            ((VisualAnnotationGroupView)parent()).cascadeMouseMove(event);
        }
        // Near the top or bottom edge the parent's cue is set to -1, which hides the highlighted
        // cue, and the scene is redrawn.
        if (event.localPoint().y < IMAGE_MARGIN || event.localPoint().y > ViRect.bottom(getBounds()) - IMAGE_MARGIN)
        {
            ((VisualAnnotationGroupView)parent()).setCueX(-1);
            getScene().redraw();
        }
    }

    @Override
    public void mouseLeave(ViMouseEvent event)
    {
        // The controller is null until setGroupController has been called on the parent.
        VisualAnnotationGroupViewController controller = ((VisualAnnotationGroupView)parent()).getGroupController();
        if (controller != null)
        {
            controller.hideTextBubble();
        }
        (getScene()).redraw();
    }

    @Override
    public void mouseUp(ViMouseEvent event)
    {
        // Releasing any button ends the drag, so later moves cannot adjust the selection until the
        // next left press.
        mLastMousePoint = null;
    }

}
