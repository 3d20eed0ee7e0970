package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.session.ByteStreamer;

import java.io.IOException;

/**
 * APC reader - Interface for disk and pipe reading of APC buffers
 */
public interface APCReader {

    /**
     * Read the next APC buffer
     * @return null if the buffer is empty otherwise a initialized ByteStreamer
     * @throws IOException
     */
    ByteStreamer readBuffer() throws IOException;

}
