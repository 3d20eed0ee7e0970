package com.belbelio.streamline.performanceadvisor.common;

/**
 * An error caused by the user's input or environment that stops report generation. Its message
 * is printed to the user as it stands.
 */
public class FatalError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FatalError(String _message) {
        super(_message);
    }

    public FatalError(String _message, Throwable _cause) {
        super(_message, _cause);
    }
}
