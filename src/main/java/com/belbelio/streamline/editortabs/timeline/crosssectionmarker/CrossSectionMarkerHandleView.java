package com.belbelio.streamline.editortabs.timeline.crosssectionmarker;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.Common;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.undo.UndoItem;
import com.belbelio.streamline.editortabs.timeline.undo.UndoType;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * Draggable handle drawn over the marker. It shows the position and, in range mode, the length. It
 * is drawn from a three-part sprite atlas: leading cap (column 0), repeated middle (1) and
 * trailing cap (2).
 */
public class CrossSectionMarkerHandleView extends ViView {

	private TimelineScene mScene;
	private String mLabel;
	private ViSpriteAtlas mHandle;
	private ViPoint mMousePoint;
	private ViPoint mLastMousePoint;
	private double mMouseDownScrollValue;
	private CSMSelection mMouseDownSlotSelection;
	private int mMouseSection = MOUSE_NO_SECTION;
	/**
	 * Pixels per slot, used in every conversion between mouse movement and slot indexes.
	 */
	private double mSlotWidth = 5;
	private CSMSelection mSelection;
	/**
	 * Mirrors the range on/off state that the controller sets. It picks which placeholder label is
	 * shown when there is no position.
	 */
	private boolean mState = RANGE_OFF;

	private static final String STR_NO_SELECTION = "--";
	private static final String STR_NO_SELECTION_RANGE = "-- : --";
	private static final ViSize SPRITE_SIZE = new ViSize(15, 16);
	private static final double LABEL_MARGIN = 4.0;
	private static final double SHADOW_MARGIN = 4.0;

	private static final int MOUSE_NO_SECTION = 0;
	private static final int MOUSE_RESIZE_LEFT = 1;
	private static final int MOUSE_MOVE_MIDDLE = 2;
	private static final int MOUSE_RESIZE_RIGHT = 3;

	public static final boolean RANGE_OFF = false;
	public static final boolean RANGE_ON = true;

	/**
	 * The scene's cross section marker controller must already exist, because getMinWidth reads
	 * its selection.
	 */
	public CrossSectionMarkerHandleView(ViView parentView, ViRect frame) {
		super(parentView);
		mScene = (TimelineScene) getScene();

		mSelection = new CSMSelection(1, mScene.getZoomController().getScale());

		mLabel = STR_NO_SELECTION_RANGE;
		mHandle = new ViSpriteAtlas(
				StreamlinePlugin.getImage("TimelineCrossSectionHandle.png"), SPRITE_SIZE.intWidth(),
				SPRITE_SIZE.intHeight(), 0);

		init(frame);
		double minWidth = getMinWidth();

		// A frame narrower than the minimum width is widened and offset left by half of it, the
		// same placement updateFrame uses.
		if (minWidth > getBounds().size.width) {
			setFrame(new ViRect(-(minWidth / 2) + mScene.getHandleWidth(), 5,
					minWidth, frame.size.height));
		}

		registerForMouseEvents();
	}

	@Override
	public void draw(GC gc, ViRect inRect) {
		ViSize size = getBounds().size.clone();
		double x = 0;

		// draw leading handle
		drawImage(gc, mHandle.image(), mHandle.getSpriteSourceRect(0, 0),
				new ViRect(x, 0, SPRITE_SIZE.width, size.height));

		// Removes both end caps, e.g. a 120 px handle leaves 90 px for the middle.
		size.width -= SPRITE_SIZE.width * 2;
		x += SPRITE_SIZE.width;

		// draw middle section
		double xm = (int) Math.max(x, translateScreenX(0));
		// Only the part of the middle inside the scene's width is tiled, and the label is centred
		// in that same span. This keeps the label visible when the handle runs off screen.
		double max = (int) Math.min(x + size.width,
				translateScreenX(mScene.frame().size.width));

		for (double i = xm; i < max; i += SPRITE_SIZE.width) {
			// The last tile is cropped so it does not overdraw the trailing cap.
			double drawWidth = Math.min(SPRITE_SIZE.width, max - i);
			drawImage(gc, mHandle.image(), mHandle.getSpriteSourceRect(1, 0),
					new ViRect(i, 0, drawWidth, SPRITE_SIZE.height));
		}

		x += size.width;

		// draw trailing handle
		drawImage(gc, mHandle.image(), mHandle.getSpriteSourceRect(2, 0),
				new ViRect(x, 0, SPRITE_SIZE.width, size.height));

		// draw text for middle part of scrubber area
		setForegroundColor(ViColor.blackColor(), gc);
		setFont(Fonts.getSmall(), gc);
		drawStringInRect(gc, mLabel, new ViRect(xm, 0, max - xm,
				size.height), SWT.CENTER, true, true);
	}

