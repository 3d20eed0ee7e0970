package com.belbelio.streamline.live;

import com.belbelio.streamline.vision.ViViewInterface;

/*
 * Defines the public methods that may be invoked on an object that is the animation proxy for a LiveGraphView.
 */
public interface LiveGraphViewInterface extends ViViewInterface {
	/**
	 * The plateau sets the bounds height, which is the data value shown at the top.
	 */
	double getPlateau();

	void setPlateau(double value);
}
