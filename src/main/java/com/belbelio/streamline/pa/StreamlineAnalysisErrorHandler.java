package com.belbelio.streamline.pa;

import com.belbelio.streamline.common.IErrorHandler;

/**
 * Remembers the errors reported while a capture is analysed, so the caller can print them and
 * fail once analysis returns.
 */
public class StreamlineAnalysisErrorHandler implements IErrorHandler {

	private final StringBuilder message = new StringBuilder();
	private boolean errorReported = false;

	@Override
	public synchronized void reportError(Throwable _throwable) {
		errorReported = true;
		String text = _throwable.getMessage();
		if (text == null) {
			text = _throwable.toString();
		}
		if (message.length() > 0) {
			message.append(System.lineSeparator());
		}
		message.append(text);
	}

	public synchronized boolean wasErrorReported() {
		return errorReported;
	}

	public synchronized String getMessage() {
		return message.toString();
	}
}
