/*
 * Adds a getter and a setter for a double background opacity to the base view interface.
 */
package com.belbelio.streamline.editortabs.timeline.valuepin;

import com.belbelio.streamline.vision.ViViewInterface;

public interface ValuePinViewInterface extends ViViewInterface
{

    double getBackgroundOpacity();

    void setBackgroundOpacity(double value);

}