	public void update() {
		updateFrame();
		updateLabel();

		// Force handle redraw
		setNeedsRedraw(true);
	}

	private void updateFrame() {
		int factor = mScene.getZoomController().getScaleFactor();
		ViRect frame = new ViRect();
		// Example: 10 slots at 5 px with a minimum width of 120 gives 169 px. The x position puts
		// the start slot at the handle's left edge plus half the minimum width.
		frame.size.width = mSlotWidth * mSelection.scaledLength(factor) + getMinWidth()
				- 1;
		frame.size.height = getFrame().size.height;
		frame.point.x = mScene.getHandleWidth() - getMinWidth() / 2 + mSlotWidth
				* mSelection.scaledStart(factor);
		frame.point.y = 5;

		setFrame(frame);
	}

	private void updateLabel() {
		// build the position and length label

		if (mSelection.start() >= 0) {
			String output = "";
			// Converts the selection to the scale it was set at, e.g. densest 1000000 / set scale
			// 1000 gives 1000.
			int offsetScale = mScene.getCrossSectionMarkerController()
					.getSelection().getSetScale();
			int offsetFactor = mScene.getZoomController()
					.getDensestScale()
					/ offsetScale;
			if (mState == RANGE_ON) {
				long msValue = mSelection.length();
				// At the densest scale of 1000000 the length is first divided by 1000 before
				// formatting.
				if (mScene.getZoomController().getDensestScale() == 1000000) {
					msValue /= 1000;
				}
				// The format depends on the length scale. Any scale not listed leaves output
				// empty, giving an empty "[]".
				switch (mSelection.getLengthScale()) {
				case 1:
				case 2:
				case 5:
				case 10:
					output = String.format("%ss", msValue / 1000.0);
					break;
				case 20:
				case 50:
				case 100:
				case 200:
				case 500:
				case 1000:
					output = String.format("%dms", msValue);
					break;
				case 2000:
				case 5000:
				case 10000:
					output = String.format("%sms", mSelection.length() / 1000.0);
					break;
				case 20000:
				case 50000:
				case 100000:
				case 200000:
				case 500000:
				case 1000000:
					output = String.format("%dµs", mSelection.length());
					break;
				default:
					break;
				}
				mLabel = String.format("%s [%s]", Common.getPositionTime(mSelection.scaledStart(offsetFactor),
						offsetScale).concat("s"), output);
			} else {
				mLabel = String.format("%s", Common.getPositionTime(mSelection.scaledStart(offsetFactor),
						offsetScale).concat("s"));
			}
		} else if (getState() == RANGE_OFF) {
			mLabel = STR_NO_SELECTION;
		} else {
			mLabel = STR_NO_SELECTION_RANGE;
		}
	}

	/**
	 * The width must fit the widest label. Position labels are measured at several fractions of
	 * the slot count because their digit count varies. The widest length suffix, both caps and the
	 * margins are then added. A range uses the scale it was set at; otherwise the current zoom
	 * scale is used.
	 */
	public double getMinWidth() {

		double width;
		CSMSelection selection = mScene.getCrossSectionMarkerController()
				.getSelection();
		int scale = selection.state() == true ? selection.getSetScale() :
			mScene.getZoomController().getScale();
		int slotCount = mScene.getTimelineModelController().getSlotCount();

		width = TextMeasurer.getExtent(Fonts.getSmall(),
				Common.getPositionTime(slotCount, scale)).x;
		width = Math.max(width, TextMeasurer.getExtent(Fonts.getSmall(),
				Common.getPositionTime(slotCount / 3, scale)).x);
		width = Math.max(width, TextMeasurer.getExtent(Fonts.getSmall(),
				Common.getPositionTime((long) (slotCount * .8), scale)).x);
		width = Math.max(width, TextMeasurer.getExtent(Fonts.getSmall(),
				Common.getPositionTime((long) (slotCount * 0.66), scale)).x);
		width = Math.max(width, TextMeasurer.getExtent(Fonts.getSmall(),
				Common.getPositionTime((long) (slotCount * 0.5), scale)).x);
		width = Math.max(width, TextMeasurer.getExtent(Fonts.getSmall(),
				Common.getPositionTime(slotCount-1, scale)).x);
		
		
		// The groups match the length formats in updateLabel, so the reserved room covers the
		// suffix shown.
		switch (scale) {
		case 1:
		case 2:
		case 5:
		case 10:
			width += TextMeasurer.getExtent(Fonts.getSmall(),
					" [9.9s]").x;
			break;
		case 20:
		case 50:
		case 100:
		case 200:
		case 500:
		case 1000:
			width += TextMeasurer.getExtent(Fonts.getSmall(),
					" [9ms]").x;
			break;
		case 2000:
		case 5000:
		case 10000:
			width += TextMeasurer.getExtent(Fonts.getSmall(),
					" [9.9ms]").x;
			break;
		case 20000:
		case 50000:
		case 100000:
		case 200000:
		case 500000:
		case 1000000:
			width += TextMeasurer.getExtent(Fonts.getSmall(),
					" [99us]").x;
			break;
		default:
			break;
		}

		width += SPRITE_SIZE.width * 2;
		width += LABEL_MARGIN + SHADOW_MARGIN;

		return width;
	}

