/*
 * Runnable that, when run, asks the documents view to start capturing.
 */
package com.belbelio.streamline.plugin.ds;

import com.belbelio.streamline.views.documents.DocumentsView;

public class StartCapture implements Runnable {
	public void run() {
		DocumentsView.startCapture();
	}
}
