/*
 * Draws one thread's row of the timeline and answers mouse movement over it. `update` moves the
 * row to the scene's data range and reloads `mData` from the model. `draw` then walks the per-slot
 * arrays, adding up width slot by slot and drawing a bar whenever the value changes, a selection
 * edge is reached or the last slot comes. Normal mode draws activity and reason codes, x-ray mode
 * 1 draws clusters and other x-ray modes draw cores, and selection shading, caliper lines and
 * bookmark lines go on top. The cap flags `mDrawLeftCap` and `mDrawRightCap` are set by `draw`,
 * read by the bar painters and cleared by them after each bar.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.Common;
import com.belbelio.streamline.editortabs.timeline.CoreAffinityColors;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.bookmark.Bookmark;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;

import org.eclipse.swt.graphics.GC;

public class ThreadBarsView extends ThreadView {
	/**
	 * Hue runs from this start value toward `HUE_END` as the activity percentage rises from 10 to
	 * 99.
	 */
	private static final float HUE_START = 50.0f;
	private static final float HUE_END = 10.0f;
	private static final ViColor ARM_BLUE = new ViColor(12, 161, 194);

	private static final ViColor PROCESS_ACTIVE = new ViColor(240, 240, 240);
	private static final ViColor PROCESS_ACTIVE_SELECTED = new ViColor(179, 186, 203);
	private static final ViColor AGGREGATE_COLOR = new ViColor(204, 232, 204);

	/**
	 * Indexed by reason code: `mouseMove` labels 1 as scheduler, 2 as IO wait and 3 as mutex, and
	 * 0 is plain activity.
	 */
	public static final ViColor[] mReasonColors = {
			PROCESS_ACTIVE, new ViColor(0.235, 0.588, 0.984),
							new ViColor(0.7, 0.0, 0.0),
							new ViColor(0.1, 0.7, 0.1) };

	/**
	 * Per-slot process, reason, cpu and cluster arrays, replaced by `update` from the scene's
	 * model.
	 */
	private ThreadData mData = null;

	private int mThreadId;

	private boolean mIsIdle;

	public ThreadBarsView(ViView parentView, ViRect frame, ProcessContainerView container,
			TimelineScene scene, int threadId, boolean isIdle) {
		super(parentView, frame, container, scene, null);
		setThreadId(threadId);
		mData = new ThreadData();

		setIdle(isIdle);
	}

	/**
	 * For values under 10, the hue stays at the start and saturation climbs: 5 gives 0.3 + 0.07*5
	 * = 0.65. From 10 up, saturation is full and hue is 50 - 0.4*index: 50 gives hue 30.
	 */
	private ViColor getColorForValue(double percentage) { // assume percentage is going from 0..100
		// The cap at 99 means 100 still gives hue 50 - 39.6 = 10.4.
		int index = Math.min((int) Math.floor(percentage), 99);

		if (percentage < 10) {
			// low values: start hue, saturation rising with the value
			float saturation = 0.3f + (0.7f * (float) percentage * 0.1f);
			return ViColor.colorWithHSV(ThreadBarsView.HUE_START, saturation, 1.0f);
		}
		// higher values: hue moves from the start hue towards the end hue
		return ViColor.colorWithHSV(ThreadBarsView.HUE_START + index * (ThreadBarsView.HUE_END - ThreadBarsView.HUE_START) * 0.01, 1.0f, 1.0f);
	}

	@Override
	public void draw(GC gc, ViRect inRect) {
		if (isHidden() || isFiltered() || isCloaked()) {
			return;
		}

		int i = 0;
		int[] threadData = mData.getProcessData();
		int[] reasonData = mData.getReasonData();
		int[] cpuData = mData.getCpuData();
		int[] clusterData = mData.getClusterData();

		// get the selection
		int selStart = (int) (calculateSelectionOffset(mScene.getCaliperController().getSelectionOffsetLeft()) / mScene
				.getSlotWidth()) - mScene.getDataRange().getStartIndex();
		// Caliper offsets are turned into slot indices relative to the first slot of the data
		// range, so they can be compared with the loop index `i`.
		int selEnd = (int) (calculateSelectionOffset(mScene.getCaliperController()
				.getSelectionOffsetRight()) / mScene.getSlotWidth()) - mScene.getDataRange().getStartIndex();

		// Snaps the starting x down to a whole slot: a left edge of 103 with slot width 8 starts
		// at 96.
		double x = getBounds().point.x - (getBounds().point.x % mScene.getSlotWidth());
		double y = 0;
		double width = 0;
		double height = getBounds().size.height;
		double end = ViRect.right(getBounds());
		int xrayMode = mScene.xrayStatus();

		// The left cap is set later, only after an empty or inactive run, so the first bar starts
		// without one.
		mDrawLeftCap = false;
		if (drawBackground()) {
			if (xrayMode != 0) {
				ViColor backgroundColor = BACKGROUND_COLOR_XRAY;
				setBackgroundColor(backgroundColor, gc);

				setForegroundColor(ViColor.darkenColor(backgroundColor, 0.4), gc);
				fillRectangleWithGradient(new ViRect(getBounds().point.x, getBounds().point.y, getBounds().size.width * 0.5, getBounds().size.height), gc, false);

				setForegroundColor(backgroundColor, gc);
				setBackgroundColor(ViColor.darkenColor(backgroundColor, 0.4), gc);
				fillRectangleWithGradient(new ViRect(getBounds().point.x + getBounds().size.width * 0.5, getBounds().point.y, getBounds().size.width * 0.5, getBounds().size.height), gc, false);
			} else {
				ViColor backgroundColor = BACKGROUND_COLOR;
				setBackgroundColor(backgroundColor, gc);
				fillRectangle(getBounds(), gc);
			}
		}

		drawDividingLine(gc, xrayMode != 0);

		// on each transition, draw.
		if (threadData.length > 0) {
			// The last values are updated only when a bar is drawn, so they describe the run that
			// is still being gathered.
			int lastThreadValue = threadData[0];
			int lastReasonValue = reasonData[0];
			int lastClusterValue = clusterData[0];
			int lastCpuValue = cpuData[0];

			// stop at the right edge or at the end of the data
			while (x < end && i < threadData.length) {
				// When a bar is drawn at index `i`, `width` covers the slots from the previous
				// draw up to `i - 1`. Drawing at `selStart` and `selEnd` keeps a bar from
				// straddling a selection edge.
				if (xrayMode == 0) {
					// we have a transition
					if ((threadData[i] != lastThreadValue && i > 0)
							|| (reasonData[i] != lastReasonValue
							&& i > 0) || i == threadData.length - 1 || i == selStart
							|| i == selEnd) {
						/* draw some rectangles now */
						if (lastThreadValue > 0) {
							// The right cap is set when the run ends in an empty slot or at the
							// data's end.
							if (threadData[i] <= 0 || i == threadData.length - 1) {
								mDrawRightCap = true;
							}

							ViColor color;
							if (isIdle()) {
								// Idle threads lighten the base blue by (1 - v/100) * 0.6: 100%
								// gives no lightening and 50% gives 0.3.
								double idle = (1.0 - (lastThreadValue / 100.0)) * 3.0 / 5.0;
								color = ViColor.lightenColor(ARM_BLUE, idle);
							} else {
								color = getColorForValue(lastThreadValue);
							}
							// The bar ends at slot `i - 1`, so this test selects runs whose slots
							// lie from `selStart` to `selEnd - 1`.
							if (i > selStart && i <= selEnd) {
								/* Selected: draw in full colour */
								drawBar(gc, color, x, y, width, height, false);
							} else {
								/* Deselected: draw greyed out */
								color = ViColor
										.colorWithSaturation(ViColor.colorWithLuminance(color,
												0.7), 0.0);
								drawBar(gc, color, x, y, width, height, true);
							}
						} else if (lastReasonValue > 0 && !isIdle()) {
							// Reached only when the thread value is not positive but a reason code
							// is set. The row is filled with the active colour under the reason
							// dashes.
							if (mDrawBackground) {
								ViColor color = PROCESS_ACTIVE;
								setBackgroundColor(color, gc);
								fillRectangle(x, y, width, height - 1, gc);
							}
							drawReasonCodeBar(gc, mReasonColors[lastReasonValue], x,
									y, width, height);
						} else if (lastThreadValue == 0) {
							// A zero-value run marks the next bar to start with a left cap.
							mDrawLeftCap = true;

							if (mDrawBackground) {
								ViColor color = PROCESS_ACTIVE;
								setBackgroundColor(color, gc);
								fillRectangle(x, y, width, height - 1, gc);
							}
						} else {
							// Negative thread values draw nothing and only request a left cap.
							mDrawLeftCap = true;
						}
						// Reset for the next run: `x` moves to the end of this bar and the width
						// starts again from zero.
						lastThreadValue = threadData[i];
						lastReasonValue = reasonData[i];

						x += width;
						width = 0.0;
					}
				} else if (xrayMode == 1) {
					// Cluster x-ray mode uses the same run logic as normal mode. Negative cluster
					// ids mean no cluster and draw nothing.
					if ((clusterData[i] != lastClusterValue && i > 0)
							|| i == cpuData.length - 1 || i == selStart
							|| i == selEnd) {

						if (lastClusterValue >= 0) {
							if (clusterData[i] < 0 || i == cpuData.length - 1) {
								mDrawRightCap = true;
							}

							// The colour comes from the cluster id of the run that just ended.
							ViColor color = CoreAffinityColors.getClusterColor(lastClusterValue);

							if (i > selStart && i <= selEnd) {
								drawXRayBar(gc, color, false, x, y, width, height - 1);
							} else {
								drawXRayBar(gc, color, true, x, y, width, height - 1);
							}
						} else if (lastClusterValue < 0) {
							mDrawLeftCap = true;
						}
						lastClusterValue = clusterData[i];

						x += width;
						width = 0.0;
					}
				} else {
					// Core x-ray mode, taken for any x-ray status other than 0 or 1.
					if ((cpuData[i] != lastCpuValue && i > 0)
							|| i == cpuData.length - 1 || i == selStart
							|| i == selEnd) {

						if (lastCpuValue >= 0) {
							if (cpuData[i] < 0 || i == cpuData.length - 1) {
								mDrawRightCap = true;
							}

							ViColor color = CoreAffinityColors.getCoreColor(lastCpuValue);

							if (i > selStart && i <= selEnd) {
								drawXRayBar(gc, color, false, x, y, width, height - 1);
							} else {
								drawXRayBar(gc, color, true, x, y, width, height - 1);
							}
						} else if (lastCpuValue < 0) {
							mDrawLeftCap = true;
						}
						lastCpuValue = cpuData[i];

						x += width;
						width = 0.0;
					}
				}
				// Every slot adds one slot width, even when no bar is drawn, so `width` grows
				// until the next boundary.
				width += mScene.getSlotWidth();
				i++;
			}
		}

		// Draw selection
		if (ViRect.intersects(getBounds(), mSelectionRect)
				|| (mSelectionRect.size.width == 0
				&& mSelectionRect.point.x >= getBounds().point.x
				&& mSelectionRect.point.x <= ViRect.right(getBounds()))) {
			// A zero-width selection never intersects, so it is also tested by its x position
			// inside the bounds.
			drawVerticalSelection(gc, xrayMode != 0);
		}
		// Runs after the vertical selection and ends with opacity 1.0, so later drawing is opaque.
		drawSelectionAreas(gc, xrayMode != 0);
		drawBookmarkVerticalMarkers(gc);
	}

	/**
	 * Draws a bar with a lighter top line, a body and a darker bottom line. A capped end shortens
	 * the top and bottom lines by 1 pixel and adds a 1-pixel edge line.
	 */
	private void drawBar(GC gc, ViColor color, double x, double y, double width, double height,
			boolean deselected) {
		double leftGap = 0;
		double rightGap = 0;
		if (mDrawLeftCap) {
			leftGap = 1;
		}
		if (mDrawRightCap) {
			rightGap = 1;
		}

		// The aggregate placeholder replaces the shaded bar with a flat fill, greyed when
		// deselected.
		if (!drawAggregatePlaceholder()) {
			/* Top line */
			setBackgroundColor(ViColor.lightenColor(color, 0.45), gc);
			// `leftGap` and `rightGap` are 1 only on capped ends, so the corners are left
			// unpainted.
			fillRectangle(x + leftGap, y, width - leftGap - rightGap, 1, gc);

			/* Middle block */
			setBackgroundColor(color, gc);
			fillRectangle(x, y + 1, width, height - 2, gc);

			/* Bottom line */
			setBackgroundColor(ViColor.darkenColor(color, 0.15), gc);
			fillRectangle(x + leftGap, y + height - 1, width - leftGap - rightGap, 1, gc);

			/* Cap lines (1 pixel wide) */
			if (mDrawRightCap) {
				setBackgroundColor(ViColor.darkenColor(color, 0.07), gc);
				fillRectangle(x + width - 1, y + 1, 1, height - 2, gc);
			}

			if (mDrawLeftCap) {
				setBackgroundColor(ViColor.darkenColor(color, 0.05), gc);
				fillRectangle(x, y + 1, 1, height - 2, gc);
			}
		} else {
			/* Top line */
			if (!deselected) {
				setBackgroundColor(AGGREGATE_COLOR, gc);
			} else {
				setBackgroundColor(
						ViColor.colorWithSaturation(ViColor
								.colorWithLuminance(AGGREGATE_COLOR, 0.95), 0.0), gc);
			}
			fillRectangle(x + leftGap, 0, width - leftGap - rightGap, 1, gc);

			/* Middle block */
			fillRectangle(x, y + 1, width, height - 2, gc);

			/* Bottom line */
			fillRectangle(x + leftGap, height - 1, width - leftGap - rightGap, 1,
					gc);
		}

		// Clearing the flags here makes each cap apply to a single bar.
		mDrawLeftCap = false;
		mDrawRightCap = false;
	}

	/**
	 * Paints an x-ray bar in one of four shapes, chosen by which caps are set. Each shape fills a
	 * border colour, insets a glow and draws two vertical gradient halves. Capped ends then get
	 * corner pixels repainted in the x-ray background.
	 */
	private void drawXRayBar(GC gc, ViColor color, boolean deselected, double x, double y, double width, double height) {
		ViColor glowColor;
		// Deselected bars ignore the cluster or core colour and use fixed dark colours.
		if (deselected) {
			color = new ViColor(0.0, 0.0, 0.35);
			glowColor = new ViColor(0.0, 0.0, 0.2);
		} else if (width <= mScene.getSlotWidth() && mDrawLeftCap && mDrawRightCap) {
			// A single-slot bar capped on both ends uses its own colour as the glow instead of the
			// shared glow colour.
			glowColor = color;
		} else {
			glowColor = CoreAffinityColors.getXrayGlowColor();
		}

		// Without a placeholder, the cap flags pick the shape: left only, right only, both, or
		// neither (an unbroken middle piece).
		if (!drawAggregatePlaceholder()) {
			if (mDrawLeftCap && !mDrawRightCap) {
				if (!deselected) {
					setBackgroundColor(CoreAffinityColors.getXrayBorderColor(), gc);
				} else {
					setBackgroundColor(new ViColor(0.0, 0.0, 0.5), gc);
				}

				fillRectangle(x, y, width, height, gc);
				setBackgroundColor(glowColor, gc);
				fillRectangle(x + 1, y + 2, width - 1, height - 4, gc);
				fillRectangle(x + 2, y + 1, width - 2, height - 2, gc);

				setForegroundColor(color, gc);
				setBackgroundColor(ViColor.darkenColor(color, 0.25), gc);
				fillRectangleWithGradient(new ViRect(x + 2, y + 2, width - 2, (height / 2) - 2), gc, true);
				setBackgroundColor(color, gc);
				setForegroundColor(ViColor.darkenColor(color, 0.25), gc);
				fillRectangleWithGradient(new ViRect(x + 2, y + (height / 2), width - 2, (height / 2) - 2), gc, true);

				// Painting the two left corner pixels in the background colour rounds the left
				// end.
				setBackgroundColor(BACKGROUND_COLOR_XRAY, gc);
				fillRectangle(x, y, 1, 1, gc);
				fillRectangle(x, y + height - 1, 1, 1, gc);
			} else if (!mDrawLeftCap && mDrawRightCap) {
				if (!deselected) {
					setBackgroundColor(CoreAffinityColors.getXrayBorderColor(), gc);
				} else {
					setBackgroundColor(new ViColor(0.0, 0.0, 0.5), gc);
				}

				fillRectangle(x, y, width, height, gc);
				setBackgroundColor(glowColor, gc);
				fillRectangle(x, y + 1, width - 2, height - 2, gc);
				fillRectangle(x, y + 2, width - 1, height - 4, gc);

				setForegroundColor(color, gc);
				setBackgroundColor(ViColor.darkenColor(color, 0.25), gc);
				fillRectangleWithGradient(new ViRect(x, y + 2, width - 2, (height / 2) - 2), gc, true);
				setBackgroundColor(color, gc);
				setForegroundColor(ViColor.darkenColor(color, 0.25), gc);
				fillRectangleWithGradient(new ViRect(x, y + (height / 2), width - 2, (height / 2) - 2), gc, true);

				setBackgroundColor(BACKGROUND_COLOR_XRAY, gc);
				fillRectangle(x + width - 1, 0, 1, 1, gc);
				fillRectangle(x + width - 1, y + height - 1, 1, 1, gc);
			} else if (mDrawLeftCap && mDrawRightCap) {
				if (!deselected) {
					setBackgroundColor(CoreAffinityColors.getXrayBorderColor(), gc);
				} else {
					setBackgroundColor(new ViColor(0.0, 0.0, 0.5), gc);
				}

				fillRectangle(x, y, width, height, gc);
				setBackgroundColor(glowColor, gc);
				fillRectangle(x + 1, y + 2, width - 2, height - 4, gc);
				fillRectangle(x + 2, y + 1, width - 4, height - 2, gc);

				setForegroundColor(color, gc);
				setBackgroundColor(ViColor.darkenColor(color, 0.25), gc);
				fillRectangleWithGradient(new ViRect(x + 2, y + 2, width - 4, (height / 2) - 2), gc, true);
				setBackgroundColor(color, gc);
				setForegroundColor(ViColor.darkenColor(color, 0.25), gc);
				fillRectangleWithGradient(new ViRect(x + 2, y + (height / 2), width - 4, (height / 2) - 2), gc, true);

				// When both ends are capped, all four corners are repainted.
				setBackgroundColor(BACKGROUND_COLOR_XRAY, gc);
				fillRectangle(x, y, 1, 1, gc);
				fillRectangle(x + width - 1, 0, 1, 1, gc);
				fillRectangle(x, y + height - 1, 1, 1, gc);
				fillRectangle(x + width - 1, y + height - 1, 1, 1, gc);
			} else {
				if (!deselected) {
					setBackgroundColor(CoreAffinityColors.getXrayBorderColor(), gc);
				} else {
					setBackgroundColor(new ViColor(0.0, 0.0, 0.5), gc);
				}

				fillRectangle(x, y, width, height, gc);
				setBackgroundColor(glowColor, gc);
				fillRectangle(x, y + 1, width, height - 2, gc);

				setForegroundColor(color, gc);
				setBackgroundColor(ViColor.darkenColor(color, 0.25), gc);
				fillRectangleWithGradient(new ViRect(x, y + 2, width, (height / 2) - 2), gc, true);
				setBackgroundColor(color, gc);
				setForegroundColor(ViColor.darkenColor(color, 0.25), gc);
				fillRectangleWithGradient(new ViRect(x, y + (height / 2), width, (height / 2) - 2), gc, true);
			}
		} else {
			// The placeholder keeps only the outline with gaps at capped ends, in a lightened
			// x-ray background colour.
			double leftGap = 0;
			double rightGap = 0;
			if (mDrawLeftCap) {
				leftGap = 1;
			}
			if (mDrawRightCap) {
				rightGap = 1;
			}

			setBackgroundColor(ViColor.lightenColor(BACKGROUND_COLOR_XRAY, 0.15), gc);
			fillRectangle(x + leftGap, 0, width - leftGap - rightGap, 1, gc);
			fillRectangle(x, y + 1, width, height - 2, gc);
			fillRectangle(x + leftGap, height - 1, width - leftGap - rightGap, 1, gc);
		}

		mDrawLeftCap = false;
		mDrawRightCap = false;
	}

	/**
	 * Draws one short dash per slot across the run. With slot width 8 and height 20, a dash starts
	 * 2.5 pixels into the slot, at `y + 9`, and is 6 by 2 pixels.
	 */
	private void drawReasonCodeBar(GC gc, ViColor color, double x, double y, double width,
			double height) {
		double slotWidth = mScene.getSlotWidth();

		int xx;

		setBackgroundColor(color, gc);
		// `xx` is cut to an int on each step, so with a slot width that is not a whole number the
		// dashes drift by the dropped fraction.
		for (xx = (int) x; xx < x + width; xx = (int) (xx + slotWidth)) {
			fillRectangle(new ViRect(xx + ((slotWidth - 3) / 2.0), y + (height / 2.0) - 1, slotWidth
					- 2, 2), gc);
		}
	}

	/**
	 * Draws a 1-pixel line along the row's bottom edge, separating it from the next row.
	 */
	private void drawDividingLine(GC gc, boolean xray) {
		if (!xray) {
			setBackgroundColor(DIVIDE_COLOR, gc);
		} else {
			setBackgroundColor(ViColor.lightenColor(BACKGROUND_COLOR_XRAY, 0.1), gc);
		}

		// `y` is the bounds height minus 1, so the line sits in the last pixel row.
		fillRectangle(getBounds().point.x, getBounds().size.height - 1, getBounds().size.width, 1, gc);
	}

	/**
	 * Draw the vertical selection over this thread.
	 *
	 * @param gc
	 */
	private void drawVerticalSelection(GC gc, boolean xray) {
		// Each selection edge whose cross-section start or end is fractional at the current scale
		// factor gets a tiled image strip instead of a sharp line.
		int factor = mScene.getZoomController().getScaleFactor();
		boolean fuzzyLeft = mScene.getCrossSectionMarkerController().isStartFractional(factor);
		boolean fuzzyRight = mScene.getCrossSectionMarkerController().isEndFractional(factor);

		if (!xray) {
			setBackgroundColor(new ViColor(0.6, 0.7, 0.9), gc);
			setDrawingOpacity(0.35, gc);

			fillRectangle(mSelectionRect, gc);

			if (fuzzyLeft) {
				// Tiles 100-pixel images from y 0 to past the row: a height of 250 gives `max` 350
				// and tiles at 0, 100, 200 and 300.
				int max = (int) (Math.max(100, getBounds().size.height)) + 100;

				for (int i = 0; i <= max; i += 100) {
					drawImage(gc, StreamlinePlugin.getImage("TimelineCSMFractionalFillProcessesLeft.png"),
							new ViRect(0, 0, 5, 100),
							new ViRect(mSelectionFuzzyLeft, i, mScene.getSlotWidth(), 100));
				}
			} else {
				setDrawingOpacity(0.35, gc);
				setDrawingOpacity(1.0, gc);
				setBackgroundColor(new ViColor(0.7, 0.7, 0.9), gc);
				// A 1-pixel line marks the exact left edge of the selection.
				fillRectangle(new ViRect(mSelectionRect.point, new ViSize(1.0, mSelectionRect.size.height)), gc);
			}

			if (fuzzyRight) {
				int max = (int) (Math.max(100, getBounds().size.height)) + 100;

				for (int i = 0; i <= max; i += 100) {
					drawImage(gc, StreamlinePlugin.getImage("TimelineCSMFractionalFillProcessesRight.png"),
							new ViRect(0, 0, 5, 100),
							new ViRect(mSelectionFuzzyRight, i, mScene.getSlotWidth(), 100));
				}
			} else {
				setDrawingOpacity(1.0, gc);
				setBackgroundColor(new ViColor(0.7, 0.7, 0.9), gc);
				fillRectangle(new ViRect(ViRect.right(mSelectionRect), 0, 1, mSelectionRect.size.height), gc);
			}
		} else {
			setBackgroundColor(new ViColor(0.6, 0.6, 0.6), gc);
			setDrawingOpacity(0.35, gc);

			fillRectangle(mSelectionRect, gc);

			if (fuzzyLeft) {
				int max = (int) (Math.max(100, getBounds().size.height)) + 100;
				setDrawingOpacity(0.1, gc);

				for (int i = 0; i <= max; i += 100) {
					drawImage(gc, StreamlinePlugin.getImage("TimelineCSMFractionalFillLeft.png"),
							new ViRect(0, 0, 5, 100),
							new ViRect(mSelectionFuzzyLeft, i, mScene.getSlotWidth(), 100));
				}
			} else {
				setDrawingOpacity(0.5, gc);
				setBackgroundColor(new ViColor(0.9, 0.9, 0.9), gc);
				fillRectangle(new ViRect(mSelectionRect.point, new ViSize(1.0, mSelectionRect.size.height)), gc);
			}

			if (fuzzyRight) {
				setDrawingOpacity(0.1, gc);
				int max = (int) (Math.max(100, getBounds().size.height)) + 100;

				for (int i = 0; i <= max; i += 100) {
					drawImage(gc, StreamlinePlugin.getImage("TimelineCSMFractionalFillRight.png"),
							new ViRect(0, 0, 5, 100),
							new ViRect(mSelectionFuzzyRight, i, mScene.getSlotWidth(), 100));
				}
			} else {
				setDrawingOpacity(0.5, gc);
				setBackgroundColor(new ViColor(0.9, 0.9, 0.9), gc);
				fillRectangle(new ViRect(ViRect.right(mSelectionRect), 0, 1, mSelectionRect.size.height), gc);
			}
		}
	}

	/**
	 * Draws 1-pixel caliper lines at 40% opacity: black in normal mode, white in x-ray. A line is
	 * drawn only when its offset lies inside the row's horizontal span on that side.
	 */
	private void drawSelectionAreas(GC gc, boolean xray) {
		double x = getBounds().point.x;
		double selectionOffsetLeft = calculateSelectionOffset(mScene.getCaliperController()
				.getSelectionOffsetLeft());
		double selectionOffsetRight = calculateSelectionOffset(mScene.getCaliperController()
				.getSelectionOffsetRight());

		setDrawingOpacity(0.4, gc);
		if (!xray) {
			setBackgroundColor(ViColor.blackColor(), gc);
		} else {
			setBackgroundColor(ViColor.whiteColor(), gc);
		}

		// A left caliper at or before the row's left edge is not drawn.
		if (selectionOffsetLeft > x) {
			fillRectangle(selectionOffsetLeft, 0, 1, getBounds().size.height, gc);
		}

		if (selectionOffsetRight < ViRect.right(getBounds())) {
			fillRectangle(selectionOffsetRight, 0, 1, getBounds().size.height, gc);
		}
		setDrawingOpacity(1.0, gc);
	}

	/**
	 * Draws the vertical markers for any bookmarks which are found within the thread bounds
	 */
	public void drawBookmarkVerticalMarkers(GC gc) {
		// x-coordinate to draw at
		double x = 0;
		// Bookmarks are walked in the order the controller returns them.
		ArrayList<Bookmark> bookmarks = mScene.getBookmarkController().getBookmarksForDrawing();
		int factor = mScene.getZoomController().getScaleFactor();
		int max = bookmarks.size();
		Bookmark b;
		// track bookmarks drawn to avoid displaying bookmarks with the same timeindex more than once
		int lastTimeIndex = -1;
		double left = getBounds().point.x;
		double right = ViRect.right(getBounds());
		double height = getBounds().size.height;
		double margin = Math.floor(mScene.getSlotWidth() / 2.0);

		for (int i = 0; i < max; i++) {
			b = bookmarks.get(i);
			// Converts the time index to a slot and centres the line in it, e.g. index 250 with
			// factor 100 rounds to slot 3, and with slot width 8 gives x 24 + 4 = 28.
			x = Math.round((float) b.getTimeIndex() / factor) * mScene.getSlotWidth() + margin;

			// Only bookmarks next to each other with the same time index are skipped, since just
			// the previous index is kept.
			if (b.getTimeIndex() != lastTimeIndex && x >= left && x <= right) {
				// draw the bookmark line

				setDrawingOpacity(0.4, gc);
				setBackgroundColor(ViColor.whiteColor(), gc);

				fillRectangle(new ViRect(x, 0, 1, height), gc);

				// draw lines around bookmark line
				setBackgroundColor(ViColor.blackColor(), gc);
				fillRectangle(new ViRect(x - 1, 0, 1, height), gc);
				fillRectangle(new ViRect(x + 1, 0, 1, height), gc);

				setDrawingOpacity(1.0, gc);
			} else if (x > right) {
				// bookmark is beyond the bounds of the thread, we're finished
				return;
			}
			// Recorded for every bookmark visited, drawn or not.
			lastTimeIndex = b.getTimeIndex();
		}
	}

	@Override
	public void mouseMove(ViMouseEvent event) {
		String tooltip = "";
		int factor = mScene.getZoomController().getScaleFactor();

		// ostensively assume we're pointing at nothing
		setMouseCursor(0);

		// With button 1 held, the drag pans the timeline unless a selection drag is under way.
		if (event.button1()) {
			if (!mDraggingSelection) {
				// drag timeline if not locked
				setMouseCursor(ToolkitPlugin.getOpenHandCursor());
				// The scroll amount is the previous device x minus the current one: moving from
				// 300 to 290 scrolls by +10.
				mScene.adjustHScroller((int) (mMousePoint.x - event.devicePoint().x));
				mMousePoint = event.devicePoint();
				mPannedTimeline = true;
				AnalyticsCollector.incrementCount("streamline", "timeline_drag_pan");
			} else {
				// drag selection if locked
				final CSMSelection crossSectionSelection = new CSMSelection((int) (Math.ceil(event.localPoint().x)
						/ mScene.getSlotWidth())
						* factor, 1, factor, mScene.getZoomController().getScale());

				// The drag position, rounded up then divided by the slot width and cut to an int,
				// gives a slot. The slot times the factor gives the range start: x 37.2, width 8
				// and factor 100 give 38/8 = 4.75, then slot 4 and start 400.
				mScene.getCrossSectionMarkerController().setCrossSectionRange(crossSectionSelection,
						true, false, false, 0);
			}
		} else if (!event.button1() && !event.button2() && !event.button3()) {

			// With no buttons held, the cursor and tooltip follow the slot under the pointer.
			int index = slotIndexAtCoordinate(event.localPoint().x);

			if (isPointInCSM(event.localPoint())) {
				setMouseCursor(9);
			} else {
				setMouseCursor(0);
			}

			if (mScene.xrayStatus() == 0) {
				// Contention data
				if (mData.getReasonData().length > index && !isIdle()) {
					// The tooltip is only looked up for slots inside the reason array and for
					// threads that are not idle.
					int reason = mData.getReasonData()[index];

					switch (reason) {
						case 0: // Normal
							tooltip = "";
							break;
						case 1: // Scheduler
							tooltip = ThreadBarsView_LS.CONTENTION_SCHEDULER;
							break;
						case 2: // IO Wait
							tooltip = ThreadBarsView_LS.CONTENTION_IOWAIT;
							break;
						case 3: // Mutex
							tooltip = ThreadBarsView_LS.CONTENTION_MUTEX;
							break;
						default:
							// add nothing
							break;
					}
				}
			} else if (mScene.xrayStatus() == 1) {
				// A negative cluster, including the -1 from the helper for slots out of range,
				// leaves the tooltip empty.
				int cluster = clusterNumberAtIndex(index);
				if (cluster >= 0) {
					tooltip = Common.generateClusterTooltip(mScene
							.getTimelineModelController().getAnalysis().getClusterNameFromClusterID(cluster),
							cluster, -1);
				}
			} else if (mScene.xrayStatus() == 2) {
				int core = coreNumberAtIndex(index);
				int cluster = clusterNumberAtIndex(index);
				int clusterCore = clusterCoreNumberAtIndex(index);

				// A core with no cluster gets a plain core tooltip. Otherwise the cluster tooltip
				// also carries the core's number within its cluster.
				if (core >= 0) {
					if (cluster < 0) {
						tooltip = Common.generateCoreTooltip(core);
					} else {
						tooltip = Common.generateClusterTooltip(mScene
								.getTimelineModelController().getAnalysis().getClusterNameFromClusterID(cluster),
								cluster, clusterCore);
					}
				}
			}
		}
		mScene.setToolTip(tooltip);

		// The displayed time is the slot under the pointer times microseconds per slot: x 37.2
		// with width 8 gives slot 4.
		mScene.updateTimeIndexDisplay((long)
				(Math.floor(event.localPoint().x / mScene.getSlotWidth())
				* mScene.getZoomController().getScaleFactorMicroseconds()));
	}

	@Override
	public void mouseLeave(ViMouseEvent event) {
		mScene.setToolTip("");
	}

	/**
	 * Returns -1 for index 0, negative indices and indices past the array, and callers treat -1 as
	 * no core.
	 */
	private int coreNumberAtIndex(int index) {
		if (index > 0 && index < mData.getCpuData().length) {
			return mData.getCpuData()[index];
		}
		return -1;
	}

	private int clusterNumberAtIndex(int index) {
		if (index > 0 && index < mData.getClusterData().length) {
			return mData.getClusterData()[index];
		}
		return -1;
	}

	private int clusterCoreNumberAtIndex(int index) {
		if (index > 0 && index < mData.getClusterBasedCoreData().length) {
			return mData.getClusterBasedCoreData()[index];
		}
		return -1;
	}

	/**
	 * Must run before `draw` so that the bounds and the slot arrays match the scene's current data
	 * range.
	 */
	@Override
	public void update() {
		// shift to correct location
		ViRect bounds = getBounds().clone();
		// Only the x position changes, to the first pixel of the data range, which slot 0 of
		// `mData` lines up with.
		bounds.point.x = mScene.getDataRange().getStartPixel();
		setBounds(bounds);

		// The new arrays are looked up by the container's process index and this view's thread
		// index.
		mData = mScene.getTimelineModelController().getProcessData().getThreadHierarchy(getContainer()
				.getProcessIndex(), getThreadIndex()).getSchedulerData();
	}

	@Override
	public int getThreadId() {
		return mThreadId;
	}

	@Override
	public void setThreadId(int value) {
		mThreadId = value;
	}

	public boolean isIdle() {
		return mIsIdle;
	}

	public void setIdle(boolean value) {
		mIsIdle = value;
	}

	@Override
	public boolean isAnnotation() {
		return false;
	}
}
