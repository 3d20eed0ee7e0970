/*
 * Draws one timeline row of thread annotations and shows a tooltip for the slot under the pointer.
 * update aligns the row's left edge with the data range and takes the per-slot annotation list
 * from the ThreadHierarchy. draw then walks that list once, merging consecutive slots with the
 * same id into one labelled bar. drawBars splits each bar against the caliper selection, using cap
 * flags that draw sets and drawBars clears. Selection, divider and bookmark overlays are painted
 * after the bars so they sit on top. Mouse moves pan the timeline, move the cross-section marker,
 * or refresh the tooltip.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.AnnotationSummary;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.bookmark.Bookmark;
import com.belbelio.streamline.model.process.ThreadHierarchy;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class ThreadAnnotationView extends ThreadView {
	/**
	 * One entry per time slot, starting at the row's left edge; a null entry is a slot with no
	 * annotation, and neighbouring entries with the same id form one bar.
	 */
	private List<ThreadAnnotation>	mData;
	/**
	 * Slot index whose tooltip is showing, or -1 for none, so the tooltip is rebuilt only when the
	 * pointer reaches a different slot.
	 */
	private int						mHoverIndex;

	/**
	 * Flat fill used instead of shaded bars and labels whenever drawAggregatePlaceholder() is
	 * true.
	 */
	private static final ViColor	AGGREGATE_COLOR	= new ViColor(192, 206, 223);

	/**
	 * Null whenever no tooltip is attached; removeTooltip and mouseMove test for this.
	 */
	private AnnotationTooltipView	mTooltipView;

	public ThreadAnnotationView(ViView parentView, ViRect frame, ProcessContainerView containerView, TimelineScene scene, ThreadHierarchy threadHierarchy) {
		super(parentView, frame, containerView, scene, threadHierarchy);
		mData = new ArrayList<ThreadAnnotation>();
		mHoverIndex = -1;
	}

	@Override
	public void draw(GC gc, ViRect inRect) {
		if (isCloaked()) {
			return;
		}

		double x = getBounds().point.x;
		// Snaps the start down to a slot boundary so bars line up with the slot grid, e.g. x 10
		// with slot width 4 becomes 8.
		x -= x % mScene.getSlotWidth();
		double y = 0;
		double width = 0;
		// The bottom pixel row is left out of the bar height for the line drawDividingLine paints
		// there.
		double height = getBounds().size.height - 1;

		double end = ViRect.right(getBounds());

		int lastId = -1;
		boolean xray = mScene.xrayStatus() != 0;

		setFont(Fonts.getSmall(), gc);
		if (drawBackground()) {
			ViColor capMaskColor;
			// The xray background is two horizontal gradients, one per half, mirrored by swapping
			// the foreground and background colours.
			if (xray) {
				capMaskColor = BACKGROUND_COLOR_XRAY;
				setBackgroundColor(capMaskColor, gc);
				setForegroundColor(ViColor.darkenColor(capMaskColor, 0.4), gc);
				fillRectangleWithGradient(new ViRect(getBounds().point.x, getBounds().point.y, getBounds().size.width * 0.5, getBounds().size.height), gc, false);

				setForegroundColor(capMaskColor, gc);
				setBackgroundColor(ViColor.darkenColor(capMaskColor, 0.4), gc);
				fillRectangleWithGradient(new ViRect(getBounds().point.x + getBounds().size.width * 0.5, getBounds().point.y, getBounds().size.width * 0.5, getBounds().size.height), gc,
						false);
			} else {
				capMaskColor = BACKGROUND_COLOR;
				setBackgroundColor(capMaskColor, gc);
				fillRectangle(getBounds(), gc);
			}
		}
		// Each pass adds one slot width, and a run is drawn from x with its accumulated width when
		// a null or a new id ends it; x then moves past it. With slot width 4 and data A, A, null,
		// B, the A run is drawn at x 0 with width 8, the null slot moves x to 12, and B is drawn
		// after the loop at x 12 with width 4.
		int i = 0;
		if (mData.size() > 0) {
			// x only moves when a run is flushed, so a run that starts inside the row keeps all
			// its slots; the loop stops once a flush leaves x at or past the right edge.
			while ((x < end) && (i < mData.size())) {
				ThreadAnnotation e = mData.get(i);
				if (e == null) {
					if (lastId > -1) {
						// The run's colour and label come from its last slot, i - 1, not its
						// first.
						ThreadAnnotation last = mData.get(i - 1);
						if (last.isStartFrame) {
							mDrawLeftCap = true;
						}
						if (last.isEndFrame) {
							mDrawRightCap = true;
						}
						drawBars(gc, last.color, x, y, width, height);
						// The label box is inset 3 pixels on each side of the bar.
						drawLabel(gc, last.description, last.color, new ViRect(x + 3, y, width - 6, height));
					}
					lastId = -1;
					x += width;
					width = 0;
				} else {
					if (e.id != lastId) {
						if (lastId > -1) {
							ThreadAnnotation last = mData.get(i - 1);
							if (last.isStartFrame) {
								mDrawLeftCap = true;
							}
							if (last.isEndFrame) {
								mDrawRightCap = true;
							}
							drawBars(gc, last.color, x, y, width, height);
							drawLabel(gc, last.description, last.color, new ViRect(x + 3, y, width - 6, height));
						}
						lastId = e.id;
						x += width;
						width = 0;
					}
					// Cap flags accumulate over every slot of the current run; the previous run's
					// flags were already cleared inside drawBars.
					if (e.isStartFrame) {
						mDrawLeftCap = true;
					}
					if (e.isEndFrame) {
						mDrawRightCap = true;
					}
				}
				width += mScene.getSlotWidth();
				i++;
			}
			// Flushes the run still open when the loop ends, which the in-loop flushes never
			// reach.
			if (lastId > -1) {
				ThreadAnnotation e = mData.get(i - 1);
				if (e.isStartFrame) {
					mDrawLeftCap = true;
				}
				if (e.isEndFrame) {
					mDrawRightCap = true;
				}
				drawBars(gc, e.color, x, y, width, height);
				drawLabel(gc, e.description, e.color, new ViRect(x + 3, y, width - 6, height));
			}
		}
		drawDividingLine(gc);
		// The vertical selection is drawn when the selection overlaps the row, or when it has zero
		// width and its x lies within the row's horizontal span.
		if (ViRect.intersects(getBounds(), mSelectionRect) || ((mSelectionRect.size.width == 0) && (mSelectionRect.point.x >= getBounds().point.x) && (mSelectionRect.point.x <= ViRect.right(getBounds())))) {
			drawVerticalSelection(gc);
		}
		drawSelectionAreas(gc);
		drawBookmarkVerticalMarkers(gc);
	}

	/**
	 * Splits one bar at the caliper selection offsets into up to three pieces: before
	 * selectionLeft and from selectionRight on in colorDarker, and in between in the bar colour.
	 * With x 10, width 20, left 15 and right 22, the pieces are 10 to 15 darker, 15 to 22 normal
	 * and 22 to 30 darker. Only the first drawn piece gets the 1-pixel left cap, and only a piece
	 * that reaches the bar's end gets the right cap.
	 */
	private void drawBars(GC gc, ViColor color, double x, double y, double width, double height) {
		double shadowWidth = 0;
		double rightWidth = 0;

		double selectionLeft = calculateSelectionOffset(mScene.getCaliperController().getSelectionOffsetLeft());
		double selectionRight = calculateSelectionOffset(mScene.getCaliperController().getSelectionOffsetRight());
		double xd = 0;
		double drawnWidth = 0;

		// Colour for the parts outside the selection, derived from the bar colour through
		// ViColor's luminance and saturation helpers.
		ViColor colorDarker = ViColor.colorWithSaturation(ViColor.colorWithLuminance(color, ViColor.perceivedBrightness(color)), 0.0);

		if (mDrawLeftCap) {
			shadowWidth = 1;
		}
		if (mDrawRightCap) {
			rightWidth = 1;
		}

		if (x <= selectionLeft) {
			xd = Math.min(width, selectionLeft - x);
			drawBar(gc, colorDarker, x, y, xd, height, shadowWidth, (xd < width) ? 0 : rightWidth);
			x += xd;
			width -= xd;
			drawnWidth = xd;
		}

		if ((x >= selectionLeft) && (x < selectionRight)) {
			xd = Math.min(width, selectionRight - x);
			drawBar(gc, color, x, y, xd, height, (drawnWidth > 0) ? 0 : shadowWidth, (x + xd >= selectionRight) ? 0 : rightWidth);
			width -= xd;
			x += xd;
			drawnWidth += xd;
		}

		if ((x >= selectionRight)) {
			drawBar(gc, colorDarker, x, y, width, height, (drawnWidth > 0) ? 0 : shadowWidth, rightWidth);
		}
		// Clears the cap flags so the next run in draw starts without caps unless its own slots
		// set them.
		mDrawLeftCap = false;
		mDrawRightCap = false;
	}

	/**
	 * Paints nothing when w is zero or less, so an empty piece from drawBars draws nothing.
	 */
	private void drawBar(GC gc, ViColor color, double x, double y, double w, double h, double shadowWidth, double rightWidth) {
		if (w > 0) {
			// Shaded mode layers a top highlight row and two vertical gradients for the lower and
			// upper halves, then adds the edge columns and the bottom line. Placeholder mode fills
			// the same area flat.
			if (!drawAggregatePlaceholder()) {
				// highlight
				setBackgroundColor(ViColor.lightenColor(color, 0.45), gc);
				fillRectangle(x + shadowWidth, 0.0, w - shadowWidth - rightWidth, 1, gc);
				// shadow
				setForegroundColor(color, gc);
				setBackgroundColor(ViColor.darkenColor(color, 0.25), gc);
				fillRectangleWithGradient(new ViRect(x + shadowWidth, y + h / 2, w - shadowWidth - rightWidth, h / 2 - 1), gc, true);
				setBackgroundColor(ViColor.lightenColor(color, 0.25), gc);
				setForegroundColor(ViColor.lightenColor(color, 0.1), gc);
				fillRectangleWithGradient(new ViRect(x + shadowWidth, y + 1, w - shadowWidth - rightWidth, h / 2), gc, true);

				// edges
				setBackgroundColor(ViColor.lightenColor(color, 0.45), gc);
				fillRectangle(new ViRect(x, 1, shadowWidth, h - 2), gc);
				setBackgroundColor(ViColor.darkenColor(color, 0.3), gc);
				fillRectangle(x + shadowWidth, h - 1, w - shadowWidth - rightWidth, 1, gc);
				fillRectangle(new ViRect(x + w - rightWidth, 1, rightWidth, h - 2), gc);
			} else {
				// placeholder
				setBackgroundColor(AGGREGATE_COLOR, gc);
				fillRectangle(x + shadowWidth, 0.0, w - shadowWidth - rightWidth, 1, gc);
				fillRectangle(x, y + 1, w, h - 2, gc);
				fillRectangle(x + shadowWidth, h - 1, w - shadowWidth - rightWidth, 1, gc);
			}
		}
	}

	private void drawLabel(GC gc, String label, ViColor backgroundColor, ViRect rect) {
		// Only bars wider than 10 pixels get a label; the text is white on backgrounds with
		// perceived brightness below 0.5 and black otherwise.
		if (rect.size.width > 10 && !drawAggregatePlaceholder()) {
			if (ViColor.perceivedBrightness(backgroundColor) < 0.5) {
				setForegroundColor(ViColor.whiteColor(), gc);
			} else {
				setForegroundColor(ViColor.blackColor(), gc);
			}
			drawStringInRect(gc, prepareAnnotationText(label), rect, SWT.CENTER, true, false);
		}
	}

	private String prepareAnnotationText(String annotation) {
		// Strips newline characters so a multi-line annotation draws on one line.
		return annotation.replaceAll("\n", "");
	}

	private void drawDividingLine(GC gc) {
		if (mScene.xrayStatus() != 0) {
			setBackgroundColor(ViColor.lightenColor(BACKGROUND_COLOR_XRAY, 0.1), gc);
		} else {
			setBackgroundColor(DIVIDE_COLOR, gc);
		}

		// Paints the bottom pixel row that draw leaves out of the bar height.
		fillRectangle(getBounds().point.x, getBounds().size.height - 1, getBounds().size.width, 1, gc);
	}

	/**
	 * Tints the selection rectangle, then marks each edge either with a 1-pixel line or, when that
	 * marker edge is fractional at the current scale, with a column of 100-pixel image tiles one
	 * slot wide. For a row 250 high, max is 350 and tiles start at 0, 100, 200 and 300, which
	 * covers 400 pixels.
	 */
	private void drawVerticalSelection(GC gc) {
		int factor = mScene.getZoomController().getScaleFactor();

		boolean fuzzyLeft = mScene.getCrossSectionMarkerController().isStartFractional(factor);
		boolean fuzzyRight = mScene.getCrossSectionMarkerController().isEndFractional(factor);

		if (mScene.xrayStatus() == 0) {
			setBackgroundColor(new ViColor(0.6d, 0.7d, 0.9d), gc);
			setDrawingOpacity(0.35, gc);
			fillRectangle(mSelectionRect, gc);

			if (fuzzyLeft) {
				int max = (int) Math.max(100, getBounds().size.height) + 100;
				for (int i = 0; i <= max; i += 100) {
					drawImage(gc, StreamlinePlugin.getImage("TimelineCSMFractionalFillProcessesLeft.png"), new ViRect(0, 0, 5, 100), new ViRect(mSelectionFuzzyLeft, i, mScene.getSlotWidth(),
							100));
				}
			} else {
				setDrawingOpacity(0.35, gc);
				setDrawingOpacity(1.0, gc);
				setBackgroundColor(new ViColor(0.7d, 0.7d, 0.9d), gc);
				fillRectangle(new ViRect(mSelectionRect.point, new ViSize(1, mSelectionRect.size.height)), gc);
			}

			if (fuzzyRight) {
				int max = (int) Math.max(100, getBounds().size.height) + 100;
				for (int i = 0; i <= max; i += 100) {
					drawImage(gc, StreamlinePlugin.getImage("TimelineCSMFractionalFillProcessesRight.png"), new ViRect(0, 0, 5, 100), new ViRect(mSelectionFuzzyRight, i, mScene.getSlotWidth(),
							100));
				}
			} else {
				setDrawingOpacity(1.0, gc);
				setBackgroundColor(new ViColor(0.7d, 0.7d, 0.9d), gc);
				fillRectangle(new ViRect(ViRect.right(mSelectionRect), 0, 1, mSelectionRect.size.height), gc);
			}
		} else {
			setBackgroundColor(new ViColor(0.6d, 0.6d, 0.6d), gc);
			setDrawingOpacity(0.35, gc);
			fillRectangle(mSelectionRect, gc);

			if (fuzzyLeft) {
				int max = (int) Math.max(100, getBounds().size.height) + 100;
				setDrawingOpacity(0.1, gc);
				for (int i = 0; i <= max; i += 100) {
					drawImage(gc, StreamlinePlugin.getImage("TimelineCSMFractionalFillLeft.png"), new ViRect(0, 0, 5, 100), new ViRect(mSelectionFuzzyLeft, i, mScene.getSlotWidth(), 100));
				}
			} else {
				setDrawingOpacity(0.5, gc);
				setBackgroundColor(new ViColor(0.9d, 0.9d, 0.9d), gc);
				fillRectangle(new ViRect(mSelectionRect.point, new ViSize(1, mSelectionRect.size.height)), gc);
			}

			if (fuzzyRight) {
				setDrawingOpacity(0.1, gc);
				int max = (int) Math.max(100, getBounds().size.height) + 100;
				for (int i = 0; i <= max; i += 100) {
					drawImage(gc, StreamlinePlugin.getImage("TimelineCSMFractionalFillRight.png"), new ViRect(0, 0, 5, 100), new ViRect(mSelectionFuzzyRight, i, mScene.getSlotWidth(), 100));
				}
			} else {
				setDrawingOpacity(0.5, gc);
				setBackgroundColor(new ViColor(0.9d, 0.9d, 0.9d), gc);
				fillRectangle(new ViRect(ViRect.right(mSelectionRect), 0, 1, mSelectionRect.size.height), gc);
			}
		}
	}

	/**
	 * Draws 1-pixel selection edge lines at 40% opacity, leaving out an edge that is not inside
	 * the row, then restores full opacity.
	 */
	private void drawSelectionAreas(GC gc) {
		double x = getBounds().point.x;
		double selectionLeft = calculateSelectionOffset(mScene.getCaliperController().getSelectionOffsetLeft());
		double selectionRight = calculateSelectionOffset(mScene.getCaliperController().getSelectionOffsetRight());

		setDrawingOpacity(0.4, gc);
		if (mScene.xrayStatus() == 0) {
			setBackgroundColor(ViColor.blackColor(), gc);
		} else {
			setBackgroundColor(ViColor.whiteColor(), gc);
		}
		if (selectionLeft > x) {
			fillRectangle(selectionLeft, 0, 1, getBounds().size.height, gc);
		}
		if (selectionRight < ViRect.right(getBounds())) {
			fillRectangle(selectionRight, 0, 1, getBounds().size.height, gc);
		}
		setDrawingOpacity(1.0, gc);
	}

	/**
	 * Draws a white line flanked by two black lines, at 40% opacity, for each bookmark inside the
	 * row.
	 */
	public void drawBookmarkVerticalMarkers(GC gc) {
		ArrayList<Bookmark> bookmarks = mScene.getBookmarkController().getBookmarksForDrawing();
		int factor = mScene.getZoomController().getScaleFactor();

		int max = bookmarks.size();
		int lastTimeIndex = -1;
		int i = 0;
		double x = 0;
		Bookmark b;

		double left = getBounds().point.x;
		double right = ViRect.right(getBounds());
		double height = getBounds().size.height;
		// Half a slot, rounded down, centres each marker in its slot.
		double margin = Math.floor((double) mScene.getSlotWidth() / 2);

		for (i = 0; i < max; i++) {
			b = bookmarks.get(i);
			// E.g. time index 250, factor 100, slot width 4: round(2.5) is 3, so x is 3 * 4 + 2
			// = 14.
			x = (Math.round((float) b.getTimeIndex() / (float) factor) * mScene.getSlotWidth()) + margin;
			// A bookmark with the same time index as the one before it is skipped, and the first
			// one past the right edge ends the method, so later entries in the list are never
			// drawn.
			if (b.getTimeIndex() != lastTimeIndex && x >= left && x <= right) {
				setDrawingOpacity(0.4, gc);
				setBackgroundColor(ViColor.whiteColor(), gc);
				fillRectangle(new ViRect(x, 0, 1, height), gc);

				setBackgroundColor(ViColor.blackColor(), gc);
				fillRectangle(new ViRect(x - 1, 0, 1, height), gc);
				fillRectangle(new ViRect(x + 1, 0, 1, height), gc);
				setDrawingOpacity(1.0, gc);
			} else if (x > right) {
				return;
			}
			lastTimeIndex = b.getTimeIndex();
		}
	}

	/**
	 * With the primary button held, moving pans the timeline, or moves the cross-section marker
	 * while a selection drag is on; with no button held, the cursor and tooltip follow the
	 * pointer. Every move updates the time readout.
	 */
	@Override
	public void mouseMove(ViMouseEvent event) {
		int factor = mScene.getZoomController().getScaleFactor();

		if (event.button1()) {
			if (!mDraggingSelection) {
				setMouseCursor(ToolkitPlugin.getOpenHandCursor());
				// Scrolls by the horizontal distance moved since the stored point, then stores the
				// new point so the next move scrolls only by the new distance.
				mScene.adjustHScroller((int) (mMousePoint.x - event.devicePoint().x));
				mMousePoint = event.devicePoint();
				mPannedTimeline = true;
				AnalyticsCollector.incrementCount("streamline", "timeline_drag_pan");
			} else {
				// The selection becomes the single slot under the pointer, in time-index units: x
				// 13.2 with slot width 4 gives ceil 14, 3.5, truncated to 3, times factor.
				mScene.getCrossSectionMarkerController().setCrossSectionRange(
						new CSMSelection((int) (Math.ceil(event.localPoint().x) / mScene.getSlotWidth()) * factor, 1, factor, mScene.getZoomController().getScale()), true, false, false, 0);
			}
		} else if (!event.button1() && !event.button2() && !event.button3()) {
			if (isPointInCSM(event.localPoint())) {
				setMouseCursor(SWT.CURSOR_SIZEWE);
			} else {
				setMouseCursor(SWT.CURSOR_ARROW);
			}
			int index = slotAtCoord(event.localPoint().x);

			// When a slot has no summaries, mTooltipView stays null, so each move over that slot
			// queries the hierarchy again.
			if (mTooltipView == null || index != mHoverIndex) {
				removeTooltip();
				List<AnnotationSummary> summaries = mThreadHierarchy.getSummaryData(index);

				if (summaries.size() > 0) {
					mTooltipView = new AnnotationTooltipView(this, new ViRect(event.localPoint().x + 10, event.localPoint().y + 10, 1, 1), summaries);
					parent().parent().setZOrder(0);
					parent().setZOrder(0);
					setZOrder(0);
					mHoverIndex = index;
					mScene.setToolTip("");
				} else {
					mHoverIndex = -1;
					mScene.redraw();
				}
			}
		}
		// The readout is the slot under the pointer times the microseconds per slot; x 13.2 with
		// slot width 4 gives slot 3.
		mScene.updateTimeIndexDisplay((long) (Math.floor(event.localPoint().x / mScene.getSlotWidth()) * mScene.getZoomController().getScaleFactorMicroseconds()));
	}

	/**
	 * Drops the tooltip and the hover slot, so re-entering the same slot builds the tooltip again.
	 */
	@Override
	public void mouseLeave(ViMouseEvent event) {
		removeTooltip();
		mHoverIndex = -1;
		mScene.redraw();
	}

	/**
	 * Queues a redraw of the area the tooltip covered, in translated coordinates, before detaching
	 * it; does nothing when there is no tooltip.
	 */
	private void removeTooltip() {
		if (mTooltipView != null) {
			mScene.addRedrawFrame(mTooltipView.translateRect(mTooltipView.getBounds()));
			removeSubview(mTooltipView);
			mTooltipView = null;
		}
	}

	/**
	 * Moves the row's left edge to the data range's start pixel by editing a copy of the bounds,
	 * then takes the current per-slot list; draw indexes that list from this edge.
	 */
	@Override
	public void update() {
		ViRect bounds = getBounds().clone();
		bounds.point.x = mScene.getDataRange().getStartPixel();
		setBounds(bounds);

		mData = mThreadHierarchy.getData();
	}

	@Override
	public boolean isAnnotation() {
		return true;
	}
}
