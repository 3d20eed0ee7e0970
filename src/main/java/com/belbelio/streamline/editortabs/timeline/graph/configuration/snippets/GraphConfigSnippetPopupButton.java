/*
 * Draws a small rounded, translucent black button that carries a localized label and a white
 * triangle, and toggles an attached snippet popup when clicked. The constructor fixes the button's
 * width from the measured label before the frame is applied. setFrame passes bounds to setBounds,
 * which rebuilds the two cached paths that draw fills, and dispose releases them. The popup is
 * shown or hidden only by changing its background opacity between 0 and 0.8, so setSnippetPopup
 * has to be called before the first click.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * Button used to show all the available snippet popup view.
 */
public class GraphConfigSnippetPopupButton extends ViView {

	private static final float CORNER_RADIUS = 3;
	private static final float CORNER_DIAMETER = CORNER_RADIUS * 2;
	private static final double TEXT_MARGIN = 10;

	private GraphConfigSnippetPopupView mSnippetPopup;

	private ViPath mPath = null;
	private ViPath mPathArrow = null;

	/**
	 * Instantiates a new {@link GraphConfigSnippetPopupButton}. The width of the
	 * given frame is replaced by the width needed to fit the label and the arrow.
	 *
	 * @param inParentView - the parent view.
	 * @param inFrame      - the frame.
	 */
	public GraphConfigSnippetPopupButton(ViView inParentView, ViRect inFrame) {
		super(inParentView);

		// The width is the label's text width, plus a 10 left margin, plus 18 for the arrow and
		// its right padding. A 60-pixel label therefore gives a width of 88.
		double width = TextMeasurer
				.getExtent(Fonts.getSmall(), GraphConfigSnippetPopupButton_LS.SNIPPETS).x
				+ TEXT_MARGIN + 18;
		inFrame.size.width = width;

		init(inFrame);
		registerForMouseEvents();
	}

	@Override
	public void dispose() {
		// Paths hold native graphics resources, so they are released here before the view itself
		// is disposed.
		if (mPath != null) {
			mPath.dispose();
			mPath = null;
		}

		if (mPathArrow != null) {
			mPathArrow.dispose();
			mPathArrow = null;
		}

		super.dispose();
	}

	@Override
	public void mouseClick(ViMouseEvent inMouseEvent) {
		// An opacity of exactly 0 counts as hidden. Showing the popup also raises it and its
		// parent in z-order and counts one menu-show event, while hiding does neither.
		if (mSnippetPopup.getBackgroundOpacity() == 0) {
			mSnippetPopup.setBackgroundOpacity(0.8);
			mSnippetPopup.setZOrder(0);
			mSnippetPopup.parent().setZOrder(0);
			
			AnalyticsCollector.addToCount("streamline", "timeline_snippets_show_menu", 1L);
		} else {
			mSnippetPopup.setBackgroundOpacity(0);
		}

		mSnippetPopup.setNeedsRedraw(true);
		getScene().redraw();
	}

	@Override
	public void mouseMove(ViMouseEvent inMouseEvent) {
		setMouseCursor(SWT.CURSOR_HAND);
	}

	@Override
	public void mouseLeave(ViMouseEvent inMouseEvent) {
		setMouseCursor(SWT.CURSOR_ARROW);
	}

	@Override
	public void draw(GC inGC, ViRect inRect) {

		// The paths exist only once setBounds has run, so nothing is drawn before the first
		// layout.
		if (mPath == null) {
			return;
		}

		setAntialiasing(true, inGC);
		setDrawingOpacity(0.7, inGC);
		setBackgroundColor(ViColor.blackColor(), inGC);
		fillPath(mPath, inGC);
		setBackgroundColor(ViColor.whiteColor(), inGC);
		fillPath(mPathArrow, inGC);

		setForegroundColor(ViColor.whiteColor(), inGC); // the text
		setFont(Fonts.getSmall(), inGC);
		// The text box ends at width minus 25. With a width of 88, it runs from x 10 to 73 and
		// stops just left of the arrow, which starts at 74.
		drawStringInRect(inGC, GraphConfigSnippetPopupButton_LS.SNIPPETS,
				new ViRect(TEXT_MARGIN, 0, getBounds().size.width - 25, getBounds().size.height), SWT.LEFT, false, true);

		setDrawingOpacity(1, inGC);
		setAntialiasing(false, inGC);
	}

	@Override
	public void setFrame(ViRect inFrame) {
		super.setFrame(inFrame);

		// Deriving the bounds from the frame makes setBounds rebuild both paths whenever the frame
		// changes.
		setBounds(inFrame.clone(true, true, false, false));
	}

	@Override
	public void setBounds(ViRect inBounds) {
		super.setBounds(inBounds);

		// An existing path is cleared and refilled rather than reallocated, so a resize creates no
		// new native path.
		if (mPath == null) {
			mPath = new ViPath(this);
		} else {
			mPath.clear();
		}

		// The outline starts on the left edge and runs clockwise through four corner arcs of
		// radius 3, each sweeping 90 degrees.
		mPath.moveToPoint(new ViPoint(0, CORNER_RADIUS));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 180, -90, false);
		mPath.addLineToPoint(new ViPoint(getBounds().size.width - CORNER_RADIUS, 0));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 90, -90, false);
		mPath.addLineToPoint(new ViPoint(getBounds().size.width, getBounds().size.height - CORNER_RADIUS));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 0, -90, false);
		mPath.addLineToPoint(new ViPoint(CORNER_RADIUS, getBounds().size.height));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 270, -90, false);
		mPath.closePath();

		if (mPathArrow == null) {
			mPathArrow = new ViPath(this);
		} else {
			mPathArrow.clear();
		}

		// The arrow points upward: its apex is at y 4 and its base at y 10. With a width of 88,
		// its x points are 74, 78 and 82.
		mPathArrow.moveToPoint(new ViPoint(getBounds().size.width - TEXT_MARGIN - CORNER_DIAMETER + 2, 10));
		mPathArrow.addLineToPoint(new ViPoint(getBounds().size.width - TEXT_MARGIN - CORNER_DIAMETER + 6, 4));
		mPathArrow.addLineToPoint(new ViPoint(getBounds().size.width - TEXT_MARGIN - CORNER_DIAMETER + 10, 10));
		mPathArrow.closePath();
	}

	public GraphConfigSnippetPopupView getSnippetPopup() {
		return mSnippetPopup;
	}

	public void setSnippetPopup(GraphConfigSnippetPopupView inSnippetPopup) {
		mSnippetPopup = inSnippetPopup;
	}
}
