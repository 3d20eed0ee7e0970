/*
 * Base for floating, semi-transparent panels drawn as a black rounded rectangle with a title bar,
 * a close button, and, when resizable, a zoom button and a resize grip. Dragging the title bar
 * moves the panel and dragging the grip resizes it; each new frame passes through restrictFrame
 * and setFrame, which clamp size and position against the scene and the parent. setBounds then
 * rebuilds the outline paths and the hit rectangles used by the mouse handlers. show and hide fade
 * the opacity through the animator, and animationComplete stops drawing and mouse handling after a
 * hide or restores them after a show. Subclasses supply getContentsRect, which the zoom button
 * uses to size the panel to its contents.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;

/*
 * The floating transparent window for editing or viewing data
 */
public abstract class HUDView extends ViView {

	/**
	 * Outline of the whole panel and the filled title-bar shape; configurePath rebuilds both
	 * whenever the bounds change, and dispose releases them.
	 */
	private ViPath mPath = null;
	private ViPath mTitlePath = null;
	protected String mTitle = "";
	/**
	 * Hit and drawing rectangles in local coordinates, recomputed by setBounds; mLastFrame is the
	 * frame restored by zoomToFit(false).
	 */
	protected ViRect mCloseGadget, mZoomGadget, mTitleBar, mResizeGrip, mLastFrame;
	protected ViSize mScrollBarMargins = new ViSize(0, 0);
	/**
	 * Device point of the previous drag step; set by a left press in the title bar or grip and
	 * cleared on mouseUp.
	 */
	protected ViPoint mMoveViewPoint = null;
	protected ViPoint mResizeViewPoint = null;
	/**
	 * mDraw stays true while the panel is shown or fading out; mHide tells animationComplete that
	 * the finished animation was a fade-out.
	 */
	protected boolean mHide = false, mDraw = false, mResizable = false;

	protected static final float CORNER_RADIUS = 8.0f, CORNER_DIAMETER = CORNER_RADIUS * 2.0f;
	protected static final double DEFAULT_OPACITY = 0.85, TITLE_BAR_HEIGHT = 20.0;

	/*
	 * Creates a View
	 * @param pParentView the parent View
	 * @param pFrame the location and size of the new View
	 */
	public HUDView(ViView pParentView, ViRect pFrame) {
		// configurePath reads getBounds, so it runs after init(pFrame).
		super(pParentView);
		init(pFrame);
		configurePath();
		// Assigned directly, so no redraw is requested during construction.
		mOpacity = DEFAULT_OPACITY;
		setZOrder(0);
	}

	public void dispose() {
		if (mPath != null) {
			mPath.dispose();
			mPath = null;
		}

		if (mTitlePath != null) {
			mTitlePath.dispose();
			mTitlePath = null;
		}

		super.dispose();
	}

