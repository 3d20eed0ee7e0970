/*
 * Reads length-prefixed data buffers from a directory of numbered segment files, one file after
 * another. The constructor walks the segments from index 0 and adds up the sizes of the existing
 * non-empty ones into mLength. readBuffer opens the next segment only when no stream is open, and
 * then reads one record from it. Each record is a 4-byte little-endian length followed by that
 * many payload bytes. When a segment runs out, readBuffer closes it and moves on to the following
 * index, so mDataIn, mDataIndex and mDataPos together hold the read position across calls.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;
import com.belbelio.streamline.analysis.session.ByteStreamer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * APC disk reader - Reads in APC buffers one by one from disk.
 */
public class APCDiskReader
    implements APCReader {
    /**
     * Stream over the segment being read; null between segments, which makes readBuffer open the
     * next one.
     */
    private LittleEndianDataInputStream mDataIn;
    private String mPath;

    /**
     * Index of the next segment to open; it is incremented as soon as a name is taken, even if
     * that segment turns out empty.
     */
    private int mDataIndex;
    private long mLength;
    /**
     * Byte offset within the current segment, reset to 0 whenever a new segment is opened.
     */
    private long mDataPos;
    private String mDataPath;

    /**
     * Counting stops at the first segment that is missing or has zero length; with doCheck set, a
     * missing one is created as an empty file under that name.
     */
    public APCDiskReader(String path, boolean doCheck) throws IOException {
        mPath = path;

        File theInput = null;
        int fileIndex = 0;
        while (true) {
            // Example: index 3 gives mPath + "/0000000003".
            String filename = getFilename(fileIndex++);
            theInput = new File(filename);

            if (!theInput.exists()) {
                if (doCheck) {
                    theInput.createNewFile();
                }

                break;
            }

            long length = theInput.length();
            // A zero-length file ends the scan, so later segments are not counted.
            if (length <= 0) {
                break;
            }

            mLength += length;
        }
    }

    private String getFilename(int fileID) {
        return mPath + "/" + String.format("%010d", new Integer(fileID));
    }

    public void close() throws IOException {
        if (mDataIn != null) {
            mDataIn.close();
            mDataIn = null;
        }
    }

    public long getLength() {
        return mLength;
    }

    @Override
    public ByteStreamer readBuffer() throws IOException {
        // When no segment is open, advance to the next file name before reading a header.
        if (mDataIn == null) {
            // open the next file

            mDataPos = 0;
            mDataPath = getFilename(mDataIndex++);

            File apcSegment = new File(mDataPath);

            FileInputStream traceInput = null;
            // if the input was only as a place holder, try waiting
            while (true) {
                try {
                    // A missing segment is retried every 200 ms until it appears; an interrupt
                    // during the wait returns null.
                    traceInput = new FileInputStream(mDataPath);
                } catch (FileNotFoundException e) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        return null;
                    }
                    continue;
                }

                long length = apcSegment.length();
                // An existing but empty segment ends reading with null; mDataIndex has already
                // moved past it, so the next call looks at the following segment.
                if (length == 0) {
                    if (traceInput != null) {
                        traceInput.close();
                    }
                    return null;
                }
                // input file is ready, break
                break;
            }

            BufferedInputStream bis = new BufferedInputStream(traceInput);
            mDataIn = new LittleEndianDataInputStream(bis);
        }

        byte[] temp = new byte[4];
        // A partial header is an error, but zero bytes or end of stream means this segment is
        // done.
        int len = mDataIn.read(temp);
        if (len != temp.length) {
            if (len > 0) {
                throw new IOException(MessageFormat.format(APCDiskReader_LS.ERROR_READING_BLOCK_HEADER, mDataPath,
                    mDataPos));
            }
            // Dropping the stream here lets the recursive call open the next segment.
            close();
            // recursively get the next buffer and return that
            return readBuffer();
        }

        mDataPos += temp.length;
        // Little-endian decode; for example bytes 10 00 00 00 give 16, and a top byte of 0x80 or
        // more gives a negative length.
        int length = (temp[0] & 0xff);
        length |= (temp[1] & 0xff) << 8;
        length |= (temp[2] & 0xff) << 16;
        length |= (temp[3] & 0xff) << 24;

        // The remaining byte count comes from the file size on disk, so a length larger than what
        // is left is reported at the header's own offset.
        long remaining = new File(mDataPath).length() - mDataPos;
        if (length < 0 || length > remaining) {
            throw new IOException(MessageFormat.format(APCDiskReader_LS.ERROR_READING_BLOCK_HEADER, mDataPath,
                mDataPos - temp.length));
        }

        byte[] buffer = new byte[length];
        // The whole payload must arrive in this one read, otherwise an error reports the expected
        // and actual byte counts.
        int read = mDataIn.read(buffer);
        if (read != buffer.length) {
            throw new IOException(MessageFormat.format(APCDiskReader_LS.ERROR_READING_BLOCK, mDataPath, mDataPos,
                buffer.length, read));
        }

        // The ByteStreamer is tagged with the payload's offset, which is just past its header.
        long dataPos = mDataPos;
        mDataPos += length;

        return new ByteStreamer(mDataPath, dataPos, buffer);
    }

}
