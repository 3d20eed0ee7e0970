package com.belbelio.streamline.capture.astf;

/**
 * The clusters of an ASTF capture do not make a valid topology.
 */
public class InvalidASTFClustersInfoException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidASTFClustersInfoException(final String message) {
        super(message);
    }
}
