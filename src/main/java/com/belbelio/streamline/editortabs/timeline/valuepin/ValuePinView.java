/*
 * A ViView that implements the pin view interface: it reports a background opacity of 0.0, and its
 * setter's body is empty.
 */
package com.belbelio.streamline.editortabs.timeline.valuepin;

import com.belbelio.streamline.vision.ViView;

public class ValuePinView extends ViView implements ValuePinViewInterface {

    @Override
    public double getBackgroundOpacity() {
        return 0.0;
    }

    @Override
    public void setBackgroundOpacity(double value) {
    }

}
