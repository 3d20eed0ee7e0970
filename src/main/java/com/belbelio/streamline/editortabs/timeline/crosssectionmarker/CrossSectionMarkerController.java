package com.belbelio.streamline.editortabs.timeline.crosssectionmarker;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericcontrollers.PanningController;

/**
 * Owns the current cross section marker selection. Every proposed selection is clamped here, then
 * stored, counted and, if asked, used to pan the view. A start of -1 means the marker is parked.
 */
public class CrossSectionMarkerController {

	private static final int LEFT = -1;
	private static final int NONE = 0;
	private static final int RIGHT = 1;
	private TimelineScene mScene;
	private CSMSelection mSelection;
	private boolean mSelectionPositioned;

	public CrossSectionMarkerController(TimelineScene scene) {
		mScene = scene;

		// create a 1 slot selection
		mSelection = new CSMSelection(1, mScene.getZoomController().getScale());
	}

	/**
	 * The passed selection is changed in place and then kept as the current one, so callers must
	 * not reuse it. side is LEFT when the left edge is dragged, RIGHT for the right edge and NONE
	 * when the whole marker moves.
	 */
	public void setCrossSectionRange(CSMSelection selection,
			boolean pushViewPort, boolean updateRangeState, boolean autoPan,
			int side) {
		int factor = mScene.getZoomController().getScaleFactor();
		int numSlots = mScene.getDataRange().length();
		int dataLength = mScene.getTimelineModelController().getDataLength();
		// Stays NONE when the driving edge did not move, or is already at 0 or at dataLength.
		int direction = NONE;
		// true when both the start and the end change, false when resizing
		boolean moving = true;
		// Only user-driven calls (autoPan false) restart the pan timer; calls from auto panning
		// keep the time already set.
		PanningController panningController = mScene.getPanningController();

		// set the pan start time
		if (autoPan == false)
			panningController.setPanTime(System.currentTimeMillis());

		// nothing to do if the marker stays parked
		if ((selection.start() == -1) && (mSelection.start() == -1)
				&& (selection.length() <= 1))
			return;

		// if both the start and end indexes changed we are moving the selection
		if (selection.start() != mSelection.start()
				&& selection.end() != mSelection.end()) {
			// Moving needs both indexes to change; if either one is unchanged, this is a resize.
			moving = true;
		} else {
			// if not, we are resizing the selection box
			moving = false;
		}

		// check what direction we are going in
		if (side == NONE) {
			// No direction past the ends: RIGHT needs the old end below dataLength and LEFT needs
			// the old start above 0.
			if (selection.end() > mSelection.end()
					&& mSelection.end() < dataLength)
				direction = RIGHT;
			else if (selection.start() < mSelection.start()
					&& mSelection.start() > 0)
				direction = LEFT;
			else
				direction = NONE;
		} else if (side == LEFT) {
			// For a left edge drag only the start decides the direction.
			if (selection.start() > mSelection.start()
					&& mSelection.start() < dataLength)
				direction = RIGHT;
			else if (selection.start() < mSelection.start()
					&& mSelection.start() > 0)
				direction = LEFT;
			else
				direction = NONE;
		} else if (side == RIGHT) {
			// For a right edge drag only the end decides the direction.
			if (selection.end() > mSelection.end()
					&& mSelection.end() < dataLength)
				direction = RIGHT;
			else if (selection.end() < mSelection.end() && mSelection.end() > 0)
				direction = LEFT;
			else
				direction = NONE;
		}

		// if this is mouse triggered and we have moved more than 5 slots since
		// the cross selection last moved, limit the step to 5 slots
		if (direction == RIGHT && panningController.getPanningDirection() == 1
				&& autoPan == false && panningController.getAutoPan()) {
			// Example: old start 100, factor 2, and the new scaled start more than 5 ahead
			// gives a new start of 110, and the end keeps the new length.
			if (selection.scaledStart(factor) - mSelection.scaledStart(factor) > 5) {
				int length = selection.length();

				// the new selection start will be 5 slots further on
				// if the current selection was 3 slots long, make the new
				// position's length 3 slots long
				selection.setStart(mSelection.start() + 5 * factor);
				selection.setEnd(selection.start() + length);
			}
		}

		else if (direction == LEFT && panningController.getPanningDirection() == -1
				&& autoPan == false && panningController.getAutoPan()) {
			// find out how much we have panned since the last cross selection

			if (mSelection.scaledStart(factor) - selection.scaledStart(factor) > 5) {
				int length = selection.length();

				// the new selection start will be 5 slots further back
				selection.setStart(mSelection.start() - 5 * factor);
				selection.setEnd(selection.start() + length);
			}
		}

		// make sure the new selection start is greater or equal to -1
		selection.setStart(Math.max(-1, selection.start()));

		// keep the new selection start within the data length
		if (selection.start() > dataLength) {
			// Pulls the selection back so it ends at dataLength, e.g. dataLength 1000 and length
			// 10 give start 990.
			int length = selection.length();
			selection.setStart(dataLength - length);
			selection.setEnd(selection.start() + length);
		}

		// resize the new selection if it is out of bounds
		if (selection.start() == -1) {
			// A point marker pushed below 0 stays parked with end -1 too. A range snaps its start
			// to 0 instead.
			if (selection.state() == false) {
				selection.setEnd(-1);
			} else {
				int length = selection.length();
				selection.setStart(0);

				// if we are scrolling make the size of the new selection = to
				// selection size
				// if we are resizing save our last selection size
				if (moving)
					selection.setEnd(selection.start() + length);
				else
					selection.setEnd(mSelection.end());
			}
		} else {
			if (moving) {
				// if the end index is over the data length
				if (selection.end() > dataLength) {
					// A move past the end keeps the previous selection's length, not the new one,
					// and pins the end at dataLength.
					int length = mSelection.length();
					selection.setEnd(dataLength);
					selection.setStart(selection.end() - length);

					// if the start index is over the data length
				} else if (selection.start() > mScene
						.getTimelineModelController().getDataLength()) {
					int length = mSelection.length();
					selection.setStart(mScene.getTimelineModelController()
							.getDataLength()
							- length);
					selection.setEnd(selection.start() + length);
				}
			} else
				// if we are re-sizing the selection
				// if the end is over the data length
				if (selection.end() > dataLength)
					selection.setEnd(dataLength);
		}

		// a selection with a valid end must not start before 0
		if (selection.end() >= 0 && selection.start() == -1)
			selection.setStart(0);

		// save our selection
		mSelection = selection;

		// This must follow the assignment above, because isParked reads mSelection. The state
		// counted is the incoming one, before updateRangeState resets it.
		if (isParked()) {
			AnalyticsCollector.incrementCount("streamline",
					"timeline_csm_park");
		} else if (mSelection.state() == false) {
			AnalyticsCollector.incrementCount("streamline", "timeline_csm_set");
		} else if (mSelection.state() == true) {
			AnalyticsCollector.incrementCount("streamline",
					"timeline_csm_set_range");
		}
		// reset the selection state based on its size
		if (updateRangeState) {
			// Zero length switches range mode off. The handle's state is kept in step so its label
			// changes form.
			if (mSelection.length() < 1) {
				mSelection.setState(false);
				mScene.getDividerView().getCrossSectionMarkerHandle()
						.setState(CrossSectionMarkerHandleView.RANGE_OFF);
			} else {
				mSelection.setState(true);
				mScene.getDividerView().getCrossSectionMarkerHandle()
						.setState(CrossSectionMarkerHandleView.RANGE_ON);
			}
		}

		// push the view port
		if (pushViewPort) {
			// Half the handle's minimum width, in whole slots, e.g. 120 px at 5 px per slot gives
			// 12.
			int endMargin = (int) (mScene.getDividerView()
					.getCrossSectionMarkerHandle().getMinWidth()
					/ mScene.getSlotWidth() / 2);

			// we changed direction
			if (direction != panningController.getPanningDirection()) {
				// A change of direction restarts the pan timing.
				panningController.setPanningDirection(direction);
				panningController.setPanTime(-1);
			}

			panningController.setPanningSide(side);
			// set this to false so we can do the calculations for can we
			// actually pan first
			panningController.setPanDisplay(false);
			mScene.setIsUpdating(false);
			mScene.forceRedraw();

			// if we are scrolling left and
			// the cross selection is back at the start of the data range
			if (direction == LEFT && side <= NONE && mSelection.scaledStart(factor) <= mScene.getDataRange().getStartIndex()) {
				// Scroller values are fractions of the slot count, e.g. scaled start 200 of 1000
				// slots gives 0.2.
				mScene.setHScrollerValue(mSelection.scaledStart(factor)
						/ (double) mScene.getTimelineModelController()
								.getSlotCount());

				// we should be able to pan
				panningController.setPanDisplay(true);
			} else if (direction == LEFT && side == RIGHT && mSelection.scaledEnd(factor) <= mScene.getDataRange().getStartIndex()) {
				mScene.setHScrollerValue(mSelection.scaledEnd(factor)
						/ (double) mScene.getTimelineModelController()
								.getSlotCount());
				panningController.setPanDisplay(true);
			}

			else if (direction == RIGHT && side >= NONE && mSelection.scaledEnd(factor) >= mScene.getDataRange()
					.getEndIndex()
					- endMargin) {
				// Scrolls so the end lands endMargin slots inside the right edge, e.g. (900 - 200
				// + 12) / 1000 = 0.712.
				mScene.setHScrollerValue((mSelection.scaledEnd(factor) - numSlots + endMargin)
						/ (double) mScene.getTimelineModelController()
								.getSlotCount());
				panningController.setPanDisplay(true);
			} else if (direction == RIGHT && side == LEFT && mSelection.scaledStart(factor) >= mScene.getDataRange()
					.getEndIndex()
					- endMargin) {
				mScene.setHScrollerValue((mSelection.scaledStart(factor) - numSlots + endMargin)
						/ (double) mScene.getTimelineModelController()
								.getSlotCount());

				// we should be able to pan
				panningController.setPanDisplay(true);
			}
			// Panning runs only if one of the branches above set a scroll value; otherwise auto
			// panning is switched off.
			if (panningController.getPanDisplay()) {
				AnalyticsCollector.addToCount("streamline",
						"timeline_csm_pan", 1);
				panningController.panDisplay(moving, true, 34);
			} else {
				panningController.setAutoPan(false);
			}
		}
		// The scene is notified on every call that gets past the parked check, whether or not
		// panning happened.
		mScene.crossSectionMarkerUpdated();
	}

	public CSMSelection getSelection() {
		return mSelection;
	}

	// User is adding a selection with a click, then dragging to the right for
	// range selection
	public boolean isSelectionPositioned() {
		return mSelectionPositioned;
	}

	public void setSelectionIsPositioned(boolean value) {
		mSelectionPositioned = value;
	}

	/**
	 * Parked exactly when the start is -1.
	 */
	public boolean isParked() {
		if (mSelection.start() == -1)
			return true;

		return false;
	}

	/**
	 * True when start is not a multiple of factor, e.g. 7 / 2 gives 3.5 - 3 > 0. A negative
	 * start gives a difference of 0 or less, so it returns false. A factor of 0 throws
	 * ArithmeticException.
	 */
	public boolean isStartFractional(int factor) {
		if ((((double) getSelection().start() / factor) - (getSelection()
				.start() / factor)) > 0)
			return true;

		return false;
	}

	/**
	 * Same test as isStartFractional, applied to the end index.
	 */
	public boolean isEndFractional(int factor) {
		if ((((double) getSelection().end() / factor) - (getSelection()
				.end() / factor)) > 0)
			return true;

		return false;
	}

}
