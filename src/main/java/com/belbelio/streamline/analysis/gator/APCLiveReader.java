/*
 * Reads the same length-prefixed buffer format as the disk reader, but from a piped stream. It
 * loops over partial reads until the 4-byte header and then the payload are complete. mDataPos
 * counts the bytes consumed so far; each ByteStreamer is tagged with that offset and the fixed
 * source name.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.session.ByteStreamer;

import java.io.IOException;
import java.io.PipedInputStream;
import java.text.MessageFormat;

/**
 * APC pipe/socket reader - Reads in APC events from a pipe and handle packet
 * uncompression
 */
public class APCLiveReader
    implements APCReader {
    private PipedInputStream mDataIn;
    private final String mSource = "Live Streaming";

    /**
     * Bytes consumed so far; while it is still 0, an end of stream is treated as an error rather
     * than a clean finish.
     */
    private long mDataPos;

    public APCLiveReader(PipedInputStream dataIn) {
        mDataIn = dataIn;
    }

    @Override
    public ByteStreamer readBuffer() throws IOException {

        int temp2 = 0;
        int temp2Len = 4;

        byte[] temp = new byte[temp2Len];

        // temp2 counts the header bytes filled so far.
        while (temp2 != temp2Len) {
            int len = mDataIn.read(temp, temp2, temp2Len - temp2);
            if (len == -1) {
                // end of buffer
                if (temp2 <= 0 && mDataPos != 0) {
                    return null;
                }

                throw new IOException(MessageFormat.format(APCDiskReader_LS.ERROR_READING_BLOCK_HEADER, mSource,
                    mDataPos));
            }
            temp2 += len;
        }

        mDataPos += temp.length;
        temp2 = 0;
        // temp2Len is reused to hold the decoded payload length, and temp2 becomes the payload
        // fill count.
        temp2Len = (temp[0] & 0xff);
        temp2Len |= (temp[1] & 0xff) << 8;
        temp2Len |= (temp[2] & 0xff) << 16;
        temp2Len |= (temp[3] & 0xff) << 24;

        if (temp2Len < 0) {
            throw new IOException(MessageFormat.format(APCDiskReader_LS.ERROR_READING_BLOCK_HEADER, mSource,
                mDataPos - temp.length));
        }

        byte[] buffer = new byte[temp2Len];
        while (temp2 != buffer.length) {
            int len = mDataIn.read(buffer, temp2, buffer.length - temp2);
            if (len == -1) {
                // end of buffer
                if (temp2 <= 0 && mDataPos != 0) {
                    return null;
                }
                throw new IOException(MessageFormat.format(APCDiskReader_LS.ERROR_READING_BLOCK, mSource, mDataPos,
                    buffer.length, len));
            }
            temp2 += len;
        }

        // The offset returned is the start of the payload, just past its header.
        long dataPos = mDataPos;
        mDataPos += temp2Len;

        return new ByteStreamer(mSource, dataPos, buffer);
    }

}
