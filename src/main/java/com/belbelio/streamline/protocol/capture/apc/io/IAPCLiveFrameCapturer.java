package com.belbelio.streamline.protocol.capture.apc.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Takes a live capture's frames from the target one at a time.
 */
public interface IAPCLiveFrameCapturer extends Closeable {
    /**
     * Reads, keeps and passes on one frame; false once the target has ended the capture.
     */
    boolean consumeOneFrameFromSource() throws IOException;
}
