/*
 * Holds the timeline's caliper selection, a left/right range whose full span is slot count times
 * the scale factor. The edge setters and moveSelectionOffset clamp the range, write it into the
 * timeline caliper and the analysis filter range, redraw the views, and may pan the display
 * through PanningController. mBaseFilter copies the edges as last set so that
 * updateForCurrentScale can snap them to a new scale factor. resetCalipers registers the range
 * before and after as one undo pair.
 */
package com.belbelio.streamline.editortabs.timeline.calipers;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericcontrollers.PanningController;
import com.belbelio.streamline.editortabs.timeline.undo.UndoItem;
import com.belbelio.streamline.editortabs.timeline.undo.UndoType;

public class CaliperController {

	private TimelineScene mScene;
	private CaliperSelection mSelection; 
	/**
	 * Mirror of the edges as last set by the setters, moves or setCaliperSelection;
	 * updateForCurrentScale rebuilds mSelection from it.
	 */
	private CaliperSelection mBaseFilter; 
	/**
	 * -1, 0 or 1: the direction the calipers are panning the display, with 0 meaning none; a
	 * manual move only proceeds when its direction differs from this value.
	 */
	private int mCurrentPanningDirection;
	
	public CaliperController(TimelineScene scene) {
		mSelection = new CaliperSelection();
		mBaseFilter = new CaliperSelection();
		mCurrentPanningDirection = 0;
		mScene = scene;
	}
	
	/**
	 * Reset the calipers to the default (full range)
	 */
	public void resetCalipers() {
		// With densest scale 1000 and scale 250 this gives 4, so 50 slots put the right edge at
		// 200.
		int scaleFactor = mScene.getZoomController().getDensestScale() / mScene.getZoomController().getScale();
		// The setters change mSelection in place, so the old range has to be copied here for the
		// undo entry.
		CaliperSelection oldFilter = mSelection.clone();
		
		// Reset Scene panning
		mCurrentPanningDirection = 0;
		
		// Reset caliper selection to default (full range)
		setSelectionOffsetLeft(0, false, false);
		// setSelectionOffsetRight still clamps this value to the data length and to at least left
		// plus the scale factor; panning is off for both calls.
		setSelectionOffsetRight(mScene.getTimelineModelController().getSlotCount() * scaleFactor, true, false);
		
		mScene.getUndoController().addToUndo(
				new UndoItem(UndoType.CALIPERS, oldFilter.clone()),
				new UndoItem(UndoType.CALIPERS, mSelection.clone())
		);
	}

	public int getSelectionOffsetLeft() {
		return mSelection.left();
	}
	
	public void setSelectionOffsetLeft(int value, boolean overrideBasicMode, boolean panningEnabled) {
		// Community Edition limitation
		if (mScene.isCommunityEditionMode(false) && !overrideBasicMode) return;
		
		// Limit selection boundaries
		value = Math.min(mSelection.right() - mScene.getZoomController().getScaleFactor(), value);
		// max runs last, so when right minus the factor is negative, left becomes 0 rather than
		// the negative bound.
		value = Math.max(0, value);

		// Set left selection offset
		int direction = 0;
		// Direction compares against the old left, so it must be computed before setLeft.
		if (value < mSelection.left())
			direction = -1;
		else if (value > mSelection.left())
			direction = 1;

		// Reset the current panning direction if the caliper is in the visible
		// area
		if (value > leftScreenIndex() && value < rightScreenIndex()) {
			// The inequalities are strict, so an edge that sits exactly on a screen index keeps
			// the current panning.
			mScene.getPanningController().cancelPanning();
			mCurrentPanningDirection = 0;
		}

		mSelection.setLeft(value);
		mBaseFilter.setLeft(mSelection.left());
		mScene.getTimelineView().getCaliper().setStart(value);

		// Refresh the bottom view
		mScene.getTimelineView().setNeedsRedraw(true);
		// length() counts both ends, so this passes right minus left plus one.
		mScene.getTimelineModelController().getAnalysis()
				.setFilterRange(mSelection.left(), mSelection.length(), mScene.getZoomController().getDensestScale() / 1000);
		mScene.getMidView().setNeedsRedraw(true);
		mScene.getBottomView().setNeedsRedraw(true);
		mScene.redraw();

		// If we have hit the edge of the screen we start panning in the
		// direction of the movement
		if (panningEnabled
				&& ((direction == -1 && value <= leftScreenIndex()) || (direction == 1 && value >= rightScreenIndex()))) {
			// Side -1 tells panWithCalipers to test the left edge against the screen.
			panWithCalipers(direction, false, -1);
		}
	}

	public int getSelectionOffsetRight() {
		return mSelection.right();
	}

