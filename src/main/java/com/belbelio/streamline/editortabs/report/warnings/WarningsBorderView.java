/*
 * Draws a soft black shadow along all four edges of its bounds and nothing inside them.
 */
package com.belbelio.streamline.editortabs.report.warnings;

import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;

public class WarningsBorderView extends ViView
{
	private static final int SHADOW_WIDTH = 3;
	
	
	public WarningsBorderView(ViView parentView, ViRect frame)
	{
		super(parentView);
		init(frame);
	}
	
	
	@Override
	public void draw(GC gc, ViRect inRect)
	{
		setBackgroundColor(ViColor.blackColor(), gc);
		setDrawingOpacity(.1, gc);
		// Each pass fills edge strips of widths 3, 2 and 1 at 10% opacity. The outermost pixel is
		// therefore covered three times and the innermost once, which makes the shadow fade
		// inward.
		for (int i = 0; i < SHADOW_WIDTH; i++) {
			// left
			fillRectangle(new ViRect(0, 0, SHADOW_WIDTH - i,
					getBounds().size.height), gc);
			// right
			fillRectangle(new ViRect(
					ViRect.right(getBounds()) - (SHADOW_WIDTH - i), 0,
					SHADOW_WIDTH - i, getBounds().size.height), gc);
			// top
			fillRectangle(new ViRect(0, 0, getBounds().size.width,
					SHADOW_WIDTH - i), gc);
			// bottom
			fillRectangle(new ViRect(0,
					ViRect.bottom(getBounds()) - (SHADOW_WIDTH - i),
					getBounds().size.width, SHADOW_WIDTH - i), gc);
		}
		// Restores full opacity so later drawing on the same GC is unaffected.
		setDrawingOpacity(1.0, gc);
	}
	
	
	
	@Override
	public void setFrame(ViRect frame)
	{
		super.setFrame(frame);
		// Passes every frame change on to setBounds, so the shadow strips follow the view's size.
		setBounds(frame.clone(true, true, false, false));
	}
	
	
}
