package com.belbelio.streamline.vision;

public class ViContainer extends ViView {
    // Constructor
    public ViContainer(ViView parentView, ViRect frame) {
        super(parentView);

        init(frame);
    }

    // Accessors
    @Override
    public void setFrame(ViRect frame) {
        // Bounds are re-derived from each new frame after it is stored.
        super.setFrame(frame);

        // Make sure the child has proper coodinate space
        setBounds(frame.clone(true, true, false, false));
    }
}
