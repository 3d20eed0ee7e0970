package com.belbelio.streamline.editortabs.timeline.calipers;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.undo.UndoItem;
import com.belbelio.streamline.editortabs.timeline.undo.UndoType;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;

/**
 * The draggable caliper bar: left and right handle sprites joined by tiled centre sprites. Drags
 * are forwarded to the CaliperController.
 */
public class CaliperView extends ViView {

	private ViSpriteAtlas mSprites;
	private TimelineScene mScene;
	private boolean mAdjusted = false;

	private int mStart = 0; // Left edge of selection in primitive units (us)
	private int mEnd = 1; // Right edge of selection in primitive units (us)
	private int mDrag = 0; // Which part of the calipers are being dragged
	private double mScrollValue = 0.0; // Saves the area of the bottom scroller
										// that is hidden by the panel
	private double mDisplayLength = 0; // Length of time being shown on the
										// display
	private double mSlotWidth = 5.0; // Pixels per unit (us)
	private ViPoint mMouseDownPoint = null; // Point of intersection in relation
											// to center line when mouse is held
											// down
	private CaliperSelection mFilter = new CaliperSelection();
	private static final ViSize SPRITE_SIZE = new ViSize(11.0, 15.0);
	private static final int DRAG_LEFT_CALIPER = 1;
	private static final int DRAG_RIGHT_CALIPER = 2;
	private static final int DRAG_MIDDLE_CALIPERS = 3;

	public CaliperView(ViView parentView, ViRect frame, int start, int end) {
		super(parentView);

		// mScene is still null here, so these updateFrame calls return without sizing the frame.
		setStart(start);
		setEnd(end);

		mScene = (TimelineScene) getScene();

		// Atlas cells are 11x15. Column 0 is the left handle, 1 the centre and 2 the right handle.
		mSprites = new ViSpriteAtlas(
			StreamlinePlugin.getImage("TimelineCaliper.png"),
			SPRITE_SIZE.intWidth(), 
			SPRITE_SIZE.intHeight(), 
			0);

		registerForMouseEvents();
		init(frame);
	}

	@Override
	public void draw(GC g, ViRect inArea) {

		// Grab the center segment sprite
		ViRect oCenter = mSprites.getSpriteSourceRect(1, 0);
		
		// Get the pixel offset of the left side of the selection
		long left = (long) Math.max(0, translateScreenX(0.0));
		//if the scroll value is greater than 10 pixels we need to offset by one sprite width
		if (mScrollValue * mSlotWidth > 10.0) {
			left -= SPRITE_SIZE.width;
		}
		long right = (long) Math.max(0, translateScreenX(mDisplayLength) + SPRITE_SIZE.width);
		ViRect oDst = new ViRect(left, 0.0, SPRITE_SIZE.width, SPRITE_SIZE.height);
		
		// Loops through setting the slots of the filter
		for (long i = left; i < right; i += SPRITE_SIZE.width) {
			// Calculate the x offset
			oDst.point.x += SPRITE_SIZE.width;
			if( ViRect.right(oDst) > right ){
				// Resize the center segment to fit what is left
				oDst.size.width = Math.max( 0.0, right - oDst.point.x );
				oCenter.size.width = oDst.size.width;
			}
			// Draw center sprite part
			drawImage(g, mSprites.image(), oCenter, oDst);
		} 
		
		// Draw left side
		drawImage(g, mSprites.image(), mSprites.getSpriteSourceRect(0, 0), 
			new ViRect(0.0, 0.0, SPRITE_SIZE.width, SPRITE_SIZE.height)); 

		// Draw right side
		drawImage(g, mSprites.image(), mSprites.getSpriteSourceRect(2, 0), 
			new ViRect( getBounds().size.width - SPRITE_SIZE.width, 0.0, SPRITE_SIZE.width, SPRITE_SIZE.height));
	}

