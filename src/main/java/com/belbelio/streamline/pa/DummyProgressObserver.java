package com.belbelio.streamline.pa;

import com.belbelio.streamline.databrowser.ICapture;
import com.belbelio.streamline.databrowser.IProgressObserver;

/**
 * Progress observer for command-line analysis, where no capture list shows work in progress.
 */
public class DummyProgressObserver implements IProgressObserver {

	@Override
	public void removeFromInProgress(ICapture _capture) {
		// nothing lists captures in progress on the command line
	}
}
