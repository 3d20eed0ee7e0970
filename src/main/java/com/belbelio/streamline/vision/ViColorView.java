/*
 * A view that paints a solid rectangle in the color held by its public color field before the base
 * view's own drawing.
 */
package com.belbelio.streamline.vision;

import org.eclipse.swt.graphics.GC;

public class ViColorView extends ViView {
    // Variables
    public ViColor color;

    // Constructor
    public ViColorView() {
        init();
    }

    public ViColorView(ViRect frame) {
        init(frame);
    }

    public ViColorView(ViView parentView) {
        super(parentView);
    }

    public ViColorView(ViView parentView, ViRect frame) {
        super(parentView);

        init(frame);
    }

    // Drawing
    @Override
    public void draw(GC gc, ViRect dirtyRect) {
        // The fill comes first so the base draw runs over it.
        setBackgroundColor(color, gc);
        fillRectangle(getBounds(), gc);

        super.draw(gc, dirtyRect);
    }
}