	public void setSelectionOffsetRight(int value, boolean overrideBasicMode, boolean panningEnabled) {
		// Community Edition limitation
		if (mScene.isCommunityEditionMode(false) && !overrideBasicMode) return;
		
		// Limit selection boundaries 
		value = Math.min(mScene.getTimelineModelController().getDataLength(), value);
		// max runs last, so left plus the factor wins even past the data length; with left 100,
		// factor 4 and value 90 the result is 104.
		value = Math.max(mSelection.left() + mScene.getZoomController().getScaleFactor(), value);

		// Set right selection offset
		int direction = 0;
		if (value < mSelection.right())
			direction = -1;
		else if (value > mSelection.right())
			direction = 1;

		// Reset the current panning direction if the caliper is in the visible
		// area
		if (value > leftScreenIndex() && value < rightScreenIndex()) {
			mScene.getPanningController().cancelPanning();
			mCurrentPanningDirection = 0;
		}

		mSelection.setRight(value);
		mBaseFilter.setRight(mSelection.right()); 
		mScene.getTimelineView().getCaliper().setEnd(value);

		// Refresh the bottom view
		mScene.getTimelineView().setNeedsRedraw(true);
		mScene.getTimelineModelController().getAnalysis()
				.setFilterRange(mSelection.left(), mSelection.length(), mScene.getZoomController().getDensestScale() / 1000);
		mScene.getMidView().setNeedsRedraw(true);
		mScene.getBottomView().setNeedsRedraw(true);
		mScene.redraw();

		// If we have hit the edge of the screen we start panning in the
		// direction of the movement
		if (panningEnabled
				&& ((direction == -1 && value <= leftScreenIndex()) || (direction == 1 && value >= rightScreenIndex()))) {
			// Side 1 makes panWithCalipers test the right edge.
			panWithCalipers(direction, false, 1);
		}

	}

	public int getSelectionLength() {
		// One less than CaliperSelection.length(), which counts both ends.
		return (getSelectionOffsetRight() - getSelectionOffsetLeft());
	}

	/**
	 * Shifts both edges by amount while keeping the width; autoCaller skips the check against
	 * mCurrentPanningDirection.
	 */
	public void moveSelectionOffset(int amount, boolean autoPan, boolean autoCaller) {
		// Community Edition limitation
		if (mScene.isCommunityEditionMode(false)) return;
			
		// Get current panning state and caliper selection
		int direction = 0;
		int offsetLength = getSelectionLength();	
		int factor = mScene.getZoomController().getScaleFactor(); 
		
		boolean autoPanning = false;
		PanningController panningController = mScene.getPanningController();

		// Calculate movement direction
		if (amount < 0)
			direction = -1;
		else if (amount > 0)
			direction = 1;

		// Check if auto panning is already set
		if (!autoPan && (direction == panningController.getPanningDirection()) && panningController.getAutoPan()) 
			autoPanning = true;
		
		// The move proceeds only if there is no auto-pan already running this way, the selection
		// is narrower than the data, the new left stays before the data end, and, unless
		// autoCaller is set, the direction differs from the current panning.
		if (!autoPanning && 
			(offsetLength < mScene.getTimelineModelController().getDataLength()) && 
			((mSelection.left() + amount) < mScene.getTimelineModelController().getDataLength()) && 
			(((direction != mCurrentPanningDirection) && 
			   (!autoCaller)) || autoCaller)) {
			
			// Verify selection doesn't go outside bounds at either end			 
			mSelection.setLeft(Math.max(0, mSelection.left() + amount));

			// Keeps the right edge at slot count times factor; with 50 slots, factor 4 and length
			// 40, moving left to 170 gives 210, so left becomes 160 and right 200.
			if ((mSelection.left() + offsetLength) >= (mScene.getTimelineModelController().getSlotCount() * factor)) {
				mSelection.setLeft((mScene.getTimelineModelController().getSlotCount() * factor) - offsetLength);
			}
			
			mSelection.setRight(mSelection.left() + offsetLength);
			// This is a copy, so later edits to mSelection leave the base untouched.
			mBaseFilter = mSelection.clone(); 
			
			mScene.getTimelineView().getCaliper().setStart(mSelection.left());
			mScene.getTimelineView().getCaliper().setEnd(mSelection.right());

			mScene.getTimelineModelController().getAnalysis()
					.setFilterRange(mSelection.left(), mSelection.length(), mScene.getZoomController().getDensestScale() / 1000);

			mScene.getTimelineView().setNeedsRedraw(true);
			mScene.getMidView().setNeedsRedraw(true);
			mScene.getBottomView().setNeedsRedraw(true);
			mScene.redraw();

			// Side 0 lets panWithCalipers test either edge.
			panWithCalipers(direction, true, 0);
		}
	}

