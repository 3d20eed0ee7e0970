/*
 * Lays out one annotation track in the timeline. A handle view sits on the left at the scene's
 * handle width, and a group view fills the rest; the group view's controller is fed from the
 * VisualAnnotationData collection. update moves the group view's bounds origin to the data range's
 * start pixel. It then asks the controller to load enough slots to fill the view, from the range's
 * start index, at the current zoom scale. Frame changes resize both child views, and cross-section
 * marker updates are forwarded to the group view.
 */
package com.belbelio.streamline.editortabs.timeline.visualannotation;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericcontrollers.CollectionControllerInterface;
import com.belbelio.streamline.editortabs.timeline.genericviews.ContainerView;
import com.belbelio.streamline.editortabs.timeline.genericviews.ScrollView2;
import com.belbelio.streamline.model.annotation.VisualAnnotationData;
import com.belbelio.streamline.vision.ViRect;

public class VisualAnnotationContainer extends ContainerView
{
    private VisualAnnotationGroupView					mVisualAnnotationView		= null;

    private VisualAnnotationGroupViewController			mVisualAnnotationController	= null;

    private VisualAnnotationData						mCollection					= null;

    /**
     * Pixels per slot, used to turn the group view's width into a slot count in update.
     */
    private double										mSlotWidth					= 5.0;

    public VisualAnnotationContainer(ScrollView2 parentView, TimelineScene scene, ViRect frame,
                                     VisualAnnotationData collection, String title,
                                     CollectionControllerInterface controller)
    {
        super(scene, parentView, controller);
        mType = 2;
        mCollection = collection;
        // Handle View
        mHandleView = new VisualAnnotationHandleView(this, new ViRect(0, 0, mScene.getHandleWidth(), getBounds().size.height), mScene, title);
        // Both child views exist before init(frame) runs; the setFrame override below dereferences
        // both the handle view and the group view.
        instanciateAnntationViewAndController();
        init(frame);
    }

    private void instanciateAnntationViewAndController()
    {
        double handleWidth = mScene.getHandleWidth();
        // The group view's frame starts at the handle's width and takes the remaining width.
        mVisualAnnotationView = new VisualAnnotationGroupView(this, new ViRect(handleWidth, 0, (getBounds().size.width - handleWidth),  getBounds().size.height));
        mVisualAnnotationController = new VisualAnnotationGroupViewController(mVisualAnnotationView, mCollection);
        // Sets the bounds origin x to the container's bounds x and keeps the size; update later
        // replaces this x with the data range's start pixel.
        mVisualAnnotationView.setBounds(new ViRect(getBounds().point.x, 0, mVisualAnnotationView.getBounds().size.width,  mVisualAnnotationView.getBounds().size.height));
    }

    @Override
    public void update(boolean animated)
    {
        // Setting the bounds x to the start pixel scrolls the group view's content without moving
        // its frame.
        mVisualAnnotationView.setBounds(new ViRect(mScene.getDataRange().getStartPixel(), 0,
                mVisualAnnotationView.getBounds().size.width, mVisualAnnotationView.getBounds().size.height));
        // The slot count is rounded up so a partly visible slot at the right edge is still loaded.
        // For example, a width of 1003 at 5 px per slot gives 201 slots.
        mVisualAnnotationController.load(mScene.getDataRange().getStartIndex(),
                (int)Math.ceil(mVisualAnnotationView.getBounds().size.width / mSlotWidth),
                mScene.getZoomController().getScale());
    }

    @Override
    public void updateCSM()
    {
        mVisualAnnotationView.crossSectionMarkerUpdated();
    }

    @Override
    public double updateCSMContents()
    {
        return 0.0;
    }

    @Override
    public void updateContentHeight(double height)
    {
    }

    @Override
    public void setFrame(ViRect frame)
    {
        // Update bounds if required
        boolean updateBounds = false;
        // The size is compared before super.setFrame, because after that call getFrame would
        // already return the new frame.
        if (frame.size.width != getFrame().size.width || frame.size.height != getFrame().size.height)
        {
            updateBounds = true;
        }
        super.setFrame(frame);
        if (updateBounds)
        {
            setBounds(frame.clone(true, true, false, false));
        }
        // Update child frames
        if (mHandleView.getFrame().size.width != mScene.getHandleWidth()
                || mHandleView.getFrame().size.height != getBounds().size.height)
        {
            mHandleView.setFrame(new ViRect(0, 0, mScene.getHandleWidth(), getBounds().size.height));
        }
        // The area to the right of the handle, filling the remaining width at the container's full
        // height.
        ViRect handleRect = new ViRect(mScene.getHandleWidth(), 0, getBounds().size.width - mScene.getHandleWidth(), getBounds().size.height);

        // The group view's frame is set only when it changed, so unchanged layouts leave it alone.
        if (!handleRect.equals(mVisualAnnotationView.getFrame()))
        {
            mVisualAnnotationView.setFrame(handleRect);
        }
    }

    /**
     * Clears the group view's cue and hides the controller's text bubble. Either part is skipped
     * while its object is still null.
     */
    public void resetCue()
    {
        if (mVisualAnnotationView != null)
        {
            // -1 removes the highlighted cue, because the group view draws it only when the cue x
            // is zero or more.
            mVisualAnnotationView.setCueX(-1);
        }
        if (mVisualAnnotationController != null)
        {
            mVisualAnnotationController.hideTextBubble();
        }
    }

}
