package com.belbelio.streamline.databrowser;

import java.io.IOException;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.analysis.gator.GatorCapturedRawXML;

/**
 * A connected capture daemon: its XML descriptions, and a capture streamed from it.
 */
public interface ITarget
{
    @NonNull
    GatorCapturedRawXML getGatorCapturedRawXML() throws IOException;

    byte @NonNull [] getEventsXML() throws IOException;

    byte @NonNull [] getCountersXML() throws IOException;

    /**
     * Sends a block of XML (session or configuration).
     *
     * @return true if the daemon accepted it
     */
    boolean sendXML(byte @NonNull [] _data) throws IOException;

    void start() throws IOException;

    void stop() throws IOException;

    void disconnect() throws IOException;

    /**
     * Reads the next block of capture data.
     *
     * @return the block; an empty block ends the capture
     */
    byte @Nullable [] readAPCData() throws IOException;

    /**
     * Adds a taker of the log data the daemon sends during a capture.
     */
    void addLogDataCapturer(@NonNull Consumer<byte[]> _capturer);
}
