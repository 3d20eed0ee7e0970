/*
 * Keeps the timeline scene's zoom scale, limited to the scales the timeline model reports, and
 * remembers the scale it replaced. setScale checks the requested value against that list, and only
 * a real change runs updateAll. updateAll rebuilds the model, containers, samples, data range and
 * scroll state in a fixed order, then recentres the view and snaps the cross-section selection to
 * the new scale. The step methods wrap around the list, while getNextScaleUp and getNextScaleDown
 * stop at its ends. The scale factors are derived from the densest scale the model reports.
 */
package com.belbelio.streamline.editortabs.timeline.genericcontrollers;

import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;

public class ZoomController
{
	private int mScale = 1;
	/**
	 * Used as the divisor when a parked marker's anchor index is rescaled in updateAll; it is only
	 * ever assigned from mScale.
	 */
	private int mPreviousScale = 1;

	TimelineScene mScene;

	public ZoomController(TimelineScene scene)
	{
		mScene = scene;
	}

	public int getScale()
	{
		return mScale;
	}

	/**
	 * A scale that is not in the list becomes the first listed scale. Setting the current scale
	 * again does nothing, so no update or redraw happens.
	 */
	public void setScale(int scale)
	{
		scale = validateScale(scale);

		if (mScale != scale)
		{
			mPreviousScale = mScale;
			mScale = scale;

			updateAll();
		}
	}

	public int[] getScales()
	{
		return mScene.getTimelineModelController().getScales();
	}

	public void updateAll()
	{
		// The anchor is worked out before updateTimelineModel runs, because the data range it
		// reads changes afterwards.
		int midIndex = 0;

		// with a parked marker, zooming is anchored on the middle of the visible range
		if (mScene.getCrossSectionMarkerController().isParked())
		{
			// If the model has more slots than the visible span, the middle of the visible range
			// is used; otherwise the middle of all slots is used.
			if (mScene.getTimelineModelController().getSlotCount() > ((mScene.getDataRange().getEndIndex() - mScene.getDataRange().getStartIndex())))
				midIndex = mScene.getDataRange().midIndex();
			else
				midIndex = mScene.getTimelineModelController().getSlotCount() / 2;
		}

		mScene.getTimelineModelController().updateTimelineModel();
		mScene.getContainerCollectionController().update();

		mScene.getDividerView().getCrossSectionMarkerHandle().update();

		mScene.updateSamples();
		mScene.getDataRange().updateScale();

		mScene.updateScrollBar();

		if (mScene.getCrossSectionMarkerController().isParked())
		{
			// The anchor is rescaled by the ratio of the new scale to the old one, and the cast
			// truncates the result. For example, index 100 going from scale 10 to scale 20 gives
			// 200.
			mScene.centerOnIndex((int) (midIndex * ((double) mScale / (double) mPreviousScale)));
		}
		else
		{
			mScene.centerOnCrossSectionMarker();
		}

		mScene.getDataRange().updateStartAndEndValues();

		mScene.updateScrollPosition();

		mScene.getTimelineView().getCaliper().updateFrame();

		mScene.getTimelineView().setBookmarks(mScene.getBookmarkController().getBookmarks());
		mScene.getTimelineView().setNeedsRedraw(true);

		mScene.updateZoomToolbarStates();

		mScene.removeBookmarkAnnotationViews();

		// The selection is only re-snapped and reapplied when its state() is false.
		if (!mScene.getCrossSectionMarkerController().getSelection().state())
		{
			// must ensure that selection always remains on a sample boundary of the current scale
			CSMSelection csmRange = mScene.getCrossSectionMarkerController().getSelection().clone();
			// Snap the start down to a multiple of the scale factor, but never below 0. With
			// factor 4, start 10 becomes 8 and end becomes 8 too. A start of -1 is left as it
			// is.
			if (((csmRange.start() % getScaleFactor()) != 0) && (csmRange.start() != -1))
			{
				csmRange.setStart(Math.max(csmRange.start() - (csmRange.start() % getScaleFactor()), 0));
				csmRange.setEnd(csmRange.start());
				// The scale in use is written onto the range only when its start was moved.
				csmRange.setSetScale(getScale());
				csmRange.setLengthScale(getScale());
			}
			// The range is reapplied even when no snapping happened.
			mScene.getCrossSectionMarkerController().setCrossSectionRange(csmRange, false, false, false, 0);
		}
		mScene.updateMouseCursorPositionDisplay();
		mScene.getCaliperController().updateForCurrentScale();
		mScene.crossSectionMarkerUpdated();

		mScene.forceRedraw();
	}

	public boolean isAtMaxZoom()
	{
		// Compares against the last entry of the list, whatever its value.
		if (mScale == getScales()[getScales().length - 1])
			return true;
		return false;
	}

	public boolean isAtMinZoom()
	{
		if (mScale == getScales()[0])
			return true;
		return false;
	}

	/**
	 * For example, with scales {1, 10, 100} a request for 50 returns 1, and a request for 10
	 * returns 10.
	 */
	private int validateScale(int scale)
	{
		int[] scales = getScales();

		for (int s : scales)
		{
			if (s == scale)
				return scale;
		}

		return scales[0];
	}

	public void goToNextScale()
	{
		// Each getScales call fetches the list from the model again. If the current scale is not
		// in the list, nothing changes.
		for (int i = 0; i < getScales().length; i++)
		{
			if (getScales()[i] == mScale)
			{
				if (i == getScales().length - 1)
					setScale(getScales()[0]);
				else
					setScale(getScales()[i + 1]);
				break;
			}
		}
	}

	public void goToPreviousScale()
	{
		for (int i = getScales().length - 1; i >= 0; i--)
		{
			if (getScales()[i] == mScale)
			{
				if (i == 0)
					setScale(getScales()[getScales().length - 1]);
				else
					setScale(getScales()[i - 1]);
				break;
			}
		}
	}

	public int getDensestScale()
	{
		return mScene.getTimelineModelController().getDensestScale();
	}

	public int getNextScaleUp()
	{
		int scale = getScale();
		int[] scales = getScales();
		// Returns the first listed scale greater than the current one, with no wrap. For example,
		// with {1, 10, 100} and a current scale of 10 it returns 100; at 100 it returns 100.
		for (int i = 0; i < scales.length; i++)
		{
			if (scales[i] > scale)
				return scales[i];
		}

		return scale;
	}

	public int getNextScaleDown()
	{
		int scale = getScale();
		int[] scales = getScales();
		for (int i = scales.length - 1; i >= 0; i--)
		{
			if (scales[i] < scale)
				return scales[i];
		}

		return scale;
	}

	public int getScaleFactor()
	{
		// Uses integer division: a densest scale of 1000 and a scale of 250 give 4, and a scale of
		// 300 gives 3.
		return getDensestScale() / getScale();
	}

	public int getScaleFactorMicroseconds()
	{
		return 1000000 / getScale();
	}

	public int getScaleFactorBaseFrequency()
	{
		// A densest scale of 1000 divides 1000 by the scale; any other densest scale divides
		// 1000000 by it.
		if (getDensestScale() == 1000)
			return 1000 / getScale();
		else
			return 1000000 / getScale();
	}

}
