/*
 * Draws a textured horizontal bar across the timeline and turns mouse input on it into timeline
 * actions: a left-button drag moves the divider through the scene, a click sets the cross-section
 * marker to the slot under the pointer, and hovering updates the displayed time index. Pixel x
 * maps to a slot through mMarginLeft and mSlotWidth, and setFrame resets mMarginLeft from the
 * scene's handle width. A left press snapshots the marker selection, and mouseUp records that
 * snapshot and the current selection as an undo pair, unless a successful drag has cleared it.
 * mouseUp then applies any pending snap container and clears the drag state, while a right-button
 * press is passed on to the timeline view.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.crosssectionmarker.CrossSectionMarkerHandleView;
import com.belbelio.streamline.editortabs.timeline.undo.UndoItem;
import com.belbelio.streamline.editortabs.timeline.undo.UndoType;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

public class DividerView extends ViView {
	public static final int MARGIN = 5;
	private Image mTexture;
	private static final int TEXTURE_WIDTH = 60, TEXTURE_HEIGHT = 26;
	private ViRect mTextureRect = new ViRect(0, 0, TEXTURE_WIDTH, TEXTURE_HEIGHT);
	private CrossSectionMarkerHandleView mHandle;
	/**
	 * Pixels per slot, and the left offset where slot 0 begins; mMarginLeft keeps its default of
	 * 100 only until setFrame runs with a scene present.
	 */
	private double mSlotWidth = MARGIN;
	private double mMarginLeft = 100;
	private double mClickXOffset = 0;
	TimelineScene mScene;
	private ViMouseEvent mMouseDownEvent;
	private boolean mAutoMargin = true;
	/**
	 * Selection as it was at the left press; while non-null, mouseUp turns it into an undo entry.
	 */
	private CSMSelection mMouseDownSlotSelection = null;
	private UITask mDelay = null;
	ContainerView mHoverContainer = null;
	ContainerView mSnapContainer = null;
	ContainerView mFlashedContainer = null;

	public DividerView(ViView pParentView, ViRect pFrame) {
		super(pParentView);
		// mScene is assigned before init(pFrame), so the setFrame override can read the handle
		// width by the time the frame is applied.
		mScene = (TimelineScene)getScene();
		mHandle = new CrossSectionMarkerHandleView(this, new ViRect(150, 5, 30, 16));
		addSubview(mHandle);
		mTexture = StreamlinePlugin.getImage("TimelineDividerTexture.png");
		registerForMouseEvents();

		init(pFrame);
	}

	public void draw(GC theGC, ViRect pInRect) {
		// Tiles the texture left to right in 60-pixel steps, so the last tile may extend past the
		// right of the bounds.
		for (long i = (long)getBounds().point.x; i < getBounds().size.width + getBounds().point.x; i += TEXTURE_WIDTH) {
			drawImage(theGC, mTexture, mTextureRect, new ViRect(i, 0, 60, 26));
		}

		// draw two short marks in a lighter shade at the beginning and the end of the snap slots
		if (mScene.getSnappedContainer() != null) {
			setBackgroundColor(new ViColor(206, 206, 206), theGC);
			fillRectangle(new ViRect(32, 0, 4, 1), theGC);
			fillRectangle(new ViRect(mScene.getHandleWidth() - 28, 0, 4, 1), theGC);
		}
	}

	public void mouseDown(ViMouseEvent pEvent) {
		if (pEvent.button1()) {
			// The press is kept as the reference point for drag deltas in mouseMove.
			mMouseDownEvent = pEvent;
			mMouseDownSlotSelection = mScene.getCrossSectionMarkerController().getSelection().clone();
		} else if (pEvent.button3()) {
			// The event is translated into the timeline view's coordinates before being forwarded.
			mScene.getTimelineView().mouseDown(mScene.getTimelineView().updateMouseEvent(pEvent));
		}
	}

	public void mouseMove(ViMouseEvent pEvent) {
		// vertical resize cursor near the top and bottom edges, arrow elsewhere
		if (pEvent.localPoint().y <= 5 || pEvent.localPoint().y >= 21) {
			setMouseCursor(7);
		} else {
			setMouseCursor(0);
		}

		if (pEvent.button1() && mMouseDownEvent != null) {
			mScene.getMidView().setAnchorView(null);
			// The divider moves by the vertical distance from the reference point; on success the
			// reference advances to the pointer, so each step passes only the new movement.
			if (mScene.moveDivider(pEvent.devicePoint().y - mMouseDownEvent.devicePoint().y)) {
				mMouseDownEvent.setDevicePoint(pEvent.devicePoint());
				// A drag that moved the divider drops the snapshot, so no marker undo entry is
				// recorded on release.
				mMouseDownSlotSelection = null;

				if (mDelay != null) {
					mDelay.cancel();
					mDelay = null;
				}
			} else {
				// When the scene rejects the move, the reference point's y is recomputed from its
				// local y instead of advancing to the pointer.
				mMouseDownEvent.devicePoint().y = translateY(mMouseDownEvent.localPoint().y);
			}
		} else {
			// Floors rather than rounds: with x 163, margin 100 and width 5, 63 / 5 = 12.6 gives
			// slot 12, times the scale factor in microseconds.
			mScene.updateTimeIndexDisplay((long)(Math.floor((pEvent.localPoint().x - mMarginLeft + mClickXOffset) / mSlotWidth) *
					mScene.getZoomController().getScaleFactorMicroseconds()));
		}
	}

	public void mouseUp(ViMouseEvent pEvent) {
		mClickXOffset = 0;

		if (mMouseDownSlotSelection != null) {
			// The undo pair holds the selection from before the press and the selection now, both
			// cloned so later edits don't alter them.
			mScene.getUndoController().addToUndo(new UndoItem(UndoType.CROSS_SECTION_MARKER, mMouseDownSlotSelection.clone()),
					new UndoItem(UndoType.CROSS_SECTION_MARKER, mScene.getCrossSectionMarkerController().getSelection().clone()));
			mMouseDownSlotSelection = null;
		}

		if (mSnapContainer != null) {
			// The snap target becomes the anchor and the snapped container before layout, and its
			// handle colour is restored after layout.
			mScene.getMidView().setAnchorView(mSnapContainer);
			mScene.setSnappedContainer(mSnapContainer);
			mScene.layoutContainers();
			mSnapContainer.getHandleView().restoreColor();
			mSnapContainer = null;
		}

		if (mFlashedContainer != null) {
			mFlashedContainer.getHandleView().restoreColor();
			mFlashedContainer = null;
		}

		mHoverContainer = null;
		mMouseDownEvent = null;
	}

	public void mouseClick(ViMouseEvent pEvent) {
		int aFactor = mScene.getZoomController().getScaleFactor();
		mClickXOffset = 0;

		// Rounds to the nearest slot. With x 163, margin 100 and width 5, 63 / 5 = 12.6 becomes
		// 13, and the selection starts at 13 times the factor.
		int aSlot = (int)Math.round((pEvent.localPoint().x - mMarginLeft + mClickXOffset) / mSlotWidth);
		// Slots at or beyond the model's slot count are ignored, and no analytics count is
		// recorded for them.
		if (aSlot < mScene.getTimelineModelController().getSlotCount()) {
			mScene.getCrossSectionMarkerController().setCrossSectionRange(new CSMSelection(aSlot * aFactor, 1, aFactor,
					mScene.getZoomController().getScale()), false, true, false, 0);
			AnalyticsCollector.incrementCount("streamline", "timeline_divider_bar_set_csm");
		}
	}

	public void setFrame(ViRect pFrame) {
		super.setFrame(pFrame);
		// The null check covers any call made before the constructor assigns mScene.
		if (mScene != null)
			mMarginLeft = mScene.getHandleWidth();
	}

	public double slotWidth() { return mSlotWidth; }
	public void setSlotWidth(double pX) { mSlotWidth = pX; }
	public double marginLeft() { return mMarginLeft; }
	public void setMarginLeft(double pX) { mMarginLeft = pX; }
	public CrossSectionMarkerHandleView getCrossSectionMarkerHandle() { return mHandle; }
	public boolean getAutoMargin() { return mAutoMargin; }
	public void setAutoMargin(boolean pB) { mAutoMargin = pB; }
}
