/*
 * Runnable that, when run, asks the documents view to stop capturing.
 */
package com.belbelio.streamline.plugin.ds;

import com.belbelio.streamline.views.documents.DocumentsView;

public class StopCapture implements Runnable {
	public void run() {
		DocumentsView.stopCapture();
	}
}
