/*
 * Small floating editor shown over the timeline for one bookmark, with a caption text box and a
 * color swatch on the right that opens a color dialog when clicked. When the text box reports
 * CRLF, the view asks its bookmark to remove it; on ESC it marks the edit cancelled and, for a new
 * bookmark, also removes the bookmark through the controller. The caption is written back in
 * dispose: a cancelled edit of an existing bookmark restores the caption saved at construction,
 * and every other case takes the trimmed text-box text. Resizing goes through setFrame, which
 * keeps the view left of the scroll bar and then rebuilds the background, swatch and text-box
 * rectangles.
 */
package com.belbelio.streamline.editortabs.timeline.bookmark;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.infopanel.ToolbarDisplayItem;
import com.belbelio.streamline.editortabs.timeline.tabmain.TimelineTab;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;

public class BookmarkAnnotationView extends ViView implements ViModifyListener {
	private TimelineScene mScene;
	private Bookmark mBookmark;
	private BookmarkTextBox mTextBox;
	private ViRect mBGRect, mSwatchRect;
	private ViColor mColor = ViColor.redColor();
	/**
	 * These two flags together choose which caption branch dispose takes.
	 */
	private boolean mIsNewBookmark = true, mCancelled = false;
	/**
	 * Replaced only for existing bookmarks; it can then hold null, which dispose checks for.
	 */
	private String mOriginalCaption = "";

	private static final ViSize COLOR_SWATCH_RECT = new ViSize(11, 11);
	private static final ViColor BACKGROUND_COLOR_BOTTOM = new ViColor(0.29,
			0.48, 0.93);
	private static final ViColor BACKGROUND_COLOR_TOP = new ViColor(0.18, 0.29,
			0.58);

	@Override
	public void dispose() {
		// For a cancelled edit of an existing bookmark, a set_text count is recorded only when the
		// saved caption differs from the bookmark's current one.
		if (!mIsNewBookmark && mCancelled) {
			if (mOriginalCaption != null && !mOriginalCaption.equals(mBookmark.getCaption())) {
				AnalyticsCollector.addToCount("streamline",
						"timeline_bookmark_set_text", 1);
			}
			mBookmark.setCaption(mOriginalCaption);
		} else if (mTextBox != null) {
			// The comparison uses the untrimmed text, but the stored caption is trimmed: text
			// "Peak " against caption "Peak" counts one set_text even though "Peak" is stored
			// again.
			if (!mTextBox.getText().equals(mBookmark.getCaption())) {
				AnalyticsCollector.addToCount("streamline",
						"timeline_bookmark_set_text", 1);
			}
			mBookmark.setCaption(mTextBox.getText().trim());
		}
		// The color is written back in every branch, so a swatch change made before ESC is kept.
		mBookmark.setColor(mColor);
		parent().setNeedsRedraw(true);
		mScene.redraw();
		// Cleared before super.dispose; modified checks mBookmark for null because of this.
		mBookmark = null;
		super.dispose();
	}

	public BookmarkAnnotationView(ViView parentView, ViRect frame,
			Bookmark bookmark, boolean isNewBookmark) {
		super(parentView);
		// The scene is read from the view hierarchy after super(parentView) has attached this
		// view.
		mScene = (TimelineScene) getScene();
		mBookmark = bookmark;
		mBookmark.setBookmarkAnnotationView(this);
		mIsNewBookmark = isNewBookmark;
		mColor = bookmark.getColor();
		if (!isNewBookmark)
			mOriginalCaption = bookmark.getCaption();
		// The width leaves room for the swatch. For the 100×27 view that addBookmark creates, this
		// gives a 70×17 box at (4, 4), from 100 − 15 − 4 − 11.
		mTextBox = new BookmarkTextBox(this, new ViRect(4, 4, getBounds().size.width - 15 - 4 - COLOR_SWATCH_RECT.width, getBounds().size.height - 10), Fonts.getNormal(), mScene);
		mTextBox.addListener(this);
		// Focus moves straight to the text box so typing edits the caption at once.
		mScene.setFocusView(mTextBox);
		setRestrictedClipping(false);
		registerForMouseEvents();
		setZOrder(0);
		// setBounds resizes mTextBox, so the text box has to exist before any frame or bounds
		// change reaches this view.
		init(frame);
	}