	/**
	 * Chooses which edge, right for side 1 and left for side -1, has crossed the screen edge in
	 * the panning direction, then sets the scroller to that edge as a fraction of the slot count.
	 * When panning right, the viewport ratio is subtracted so the edge lands at the viewport's
	 * right: right 160, factor 4 and 50 slots give 0.8, and a ratio of 0.2 gives 0.6.
	 */
	private void panWithCalipers(int direction, boolean moving, int side) {
		if (direction == 0)
			return;

		// Setup Panning
		int factor = mScene.getZoomController().getScaleFactor();
		PanningController panningController = mScene.getPanningController();
		panningController.setPanTime(System.currentTimeMillis());
		// A change of direction resets the pan time to -1 instead of keeping the current time.
		if (panningController.getPanningDirection() != direction) {
			panningController.setPanningDirection(direction);
			panningController.setPanTime(-1);
		}
		panningController.setPanningSide(side);

		if ((panningController.getPanningDirection() == 1) && (side >= 0) 
				&& (mSelection.right() >= rightScreenIndex())) {
			mCurrentPanningDirection = 1;
			mScene.setHScrollerValue(((double) mSelection.right() / factor) /
					mScene.getTimelineModelController().getSlotCount() - 
					mScene.getDataRange().getViewPortRatio());
			panningController.setPanDisplay(true);

		} else if ((panningController.getPanningDirection() == -1) && (side == 1) 
				&& (mSelection.right() <= leftScreenIndex())) {
			mCurrentPanningDirection = -1;
			mScene.setHScrollerValue(((double) mSelection.right() / factor) /
					mScene.getTimelineModelController().getSlotCount()); 
			panningController.setPanDisplay(true);

		} else if ((panningController.getPanningDirection() == -1) && (side <= 0) 
				&& (mSelection.left() <= leftScreenIndex())) {
			mCurrentPanningDirection = -1;
			mScene.setHScrollerValue(((double) mSelection.left() / factor) /
					mScene.getTimelineModelController().getSlotCount()); 
			panningController.setPanDisplay(true);

		} else if ((panningController.getPanningDirection() == 1) && (side == -1) 
				&& mSelection.left() >= rightScreenIndex()) {
			mCurrentPanningDirection = 1;
			mScene.setHScrollerValue(((double) mSelection.left() / factor) /
					mScene.getTimelineModelController().getSlotCount() -
					mScene.getDataRange().getViewPortRatio());
			panningController.setPanDisplay(true);

		} else {
			// No edge is past the screen, so panning stops.
			mCurrentPanningDirection = 0;
			panningController.setPanDisplay(false);
		}

		// Display panning runs with a 34 ms interval; otherwise auto-pan is switched off.
		if (panningController.getPanDisplay())
			panningController.panDisplay(moving, false, 34L);
		else 
			panningController.setAutoPan(false);
	}

	private long rightScreenIndex() {
		int factor = mScene.getZoomController().getScaleFactor();
		// The right margin is converted to slots and scaled, so the edge index sits before the
		// margin.
		return (long) ((mScene.getDataRange().getEndIndex() * factor) -
				(((mScene.getDataRange().rightMarginPx()) / mScene.getSlotWidth()) * factor));
	}

	private long leftScreenIndex() {
		return ((mScene.getDataRange().getStartIndex() ) * mScene.getZoomController().getScaleFactor());
	}
	
	public CaliperSelection getCaliperSelection() {
		return mSelection;
	}
	
	/**
	 * Stores the given object itself as the selection and clones it only for the base; the views
	 * and the analysis are not refreshed here.
	 */
	public void setCaliperSelection(CaliperSelection filter) {
		mSelection = filter;
		mBaseFilter = filter.clone();
	}

	public int getCurrentPanningDirection() {
		return mCurrentPanningDirection;
	}

	public void setCurrentPanningDirection(int value) {
		mCurrentPanningDirection = value;
	}

	public void updateForCurrentScale() {
		int factor = mScene.getZoomController().getScaleFactor();
		// Floors left and ceils right to multiples of the factor: base 5 to 13 with factor 4 gives
		// 4 to 16.
		int leftBase = ((mBaseFilter.left() / factor) * factor);
		int rightBase = (int)Math.ceil(mBaseFilter.right() / (double)factor) * factor;
		
		// Keeps at least one factor of width; base 8 to 8 gives 8 to 12.
		rightBase = Math.max(rightBase, leftBase + factor);

		// A new object, so a reference taken earlier from getCaliperSelection no longer follows
		// the selection.
		mSelection = new CaliperSelection(leftBase, rightBase);
		mScene.getTimelineModelController().getAnalysis().setFilterRange(
				mSelection.left(), 
				mSelection.length(), mScene.getZoomController().getDensestScale() / 1000
		);
	}
	
}
