package com.belbelio.streamline.capture.apc;

import java.io.IOException;

/**
 * A live capture ended before the target sent any data.
 */
public class NoDataReceivedException extends IOException {
    private static final long serialVersionUID = 1L;

    public NoDataReceivedException() {
        super();
    }
}