	@Override
	public void mouseDown(final ViMouseEvent mouseEvent) {
		if (mouseEvent.button1()) {
			//dragging left caliper?
			if (ViRect.isPointInRect(mouseEvent.localPoint(), leftCaliperRect())) { 
				mDrag = DRAG_LEFT_CALIPER;
				// This snapshot becomes the "before" state of the undo entry recorded on mouseUp.
				mFilter = mScene.getCaliperController().getCaliperSelection().clone();
			//dragging right caliper?
			} else if (ViRect.isPointInRect(mouseEvent.localPoint(), rightCaliperRect())) { 
				mDrag = DRAG_RIGHT_CALIPER;
				mFilter = mScene.getCaliperController().getCaliperSelection().clone();
			//dragging middle?
			} else if (ViRect.isPointInRect(mouseEvent.localPoint(), middleCaliperRect())) {
				mDrag = DRAG_MIDDLE_CALIPERS;
				mFilter = mScene.getCaliperController().getCaliperSelection().clone();
			}
			mMouseDownPoint = mouseEvent.localPoint();
		
		} else if (mouseEvent.button3()) {
			// Converts the local point to scene x by adding the frame origin and removing the
			// handle width.
			ViPoint caliperLocation = new ViPoint( getFrame().point.x + mouseEvent.localPoint().x - mScene.getHandleWidth(),
			                                            mouseEvent.localPoint().y );
			mScene.showContextMenu( caliperLocation, mouseEvent.devicePoint(), null, false );
		}
	}

	@Override
	public void mouseMove(final ViMouseEvent mouseEvent) {
		if (mouseEvent.button1()) {
			int factor = mScene.getZoomController().getDensestScale() / mScene.getZoomController().getScale();
			// Pixels to slots to finest units. For example, 100 + 50 - 20 = 130px, /5 gives 26
			// slots, ×100 gives 2600.
			long localPosition = (long) ( getFrame().point.x + mouseEvent.localPoint().x - mScene.getHandleWidth() );
			localPosition = (long)(localPosition / mSlotWidth);
			localPosition *= factor;
			switch (mDrag) {
				case DRAG_LEFT_CALIPER:
					// Keeps the left caliper from jumping past the right
					if (localPosition > mScene.getCaliperController().getSelectionOffsetRight()) {
						// Snaps the right edge down to a slot boundary: 2650 becomes 2600 at 100
						// units per slot.
						localPosition = (long)(Math.floor(mScene.getCaliperController().getCaliperSelection().right() / mScene.getZoomController().getScaleFactor())
								* mScene.getZoomController().getScaleFactor());
					}
					mScene.getCaliperController().setSelectionOffsetLeft((int) localPosition, false, true);
					mAdjusted = true;
					break;
				case DRAG_RIGHT_CALIPER:
					// Keeps the right caliper from jumping past the left
					if (localPosition < mScene.getCaliperController().getSelectionOffsetLeft()) {
						localPosition = (long) Math.max(0, mScene.getCaliperController().getSelectionOffsetLeft()
								+ 1 * mScene.getZoomController().getScaleFactor());
					}
					mScene.getCaliperController().setSelectionOffsetRight((int) localPosition, false, true);
					mAdjusted = true;
					break;
				case DRAG_MIDDLE_CALIPERS:
					//Adjust for the starting point of drag
					int amount = (int)Math.round((mouseEvent.localPoint().x - mMouseDownPoint.x) / mSlotWidth) * factor;
					mScene.getCaliperController().moveSelectionOffset(amount, true, false);
					mAdjusted = true;
					break;
			}
		} else if (ViRect.isPointInRect(mouseEvent.localPoint(), leftCaliperRect())) {
			setMouseCursor(9);
		} else if (ViRect.isPointInRect(mouseEvent.localPoint(), rightCaliperRect())) {
			setMouseCursor(9);
		} else if (ViRect.isPointInRect(mouseEvent.localPoint(), middleCaliperRect())) {
			setMouseCursor(ToolkitPlugin.getOpenHandCursor());
		}
	}

