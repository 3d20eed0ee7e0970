/*
 * Abstract base for views stacked inside a ScrollView2 on the timeline. It holds state shared by
 * all such containers: type, drag and removal flags, bottom margin, auto-resizing and a warning
 * item. move drags a container vertically: it clamps the position, asks the collection controller
 * to reorder, drops the scene's snap if it was this view, and starts or stops auto-scrolling at
 * the parent's edges. Subclasses supply content updates and cross-section marker handling.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericcontrollers.CollectionControllerInterface;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

public abstract class ContainerView extends ViView
{
	public static final int TYPE_GRAPH = 1;
	public static final int TYPE_VISUAL_ANNOTATION = 2;

	protected TimelineScene mScene;
	protected HandleView mHandleView;
	protected ScrollView2 mScrollView;
	protected CollectionControllerInterface mController;
	protected boolean mDragging = false;
	protected boolean mOkayToRemove = false;
	/**
	 * Starts at 0, which matches neither type constant.
	 */
	protected int mType = 0;
	protected double mMarginBottom = 0;
	protected boolean mAutoResizing = false;
	protected WarningItem mWarningItem = null;
	

	public ContainerView(TimelineScene scene, ScrollView2 scrollView, CollectionControllerInterface collectionController)
	{
		super(scrollView);
		
		mScene = scene;
		mScrollView = scrollView;
		mController = collectionController;

		setNotifyParentViewOfFrameChange(true);
		registerForMouseEvents();
	}

	public abstract void update(boolean isReadOnly);

	public abstract double updateCSMContents();

	public abstract void updateCSM();

	public abstract void updateContentHeight(double value);

	public void move(double y)
	{
		ViRect frame = getFrame().clone();
		// The top is clamped between -10 and 10 px above the parent's bottom. With a parent bottom
		// of 500, y 600 becomes 490 and y -50 becomes -10.
		frame.point.y = Math.max(Math.min(y, ViRect.bottom(this.parent().getBounds()) - 10.0), -10.0);
		this.setFrame(frame);

		// The order is adjusted after the new frame is set, so the controller sees the moved
		// position.
		mController.adjustGraphContainerViewOrder(this);

		if (mScene.getSnappedContainer() == this)
			mScene.setSnappedContainer(null);

		// Dragging below the parent's bottom scrolls forward and dragging above its top scrolls
		// back, with this view as the anchor. Inside both edges, the anchor is cleared and the pan
		// timer is reset.
		if (ViRect.bottom(this.getFrame()) > ViRect.bottom(this.parent().getBounds()))
		{
			mScrollView.setScrollAnchorView(this);
			mScrollView.autoScroll(1);
		}
		else if ((this.getFrame().point.y) < (this.parent().getBounds().point.y))
		{
			mScrollView.setScrollAnchorView(this);
			mScrollView.autoScroll(-1);
		}
		else
		{
			mScrollView.setScrollAnchorView(null);
			mScrollView.resetPanTime();
		}
	}

	@Override
	public void animationComplete()
	{
		setRestrictedClipping(true);
	}

	public boolean isOkayToRemove()
	{
		return mOkayToRemove;
	}

	public void setOkayToRemove(boolean value)
	{
		mOkayToRemove = value;
	}

	public boolean isBeingDragged()
	{
		return mDragging;
	}

	public void setDragging(boolean value)
	{
		mDragging = value;
	}

	public int getType()
	{
		return mType;
	}

	public ScrollView2 getScrollView()
	{
		return mScrollView;
	}

	public CollectionControllerInterface getCollectionController()
	{
		return mController;
	}

	public HandleView getHandleView()
	{
		return mHandleView;
	}

	public double getMarginBottom()
	{
		return mMarginBottom;
	}

	public void setMarginBottom(double marginBottom)
	{
		mMarginBottom = marginBottom;
	}

	public double bottom()
	{
		if (isAutoResizing())
		{
			// Only auto-resizing views add their margin, and a negative margin counts as 0. A
			// frame bottom of 200 with margin 12 gives 212; with margin -5 it gives 200.
			return ViRect.bottom(this.getFrame()) + Math.max(0, (getMarginBottom()));
		}
		return ViRect.bottom(this.getFrame());
	}

	public boolean isAutoResizing()
	{
		return mAutoResizing;
	}

	public void setAutoResizing(boolean enabled)
	{
		mAutoResizing = enabled;
	}

	public WarningItem getWarningItem()
	{
		return mWarningItem;
	}

	public void setWarningItem(WarningItem item)
	{
		mWarningItem = item;
	}
}
