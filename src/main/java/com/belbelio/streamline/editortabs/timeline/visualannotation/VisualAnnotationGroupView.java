/*
 * Shows the content area of one annotation track. It draws a dark background, small cue sprites at
 * the x positions of text annotations, and a distinct sprite at the highlighted cue x. It owns the
 * cross-section marker view and creates a text view. Left drags scroll the scene horizontally, and
 * right presses open the context menu. Button-free moves coming from the cross-section view are
 * passed to the first shown annotation subview under the pointer. Callers add cue positions and
 * trim them to a range. The list holds distinct values, and setCueX and crossSectionMarkerUpdated
 * request a redraw.
 */
package com.belbelio.streamline.editortabs.timeline.visualannotation;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.crosssectionmarker.CrossSectionSelectionInterface;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class VisualAnnotationGroupView extends ViView implements CrossSectionSelectionInterface {
    private static final ViColor BASE_COLOR = new ViColor(0.1, 0.1, 0.1);

    private TimelineScene mScene;
    private double mSlotWidth = 5.0;
    /**
     * Device point of the previous left-drag step; it is set to (-1, -1) on release.
     */
    private ViPoint mMousePoint;
    /**
     * x of the highlighted cue; any negative value means no cue is highlighted.
     */
    private double mCueX = -1;
    private VisualAnnotationCrossSectionView mCrossSectionView;
    private VisualAnnotationTextView mTextView;
    private ViSpriteAtlas mMarkerCueSprite;
    /**
     * Set from outside through setGroupController and read by the cross-section view; it is
     * separate from the object returned by getController().
     */
    private VisualAnnotationGroupViewController mGroupController;
    /**
     * x positions of text annotation cues; addTextAnnotationCueX keeps the values distinct.
     */
    private ArrayList<Double> mTextAnnotationsX = new ArrayList<Double>();

    public VisualAnnotationGroupView(ViView parentView, ViRect frame) {
        super(parentView);
        init(frame);
        mScene = (TimelineScene)getScene();
        // Prepare sprite atlas
        mMarkerCueSprite = new ViSpriteAtlas(StreamlinePlugin.getImage("VisualAnnotationMarkerCue.png"), 5, 5, 0);
        // Cross section view
        mCrossSectionView = new VisualAnnotationCrossSectionView(this, new ViRect(-5.0, 0.0, mSlotWidth, getBounds().size.height));
        // Text view
        mTextView = new VisualAnnotationTextView(parent(), new ViRect(30, 0, 150, 23));
        registerForMouseEvents();
    }

    @Override
    public void dispose()
    {
        // The controller is disposed before the superclass disposes the view.
        mMarkerCueSprite = null;
        ((VisualAnnotationGroupViewController)getController()).dispose();
        super.dispose();
    }

    @Override
    public void draw(GC gc, ViRect inRect)
    {
        // Draw base color
        setBackgroundColor(BASE_COLOR, gc);
        fillRectangle(getBounds(), gc);
        // Draw selected cue sprites
        if (mCueX >= 0)
        {
            drawImage(gc, mMarkerCueSprite.image(), mMarkerCueSprite.getSpriteSourceRect(0, 0),
                    new ViRect(mCueX, 0, 5, 5));
            drawImage(gc, mMarkerCueSprite.image(), mMarkerCueSprite.getSpriteSourceRect(0, 1),
                    new ViRect(mCueX, ViRect.bottom(getBounds()) - 5, 5, 5));
        }
        // Draw text annotations
        if (mTextAnnotationsX.size() > 0)
        {
            for (int i = 0; i < mTextAnnotationsX.size(); i++)
            {
                double x = mTextAnnotationsX.get(i);
                // A cue at the highlighted x is skipped, so the highlighted sprite is not drawn
                // over by the plain one; the match is exact double equality.
                if (x == mCueX)
                {
                    continue;
                }
                drawImage(gc, mMarkerCueSprite.image(), mMarkerCueSprite.getSpriteSourceRect(1, 0), new ViRect(x, 0, 5,
                        5));
                drawImage(gc, mMarkerCueSprite.image(), mMarkerCueSprite.getSpriteSourceRect(1, 1),
                        new ViRect(x, ViRect.bottom(getBounds()) - 5, 5, 5));
            }
        }
    }

    @Override
    public void redraw(GC gc, GC bufferGC, ViRect inRect)
    {
        super.redraw(gc, bufferGC, inRect);
        ((VisualAnnotationGroupViewController)getController()).cancelWaitForSwitch();
    }

    @Override
    public void setFrame(ViRect frame)
    {
        super.setFrame(frame);
        // Keeps the bounds origin, which the container's update sets to the scroll position, and
        // takes only the new size.
        setBounds(new ViRect(getBounds().point.x, getBounds().point.y, frame.size.width, frame.size.height));
    }

    @Override
    public void CTMupdated()
    {
        // Hides the text view whenever CTMupdated is called, if it exists.
        if (mTextView != null)
        {
            mTextView.hide();
        }
    }

    @Override
    public void mouseDown(ViMouseEvent event)
    {
        if (event.button1())
        {
            mMousePoint = event.devicePoint();
        }
        else if (event.button3())
        {
            mScene.showContextMenu(event.localPoint(), event.devicePoint(), null, true);
        }
    }

    @Override
    public void mouseMove(ViMouseEvent event)
    {
        if (event.button1())
        {
            setMouseCursor(ToolkitPlugin.getOpenHandCursor());
            // Scrolls by the pointer's movement since the last step; a drag 10 px to the right
            // calls adjustHScroller with -10. The point is then updated, so each call gets only
            // the new movement.
            mScene.adjustHScroller((int)(mMousePoint.x - event.devicePoint().x));
            mMousePoint = event.devicePoint();
        }
        else
        {
            setMouseCursor(SWT.CURSOR_ARROW);
        }
    }

    @Override
    public void mouseUp(ViMouseEvent event)
    {
        mMousePoint = new ViPoint(-1, -1);
        setMouseCursor(SWT.CURSOR_ARROW);
        // A release left of this view's left edge, in device coordinates, hides the text view and
        // redraws the grandparent and the scene.
        if (event.devicePoint().x < translateX(getBounds().point.x))
        {
            mTextView.hide();
            parent().parent().setNeedsRedraw(true);
            mScene.redraw();
        }
    }

    public void cascadeMouseMove(ViMouseEvent event)
    {
        for (ViView view : mSubviews)
        {
            // The two helper views are skipped; every other subview is treated as a
            // VisualAnnotationView.
            if (view == mCrossSectionView || view == mTextView)
            {
                continue;
            }
            VisualAnnotationView vView = (VisualAnnotationView)view;
            // Only the first shown view whose translated bounds contain the pointer receives the
            // move.
            if (vView.willShow() && ViRect.isPointInRect(event.devicePoint(), vView.translateRect(vView.getBounds())))
            {
                vView.mouseMove(vView.updateMouseEvent(event));
                break;
            }
        }
    }

    @Override
    public void crossSectionMarkerUpdated()
    {
        // Update and position cross section marker
        int factor = mScene.getZoomController().getScaleFactor();
        CSMSelection selection = mScene.getCrossSectionMarkerController().getSelection();
        // A selection longer than one with state set spans its scaled length in slots, at least 1
        // px wide. Otherwise the marker is one slot wide. For example, scaled start 10 and scaled
        // length 4 at width 5 give x 50 and width 20.
        if (selection.length() > 1 && selection.state())
        {
            // y is the negated bounds y, which keeps the marker at the top of the visible area
            // whatever the bounds origin.
            mCrossSectionView.setFrame(new ViRect(selection.scaledStart(factor) * mSlotWidth, -getBounds().point.y,
                    Math.max(1, mSlotWidth * selection.scaledLength(factor)), getBounds().size.height));
        }
        else
        {
            mCrossSectionView.setFrame(new ViRect(selection.scaledStart(factor) * mSlotWidth, -getBounds().point.y,
                    mSlotWidth, getBounds().size.height));
        }
        setNeedsRedraw(true);
    }

    public void fixZOrder()
    {
        // The text view is given z order 0 only while it is shown; the cross-section view always
        // is.
        if (!mTextView.isHidden())
        {
            mTextView.setZOrder(0);
        }
        mCrossSectionView.setZOrder(0);
    }

    public double getCueX()
    {
        return mCueX;
    }

    public void setCueX(double value)
    {
        // A redraw is requested only when the value actually changes.
        if (mCueX != value)
        {
            mCueX = value;
            setNeedsRedraw(true);
        }
    }

    public VisualAnnotationTextView getTextView()
    {
        return mTextView;
    }

    public void clearTextAnnotationCues(double start, double end)
    {
        // Keeps cues within start and end inclusive. The loop runs backwards so removing an item
        // does not shift the items still to be checked. For example, with 10, 40 and 90 and a
        // range of 20 to 80, only 40 remains.
        for (int i = mTextAnnotationsX.size() - 1; i >= 0; i--)
        {
            if (mTextAnnotationsX.get(i) < start || mTextAnnotationsX.get(i) > end)
            {
                mTextAnnotationsX.remove(i);
            }
        }
    }

    public void clearAllTextAnnotationCues()
    {
        mTextAnnotationsX.clear();
    }

    public void addTextAnnotationCueX(double x)
    {
        // A linear scan with exact equality rejects a repeated x, so the list never holds
        // duplicates.
        for (int i = 0; i < mTextAnnotationsX.size(); i++)
        {
            if (mTextAnnotationsX.get(i) == x)
            {
                return;
            }
        }
        mTextAnnotationsX.add(Double.valueOf(x));
    }

    public VisualAnnotationGroupViewController getGroupController()
    {
        return mGroupController;
    }

    public void setGroupController(VisualAnnotationGroupViewController controller)
    {
        mGroupController = controller;
    }

}