	/**
	 * Hit areas leave out the outer SHADOW_MARGIN pixels, e.g. left covers 4..15 and right ends 4
	 * px before the edge. Clicks there select no section.
	 */
	private ViRect getLeftRect() {
		return new ViRect(SHADOW_MARGIN, 0, SPRITE_SIZE.width
				- SHADOW_MARGIN, getBounds().size.height);
	}

	private ViRect getMiddleRect() {
		return new ViRect(SPRITE_SIZE.width, 0, getBounds().size.width
				- SPRITE_SIZE.width * 2, getBounds().size.height);
	}

	private ViRect getRightRect() {
		ViRect middleRect = getMiddleRect();
		return new ViRect(ViRect.right(middleRect), 0, SPRITE_SIZE.width
				- SHADOW_MARGIN, getBounds().size.height);
	}

	private void updateMouseCursor(ViMouseEvent event, boolean mouseUp) {
		ViPoint point = event.localPoint();

		if (ViRect.isPointInRect(point, getLeftRect())) {
			setMouseCursor(SWT.CURSOR_SIZEW);
		} else if (ViRect.isPointInRect(point, getMiddleRect())) {
			if (event.button1() && !mouseUp) {
				setMouseCursor(ToolkitPlugin.getClosedHandCursor());
			} else {
				setMouseCursor(ToolkitPlugin.getOpenHandCursor());
			}
		} else if (ViRect.isPointInRect(point, getRightRect())) {
			setMouseCursor(SWT.CURSOR_SIZEE);
		} else {
			setMouseCursor(SWT.CURSOR_ARROW);
		}
	}

	private void updateInitialState() {
		// This keeps a reference, not a copy; mouseUp clones it for undo.
		mMouseDownSlotSelection = mSelection;
		mMouseDownScrollValue = mScene.scrollValueInPixels();
	}

	@Override
	public void mouseDown(ViMouseEvent event) {
		updateMouseCursor(event, false);

		// Both buttons record the drag origin. Right clicks are then forwarded to the timeline
		// view in its own coordinates.
		if (event.button1() || event.button3()) {
			updateInitialState();
		}

		if (event.button1()) {
			mMousePoint = event.devicePoint();

			// determine what section the user clicked on
			if (ViRect.isPointInRect(event.localPoint(), getLeftRect())) {
				mMouseSection = MOUSE_RESIZE_LEFT;
			} else if (ViRect.isPointInRect(event.localPoint(), getMiddleRect())) {
				mMouseSection = MOUSE_MOVE_MIDDLE;
			} else if (ViRect.isPointInRect(event.localPoint(), getRightRect())) {
				mMouseSection = MOUSE_RESIZE_RIGHT;
			}
		} else if (event.button3()) {
			mScene.getTimelineView().mouseDown(
					mScene.getTimelineView().updateMouseEvent(event));
		}

	}

