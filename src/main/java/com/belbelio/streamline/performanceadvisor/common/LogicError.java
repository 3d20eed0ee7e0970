package com.belbelio.streamline.performanceadvisor.common;

/**
 * An internal inconsistency: the program reached a state that correct code never reaches.
 */
public class LogicError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LogicError(String _message) {
        super(_message);
    }
}
