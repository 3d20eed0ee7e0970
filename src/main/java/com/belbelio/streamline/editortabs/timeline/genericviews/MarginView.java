/*
 * Fills its bounds with the system widget background color. In vertical mode it leaves the left
 * SHADOW_WIDTH columns for a layered black shadow at low opacity, which is darkest at the left
 * edge.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;

public class MarginView extends ViView {

	public static final int SHADOW_WIDTH = 3;
	private ViColor mHighlightColor = new ViColor(Colors.getSystemWidgetBackground());
	private boolean mVertical = false;

	public MarginView(ViView parent, ViRect frame, boolean vertical) {
		super(parent);
		mVertical = vertical;
		init(frame);
	}

	public void draw(GC gs, ViRect bufferSubRect) {
		setBackgroundColor(mHighlightColor, gs);
		if (mVertical) {
			// The fill starts at x = SHADOW_WIDTH and loses 3 units of width, so the left three
			// columns get only the shadow passes.
			fillRectangle(new ViRect(SHADOW_WIDTH, getBounds().point.y,
					getBounds().size.width - 3, getBounds().size.height), gs);
		} else {
			fillRectangle(new ViRect(0, getBounds().point.y,
					getBounds().size.width, getBounds().size.height), gs);
		}
		if (mVertical) {
			setBackgroundColor(ViColor.blackColor(), gs);
			setDrawingOpacity(0.1, gs);
			// Shadow gets darker towards the left edge
			for (int i = SHADOW_WIDTH; i > 0; i--) {
				// Three passes at 10% opacity with widths 3, 2 and 1, all starting at x = 0. Column
				// 0 is covered three times and column 2 once.
				fillRectangle(new ViRect(0, getBounds().point.y,
						i, getBounds().size.height), gs);
			}
			// Opacity is set back to 1.0 once the shadow passes are done.
			setDrawingOpacity(1.0, gs);
		}
	}

	public void setFrame(ViRect r) {
		super.setFrame(r);
		setBounds(r.clone(true, true, false, false));
	}

}// end MarginView