	@Override
	public void mouseMove(ViMouseEvent event) {
		// cross section update variables
		boolean panTimeline = false;
		int factor = mScene.getZoomController().getScaleFactor();
		int start = mSelection.start();
		int end = mSelection.end();
		// -1 = left side, 0 = none, 1 = right side
		int side = 0;

		// record the last mouse position
		mLastMousePoint = event.devicePoint();

		if (event.button1()) {
			// create a new selection carrying over the current scales
			CSMSelection selection = new CSMSelection(factor, 1);

			selection.setSetScale(mScene.getCrossSectionMarkerController()
					.getSelection().getSetScale());
			selection.setLengthScale(mScene.getCrossSectionMarkerController()
					.getSelection().getLengthScale());
			// if we are dragging the middle of the cross selection
			if (mMouseSection == MOUSE_MOVE_MIDDLE) {
				// set the new slot start: the start at mouse down plus the
				// slots scrolled and the slots dragged since then
				start = (int) (mMouseDownSlotSelection.scaledStart(factor)
						+ (mScene.scrollValueInPixels() - mMouseDownScrollValue)
								/ mSlotWidth + Math
								.round((event.devicePoint().x - mMousePoint.x)
										/ mSlotWidth));

				// Dragging below 0 parks a point marker but holds a range at 0.
				if (start <= -1) {
					if (mScene.getCrossSectionMarkerController().getSelection()
							.state() == false)
						start = -1;
					else
						start = 0;
				}

				start *= factor;

				// keep the current length; a length of one slot or less is
				// not a range
				end = start + mSelection.length();
				// A length of factor or less is one slot or less, so it is not a range.
				if ((end - start) <= factor) {
					selection.setState(false);
				} else {
					selection.setState(true);
				}
				selection.setSetScale(mScene.getZoomController().getScale());
				panTimeline = true;
			}
			// resizing the left side of the cross section marker
			if (mMouseSection == MOUSE_RESIZE_LEFT) {
				// set the new start
				start = (int) (mMouseDownSlotSelection.scaledStart(factor)
						+ (mScene.scrollValueInPixels() - mMouseDownScrollValue)
								/ mSlotWidth + Math
								.round((event.devicePoint().x - mMousePoint.x)
										/ mSlotWidth));
				start *= factor;
				
				// if we went too far back in time
				if ((end - start) <= 0L) {
					// if there was a selection previously, and we are not at
					// the end of the data range, we need to borrow a slot from
					// the next guy
					if (mSelection.state() && 
							mSelection.end() != mScene.getTimelineModelController().getSlotCount() * factor) {
						start = end;
						end = end + factor;
						// if the cross section was empty, or we are at the end
						// of the data range , we can just make it empty
					} else {
						start = end;
					}
					// the start is left to the end
				} else if (end > start) {
					// if this is not the above case and the selection size was
					// previously 0, unless we are at the end of the data,
					// expand the selection back out starting where we used to
					// be
					if (mSelection.end() == mSelection.start() && 
						(mSelection.start() != mScene.getTimelineModelController().getSlotCount() * factor)) {
						start = mSelection.start();
						end = start + factor;
					}
					selection.setState(true);
				}

				selection.setSetScale(mScene.getZoomController().getScale());
				panTimeline = true;
				side = -1;
			}

			// resizing the right side of the cross section marker
			if (mMouseSection == MOUSE_RESIZE_RIGHT) {
				// set the new end
				end = (int) (mMouseDownSlotSelection.scaledEnd(factor)
						+ (mScene.scrollValueInPixels() - mMouseDownScrollValue)
								/ mSlotWidth + Math
								.round((event.devicePoint().x - mMousePoint.x)
										/ mSlotWidth));
				end *= factor;

				// if we went too far back in time just make it length empty
				if ((end - start) < 0) {
					end = start;
				}
				// a length of one slot or less is not a range
				if ((end - start) <= factor) {
					selection.setState(false);
				} else {
					selection.setState(true);
				}
				// Right edge drags update the length scale; moves and left edge drags update the
				// set scale.
				selection.setLengthScale(mScene.getZoomController().getScale());
				panTimeline = true;
				side = 1;
			}

			// side tells the controller which edge decides the pan direction.
			selection.setStart(start);
			selection.setEnd(end);

			// update the cross section marker, with panning if necessary, dont
			// autopan, and update the
			// selection state
			mScene.getCrossSectionMarkerController().setCrossSectionRange(
					selection, panTimeline, true, false, side);
		} else {
			updateMouseCursor(event, false);
		}
	}

	@Override
	public void mouseUp(ViMouseEvent event) {
		// Stops any auto panning and records an undo pair: the selection at mouse down and the
		// current one.
		mScene.getPanningController().cancelPanning();
		updateMouseCursor(event, true);

		mMouseSection = MOUSE_NO_SECTION;

		mScene.getUndoController().addToUndo(
				// previous state, new state
				new UndoItem(UndoType.CROSS_SECTION_MARKER,
						mMouseDownSlotSelection.clone()),
				new UndoItem(UndoType.CROSS_SECTION_MARKER, mScene
						.getCrossSectionMarkerController().getSelection()
						.clone()));
	}

	@Override
	public void setFrame(ViRect frame) {
		super.setFrame(frame);
		setBounds(frame.clone(true, true, false, false));
	}

	@Override
	public void setBounds(ViRect bounds) {
		super.setBounds(bounds);
	}

	/**
	 * Unlike update, this does not request a redraw.
	 */
	public void setSelection(CSMSelection selection, boolean updateInitialState) {
		mSelection = selection;
		if (updateInitialState) {
			updateInitialState();
		}
		updateFrame();
		updateLabel();
	}

	public boolean getState() {
		return mState;
	}

	public void setState(boolean value) {
		mState = value;
	}

	/**
	 * Later drags measure their offset from the last move position instead of the original click.
	 */
	public void useMostRecentMousePosition() {
		mMousePoint = mLastMousePoint;
	}
}
