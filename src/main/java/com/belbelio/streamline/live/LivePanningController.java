/*
 * Drives the live scroll. A java.util.Timer runs a one-shot task REFRESH ms after scheduling,
 * which hops to the SWT display thread with asyncExec and measures the time since mStartTime in
 * INTERVAL-ms bins. From that it stores the right-edge index and pixel for the scene, then
 * schedules the next run, so the chain keeps itself going. calculateRightIndex switches between
 * running and buffering when the clock and the received bins drift apart, shifting mStartTime to
 * realign them. start begins the chain once, and cancelTask ends it at the next run.
 */
package com.belbelio.streamline.live;

import java.util.Timer;
import java.util.TimerTask;

public class LivePanningController {

	/**
	 * Milliseconds per bin; delta is elapsed milliseconds divided by this.
	 */
	public static final int INTERVAL = 100;
	private static final int REFRESH = 33;
	/**
	 * Buffering on clock lead alone is checked at most once per this many milliseconds.
	 */
	private static final int LATENCY_CHECK_INTERVAL = 60000;
	/**
	 * How many bins the clock and data may drift apart before a resync.
	 */
	private static final int SYNC_TOLERANCE = 3;

	private boolean mPaused = false;
	boolean mRunning = false;
	private boolean mBuffering = false;
	private boolean mAnimationStarted = false;
	private boolean mCancel = false;
	private boolean mUpdateTime = true;
	long mStartTime = -1;
	/**
	 * Time elapsed when buffering began; while buffering, mStartTime is moved back so elapsed time
	 * stays at this value.
	 */
	long mBufferTimeDiff = -1;
	long mLastBufferTime = -1;
	long mRightIndex = 0;
	long mCaptureLength = 0;
	long mLastDataLength = 0;
	double mRightPixel = 0.0d;

	LiveScene mScene;
	Timer mTimer;

	public LivePanningController(LiveScene scene) {
		// initialize the scene
		mScene = scene;

		// set up the timer and timer task
		setUpTimer();
		setUpTimerTask();

	}

	public void dispose() {
		cancelTask();
		if (mTimer != null) {
			mTimer.cancel();
		}
		// A task already queued finds the scene null and posts nothing.
		mScene = null;

		mRunning = false;
	}

	public void start() {
		if (!mRunning) {
			mPaused = false;
			mRunning = true;
		}

		// Only the first start schedules a task, since each run schedules the next; later calls
		// only reset the flags.
		if (!mAnimationStarted) {
			mAnimationStarted = true;
			mTimer.schedule(setUpTimerTask(), REFRESH);
		}

	}

	public void stop() {
		mPaused = true;
		mRunning = false;
	}

