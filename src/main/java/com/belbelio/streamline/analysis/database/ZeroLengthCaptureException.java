package com.belbelio.streamline.analysis.database;

import java.io.IOException;

/**
 * The capture holds no time: nothing to analyse.
 */
public class ZeroLengthCaptureException extends IOException {
    private static final long serialVersionUID = 1L;

    public ZeroLengthCaptureException() {
        super();
    }

}
