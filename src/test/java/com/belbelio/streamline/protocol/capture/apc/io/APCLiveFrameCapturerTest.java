/*
 * Checks that closing APCLiveFrameCapturer from one thread waits for a frame write in progress on
 * another. A reader thread consumes one frame from a stub target whose every read returns a
 * one-byte frame, and the writer blocks inside writeFrame on a latch. A second thread calls close
 * while that write is blocked. After at most 500 ms the write is released, and the test asserts
 * that close had not reached the writer when the write ended, and that it did reach it in the end.
 */
package com.belbelio.streamline.protocol.capture.apc.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.Test;

import com.belbelio.streamline.analysis.gator.GatorCapturedRawXML;
import com.belbelio.streamline.databrowser.ITarget;

/**
 * The thread reading a live capture and the thread processing it share the frame writer.
 */
public class APCLiveFrameCapturerTest
{
    /** A target that sends one frame of one byte each time it is read. */
    private static final class OneByteFrames implements ITarget
    {
        /**
         * Calls that reading frames should not make throw, so any such call fails the test instead
         * of passing unnoticed.
         */
        @Override
        public GatorCapturedRawXML getGatorCapturedRawXML()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getEventsXML()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getCountersXML()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean sendXML(byte[] _data)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void start()
        {
        }

        @Override
        public void stop()
        {
        }

        @Override
        public void disconnect()
        {
        }

        @Override
        public byte[] readAPCData()
        {
            // Each read returns a new array holding one byte, so a frame is always available.
            return new byte[] { 1 };
        }

        @Override
        public void addLogDataCapturer(Consumer<byte[]> _capturer)
        {
        }
    }

    /**
     * The timeout ends the test if a latch is never released or close blocks forever.
     */
    @Test(timeout = 10000)
    public void closeWaitsForTheFrameBeingWritten() throws Exception
    {
        // writing tells the test that the reader is inside writeFrame; finishWrite keeps it there
        // until the test releases it.
        final CountDownLatch writing = new CountDownLatch(1);
        final CountDownLatch finishWrite = new CountDownLatch(1);
        final AtomicBoolean closed = new AtomicBoolean();
        final AtomicBoolean closedDuringWrite = new AtomicBoolean();
        final class SlowWriter implements IAPCCaptureFrameWriter, Closeable
        {
            @Override
            public void writeFrame(byte[] _frame) throws IOException
            {
                writing.countDown();
                try
                {
                    finishWrite.await();
                }
                catch (InterruptedException e)
                {
                    throw new IOException(e);
                }
                // Records whether close had already reached the writer at the moment the write
                // ends.
                closedDuringWrite.set(closed.get());
            }

            @Override
            public void close()
            {
                closed.set(true);
            }
        }
        final APCLiveFrameCapturer capturer = new APCLiveFrameCapturer(new OneByteFrames(), new SlowWriter(), new byte[0][]);
        final Thread reader = new Thread(() -> {
            try
            {
                capturer.consumeOneFrameFromSource();
            }
            catch (IOException e)
            {
                // seen through closedDuringWrite
            }
        });
        reader.start();
        // The test waits until the write is in progress, so close starts while the writer is busy.
        writing.await();

        final Thread processor = new Thread(() -> {
            try
            {
                capturer.close();
            }
            catch (IOException e)
            {
                // seen through closed
            }
        });
        processor.start();
        // Gives close the time to reach the writer while the frame is still being written
        processor.join(500);
        finishWrite.countDown();
        // Both threads are joined so the flags hold their final values before the assertions.
        reader.join();
        processor.join();

        // False means close reached the writer only after writeFrame had returned.
        assertFalse(closedDuringWrite.get());
        // close must still reach the writer once the write is done.
        assertTrue(closed.get());
    }
}