	/**
	 * Reuses the existing paths by clearing them. The outline runs from the left edge at corner
	 * height through the top-left arc, top edge, top-right arc, right edge, bottom-right arc,
	 * bottom edge and bottom-left arc, with the right side inset by 1. The title path shares the
	 * top corners but drops straight down to TITLE_BAR_HEIGHT and is closed, so its lower corners
	 * are square.
	 */
	private void configurePath() {
		if (mPath == null)
			mPath = new ViPath(this);
		else
			mPath.clear();

		mPath.moveToPoint(new ViPoint(0.0, CORNER_RADIUS));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 180.0f, -90.0f, false);
		mPath.addLineToPoint(new ViPoint(ViRect.right(getBounds()) - CORNER_RADIUS - 1.0, 0.0));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 90.0f, -90.0f, false);
		mPath.addLineToPoint(new ViPoint(ViRect.right(getBounds()) - 1.0, ViRect.bottom(getBounds()) - CORNER_RADIUS));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 0.0f, -90.0f, false);
		mPath.addLineToPoint(new ViPoint(CORNER_RADIUS, ViRect.bottom(getBounds())));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 270.0f, -90.0f, false);

		if (mTitlePath == null)
			mTitlePath = new ViPath(this);
		else
			mTitlePath.clear();

		double aBottomHeight = TITLE_BAR_HEIGHT;
		mTitlePath.moveToPoint(new ViPoint(0.0, CORNER_RADIUS));
		mTitlePath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 180.0f, -90.0f, false);
		mTitlePath.addLineToPoint(new ViPoint(ViRect.right(getBounds()) - CORNER_RADIUS - 1.0, 0));
		mTitlePath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 90.0f, -90.0f, false);
		mTitlePath.addLineToPoint(new ViPoint(ViRect.right(getBounds()) - 1.0, aBottomHeight));
		mTitlePath.addLineToPoint(new ViPoint(0.0, aBottomHeight));
		mTitlePath.closePath();
	}

	public void draw(GC theGC, ViRect pRect) {
		// Nothing is painted until show has set mDraw.
		if (mDraw) {
			if (StreamlinePreferences.useAdvancedGraphics())
				setAntialiasing(true, theGC);
			else
				setAntialiasing(false, theGC);

			setDrawingOpacity(mOpacity, theGC);

			drawBackground(theGC);

			drawTitleBar(theGC);

			// The grip lines are drawn with antialiasing off whatever the preference says.
			setAntialiasing(false, theGC);

			drawResizeGrip(theGC);
		}
	}

	private void drawBackground(GC theGC) {
		setBackgroundColor(ViColor.blackColor(), theGC);
		fillPath(mPath, theGC);
	}

	private void drawTitleBar(GC theGC) {
		setBackgroundColor(new ViColor(0.25, 0.25, 0.25), theGC);
		fillPath(mTitlePath, theGC);
		setBackgroundColor(new ViColor(0.3, 0.3, 0.3), theGC);
		// One-pixel lighter line along the bottom edge of the title bar.
		fillRectangle(new ViRect(0.0, TITLE_BAR_HEIGHT, getBounds().size.width - 1.0, 1.0), theGC);

		setBackgroundColor(new ViColor(0.65, 0.65, 0.65), theGC);
		fillOval(mCloseGadget.point.x, mCloseGadget.point.y, mCloseGadget.size.width, mCloseGadget.size.height, theGC);
		setForegroundColor(new ViColor(0.15, 0.15, 0.15), theGC);
		setLineWidth(2.0, theGC);
		// The X is centred in the close button: the button spans width-19 to width-5 and y 3 to
		// 17, centre (width-12, 10), and both strokes run over 8 by 8 pixels around that point.
		drawLine(getBounds().size.width - 16.0, 6.0, getBounds().size.width - 8.0, 14.0, theGC);
		drawLine(getBounds().size.width - 8.0, 6.0, getBounds().size.width - 16.0, 14.0, theGC);

		if (isResizable()) {
			// Draw the "zoom" button if we're resizable
			fillOval(mZoomGadget.point.x, mZoomGadget.point.y, mZoomGadget.size.width, mZoomGadget.size.height, theGC);
			// Zoom icon: a 2-pixel diagonal, then two 1-pixel strokes along its top and left that
			// form an arrow head at the top-left corner.
			drawLine(mZoomGadget.point.x + 4.0, mZoomGadget.point.y + 4.0,
					mZoomGadget.point.x + mZoomGadget.size.width - 4.0,
					mZoomGadget.point.y + mZoomGadget.size.height - 4.0,
					theGC);
			setLineWidth(1.0, theGC);
			drawLine(mZoomGadget.point.x + 3.0, mZoomGadget.point.y + 3.0,
					mZoomGadget.point.x + mZoomGadget.size.width - 6.0, mZoomGadget.point.y + 3.0,
					theGC);
			drawLine(mZoomGadget.point.x + 3.0, mZoomGadget.point.y + 3.0,
					mZoomGadget.point.x + 3.0, mZoomGadget.point.y + mZoomGadget.size.height - 6.0,
					theGC);
		}

		setForegroundColor(ViColor.whiteColor(), theGC);
		setFont(Fonts.getNormal(), theGC);
		// The title text starts at x 10 and is 33 pixels narrower than the panel, so it stops
		// before the close button.
		drawStringInRect(theGC, mTitle, new ViRect(10, 0, getBounds().size.width - 33.0, TITLE_BAR_HEIGHT));
	}

	private void drawResizeGrip(GC theGC) {
		// Draw the lines in the Resize Grip (a series of 45-degree lines in the bottom corner, which differentiates it from just a solid white area and makes it more 'grip'-like)
		if (isResizable()) {
			setForegroundColor(new ViColor(0.35, 0.35, 0.35), theGC);
			// Four parallel 45-degree strokes, 3 pixels apart, each from the bottom edge up to 2
			// pixels inside the right edge; the longest covers 17 pixels.
			drawLine(ViRect.right(getBounds()) - 19.0, ViRect.bottom(getBounds()), ViRect.right(getBounds()) - 2.0, ViRect.bottom(getBounds()) - 17.0, theGC);
			drawLine(ViRect.right(getBounds()) - 16.0, ViRect.bottom(getBounds()), ViRect.right(getBounds()) - 2.0, ViRect.bottom(getBounds()) - 14.0, theGC);
			drawLine(ViRect.right(getBounds()) - 13.0, ViRect.bottom(getBounds()), ViRect.right(getBounds()) - 2.0, ViRect.bottom(getBounds()) - 11.0, theGC);
			drawLine(ViRect.right(getBounds()) - 10.0, ViRect.bottom(getBounds()), ViRect.right(getBounds()) - 2.0, ViRect.bottom(getBounds()) - 8.0, theGC);
		}
	}

	public void mouseDown(ViMouseEvent pEvent) {
		if (pEvent.button1()) {
			// The title bar is tested before the grip, so a press only ever starts either a move
			// or a resize.
			if (ViRect.isPointInRect(pEvent.localPoint(), mTitleBar)) {
				mMoveViewPoint = pEvent.devicePoint();
			} else if (ViRect.isPointInRect(pEvent.localPoint(), mResizeGrip)) {
				mResizeViewPoint = pEvent.devicePoint();
			}

			// A press anywhere but the close button brings the panel forward and redraws it; the
			// close button acts on click instead.
			if (!ViRect.isPointInRect(pEvent.localPoint(), mCloseGadget)) {
				setZOrder(0); // Bring to the front!
				setNeedsRedraw(true);
				getScene().redraw();
			}
		}
	}

	public void mouseMove(ViMouseEvent pEvent) {
		setMouseCursor(0);
		if (pEvent.button1()) {
			if (mMoveViewPoint != null) {
				// We're moving the window
				double aX = getFrame().point.x + pEvent.devicePoint().x - mMoveViewPoint.x;
				double aY = getFrame().point.y + pEvent.devicePoint().y - mMoveViewPoint.y;
				ViRect aFrame = new ViRect(aX, aY, getFrame().size.width, getFrame().size.height);
				aFrame = restrictFrame(aFrame);
				setFrame(aFrame);
				// The reference advances each step, so later deltas count only new movement.
				mMoveViewPoint = pEvent.devicePoint();
				configurePath();
				getScene().redraw();
			} else if (isResizable() && mResizeViewPoint != null) {
				// We're resizing the window
				double aXW = getFrame().size.width + pEvent.devicePoint().x - mResizeViewPoint.x;
				double aYH = getFrame().size.height + pEvent.devicePoint().y - mResizeViewPoint.y;
				ViRect aFrame = new ViRect(getFrame().point.x, getFrame().point.y, aXW, aYH);
				aFrame = restrictFrame(aFrame);
				setFrame(aFrame);
				setBounds(getFrame().clone(true, true, false, false));
				getScene().redraw();
				mResizeViewPoint = pEvent.devicePoint();
				// Remembering the manual size lets zoomToFit(false) return to it.
				mLastFrame = getFrame();
			}
		}
	}

	public void mouseUp(ViMouseEvent pEvent) {
		mMoveViewPoint = null;
		mResizeViewPoint = null;
	}

	public void mouseClick(ViMouseEvent pEvent) {
		if (pEvent.button1()) {
			if (ViRect.isPointInRect(pEvent.localPoint(), mCloseGadget)) {
				// Closing starts a fade-out rather than removing the view.
				setWillDraw(false);
			} else if (isResizable() && ViRect.isPointInRect(pEvent.localPoint(), mZoomGadget)) {
				zoomToFit(true);
			}
		}
	}

	public void animationComplete() {
		if (mHide) {
			// After a fade-out the panel stops painting and receiving mouse events; after a
			// fade-in it takes events again and comes to the front.
			mDraw = false;
			unregisterForMouseEvents();
		} else {
			registerForMouseEvents();
			setZOrder(0);
		}
	}

	/**
	 * Zooming out sizes the panel to its contents at 50 by 50 or more, plus the title bar:
	 * contents 30 by 200 become 50 by 220. It then keeps the panel 40 pixels shorter than the
	 * parent and 20 pixels in from its right and bottom. In a parent whose right is at 800, a
	 * 200-wide frame at x 700 moves to x 580. restrictFrame then raises the width to 235. The old
	 * frame is saved first, so zooming back can restore it.
	 */
	private void zoomToFit(boolean pZoomOut) {
		ViRect aFrame = null;
		if (pZoomOut) {
			aFrame = getContentsRect();
			aFrame.size.width = Math.max(50, aFrame.size.width);
			aFrame.size.height = Math.max(50, aFrame.size.height) + TITLE_BAR_HEIGHT;
			mLastFrame = getFrame();
			if (aFrame.point.x < 0) {
				aFrame.point.x = 0;
			}
			if (aFrame.point.y < 0) {
				aFrame.point.y = 0;
			}
			if (aFrame.size.height > parent().getBounds().size.height - 40.0) {
				aFrame.size.height = parent().getBounds().size.height - 40.0;
			}
			if (ViRect.right(aFrame) > ViRect.right(parent().getBounds()) - 20.0) {
				aFrame.point.x = ViRect.right(parent().getBounds()) - aFrame.size.width - 20.0;
			}
			if (ViRect.bottom(aFrame) > ViRect.bottom(parent().getBounds()) - 20.0) {
				aFrame.point.y = ViRect.bottom(parent().getBounds()) - aFrame.size.height - 20.0;
			}
		} else {
			aFrame = mLastFrame;
		}

		// The result is animated rather than set directly, for both the frame and the matching
		// bounds.
		aFrame = restrictFrame(aFrame);
		animator().setFrame(aFrame);
		animator().setBounds(aFrame.clone(true, true, false, false));
		getScene().animate(250);
	}

	protected abstract ViRect getContentsRect();

	public void setBounds(ViRect pBounds) {
		super.setBounds(pBounds);
		configurePath();
		// The close button is 14 by 14 at width-19, the zoom button at width-36, and the title bar
		// spans the full width, 20 tall. The grip is the 20 by 20 square in the bottom-right
		// corner of the new bounds.
		mCloseGadget = new ViRect(getBounds().size.width - (TITLE_BAR_HEIGHT - 1.0), 3.0, TITLE_BAR_HEIGHT - 6.0, TITLE_BAR_HEIGHT - 6.0);
		mZoomGadget = new ViRect(getBounds().size.width - CORNER_DIAMETER - TITLE_BAR_HEIGHT, 3.0, TITLE_BAR_HEIGHT - 6.0, TITLE_BAR_HEIGHT - 6.0);
		mTitleBar = new ViRect(0, 0, getBounds().size.width, TITLE_BAR_HEIGHT);
		mResizeGrip = new ViRect(ViRect.right(pBounds) - 20.0, ViRect.bottom(pBounds) - 20.0, 20.0, 20.0);
	}

	public void setFrame(ViRect pFrame) {
		// Caps the size at 30 less than the scene in each dimension, changing the caller's rect: a
		// 1200-wide request in a 1000-wide scene becomes 970.
		if (pFrame.size.width > getScene().frame().size.width - 30.0) {
			pFrame.size.width = getScene().frame().size.width - 30.0;
		}
		if (pFrame.size.height > getScene().frame().size.height - 30.0) {
			pFrame.size.height = getScene().frame().size.height - 30.0;
		}
		// A frame that fails the check is dropped and the panel stays where it was.
		if (framePositionOkay(pFrame)) {
			super.setFrame(pFrame);
			setBounds(pFrame.clone(true, true, false, false));
			configurePath();
		}
	}

	private boolean framePositionOkay(ViRect pFrame) {
		// Accepts at least 50 by 50, x from minus half the width up to the parent width less 50,
		// and y from -5 up to the parent height less 50; a 300-wide frame may start at x -150.
		if (pFrame.size.width >= 50 && pFrame.size.height >= 50 && pFrame.point.x >= 0.0 - pFrame.size.width / 2 && pFrame.point.x <= parent().getBounds().size.width - 50 &&
				pFrame.point.y >= -5.0 && pFrame.point.y <= parent().getBounds().size.height - 50) {
			return true;
		}

		return false;
	}

	// Stop the HUD from being off the screen, too thin/short, etc
	public ViRect restrictFrame(ViRect pFrame) {
		// Changes and returns the same rect: it enforces at least 235 by 60, then pulls it inside
		// the parent less the scroll-bar margins, with the bottom allowance twice the margin
		// height. The right and bottom rules run after the zero clamps, so they win when the frame
		// does not fit.
		if (pFrame.size.width < 235)
			pFrame.size.width = 235;
		if (pFrame.size.height < 60)
			pFrame.size.height = 60;
		if (pFrame.point.x < 0)
			pFrame.point.x = 0;
		if (ViRect.right(pFrame) > parent().getBounds().size.width - mScrollBarMargins.width)
			pFrame.point.x = parent().getBounds().size.width - mScrollBarMargins.width - pFrame.size.width;
		if (pFrame.point.y < 0)
			pFrame.point.y = 0;
		if (ViRect.bottom(pFrame) > parent().getBounds().size.height - mScrollBarMargins.height * 2.0)
			pFrame.point.y = parent().getBounds().size.height - pFrame.size.height - mScrollBarMargins.height * 2.0;
		return pFrame;
	}

	public double getDrawingOpacity() {
		return mOpacity;
	}

	public void setDrawingOpacity(double pValue) {
		// Clamps to 0 through 1, so 1.3 becomes 1.0.
		if (pValue < 0.0) pValue = 0;
		if (pValue > 1.0) pValue = 1.0;
		mOpacity = pValue;
		setNeedsRedraw(true);
	}

	public HUDInterface animator() {
		return (HUDInterface)super.animator();
	}

	public void show () {
		// Begin a fade-in animation
		if (!mDraw) {
			// mDraw is set before the fade starts, so redraws during the fade-in are not
			// suppressed by setNeedsRedraw.
			mDraw = true;
			mHide = false;
			parent().setZOrder(0);
			animator().setDrawingOpacity(DEFAULT_OPACITY);
			getScene().animate(150);
		}
	}

	public void hide () {
		// Begin a fade-out animation
		mHide = true;
		animator().setDrawingOpacity(0);
		getScene().animate(150);
	}

	public boolean willDraw() { return mDraw; }

	public void setNeedsRedraw(boolean pValue) {
		// Redraw requests are dropped while the panel is hidden.
		if (!mDraw)
			pValue = false;
		super.setNeedsRedraw(pValue);
	}

	public void setWillDraw(boolean pValue) {
		// Starts the fade in or out, then passes the new visibility to the base view.
		if (!pValue)
			hide();
		else
			show();
		super.setRedrawVisibility(pValue);
	}

	public boolean isResizable() {
		return mResizable;
	}

	/*
	 * Change if this control can be resized
	 * @param pValue if this HUD is resizable
	 */
	public void setResizable(boolean pValue) {
		mResizable = pValue;
	}

	public String title() { return mTitle; }

	public void setTitle(String pValue) {
		mTitle = pValue;
		setNeedsRedraw(true);
	}

	public ViSize getScrollBarMargins() {
		return mScrollBarMargins;
	}

	public void setScrollBarMargins(ViSize pScrollBarMargins) {
		mScrollBarMargins = pScrollBarMargins;
	}

}
