package com.belbelio.streamline.barman;

/**
 * Data from the bare-metal agent that breaks its protocol, such as an unknown code.
 */
public class BarmanDataError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BarmanDataError(String message) {
        super(message);
    }
}
