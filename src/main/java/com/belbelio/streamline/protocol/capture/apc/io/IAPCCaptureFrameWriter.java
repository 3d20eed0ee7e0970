package com.belbelio.streamline.protocol.capture.apc.io;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Takes the frames of an APC capture in order.
 */
public interface IAPCCaptureFrameWriter {
    void writeFrame(byte @NonNull [] _frame) throws IOException;
}
