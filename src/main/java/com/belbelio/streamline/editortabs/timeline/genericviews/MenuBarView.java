/*
 * Draws a flat light-grey strip over its whole bounds and shows the arrow cursor while the mouse
 * moves over it. HEIGHT gives a fixed 15-unit height for placing the bar.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class MenuBarView extends ViView {

	
	public static final double HEIGHT = 15.0;
	/**
	 * Grey at 0.85 on each of the three color components.
	 */
	private static final ViColor BACKGROUMD_COLOR = new ViColor(0.85, 0.85, 0.85);

	public MenuBarView(ViView parent, ViRect frame) {
		super(parent);
		init(frame);
		registerForMouseEvents();
	}

	public void draw(GC gs, ViRect bufferSubRect) {
		setBackgroundColor(BACKGROUMD_COLOR, gs);
		fillRectangle(getBounds(), gs);
	}

	public void setFrame(ViRect r) {
		super.setFrame(r);
		setBounds(r.clone(true, true, false, false));
	}

	public void mouseMove(ViMouseEvent event) {
		setMouseCursor(SWT.CURSOR_ARROW);
	}

}// end MenuBarView
