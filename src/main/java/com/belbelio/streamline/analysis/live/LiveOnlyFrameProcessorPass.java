package com.belbelio.streamline.analysis.live;

import com.belbelio.streamline.analysis.gator.ICaptureDetails;
import com.belbelio.streamline.protocol.capture.apc.io.IAPCCaptureFrameStream;
import com.belbelio.streamline.protocol.capture.apc.live.LiveAPCPassOne;
import com.belbelio.streamline.protocol.capture.apc.pass_one.IAPCPassOne;
import com.belbelio.streamline.protocol.capture.apc.pass_one.IPassOneGlobalStateNotificationCallbacks;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.utils.function.ICloseableThrowingRunnable;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Reads a live capture's frames for the live view only, building no database: what a capture
 * whose data is discarded runs.
 */
public class LiveOnlyFrameProcessorPass implements ICloseableThrowingRunnable<IOException> {
    private final @NonNull IAPCCaptureFrameStream m_frameStream;
    private final @NonNull LiveProtocolEventStream m_events;

    /**
     * The capture details, clusters and callbacks describe the capture; the pass reads only what
     * the event stream takes.
     */
    public LiveOnlyFrameProcessorPass(@NonNull ICaptureDetails _captureDetails,
            @NonNull IAPCCaptureFrameStream _frameStream, @NonNull IClustersInfo _clustersInfo,
            @NonNull LiveProtocolEventStream _events, @NonNull IPassOneGlobalStateNotificationCallbacks _callbacks) {
        m_frameStream = _frameStream;
        m_events = _events;
    }

    /**
     * A first pass that feeds the event stream.
     */
    public @NonNull LiveAPCPassOne createPassOne() {
        return new LiveAPCPassOne(m_events);
    }

    @Override
    public void run() throws IOException {
        try (IAPCPassOne passOne = createPassOne(); IAPCCaptureFrameStream frameStream = m_frameStream) {
            IAPCPassOne.process(frameStream, passOne);
        }
    }

    @Override
    public void close() throws IOException {
        m_frameStream.close();
    }
}
