package com.belbelio.streamline.performanceadvisor.common;

/**
 * Thrown when the capture lacks the data a requested report needs. The problems have already
 * been printed when it is thrown.
 */
public class InsufficientDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public InsufficientDataException() {
        super("Insufficient data to generate the report"); //$NON-NLS-1$
    }
}
