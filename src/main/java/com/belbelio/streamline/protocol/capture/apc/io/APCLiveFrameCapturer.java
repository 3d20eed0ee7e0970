package com.belbelio.streamline.protocol.capture.apc.io;

import com.belbelio.streamline.capture.apc.NoDataReceivedException;
import com.belbelio.streamline.databrowser.ITarget;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Joins the thread reading a live capture from the target to the thread processing it: each frame
 * read is written out and queued, and nextFrame hands the queue on in order. An empty frame from
 * the target ends the capture, as does close().
 */
public class APCLiveFrameCapturer implements IAPCLiveFrameCapturer, IAPCCaptureFrameStream {
    private final @NonNull ITarget m_target;
    private final @NonNull IAPCCaptureFrameWriter m_writer;
    private final @NonNull Deque<@NonNull APCFrame> m_queue = new ArrayDeque<>();
    private final @NonNull Object m_writerLock = new Object();
    private boolean m_ended;
    private boolean m_writerClosed;
    private boolean m_dataReceived;

    /**
     * _initialFrames are written and queued first, as if the target had sent them.
     */
    public APCLiveFrameCapturer(@NonNull ITarget _target, @NonNull IAPCCaptureFrameWriter _writer,
            byte @NonNull [] @NonNull [] _initialFrames) throws IOException {
        m_target = _target;
        m_writer = _writer;
        for (byte[] frame : _initialFrames) {
            accept(frame);
        }
    }

    @Override
    public boolean consumeOneFrameFromSource() throws IOException {
        byte[] data = m_target.readAPCData();
        if (data == null || data.length == 0) {
            end();
            return false;
        }
        accept(data);
        return true;
    }

    private void accept(byte @NonNull [] _data) throws IOException {
        synchronized (m_writerLock) {
            m_writer.writeFrame(_data);
        }
        synchronized (this) {
            m_dataReceived = true;
            m_queue.addLast(new APCFrame(_data));
            notifyAll();
        }
    }

    private synchronized void end() {
        m_ended = true;
        notifyAll();
    }

    /**
     * Waits for the next frame; null once the capture has ended and every frame was handed on.
     * Throws NoDataReceivedException when the capture ended without any data.
     */
    @Override
    public synchronized @Nullable APCFrame nextFrame() throws IOException {
        while (m_queue.isEmpty() && !m_ended) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException();
            }
        }
        if (!m_queue.isEmpty()) {
            return m_queue.removeFirst();
        }
        if (!m_dataReceived) {
            throw new NoDataReceivedException();
        }
        return null;
    }

    /**
     * Ends the capture and closes the writer; later calls do nothing more.
     */
    @Override
    public void close() throws IOException {
        end();
        boolean closeWriter;
        synchronized (m_writerLock) {
            closeWriter = !m_writerClosed;
            m_writerClosed = true;
            if (closeWriter && m_writer instanceof Closeable) {
                ((Closeable) m_writer).close();
            }
        }
    }
}