	private void setUpTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer();
	}

	// Returns the timer task for running the animation
	protected TimerTask setUpTimerTask() {

		TimerTask timerTask = new java.util.TimerTask() {
			@Override
			public void run() {
				final LiveScene scene = mScene;
				if (scene != null) {
					scene.getCanvas().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (!isCancelled()) {

								long currentTime = System.currentTimeMillis();

								// The first run backdates the start by the bins already received,
								// so 50 bins move it 5000 ms earlier and delta begins at 50; with
								// an error it starts now.
								if (mStartTime == -1) {
									if (mScene.hasError()) {
										mStartTime = currentTime;
									} else {
										long delay = mScene.getLiveData().getNumberOfBins() * INTERVAL;
										mStartTime = currentTime - delay;
									}
									mLastBufferTime = mStartTime;
								}

								// Fractional bins since the start: 2350 ms gives 23.5.
								double delta = (currentTime - mStartTime) / (double) INTERVAL;

								if (!mScene.hasError()) {
									calculateRightIndex(delta, currentTime);
									calculateRightPixel(delta);
								} else {
									mRightIndex = (int) delta;
									mRightPixel = delta * LiveGraphView.SLOT_WIDTH;
								}

								// Holds elapsed time fixed while buffering.
								if (isBuffering()) {
									mStartTime = currentTime - mBufferTimeDiff;
								}

								if (mScene.getLiveData() != null) {
									long dataLength = mScene.getLiveData().getNumberOfBins();

									// Updates the time display only when the bin count changed and
									// updateTime is false.
									if (mLastDataLength != dataLength) {
										mLastDataLength = dataLength;

										if (!updateTime()) {
											mScene.setTimeDisplay(dataLength * 1000 * LivePanningController.INTERVAL, true);
										}
									}
								}

								mScene.updateScrollBar();

								if (!mRunning) {
									mScene.refresh();
								}

								// Once elapsed time reaches a nonzero capture length, the display
								// shows the capture length times 1000.
								if (mCaptureLength != 0 && (currentTime - mStartTime) >= mCaptureLength) {
									mScene.setTimeDisplay(mCaptureLength * 1000, false);
								} else {
									mScene.updateTimeDisplay();
								}

								mTimer.schedule(setUpTimerTask(), REFRESH);

							} else if (mTimer != null) {
								mTimer.cancel();
								mTimer.purge();
								mTimer = null;
								if (mScene != null) {
									mScene.refresh();
								}
							}
						}
					});
				}
			}
		};

		return timerTask;
	}

	protected void calculateRightIndex(double delta, long currentTime) {
		int dataRightIndex = mScene.getLiveData().getNumberOfBins();
		int sceneBinWidth = (int) (mScene.getGraphWidthInPixels() / LiveGraphView.SLOT_WIDTH);
		// Allows a 5% overshoot of the lane width: at 1000 px wide (200 bins) with 300 data bins,
		// the limit is 310.
		int sceneRightIndex = (int) (dataRightIndex + (sceneBinWidth * 0.05));

		mRightIndex = (int) delta;
		// Buffering starts when the clock index passes that limit, or when a latency check is due
		// and the clock leads the data by SYNC_TOLERANCE or more bins; the index is then clamped
		// to the limit.
		if (!mBuffering && (sceneRightIndex < mRightIndex ||
				(((currentTime - mLastBufferTime) >= LATENCY_CHECK_INTERVAL) && (mRightIndex - dataRightIndex) >= SYNC_TOLERANCE))) {
			mBufferTimeDiff = currentTime - mStartTime;
			mLastBufferTime = currentTime;
			mRightIndex = sceneRightIndex;

			// buffering has started
			mRunning = false;
			mBuffering = true;
		} else if (dataRightIndex > delta + SYNC_TOLERANCE) {
			mStartTime = currentTime - (dataRightIndex * INTERVAL);
			mRightIndex = dataRightIndex;

			// buffering has stopped
			if (!mPaused) {
				mRunning = true;
			}
			mBuffering = false;
		} else if (dataRightIndex >= delta) {
			// buffering has stopped
			if (!mPaused) {
				mRunning = true;
			}
			mBuffering = false;
		}
	}

	protected void calculateRightPixel(double delta) {
		// The pixel may reach the data end plus 35% of the lane width: 300 bins at 1000 px wide
		// gives min(delta × 5, 1850).
		double dataRightPixel = mScene.getLiveData().getNumberOfBins() * LiveGraphView.SLOT_WIDTH;
		double sceneWidth = mScene.getGraphWidthInPixels();
		dataRightPixel += sceneWidth * 0.35;
		mRightPixel = Math.min(delta * LiveGraphView.SLOT_WIDTH, dataRightPixel);
	}

	protected boolean isCancelled() {
		return mCancel;
	}

	public long getRightIndex() {
		return mRightIndex;
	}

	public double getRightPixel() {
		return mRightPixel;
	}

	public long getCaptureLength() {
		return mCaptureLength;
	}

	public void setCaptureLength(long value) {
		mCaptureLength = value;
	}

	public boolean updateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(boolean updateTime) {
		this.mUpdateTime = updateTime;
	}

	public boolean isPaused() {
		return mPaused;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public void cancelTask() {
		mCancel = true;
	}

	public boolean isBuffering() {
		return mBuffering;
	}
}