	@Override
	public void draw(GC gc, ViRect inRect) {
		// Drop shadow: two black rectangles at 40% opacity, offset by 1 and 2 pixels.
		setDrawingOpacity(0.4, gc);
		setBackgroundColor(ViColor.blackColor(), gc);
		fillRectangle(1, 1, getBounds().size.width - 2, getBounds().size.height - 2, gc);
		fillRectangle(2, 2, getBounds().size.width - 1, getBounds().size.height - 1, gc);
		setDrawingOpacity(1, gc);

		setBackgroundColor(BACKGROUND_COLOR_TOP, gc);
		setForegroundColor(BACKGROUND_COLOR_BOTTOM, gc);
		// The gradient covers mBGRect, which is 2 pixels smaller than the bounds, so the shadow
		// shows along the right and bottom edges.
		fillRectangleWithGradient(mBGRect, gc, true);

		// Bevel: white lines at 45% and 25% opacity light the outer top and left edges and the
		// inner bottom and right edges, and the black lines below darken the opposite edges.
		setBackgroundColor(ViColor.whiteColor(), gc);
		setDrawingOpacity(0.45, gc);
		fillRectangle(new ViRect(0, 0, mBGRect.size.width, 1), gc);
		fillRectangle(new ViRect(4, mBGRect.size.height - 4,
				mBGRect.size.width - 8, 1), gc);

		setDrawingOpacity(0.25, gc);
		fillRectangle(new ViRect(0, 1, 1, mBGRect.size.height - 1), gc);
		fillRectangle(new ViRect(mBGRect.size.width - 4, 4, 1,
				mBGRect.size.height - 7), gc);

		setBackgroundColor(ViColor.blackColor(), gc);

		setDrawingOpacity(0.4, gc);
		fillRectangle(new ViRect(0, ViRect.bottom(mBGRect) - 1,
				mBGRect.size.width, 1), gc);
		fillRectangle(new ViRect(3, 3, mBGRect.size.width - 6, 1), gc);

		setDrawingOpacity(0.25, gc);
		fillRectangle(new ViRect(ViRect.right(mBGRect) - 1, 0, 1,
				mBGRect.size.height - 1), gc);
		fillRectangle(new ViRect(3, 4, 1, mBGRect.size.height - 7), gc);

		// The swatch shows the current color with a white outline.
		setBackgroundColor(mColor, gc);
		setForegroundColor(ViColor.whiteColor(), gc);
		setDrawingOpacity(1, gc);
		fillRectangle(mSwatchRect, gc);
		drawRectangle(mSwatchRect, gc);
	}

	@Override
	public void setFrame(ViRect newFrame) {
		// If the right edge would fall under the scroll bar, the view shifts left to end just
		// before it. For example, a parent right edge of 800, a scroll bar of 15 and a width of
		// 100 put x at 685.
		if (ViRect.right(newFrame) > ViRect.right(parent().getBounds())
				- mScene.getScrollBarWidth())
			newFrame.point.x = ViRect.right(parent().getBounds())
					- newFrame.size.width - mScene.getScrollBarWidth();
		super.setFrame(newFrame);
		// The bounds are taken from the clamped frame and passed through setBounds, which rebuilds
		// the layout rectangles.
		ViRect newBounds = newFrame.clone(true, true, false, false);
		setBounds(newBounds);
	}

