/*
 * Adds background opacity get/set to the view interface; the row's animator() returns this type.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration;

import com.belbelio.streamline.vision.ViViewInterface;

public interface GraphConfigurationRowViewInterface extends ViViewInterface {

    public double getBackgroundOpacity();

    public void setBackgroundOpacity(double v);

}
