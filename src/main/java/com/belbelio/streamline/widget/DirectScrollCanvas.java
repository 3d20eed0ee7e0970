package com.belbelio.streamline.widget;

import com.belbelio.streamline.gcwrapper.GC;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Slider;

/**
 * A {@link Canvas} that provides scroll bar management and configuration. Unlike a {@link ScrolledComposite}, a {@code DirectScrollCanvas} directly paints the
 * {@link GC} contents. Clients of this class must implement a {@link #paintCanvas(GC)} method to actually do painting. Inheritors are encouraged to use the {@link #toVirtual(Rectangle)}
 * and {@link #toVirtual(Point)} methods to get the virtual area from the device area. The use of this class is recommended over {@link ScrolledComposite} whenever scrolling and an
 * associated {@link GC} need to interact for performance reasons.
 * 
 */
public abstract class DirectScrollCanvas extends Canvas implements Listener, IMouseWheelHandler {
	/**
	 * The horizontal {@link Slider scrollbar}.
	 * 
	 */
	private Slider mHSlider;
	/**
	 * The vertical {@link Slider} scrollbar.
	 * 
	 */
	private Slider mVSlider;
	/**
	 * An {@link AutoScroller} object.
	 * 
	 */
	private AutoScroller mAutoScroller;
	/**
	 * A {@link MouseWheelTracker} that tracks mouse wheel movement.
	 * 
	 */
	private MouseWheelTracker mMouseWheelListener;
	/**
	 * A flag that indicates whether the canvas has not been painted yet.
	 * 
	 */
	private boolean mFirstPaint = true;
	/**
	 * A flag that indicates whether the scrollbars are hidden when they are not needed.
	 * 
	 */
	private boolean mAutoHideScrollBars = true;
	/**
	 * A flag that forces a layout on the first run of {@link #adjustSliders()}.
	 * 
	 */
	private boolean firstTime = true;

	/**
	 * Constructs a {@link DirectScrollCanvas} with the given parent {@link Composite} and {@code SWT} style {@code NONE}.
	 * 
	 * @param parent A non-{@code null} parent object.
	 * @throws IllegalArgumentException If {@code parent} does not meet the requirements in the
	 *             parent class.
	 */
	public DirectScrollCanvas(Composite parent) {
		this(parent, SWT.NONE);
	}