	@Override
	public void mouseUp(final ViMouseEvent mouseEvent) {
		// The analytics count is added at most once per gesture, and only if a drag changed
		// something.
		if (mAdjusted) {
			AnalyticsCollector.addToCount("streamline", "timeline_calipers_adjust", 1L);
			mAdjusted = false;
		}
		mScene.getPanningController().cancelPanning();

		// Records the mouseDown snapshot and the selection as it now stands as one undo step.
		if (mDrag != 0) {
			mScene.getUndoController().addToUndo(
					new UndoItem(UndoType.CALIPERS, mFilter.clone()),
					new UndoItem(UndoType.CALIPERS, mScene.getCaliperController().getCaliperSelection().clone())
			);
		}
		mScene.updateScrollPosition();
		mMouseDownPoint = null;
		mDrag = 0;
		mScene.isCommunityEditionMode(true);
	}

	//Where the left caliper is on the screen
	private ViRect leftCaliperRect() {
		return new ViRect(0.0, 0.0, SPRITE_SIZE.width, SPRITE_SIZE.height);
	}

	//Where the right caliper is on the screen
	private ViRect rightCaliperRect() {
		return new ViRect(
				ViRect.right(getBounds()) - SPRITE_SIZE.width, 
				0.0, SPRITE_SIZE.width, SPRITE_SIZE.height);
	}

	private ViRect middleCaliperRect() {
		return new ViRect(
				SPRITE_SIZE.width, 0.0, 
				getBounds().size.width - (SPRITE_SIZE.width * 2.0), SPRITE_SIZE.height);
	}

	public void updateFrame() {

		if (mScene != null) {
			int factor = mScene.getZoomController().getScaleFactor();
			
			//Set the frame size to the selection 
			double left = (Math.round((double) getStart() / (double) factor) * mSlotWidth) + 
				mScene.getHandleWidth();
			double right =  (Math.ceil((double)(getStart() + getLength()) / (double)factor) * mSlotWidth) +
				mScene.getHandleWidth();
			
			// For scalability, the caliper width must include the left offset + the right offset 
			// in order to be symmetrical on each side of an entry or sample border.
			
			//The getLength() function returns the right - left values and is 1 scaleFactor less than the actual data
			//i.e. a length of 1020 -1000 = scaleFactor. For a caliper selection over 1 sample we would use
			//start = 1000, right = 1000, length = 0
			//The lines below round the width up to whole slots and add a slot
			//if length is 0 (happens on the far right in jumbo view)
			if( ((right -left) % mSlotWidth) != 0.0 ){
				right += (mSlotWidth - (right -left) % mSlotWidth);
			
			} else if ( right == left ){
				right = left + mSlotWidth;	
			}	

			//Adds the offset needed to account for the width of the caliper sprite 
			double width = right - left + SPRITE_SIZE.width;
			
			//Center the caliper sprites on the selection edges
			setFrame(new ViRect(left - SPRITE_SIZE.width / 2.0, getFrame().point.y, width, SPRITE_SIZE.height));
			setNeedsRedraw(true);
			mScene.redraw();
		}
	}

	/**
	 * Gets the left edge of the selection in N slot offsets
	 * 
	 * @return Left edge of the selection in N slot offsets
	 */
	public int getStart() { 
		return mStart;
	}

	public void setStart(int value) {
		mStart = value;
		updateFrame();
	}
	
	public int getEnd() {
		int factor  = mScene.getZoomController().getScaleFactor();
		//if the selection reaches the last slot, round the end up to a whole slot
		if ((mEnd / factor) + 1 >= mScene.getTimelineModelController().getSlotCount() && 
				mEnd % factor != 0) {	
			return mEnd + factor - mEnd % factor;
		}
		return mEnd;
	}

	public void setEnd(int value) {
		mEnd = value;
		updateFrame();
	}

	public int getLength() {
		return (getEnd() - getStart()); // Calculates length of viewable area
										// for the data
	}

	public void updateScrollPosition() {
		mScrollValue = mScene.getDataRange().getStartPixel();
	}

	public void setDisplayLength(double value) {
		mDisplayLength = value;
	}

	@Override
	public void setFrame(ViRect frame) {
		super.setFrame(frame);
		setBounds( frame.clone(true, true, false, false) );
	}
}
