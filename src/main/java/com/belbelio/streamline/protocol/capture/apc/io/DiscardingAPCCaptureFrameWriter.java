package com.belbelio.streamline.protocol.capture.apc.io;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Drops every frame: what a capture writes when its data is to be discarded.
 */
public class DiscardingAPCCaptureFrameWriter implements IAPCCaptureFrameWriter {
    @Override
    public void writeFrame(byte @NonNull [] _frame) {
    }
}
