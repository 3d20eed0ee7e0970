package com.belbelio.streamline.editortabs.timeline.genericcontrollers;

import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;

import java.util.concurrent.TimeUnit;

/**
 * This controller handles the automatic scrolling functions of the timeline when
 * a user interacts with the edges of the timeline or mouses off the screen.
 */
public class PanningController
{
	/**
	 * Rate in scaled units per second. A 34 ms pass gives (int) 3.4 = 3.
	 */
	public final static int AUTO_SCROLL_AMOUNT_CHART = 100;
	public final static int AUTO_SCROLL_AMOUNT_PROCESS = 20;
	public final static int MAX_AUTO_SCROLL_DISTANCE = 5;
	TimelineScene mScene;
	boolean mAutoPan = false;
	boolean mPanDisplay = false;
	int mPanningDirection = 0;
	int mPanningSide = 0;
	/**
	 * -1 means no previous pass. The first pass only records the time and moves nothing.
	 */
	long mPanTime = -1;
	
	private UITask mTask;
	
	
	/**
	 * Constructor.
	 * @param pScene TimelineScene reference.
	 */
	public PanningController(TimelineScene pScene)
	{
		mScene = pScene;
	}
	
	
	/**
	 * Cancels the pending task and nulls it out.
	 */
	public void dispose()
	{
		// Cancelling makes sure no pass runs after disposal.
		if (null != mTask)
		{
			mTask.cancel();
			mTask = null;
		}
	}


	/**
	 * Resets all the values in the controller.
	 */
	public void cancelPanning()
	{
		// A pending task is not cancelled here; it finds mPanDisplay false and does nothing.
		mPanDisplay = false;
		mAutoPan = false;
		mPanTime = -1;
		mPanningDirection = 0;
		mPanningSide = 0;
	}
	
	
	/**
	 * Schedules a task that pans/auto-scrolls either the cross-section marker selection or the
	 * caliper selection, so there is no dependency on mouse move activity.
	 */
	public void panDisplay(final boolean pMoving, final boolean pCrossSection, long pTime)
	{
		// Only one pass is ever pending; scheduling again replaces the earlier one.
		if (null != mTask)
		{
			mTask.cancel();
		}

		mTask = new UITask(new Runnable()
		{
			@Override
			public void run()
			{
				if (mPanDisplay)
				{
					/* If less than ~34 ms have passed since the last pass, sleep for the
					 * remainder so that the frame rate is limited. */
					long t = System.currentTimeMillis();
					double elapsed = (t - mPanTime) / 1000.0;
					if (elapsed < 0.034)
					{
						try
						{
							// Blocks the thread running the task. For example, 20 ms elapsed gives
							// a 14 ms sleep, so passes come at least about 34 ms apart.
							Thread.sleep((long) (34.0 - (elapsed * 1000.0)));
						}
						catch (InterruptedException e)
						{
							// we don't care if we are interrupted
						}
						
						t = System.currentTimeMillis();
						elapsed = (t - mPanTime) / 1000.0;
					}
					// Multiplied by the scale factor to get unscaled positions. For example, 50
					// ms gives amt 5, and factor 8 turns that into 40.
					int amt = (int) (AUTO_SCROLL_AMOUNT_CHART * elapsed);
					if (mPanTime > -1)
					{
						if (pCrossSection)
						{
							// Moving shifts the whole selection. Otherwise one edge is set,
							// depending on direction and mPanningSide.
							if (pMoving && mPanningDirection != 0)
							{
								mAutoPan = true;

								CSMSelection selection = mScene.getCrossSectionMarkerController().getSelection().clone();
								selection.adjustScaledStart(amt * mPanningDirection,
										mScene.getZoomController().getScaleFactor());
								mScene.getCrossSectionMarkerController().setCrossSectionRange(selection, true, true, true,
										mPanningSide);
							}
							else
							{
								// With direction 0 and no move, the selection is left as is and
								// mAutoPan is unchanged.
								CSMSelection lSelection = mScene.getCrossSectionMarkerController().getSelection().clone();
								if (mPanningDirection == -1)
								{
									mAutoPan = true;
									if (mPanningSide == -1)
									{
										lSelection.setStart(lSelection.start()
												- amt * mScene.getZoomController().getScaleFactor());
									}
									else if (mPanningSide == 1)
									{
										lSelection.setStart(
												lSelection.end() - amt * mScene.getZoomController().getScaleFactor());
									}
									
									mScene.getCrossSectionMarkerController().setCrossSectionRange(lSelection, true, true,
											true, mPanningSide);
								}
								else if (mPanningDirection == 1)
								{
									mAutoPan = true;
									if (mPanningSide == 1)
									{
										lSelection.setEnd(
												lSelection.end() + amt * mScene.getZoomController().getScaleFactor());
									}
									else if (mPanningSide == -1)
									{
										lSelection.setEnd(lSelection.start()
												+ amt * mScene.getZoomController().getScaleFactor());
									}

									mScene.getCrossSectionMarkerController().setCrossSectionRange(lSelection, true, true,
											true, mPanningSide);
								}
							}
						}
						else
						{
							// For the caliper, amt × mPanningDirection is negative when panning
							// left, so the same sum moves either edge either way.
							if (pMoving && mPanningDirection != 0)
							{
								mAutoPan = true;
								mScene.getCaliperController().moveSelectionOffset(
										amt * mPanningDirection * mScene.getZoomController().getScaleFactor(), true,
										true);
							}
							else if (!pMoving && mPanningDirection == 1)
							{
								mAutoPan = true;

								if (mPanningSide == 1)
								{
									mScene.getCaliperController().setSelectionOffsetRight(
											mScene.getCaliperController().getCaliperSelection().right()
													+ amt * mPanningDirection
															* mScene.getZoomController().getScaleFactor(),
											false, true);
								}
								else if (mPanningSide == -1)
								{
									mScene.getCaliperController().setSelectionOffsetLeft(
											mScene.getCaliperController().getCaliperSelection().left()
													+ amt * mPanningDirection
															* mScene.getZoomController().getScaleFactor(),
											false, true);
								}
							}
							else if (!pMoving && mPanningDirection == -1)
							{
								mAutoPan = true;

								if (mPanningSide == -1)
								{
									mScene.getCaliperController().setSelectionOffsetLeft(
											mScene.getCaliperController().getCaliperSelection().left()
													+ amt * mPanningDirection
															* mScene.getZoomController().getScaleFactor(),
											false, true);
								}
								else if (mPanningSide == 1)
								{
									mScene.getCaliperController().setSelectionOffsetRight(
											mScene.getCaliperController().getCaliperSelection().right()
													+ amt * mPanningDirection
															* mScene.getZoomController().getScaleFactor(),
											false, true);
								}
							}
						}
					}

					// Updated only when panning is active, so the next pass measures from here.
					mPanTime = t;
				}
			}
		});
		// pTime is the delay before the pass, in milliseconds.
		mTask.schedule(pTime, TimeUnit.MILLISECONDS);
	}