	@Override
	public void setBounds(ViRect newBounds) {
		super.setBounds(newBounds);

		// The background is 2 pixels smaller on each axis, which leaves room for the shadow drawn
		// in draw.
		mBGRect = new ViRect(0, 0, newBounds.size.width - 2,
				newBounds.size.height - 2);

		// The swatch is 11×11 at y 6, and its x passes through scaleX. A 100-wide view gives
		// scaleX(78), from 100 − 11 − 11.
		mSwatchRect = new ViRect((int) scaleX(getBounds().size.width - 11
				- COLOR_SWATCH_RECT.width), 6, COLOR_SWATCH_RECT.width,
				COLOR_SWATCH_RECT.height);

		// Uses the same text-box layout formula as the constructor, so the box tracks every
		// resize.
		mTextBox.setFrame(new ViRect(4, 4, getBounds().size.width - 15 - 4
				- COLOR_SWATCH_RECT.width, getBounds().size.height - 10));
	}

    @Override
    public void modified(ViEvent event) {
        // Only events from this view's own text box that carry an event object are handled.
        if (event.view == mTextBox && event.eventObject != null) {
            if (event.eventObject.getDescriptor().equals("CRLF")) {
                // The toolbar summary is refreshed before the view is removed so it reflects the
                // edited bookmark.
                updateTimelineOverview();
                mScene.addRedrawFrame(translateRect(getFrame()));
                if (mBookmark != null)
                    mBookmark.removeBookmarkAnnotationView(mScene);
                getScene().redraw();
            } else if (event.eventObject.getDescriptor().equals("ESC")) {
                // Set before the view is removed so that dispose restores the original caption.
                mCancelled = true;
                mScene.addRedrawFrame(translateRect(getFrame()));
                if (mIsNewBookmark) {
                    // Passing false records no undo entry for discarding a bookmark that was never
                    // confirmed.
                    mScene.getBookmarkController().removeBookmark(mBookmark, false);
                }
                // For a new bookmark, removeBookmark has already detached this view, so this call
                // then finds no view and does nothing.
                if (mBookmark != null) {
                    mBookmark.removeBookmarkAnnotationView(mScene);
                }
                getScene().redraw();
            }
        }
    }

	/*
	 * @see
	 * com.belbelio.streamline.vision.ViView#mouseClick(com.belbelio.streamline.vision
	 * .ViMouseEvent)
	 */
	@Override
	public void mouseClick(ViMouseEvent event) {
		// Clicks outside the swatch are ignored.
		if (ViRect.isPointInRect(event.localPoint(), mSwatchRect)) {
			ColorDialog dlg = new ColorDialog(getScene().getCanvas().getShell());
			// The dialog opens on the current color, given as 8-bit channels.
			dlg.setRGB(new RGB(mColor.red8(), mColor.green8(), mColor.blue8()));
			RGB rgb = dlg.open();
			// A null result means the dialog was cancelled. The old color is then kept, but it is
			// still written to the bookmark and redrawn.
			if (rgb != null) {
				mColor = new ViColor(rgb.red, rgb.green, rgb.blue);
				AnalyticsCollector.addToCount("streamline",
						"timeline_bookmark_set_color", 1);
			}
			mBookmark.setColor(mColor);
			updateTimelineOverview();
			setNeedsRedraw(true);
			getScene().redraw();
		}
	}

	/*
	 * @see
	 * com.belbelio.streamline.vision.ViView#mouseMove(com.belbelio.streamline.vision
	 * .ViMouseEvent)
	 */
	@Override
	public void mouseMove(ViMouseEvent event) {
		// A hand cursor appears only over the swatch, the one clickable area.
		if (ViRect.isPointInRect(event.localPoint(), mSwatchRect))
			setMouseCursor(SWT.CURSOR_HAND);
		else
			setMouseCursor(SWT.CURSOR_ARROW);
	}

	private void updateTimelineOverview() {
		if (mScene != null) {
			// The canvas owner is cast to TimelineTab, and the toolbar item may be absent.
			ToolbarDisplayItem toolbarDisplayItem = ((TimelineTab) mScene
					.getCanvas().getOwner()).getToolbarDisplayItem();
			if (toolbarDisplayItem != null)
				toolbarDisplayItem.update();
		}
	}

	public void setCaption(String caption) {
		// The whole caption is selected so that typing replaces it; null clears the box.
		if (caption != null) {
			mTextBox.setText(caption);
			mTextBox.setSelection(0, caption.length());
		} else
			mTextBox.setText("");
	}
}
