package com.belbelio.streamline.protocol.capture.apc.io;

import java.io.Closeable;
import java.io.IOException;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The frames of an APC capture in order, from disk or as they arrive from the target.
 */
public interface IAPCCaptureFrameStream extends Closeable {
    /**
     * The next frame, waiting for it if need be; null once the capture has ended.
     */
    @Nullable
    APCFrame nextFrame() throws IOException;
}
