/*
 * View interface adding drawing-opacity access, which HUDView's animator uses to fade panels.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.streamline.vision.ViViewInterface;

public interface HUDInterface extends ViViewInterface {
	public double getDrawingOpacity();
	public void setDrawingOpacity(double pValue);
}
