/*
 * Streams raw capture blocks from a Target into a pipe, optionally copying each one to disk, and
 * tells the CaptureProxy when the capture stops. process starts the target and reads blocks until
 * one is empty, the worker is interrupted or an exception ends the loop. Each block goes to the
 * pipe behind a 4-byte little-endian length. Cleanup always runs: it writes a zero-length end
 * marker, stops and disconnects the target, and closes the disk writer. The stop notification
 * needs both the finished capture and an AnalysisDocument, which can arrive in either order
 * through setCapturedDocument, so the two share state under mDocumentLock.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.Analysis;
import com.belbelio.streamline.analysis.AnalysisHandler;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.views.documents.AnalysisDocument;
import com.belbelio.streamline.views.documents.CaptureProxy;
import com.belbelio.streamline.views.documents.Target;

import java.io.EOFException;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class GatorCapture extends Analysis {

    private final CaptureProxy mProxy;
    private final Target mTarget;

    private PipedOutputStream mBufferOut;
    private GatorDataWriter mGatorWriter;
    private AnalysisDocument mCapturedDocument;
    private final Object mDocumentLock = new Object();
    /**
     * Set only after process has finished its cleanup, and read together with mCapturedDocument
     * under mDocumentLock, so the stop notification is sent by whichever of process or
     * setCapturedDocument runs second.
     */
    private boolean mCaptureStopped;

    public GatorCapture(CaptureProxy proxy, Target target, String path, AnalysisHandler handler,
            PipedOutputStream os, boolean writeToDisk) throws IOException {
        super(handler);
        mProxy = proxy;
        mTarget = target;

        mBufferOut = os;

        // A writer exists only when writeToDisk is set, so process and its cleanup both check it
        // for null.
        if (writeToDisk) {
            mGatorWriter = new GatorDataWriter(path);
        }

        setName("Gator Socket", path);
        setPriorityHighest();
        // Called after every field is assigned, so the capture work started here sees the proxy,
        // target, pipe and writer.
        start();
    }

    public void setCapturedDocument(AnalysisDocument document) {
        boolean stopped;
        synchronized (mDocumentLock) {
            mCapturedDocument = document;
            stopped = mCaptureStopped;
        }
        // The callback runs outside the lock; if process has already finished, this call is the
        // only point left that can notify the proxy with the document.
        if (stopped && document != null)
            mProxy.captureStopped(document);
    }

    @Override
    protected void process() {
        try {
            mTarget.start();

            while (!isInterrupted()) {
                byte[] data = mTarget.readAPCData();
                // A zero-length block from the target ends the capture normally, the same way an
                // interruption does.
                if (data.length <= 0)
                    break;
                if (mGatorWriter != null) {
                    mGatorWriter.write(data);
                }
                // Length prefix in little-endian order, followed by the payload
                try {
                    // write(int) keeps only the low byte, so a 300-byte block (0x12C) is sent as
                    // 0x2C, 0x01, 0x00, 0x00 before the payload.
                    mBufferOut.write(data.length);
                    mBufferOut.write(data.length >> 8);
                    mBufferOut.write(data.length >> 16);
                    mBufferOut.write(data.length >> 24);
                    mBufferOut.write(data);
                } catch (IOException e) {
                    // A failed pipe write ends the loop without any warning, and the finally block
                    // still runs.
                    break;
                }
            }
        } catch (SocketException e) {
            // Do nothing
        } catch (EOFException e) {
            // These socket-specific handlers must come before the general IOException handler,
            // because Java rejects a subclass catch placed after its superclass. A lost stream or
            // a read timeout is logged and reported as a high-severity corruption warning.
            StreamlinePlugin.info(e);
            WarningItem item = new WarningItem(Warnings.WarningType.CORRUPTION, Warnings.WarningSeverity.HIGH,
                GatorCapture_LS.ERROR_CONNECTION_LOST_TITLE,
                GatorCapture_LS.ERROR_CONNECTION_LOST_DESCRIPTION);
            warning(item);
        } catch (SocketTimeoutException e) {
            StreamlinePlugin.info(e);
            WarningItem item = new WarningItem(Warnings.WarningType.CORRUPTION, Warnings.WarningSeverity.HIGH,
                GatorCapture_LS.ERROR_CONNECTION_LOST_TITLE,
                GatorCapture_LS.ERROR_CONNECTION_LOST_DESCRIPTION);
            warning(item);
        } catch (IOException e) {
            String message = e.getMessage();
            // Other I/O failures are reported as errors only when they carry a non-empty message,
            // but they always raise the connection-lost warning.
            if (message != null && !message.isEmpty()) {
                error(e);
            }
            WarningItem item = new WarningItem(Warnings.WarningType.CORRUPTION, Warnings.WarningSeverity.HIGH,
                GatorCapture_LS.ERROR_CONNECTION_LOST_TITLE,
                GatorCapture_LS.ERROR_CONNECTION_LOST_DESCRIPTION);
            warning(item);
        } catch (Exception e) {
            // Any other failure is reported as an error, with no warning.
            error(e);
        } finally {
            // A zero length marks the end of the stream
            try {
                // The four zero bytes form a zero length, which tells the pipe reader that no
                // blocks follow. It is written even when the loop ended by exception.
                int i = 0;

                while (i < 4) {
                    mBufferOut.write(0);
                    i++;
                }

                mTarget.stop();
            } catch (Exception e) {
            }

            // Disconnect has its own try block, so it still runs when the end marker or stop
            // throws.
            try {
                mTarget.disconnect();
            } catch (Exception e) {
            }

            if (mGatorWriter != null) {
                try {
                    // close wraps disk failures in RuntimeException. Catching it here means the
                    // stop notification below is still reached.
                    mGatorWriter.close();
                } catch (RuntimeException e) {
                    error(e);
                }
            }

            // If no document has been set yet, setCapturedDocument sends the stop notification.
            AnalysisDocument document;
            synchronized (mDocumentLock) {
                mCaptureStopped = true;
                document = mCapturedDocument;
            }
            if (document != null)
                mProxy.captureStopped(document);
        }
    }
}
