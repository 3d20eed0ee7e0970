package com.belbelio.streamline.protocol.capture.apc.pass_one;

import com.belbelio.streamline.protocol.capture.apc.io.APCFrame;
import com.belbelio.streamline.protocol.capture.apc.io.IAPCCaptureFrameStream;

import java.io.Closeable;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The first pass over a capture's frames. It may hold frames back until later ones arrive;
 * flushDelayedFrames hands on what it still holds.
 */
public interface IAPCPassOne extends Closeable {

    /**
     * Feeds every frame of the stream to the pass, then flushes it.
     */
    static void process(@NonNull IAPCCaptureFrameStream _stream, @NonNull IAPCPassOne _passOne) throws IOException {
        for (APCFrame frame = _stream.nextFrame(); frame != null; frame = _stream.nextFrame()) {
            _passOne.consumeNextFrame(frame);
        }
        _passOne.flushDelayedFrames();
    }

    void consumeNextFrame(@NonNull APCFrame _frame) throws IOException;

    void flushDelayedFrames() throws IOException;
}
