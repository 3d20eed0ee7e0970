/*
 * Draws a fixed blank image as a visual annotation with no text or content of its own. Over the
 * image it dims the parts outside the current cross-section selection and draws thin white lines
 * at the selection's edges. A left click selects the single index under the pointer through the
 * scene's cross-section marker controller. Moving the mouse updates the scene's time display, and
 * while button 1 is held it also hands the drag to the parent group view. Drawing relies on
 * calculateFilterSelection to set mSelectionOffsetLeft and mSelectionOffsetRight first; an offset
 * of -1.0 skips that edge line.
 */
package com.belbelio.streamline.editortabs.timeline.visualannotation;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

public class VisualAnnotationBlankView extends VisualAnnotationView
{

    /**
     * Source and destination rectangles passed to drawImage with the blank image; both are 100 by
     * 75.
     */
    private ViRect				imageRect	= new ViRect(0, 0, 100, 75);

    /**
     * Its x is 1, and its y is replaced by the top margin in the constructor.
     */
    private ViRect				bgRect		= new ViRect(1, 0, 100, 75);

    private Image				bgImage		= null;


    public VisualAnnotationBlankView(ViView parentView, ViRect frame, String textAnnotation, int index,
                                     int batchIndex, int timeIndex, VisualAnnotationGroupViewController groupController,
                                     double topMargin)
    {
        // This view has no image or text payload, so it passes 0 and two empty strings for those
        // superclass arguments.
        super(parentView, frame, textAnnotation, index, batchIndex, timeIndex, 0, groupController, "", "", topMargin);
        bgImage = StreamlinePlugin.getImage("VisualAnnotationBlank.png");
        // Reads mTopMargin only after the superclass constructor has run, so the image is moved
        // down by that margin.
        bgRect.point.y = mTopMargin;
        // The click and move handlers need the TimelineScene type for the zoom, slot width and
        // marker controller calls.
        mScene = (TimelineScene)getScene();
    }

    @Override
    public boolean load()
    {
        // There is nothing to load, so the result depends only on whether the view will show.
        if (willShow())
        {
            return true;
        }
        return false;
    }

    @Override
    public void draw(GC gc, ViRect inRect)
    {
        // The image is drawn first so the selection overlay darkens it rather than being covered
        // by it.
        drawImage(gc, bgImage, imageRect, bgRect);
        drawSelection(gc);
    }

    @Override
    protected void drawSelection(GC gc)
    {
        // The offsets are recomputed on every draw so the shading follows the current selection.
        calculateFilterSelection();
        setBackgroundColor(ViColor.blackColor(), gc);
        setDrawingOpacity(0.5, gc);
        // The left part is shaded only when the left offset lies right of the bounds' x, and its
        // width is clamped to the right edge. For example, with bounds x 0 and width 200, a left
        // offset of 50 shades 0 to 50.
        if (mSelectionOffsetLeft > getBounds().point.x)
        {
            fillRectangle(0.0, 0.0, Math.min(ViRect.right(getBounds()), mSelectionOffsetLeft), getBounds().size.height,
                    gc);
        }
        // Shades from the right offset onwards using the full bounds width as the width. A right
        // offset of 120 shades from 120, and -1.0 is clamped to 0, so the whole view is shaded.
        fillRectangle(Math.max(mSelectionOffsetRight, 0.0), 0.0, getBounds().size.width, getBounds().size.height, gc);
        // Each edge is a 1-pixel white line at 40% opacity.
        setBackgroundColor(ViColor.whiteColor(), gc);
        setDrawingOpacity(0.4, gc);
        if (mSelectionOffsetLeft != -1.0)
        {
            fillRectangle(mSelectionOffsetLeft, 0.0, 1.0, getBounds().size.height, gc);
        }
        if (mSelectionOffsetRight != -1.0)
        {
            fillRectangle(mSelectionOffsetRight, 0.0, 1.0, getBounds().size.height, gc);
        }
        // Restores full opacity so later drawing with this gc is not faded.
        setDrawingOpacity(1.0, gc);
    }

    @Override
    public void mouseClick(ViMouseEvent event)
    {
        if (event.button1())
        {
            int factor = mScene.getZoomController().getScaleFactor();
            // Converts the click to the parent's coordinates, then divides by the slot width to
            // get a fractional slot number.
            double x = parent().translateScreenX(translateX(event.localPoint().x)) / mScene.getSlotWidth();
            // The cast applies before multiplying, so the slot is truncated first. For example,
            // slot 4 with factor 8 selects index 32 as a single-point range.
            mScene.getCrossSectionMarkerController().setCrossSectionRange(new CSMSelection((int)x * factor, (int)x
                    * factor, factor, mScene.getZoomController().getScale()), false, true, false, 0);
        }
    }

    @Override
    public void mouseMove(ViMouseEvent event)
    {
        if (event.button1())
        {
            // The parent group view scrolls the scene for left drags, so the drag is passed on to
            // it.
            setMouseCursor(ToolkitPlugin.getClosedHandCursor());
            ((VisualAnnotationGroupView)parent()).mouseMove(event);
        }
        else
        {
            setMouseCursor(ToolkitPlugin.getOpenHandCursor());
        }
        // Maps the pointer to a slot in the parent's space. For example, frame x 100 and width 50
        // with local x 25 of 50 gives position 0.5 and x 125. At slot width 5 that is slot 25;
        // times the microseconds per slot, for example 1000, it becomes 25000.
        double position = event.localPoint().x / getBounds().size.width;
        double time = getFrame().point.x + position * getFrame().size.width;
        time = Math.floor(time / mSlotWidth);
        time *= mScene.getZoomController().getScaleFactorMicroseconds();
        mScene.updateTimeIndexDisplay((long)time);
    }

    /**
     * Empty override, so leaving this view does nothing here.
     */
    @Override
    public void mouseLeave(ViMouseEvent event)
    {
    }

}
