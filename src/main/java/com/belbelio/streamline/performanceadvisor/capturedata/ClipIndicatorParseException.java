package com.belbelio.streamline.performanceadvisor.capturedata;

/**
 * A clip value that is not in the form "&lt;ms&gt;" or "&lt;frame&gt;f".
 */
public class ClipIndicatorParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClipIndicatorParseException(String _message) {
        super(_message);
    }
}