	/**
	 * @return The direction of the pan (left/right).
	 */
	public int getPanningDirection()
	{
		return mPanningDirection;
	}


	/**
	 * Sets the direction of the panning task.
	 * @param pValue int direction (left/right).
	 */
	public void setPanningDirection(int pValue)
	{
		mPanningDirection = pValue;
	}


	/**
	 * @return The side of the caliper being panned.
	 */
	public int getPanningSide()
	{
		return mPanningSide;
	}


	/**
	 * Sets the side of the caliper being panned.
	 * @param pValue int side.
	 */
	public void setPanningSide(int pValue)
	{
		mPanningSide = pValue;
	}


	/**
	 * @return The last time panning occurred.
	 */
	public long getPanTime()
	{
		return mPanTime;
	}


	/**
	 * Sets the time that mPanDisplay last ran. Used to calculate frame rate.
	 * @param pValue long time measure.
	 */
	public void setPanTime(long pValue)
	{
		mPanTime = pValue;
	}


	/**
	 * @return Whether or not the panning task is being run automatically.
	 */
	public boolean getAutoPan()
	{
		return mAutoPan;
	}


	/**
	 * Sets whether or not auto-panning is running.
	 * @param pValue Boolean mAutoPan.
	 */
	public void setAutoPan(boolean pValue)
	{
		mAutoPan = pValue;
	}


	/**
	 * @return Whether or not panning should be occurring.
	 */
	public boolean getPanDisplay()
	{
		return mPanDisplay;
	}


	/**
	 * Sets whether or not mPanDisplay should be running.
	 * @param pValue Boolean panDisplay.
	 */
	public void setPanDisplay(boolean pValue)
	{
		mPanDisplay = pValue;
	}
}
