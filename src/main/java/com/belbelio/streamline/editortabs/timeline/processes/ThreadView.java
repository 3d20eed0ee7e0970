/*
 * Base view for one thread row in the timeline, holding row flags and the pixel rectangle of the
 * cross-section marker (CSM) selection. updateCSM converts the marker controller's selection into
 * that rectangle within this view's bounds, and setFrame and setBounds rerun it so the rectangle
 * follows size and origin changes. A left click sets a zero-length marker selection, a press
 * inside a one-slot marker starts a drag, a right click opens the context menu, and release
 * records the before and after selections as one undo step. Subclasses supply isAnnotation and
 * update.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.undo.UndoItem;
import com.belbelio.streamline.editortabs.timeline.undo.UndoType;
import com.belbelio.streamline.model.process.ThreadHierarchy;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

public abstract class ThreadView extends ViView
{
	protected static final ViColor BACKGROUND_COLOR        = new ViColor(1.0,1.0,1.0);
	protected static final ViColor BACKGROUND_COLOR_THREAD = new ViColor(240,240,240);
	protected static final ViColor BACKGROUND_COLOR_XRAY   = new ViColor(.05,.055,.21);

	protected static final ViColor DIVIDE_COLOR = new ViColor(0.878,0.878,0.878);

	protected TimelineScene mScene;
	protected ProcessContainerView mContainer;

	protected boolean mHidden = false;
	protected boolean mFiltered               = false;
	protected boolean mDrawBackground         = true;
	protected boolean mAggregatePlaceholder   = false;
	protected boolean mUpdateAggregatePlaceholderState = false;
	protected boolean mDrawLeftCap;
	protected boolean mDrawRightCap;
	protected boolean mRemove                 = false;
	
	protected boolean mCloaked = false;

	/**
	 * (-1, -1) means no press outside the marker is in progress; mouseUp resets it.
	 */
	protected ViPoint mMousePoint          = new ViPoint(-1, -1);
	/**
	 * Selection snapshot taken at a left press; while it is non-null, mouseUp records an undo pair
	 * and then clears it.
	 */
	protected CSMSelection mMouseDownSelection = null;
	protected boolean mDraggingSelection   = false;
	
	/* Unique thread index */
	private int mThreadIndex               = -1;
	
	/* Unique thread ID */
	private int mThreadId                  = -1;

	/* The Thread this ThreadView represents */
	protected ThreadHierarchy mThreadHierarchy = null;

	protected ViRect mSelectionRect        = new ViRect();
	/**
	 * Both fuzzy edges stay -1 until updateCSM sees a fractional start or end at the current zoom.
	 */
	protected double mSelectionFuzzyLeft   = -1;
	protected double mSelectionFuzzyRight  = -1;

	/**
	 * mouseClick ignores clicks while this is true; mouseUp resets it.
	 */
	protected boolean mPannedTimeline = false;
	
	public ThreadView(ViView parentView,
	                  ViRect frame,
	                  ProcessContainerView container,
	                  TimelineScene scene,
	                  ThreadHierarchy threadHierarchy)
	{
		super(parentView);

		mScene = scene;
		mThreadHierarchy = threadHierarchy;
		setContainer(container);
		init(frame);
		
		registerForMouseEvents();
	}

	/*
	 * Translate an offset in samples into a pixel value, rounded up to a whole slot
	 */
	protected double calculateSelectionOffset(int offset)
	{
		double output = 0;
		
		// Offset in samples, divided by the zoom factor, gives slots, then times slot width gives
		// pixels, rounded up to a slot boundary. Example: offset 5, factor 2, slot width 4 gives
		// 2.5 × 4 = 10, and 10 % 4 = 2 adds 2, giving 12 pixels, which is three slots.
		output = (double)offset / mScene.getZoomController().getScaleFactor();
		output *= mScene.getSlotWidth();
		
		if ( (output % mScene.getSlotWidth()) != 0 )
			output += mScene.getSlotWidth() - (output % mScene.getSlotWidth());

		return output;
	}

	/*
	 * Return a CSM slot index for coordinate x
	 */
	protected int slotIndexAtCoordinate(double x)
	{
		// Moves x into view space with a 1-pixel shift, adding back the origin's remainder modulo
		// slot width. Example: slot width 4, origin 10, x 15 gives 14 − 10 + 2 = 6, which is slot
		// 1.
		return slotAtCoord((x - 1) - getBounds().point.x + (getBounds().point.x % mScene.getSlotWidth()));
	}
	
	public void updateCSM()
	{
		int factor = mScene.getZoomController().getScaleFactor();
		CSMSelection selection = mScene.getCrossSectionMarkerController().getSelection();

		boolean fuzzyLeft = mScene.getCrossSectionMarkerController().isStartFractional(factor);
		boolean fuzzyRight = mScene.getCrossSectionMarkerController().isEndFractional(factor);

		// Example: scaled start 3, scaled length 2, slot width 4 gives x = 12, w = 8 and x2 = 16,
		// the left edge of the last slot; a zero length still gets one slot of width.
		double x = selection.scaledStart(factor) * mScene.getSlotWidth();
		double w = Math.max(1, selection.scaledLength(factor)) * mScene.getSlotWidth();

		double x2 = x + w - (mScene.getSlotWidth());

		if ( fuzzyLeft ) {
			mSelectionFuzzyLeft = selection.scaledStart(factor) * mScene.getSlotWidth();
			/* Move the start past the partially covered first slot */
			if ( (mSelectionFuzzyLeft + mScene.getSlotWidth()) > x ) {
				x += mScene.getSlotWidth();
				w = Math.max(w - mScene.getSlotWidth(), 0);
			}
		}

		if ( fuzzyRight ) {
			// A partly covered last slot is dropped from the width and its left edge kept as the
			// fuzzy right position; otherwise the width shrinks by one pixel.
			w = Math.max(w - mScene.getSlotWidth(), 0);
			
			mSelectionFuzzyRight = x2;
		} 
		else
		{
			w -= 1;
		}
		
		// A selection starting left of the visible origin, or at 0, is clipped to begin at the
		// origin, with the hidden part taken off the width and the width capped at the view's
		// width. Example: x = 5, origin 12, w = 20 gives diff −7 and w = 13.
		if ( x < getBounds().point.x || x == 0 ) {
			double diff = x - getBounds().point.x;
			
			x = getBounds().point.x;
			w = Math.min(w - diff * -1, getBounds().size.width);
		}

		mSelectionRect = new ViRect(x, 0, w, getBounds().size.height);
		setNeedsRedraw(true);
	}

	public boolean isPointInCSM(ViPoint point)
	{
		int factor = mScene.getZoomController().getScaleFactor();
		// Only a selection no longer than the zoom factor in unscaled units, which is one slot at
		// this zoom, can be grabbed.
		if ( mScene.getCrossSectionMarkerController().getSelection().length() <= factor && ( ViRect.isPointInRect(point, mSelectionRect) ) )
		{
			return true;
		}

		return false;
	}
	
	@Override
	public void setFrame(ViRect frame)
	{
		super.setFrame(frame);

		// The bounds keep their origin and take only the frame's new size, so resizing does not
		// reset the scroll offset.
		ViRect bounds = getBounds().clone();
		bounds.size.width = frame.size.width;
		bounds.size.height = frame.size.height;
		setBounds(bounds);
	}

	@Override
	public void setBounds(ViRect bounds)
	{
		super.setBounds(bounds);
		updateCSM();
	}

	public int slotAtCoord(double x)
	{
		// Rounds x up before dividing, then truncates: x 7.2 with slot width 4 gives 8 / 4 = 2.
		return (int)((Math.ceil(x) / mScene.getSlotWidth()));
	}
	
	@Override
	public void mouseClick(ViMouseEvent event)
	{
		if ( event.button1() && !mPannedTimeline ) {
			int factor = mScene.getZoomController().getScaleFactor();
			// Sets a zero-length selection at the clicked slot, in unscaled units: slot times
			// factor. Clicks past the last slot, or ending a pan, are ignored.
			double x = Math.floor(Math.ceil(event.localPoint().x) / mScene.getSlotWidth());
			if ( x < mScene.getTimelineModelController().getSlotCount() )
			{
				mScene.getCrossSectionMarkerController().setCrossSectionRange(new CSMSelection((int)x * factor, (int)x * factor, factor, mScene.getZoomController().getScale()), false, true, false, 0);
			}
		}
	}
	
	@Override
	public void mouseDown(ViMouseEvent event)
	{
		if ( event.button1() )
		{
			// A press inside the grabbable marker starts a drag; any other left press records
			// where it happened.
			if ( isPointInCSM(event.localPoint()) )
			{
				mDraggingSelection = true;
			}
			else
			{
				mMousePoint = event.devicePoint();
			}

			// The snapshot is taken for every left press, so mouseUp records an undo pair even
			// when the selection did not change.
			mMouseDownSelection = mScene.getCrossSectionMarkerController().getSelection().clone();
		}
		else if ( event.button3() )
		{
			mScene.showContextMenu(event.localPoint(), event.devicePoint(), null, false);
		}
	}

	@Override
	public void mouseUp(ViMouseEvent event)
	{
		mMousePoint.x = -1;
		mMousePoint.y = -1;
		
		if ( mDraggingSelection )
		{
			// Ending a marker drag also cancels any panning started during it.
			mScene.getPanningController().cancelPanning();
			mDraggingSelection = false;
		}
		
		// The cursor is chosen by whether the release point is over the marker.
		if ( isPointInCSM(event.localPoint()) )
		{
			setMouseCursor(9);
		}
		else
		{
			setMouseCursor(0);
		}
		
		if ( mMouseDownSelection != null )
		{
			mScene.getUndoController().addToUndo(new UndoItem(UndoType.CROSS_SECTION_MARKER, mMouseDownSelection.clone()), new UndoItem(UndoType.CROSS_SECTION_MARKER, mScene.getCrossSectionMarkerController().getSelection().clone()));
			mMouseDownSelection = null;
		}
		
		mPannedTimeline = false;
	}
	
	public ProcessContainerView getContainer()
	{
		return mContainer;
	}
	
	public void setContainer(ProcessContainerView container)
	{
		mContainer = container;
	}
	
	public boolean drawBackground()
	{
		return mDrawBackground;
	}
	
	public void setDrawBackground(boolean value)
	{
		mDrawBackground = value;
		setNeedsRedraw(true);
	}
	
	public boolean isHidden()
	{
		return mHidden;
	}
	
	public void setHidden(boolean value)
	{
		mHidden = value;
	}
	
	public boolean isCloaked()
	{
		return mCloaked;
	}
	
	public void setCloaked(boolean value)
	{
		mCloaked = value;
	}
	
	public boolean isFiltered()
	{
		return mFiltered;
	}
	
	public void setFiltered(boolean value)
	{
		mFiltered = value;
	}
	
	public boolean drawAggregatePlaceholder()
	{
		return mAggregatePlaceholder;
	}
	
	public void setDrawAggregatePlaceholder(boolean value)
	{
		mAggregatePlaceholder = value;
		setNeedsRedraw(true);
	}
	
	public boolean updateAggregatePlaceholderState()
	{
		return mUpdateAggregatePlaceholderState;
	}
	
	public void setUpdateAggregatePlaceholderState(boolean value)
	{
		mUpdateAggregatePlaceholderState = value;
	}
	
	public int getThreadIndex()
	{
		return mThreadIndex;
	}
	
	public void setThreadIndex(int value)
	{
		mThreadIndex = value;
	}

	public int getThreadId()
	{
		return mThreadId;
	}

	public void setThreadId(int threadId)
	{
		mThreadId = threadId;
	}

	public ThreadHierarchy getThreadHierarchy()
	{
		return mThreadHierarchy;
	}
	
	public boolean remove()
	{
		return mRemove;
	}
	
	public void setRemove(boolean value)
	{
		mRemove = value;
	}
	
	public abstract boolean isAnnotation();
	public abstract void update();
}
