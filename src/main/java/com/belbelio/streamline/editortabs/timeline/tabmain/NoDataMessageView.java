/*
 * Paints a placeholder for a timeline that has no data: a white background with three lines of
 * grey text centered in the view.
 */
package com.belbelio.streamline.editortabs.timeline.tabmain;

import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class NoDataMessageView extends ViView {
    public NoDataMessageView(ViView parentView, ViRect frame) {
        super(parentView);
        init(frame);
    }

    @Override
    public void draw(GC gc, ViRect inRect) {
        setBackgroundColor(ViColor.whiteColor(), gc);
        fillRectangle(getBounds(), gc);

        setFont(Fonts.getNormalStandout(), gc);
        setForegroundColor(ViColor.midGrayColor(), gc);
        // All three lines are centered in the full bounds and shifted vertically by -20, 0 and 14
        // so they stack around the middle.
        drawStringInRect(gc, "No timeline data available.", new ViRect(0, -20, getBounds().size.width, getBounds().size.height), SWT.CENTER, true, true);
        drawStringInRect(gc, "You must use the ARM Gator Linux", new ViRect(0, 0, getBounds().size.width, getBounds().size.height), SWT.CENTER, true, true);
        drawStringInRect(gc, "kernel driver to enable timeline data.", new ViRect(0, 14, getBounds().size.width, getBounds().size.height), SWT.CENTER, true, true);
    }

    @Override
    public void setFrame(ViRect frame) {
        super.setFrame(frame);
        // Bounds are refreshed whenever the frame changes because draw fills and centers within
        // the bounds.
        setBounds(frame.clone(true, true, false, false));
    }
}
