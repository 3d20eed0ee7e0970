package com.belbelio.streamline.pa;

/**
 * A failure to load or analyse a capture through {@link StreamlineApi}.
 */
public class StreamlineApiError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public StreamlineApiError(String _message) {
		super(_message);
	}

	public StreamlineApiError(String _message, Throwable _cause) {
		super(_message, _cause);
	}
}