	/**
	 * Constructs a {@link DirectScrollCanvas} with the given parent {@link Composite} and {@link SWT} style {@code style}.
	 * 
	 * @param parent A non-{@code null} parent object.
	 * @param style An {@link SWT} style.
	 * @throws IllegalArgumentException If {@code parent} does not meet the requirements in the
	 *             parent class.
	 */
	public DirectScrollCanvas(Composite parent, int style) {
		// The caller's style is always extended with double buffering and no background, so
		// paintCanvas must cover every pixel of the client area itself, because nothing clears it
		// beforehand.
		super(parent, style | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		// The sliders are ordinary child controls placed by DirectScrollCanvasLayout, not the
		// native scroll bars. NO_FOCUS keeps a click on them from taking focus away from the
		// canvas.
		mHSlider = new Slider(this, SWT.HORIZONTAL | SWT.NO_FOCUS);
		mVSlider = new Slider(this, SWT.VERTICAL | SWT.NO_FOCUS);

		setupSlider(mHSlider);
		setupSlider(mVSlider);

		// Mouse wheel input reaches handleMouseWheel through this tracker. It is switched on and
		// off together with the auto scroller in enableMouseTracking and disableMouseTracking.
		mMouseWheelListener = MouseWheelTracker.create(this);

		addListener(SWT.Resize, this);
		addListener(SWT.Paint, this);
		setLayout(new DirectScrollCanvasLayout());
		mAutoScroller = AutoScroller.create(this);
	}

	/**
	 * This method always returns dimension {@code (1,1)}; the content size is provided by {@link #computeContentSize(int, int)}.
	 * 
	 * @param wHint Ignored.
	 * @param hHint Ignored.
	 * @param changed Ignored.
	 * @return A {@link Point}.
	 * @see Canvas#computeSize(int, int, boolean)
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// The fixed 1x1 size keeps parent layouts from sizing the canvas to its content. The
		// default computeContentSize goes through computeSize, so subclasses that scroll must
		// override computeContentSize.
		return new Point(1, 1);
	}

	/**
	 * Add scrollbar sizes to the client area.
	 * 
	 * @see Canvas#computeTrim(int, int, int, int)
	 */
	@Override
	public Rectangle computeTrim(int x, int y, int width, int height) {
		Rectangle bounds = super.computeTrim(x, y, width, height);
		Point sliderSize = getSliderSize();
		// Only visible sliders add trim: the vertical slider adds width and the horizontal slider
		// adds height.
		return new Rectangle(bounds.x, bounds.y, bounds.width + sliderSize.x, bounds.height + sliderSize.y);
	}

	/**
	 * Translates a {@link Point} from virtual coordinates.
	 * <p>
	 * This can be used, for example, to translate a virtual coordinate into a scrolled one.
	 * 
	 * @param pt The point in virtual coordinates (must not be {@code null}).
	 * @return The coordinates in scrolled coordinates
	 */
	public Point fromVirtual(Point pt) {
		// The argument is changed in place and returned, so callers that still need the virtual
		// value must pass a copy.
		pt.x -= mHSlider.getSelection();
		pt.y -= mVSlider.getSelection();
		return pt;
	}

	/**
	 * Translates a {@link Rectangle} from virtual coordinates.
	 * <p>
	 * This can be used, for example, to translate a virtual clipping area into a scrolled one.
	 * 
	 * @param bounds The bounds in virtual coordinates (must not be {@code null})
	 * @return The bounds in scrolled coordinates (the passed parameter is returned).
	 */
	public Rectangle fromVirtual(Rectangle bounds) {
		bounds.x -= mHSlider.getSelection();
		bounds.y -= mVSlider.getSelection();
		return bounds;
	}

	/**
	 * Returns the {@link AutoScroller} object.
	 * 
	 * @return A {@link AutoScroller} object.
	 */
	public AutoScroller getAutoScroller() {
		return mAutoScroller;
	}

	/**
	 * Returns the client area minus the bounds of the visible scroll bars.
	 * 
	 * @return  A non-{@code null} client area.
	 * @see Scrollable#getClientArea()
	 */
	public @NonNull Rectangle getClientAreaExcludingSliders() {
		// This uses super.getClientArea, so an override of getClientArea in a subclass does not
		// affect the result.
		Rectangle bounds = super.getClientArea();
		Point sliderSize = getSliderSize();
		bounds.width -= sliderSize.x;
		bounds.height -= sliderSize.y;
		return bounds;
	}

	/**
	 * Returns the size captured by all scroll bars.
	 * 
	 * @return A non-{@code null} {@link Point}.
	 */
	public @NonNull Point getSliderSize() {
		Point size = new Point(0, 0);

		if (mVSlider.getVisible()) {
			// A hint of -1 is SWT.DEFAULT, which asks for the slider's preferred size.
			size.x += mVSlider.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		}

		if (mHSlider.getVisible()) {
			size.y += mHSlider.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		}
		return size;
	}

	/**
	 * Returns the horizontal {@link Slider} scroll bar in this canvas.
	 * 
	 * @return A horizontal {@link Slider} scroll bar.
	 */
	public Slider getHorizontalSlider() {
		return mHSlider;
	}

	/**
	 * Returns the vertical {@link Slider} scroll bar in this canvas.
	 * 
	 * @return A vertical {@link Slider} scroll bar.
	 */
	public Slider getVerticalSlider() {
		return mVSlider;
	}

	/**
	 * Receives all SWT events for either the scrollbars or for the canvas and dispatches their processing to {@link #paintCanvas(GC)}, {@link #wasResized()} and
	 * {@link #wasScrolled()}.
	 * 
	 * @param event A non-{@code null} {@link Event} object which contains {@code SWT} event information.
	 * @see Listener#handleEvent(Event)
	 */
	@Override
	public void handleEvent(Event event) {
		switch (event.type) {
		case SWT.Resize:
			wasResized();
			break;
		case SWT.Paint:
			// adjustSliders returns early while the canvas is invisible, so a resize that happened
			// before the canvas was shown may have left the ranges unset. The first paint makes up
			// for that once.
			if (mFirstPaint) {
				mFirstPaint = false;
				adjustSliders();
			}
			GC gc = new GC(event.gc);
			Rectangle clipping = gc.getClipping();
			Rectangle bounds = getClientArea();
			// Painting is limited to the part of the damaged area that lies inside the client
			// area. The original clipping is put back after paintCanvas.
			gc.setClipping(bounds.intersection(clipping));
			toVirtual(bounds);
			// This shifts the origin by the scroll offset, so paintCanvas draws in virtual
			// coordinates. For example, with selections (100, 40), virtual (100, 40) lands at
			// device (0, 0). The translation is not reset afterwards.
			gc.setTranslate(-bounds.x, -bounds.y);
			paintCanvas(gc);
			gc.setClipping(clipping);
			break;

		case SWT.Selection:
			wasScrolled();
			break;
		}
	}

	/**
	 * Allows to scroll the canvas through mouse wheel movements.
	 * 
	 * @param vertical A flag that indicates whether the scroll was vertical or horizontal.
	 * @param moves A number that indicates the amount of scrolling.
	 */
	@Override
	public void handleMouseWheel(boolean vertical, int moves) {
		Slider slider = vertical ? mVSlider : mHSlider;
		int original = slider.getSelection();
		// A positive move count scrolls back toward the minimum. For example, selection 50,
		// increment 10 and 3 moves give 20.
		int value = original - slider.getIncrement() * moves;
		// The largest useful selection is maximum minus thumb. The lower bound is applied second,
		// so it wins if the range is smaller than the thumb.
		int limit = slider.getMaximum() - slider.getThumb();
		if (value > limit) {
			value = limit;
		}
		limit = slider.getMinimum();
		if (value < limit) {
			value = limit;
		}
		// wasScrolled runs only when the clamped value actually differs from the old one.
		if (value != original) {
			slider.setSelection(value);
			wasScrolled();
		}
	}

	/**
	 * @return the autoHideScrollBars
	 */
	public boolean isAutoHideScrollBars() {
		return mAutoHideScrollBars;
	}

	/**
	 * Issues a redraw event with the given rectangle translated in scrolled coordinates.
	 * 
	 * @param bounds A non-{@code null} {@link Rectangle} object which contains coordinates which
	 *            are translated for the redraw.
	 */
	public void redrawVirtual(Rectangle bounds) {
		// The rectangle is converted to scrolled coordinates only for the redraw and then
		// converted back, so the caller gets its virtual values back unchanged.
		fromVirtual(bounds);
		redraw(bounds.x, bounds.y, bounds.width, bounds.height, false);
		toVirtual(bounds);
	}

	/**
	 * Scrolls so that the rectangle given in virtual canvas coordinates becomes visible in the viewport. If {@code verticalScroll} is {@code true}, only the vertical slider's
	 * position is changed.
	 * 
	 * @param boundary A non-{@code null} {@link Rectangle} object.
	 * @param verticalScroll A flag that indicates if only the vertical slider should be scrolled.
	 */
	public void scrollRectIntoView(Rectangle boundary, boolean verticalScroll) {
		// The sliders can be gone while the canvas is being disposed.
		if (mHSlider.isDisposed() || mVSlider.isDisposed()) {
			return;
		}

		// Remember the original values to check in the end whether the view actually scrolled.
		int oldX = mHSlider.getSelection();
		int oldY = mVSlider.getSelection();

		int newX = oldX;
		int newY = oldY;

		// Both the viewport and the boundary are in virtual coordinates, so the new selections are
		// virtual offsets.
		Rectangle viewPort = toVirtual(getClientArea());

		// When verticalScroll is true, the horizontal position is left alone. Example for the last
		// branch: viewport x 0 width 200 and boundary x 250 width 50 give newX = 300 - 200 = 100.
		if (!verticalScroll) {
			if (boundary.x < viewPort.x) {
				// left of viewport -> attach to left side
				newX = boundary.x;
			} else if (boundary.width >= viewPort.width) {
				// bigger than the viewport
				if (boundary.x > viewPort.x) {
					// attach to the left side
					newX = boundary.x;
				} else if (boundary.x + boundary.width < viewPort.x + viewPort.width) {
					// attach to the right side of the viewport
					newX = boundary.x + boundary.width - viewPort.width;
				} // covers the whole viewport
			} else if (boundary.x + boundary.width >= viewPort.x + viewPort.width) {
				// smaller than the viewport but outside
				newX = boundary.x + boundary.width - viewPort.width;
			} // fully inside the viewport -> we don't care, as it fits
			if (newX != oldX) {
				// The slider may adjust an out-of-range value, which is why the check below reads
				// the sliders back instead of comparing newX and newY.
				mHSlider.setSelection(newX);
			}
		}

		if (boundary.y < viewPort.y) {
			newY = boundary.y;
		} else if (boundary.height >= viewPort.height) {
			// bigger than the viewport
			if (boundary.y > viewPort.y) {
				// attach to the top
				newY = boundary.y;
			} else if (boundary.y + boundary.height < viewPort.y + viewPort.height) {
				// attach to the bottom of the viewport
				newY = boundary.y + boundary.height - viewPort.height;
			} // covers the whole viewport
		} else if (boundary.y + boundary.height >= viewPort.y + viewPort.height) {
			// smaller than the viewport but outside
			newY = boundary.y + boundary.height - viewPort.height;
		} // fully inside the viewport -> we don't care, as it fits
		if (newY != oldY) {
			mVSlider.setSelection(newY);
		}

		// notify only if a slider actually moved
		if (oldX != mHSlider.getSelection() || oldY != mVSlider.getSelection()) {
			wasScrolled();
		}
	}

	/**
	 * @param autoHideScrollBars the autoHideScrollBars to set
	 */
	public void setAutoHideScrollBars(boolean autoHideScrollBars) {
		mAutoHideScrollBars = autoHideScrollBars;
		// This only repaints. Slider visibility is recomputed at the next adjustSliders, which
		// runs on resize or on the first paint.
		redraw();
	}

	/**
	 * Translates a {@link Point} to virtual coordinates.
	 * 
	 * @param pt The point in scrolled coordinates (must not be {@code null}).
	 * @return The coordinates in virtual coordinates
	 */
	public Point toVirtual(Point pt) {
		pt.x += mHSlider.getSelection();
		pt.y += mVSlider.getSelection();
		return pt;
	}

	/**
	 * Translates a {@link Rectangle} to virtual coordinates.
	 * 
	 * @param bounds The bounds in scrolled coordinates (must not be {@code null}).
	 * @return The bounds in virtual coordinates (the passed parameter is returned).
	 */
	public Rectangle toVirtual(Rectangle bounds) {
		bounds.x += mHSlider.getSelection();
		bounds.y += mVSlider.getSelection();
		return bounds;
	}

	/**
	 * Method will be invoked when the scroll bars position, and thus scroller, has been changed. Re-paints the contents of this canvas.
	 */
	public void wasScrolled() {
		redraw();
	}

	/**
	 * Adjusts the ranges and visibility of both sliders to the content size and lays out the canvas if a slider's visibility changed.
	 */
	protected void adjustSliders() {
		// An invisible canvas is skipped; the first paint calls this again.
		if (isDisposed() || !getVisible()) {
			return;
		}
		Point size = computeContentSize(SWT.DEFAULT, SWT.DEFAULT);
		boolean hNeedsAdjusting = true;
		boolean vNeedsAdjusting = true;

		boolean layout = false;
		// Each pass re-reads the page size, because showing or hiding one slider can change the
		// space left for the other. The loop ends once a pass changes neither slider's visibility.
		while (hNeedsAdjusting || vNeedsAdjusting) {
			if (hNeedsAdjusting) {
				Point pageSize = getPageSize();
				boolean layoutHappened = adjustOneSlider(mHSlider, size.x, pageSize.x);
				if (layoutHappened) {
					vNeedsAdjusting = true;
					layout = true;
				}
				hNeedsAdjusting = false;
			}

			if (vNeedsAdjusting) {
				Point pageSize = getPageSize();
				boolean layoutHappened = adjustOneSlider(mVSlider, size.y, pageSize.y);
				if (layoutHappened) {
					hNeedsAdjusting = true;
					layout = true;
				}
				vNeedsAdjusting = false;
			}
		}

		// The first run always lays out, so the sliders get their initial positions even when no
		// visibility changed.
		if (layout || this.firstTime) {
			// Changed the slider sizes, so now we need
			// to relayout children, changing or adding sliders
			// vertically may've changed available space for bars.
			layout(true);
			this.firstTime = false;
		}
	}

	/**
	 * Computes the size of the virtual content that the sliders scroll over.
	 * 
	 * @param wHint The width hint.
	 * @param hHint The height hint.
	 * @return The content size.
	 */
	protected Point computeContentSize(int wHint, int hHint) {
		// By default this returns the 1x1 size from computeSize, so with auto-hide on, both
		// sliders stay hidden until a subclass supplies a real size.
		return computeSize(wHint, hHint);
	}

	/**
	 * Disables mouse tracking.
	 */
	protected void disableMouseTracking() {
		mMouseWheelListener.disable();
		mAutoScroller.disable();
	}

	/**
	 * Enables mouse tracking.
	 */
	protected void enableMouseTracking() {
		mMouseWheelListener.enable();
		mAutoScroller.enable();
	}

	/**
	 * Returns the size of a page for incrementing the scrollbar.
	 * 
	 * @return A non-{@code null} {@link Point}.
	 */
	protected Point getPageSize() {
		// The page is the client area minus the space taken by the visible sliders.
		Rectangle hostRect = getClientAreaExcludingSliders();
		return new Point(hostRect.width, hostRect.height);
	}

	/**
	 * Paints the canvas contents.
	 * 
	 * @param gc A non-{@code null} {@link GC} object to paint on.
	 */
	protected abstract void paintCanvas(GC gc);

	/**
	 * Invoked when this canvas was resized. Re-paints the contents of the canvas if a slider position changed.
	 */
	protected void wasResized() {
		int oldX = mHSlider.getSelection();
		int oldY = mVSlider.getSelection();

		// Changing maximum and thumb can move a slider's selection, for example when the content
		// shrinks below the current offset. That move is the case that needs a repaint here.
		adjustSliders();

		if (oldX != mHSlider.getSelection() || oldY != mVSlider.getSelection()) {
			redraw();
		}
	}

	/**
	 * Adjust the given scrollbar with the given size.
	 * 
	 * @param scrollBar A {@link Slider} scrollbar.
	 * @param controlSize The control size for this scrollbar.
	 * @param canvasAreaSize The {@link Canvas} size for this scrollbar.
	 * @return {@code true} if the visibility of the scrollbar changed.
	 */
	private boolean adjustOneSlider(Slider scrollBar, int controlSize, int canvasAreaSize) {
		boolean layoutHappened = false;
		boolean shouldBeVisible = true;
		if (mAutoHideScrollBars) {
			// With auto-hide on, a slider is shown only when the content is strictly larger than
			// the area. Equal sizes hide it.
			shouldBeVisible = canvasAreaSize < controlSize;
		}
		// layoutHappened starts false, so the result is true exactly when the wanted visibility
		// differs from the current one.
		layoutHappened ^= shouldBeVisible ^ scrollBar.getVisible();
		scrollBar.setVisible(shouldBeVisible);
		scrollBar.setMaximum(controlSize);
		// Content 1000 and area 300 give thumb 300 and a usable range of 0..700. When the content
		// is smaller than the area, the thumb fills the whole range.
		scrollBar.setThumb(Math.min(controlSize, canvasAreaSize));
		// One page steps by the area minus one line increment, so one line stays in view. Area 300
		// with increment 10 gives 290; the value never drops below 1.
		scrollBar.setPageIncrement(Math.max(canvasAreaSize - scrollBar.getIncrement(), 1));
		return layoutHappened;
	}

	/**
	 * Sets up the given scrollbar: sets to visible, no selection, no maxima.
	 * 
	 * @param scrollBar A non-{@code null} {@link Slider} scrollbar.
	 */
	private void setupSlider(Slider scrollBar) {
		// The ranges start empty and the sliders start visible, so the first adjustOneSlider
		// reports a change if it hides either slider.
		scrollBar.setMaximum(0);
		scrollBar.setThumb(0);
		scrollBar.setSelection(0);
		scrollBar.setVisible(true);
		scrollBar.addListener(SWT.Selection, this);
	}

	/**
	 * Returns the vertical {@link ScrollBar} object of this {@link Canvas}.
	 * 
	 * @return A {@link ScrollBar} object.
	 */
	@Deprecated
	@Override
	public ScrollBar getVerticalBar() {
		// These are the native scroll bars, separate from the Slider controls this class manages.
		// Use getVerticalSlider and getHorizontalSlider instead.
		return super.getVerticalBar();
	}

	/**
	 * Returns the horizontal {@link ScrollBar} object of this {@link Canvas}.
	 * 
	 * @return A {@link ScrollBar} object.
	 */
	@Deprecated
	@Override
	public ScrollBar getHorizontalBar() {
		return super.getHorizontalBar();
	}
}
