/*
 * Writes capture data into a directory as numbered files. Each file is written under a .temp name
 * and renamed when it is finished, and writing moves to the next file once about 32 MiB have been
 * recorded. write stores one length-prefixed block directly. The staged path builds records in two
 * buffers: fixed-width little-endian values go into mUnpackedBuffer, unpackedFlush moves them into
 * mBuffer behind a packed length, and bufferFlush writes mBuffer to disk behind a 4-byte length.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.eclipse.toolkit.utility.io.Compression;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GatorDataWriter {

    public static final int BUFFERLIMIT = 128 * 1024;
    /**
     * Equal to 33,554,432 bytes. It is checked only after a record is written, so a file can end
     * slightly above it.
     */
    private static final int DATALIMIT = 32 * 1024 * 1024;

    private LittleEndianDataOutputStream mDiskOut;
    private ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream mUnpackedBuffer = new ByteArrayOutputStream();
    private int mDataCount;
    private int mDataIndex;
    private String mPath;

    GatorDataWriter(String path) throws IOException {
        mPath = path;

        // The path names the directory that holds the numbered files, so a null or empty path is
        // rejected before any file is opened.
        if (path == null || path.isEmpty())
            throw new IOException(GatorDataWriter_LS.ERROR_OPENING_FILE);

        nextDataFile();
    }

    private String getName(int index) {
        // Index 7 under path out gives out/0000000007.
        return String.format("%s/%010d", mPath, new Integer(index));
    }

    private void rename() {
        File fileTemp = new File(getName(mDataIndex) + ".temp");
        // The post-increment names the finished file after the current index and moves mDataIndex
        // on, so the next .temp file uses the following number.
        File file = new File(getName(mDataIndex++));
        fileTemp.renameTo(file);
    }

    private void nextDataFile() throws IOException {
        if (mDiskOut != null) {
            mDiskOut.flush();
            mDiskOut.close();
            mDiskOut = null;
            // The finished file is closed before renaming, so a name without .temp only appears
            // once that file is complete.
            rename();
        }

        String path = getName(mDataIndex) + ".temp";

        FileOutputStream traceOutput = new FileOutputStream(path);
        BufferedOutputStream bos = new BufferedOutputStream(traceOutput);
        mDiskOut = new LittleEndianDataOutputStream(bos);
    }

    /**
     * Afterwards mDiskOut is null, so close must not be called again and no further writes may
     * follow.
     */
    public void close() {
        try {
            mDiskOut.flush();
            mDiskOut.close();
            mDiskOut = null;
            rename();
        } catch (IOException e) {
            try {
                mDiskOut.close();
            } catch (IOException closeError) {
                // The original error is reported below
            }
            mDiskOut = null;
            throw new RuntimeException(e);
        }
    }

    private void checkDataLimit(int accumulate) throws IOException {
        mDataCount += accumulate;

        // For example, with 33,554,000 bytes counted, a 1,000-byte write adds 1,004. That reaches
        // the limit, so the count resets and the current file is closed and renamed.
        if (mDataCount >= DATALIMIT) {
            // Continue in a new data file once the limit is reached
            mDataCount = 0;
            nextDataFile();
        }
    }

    public void write(byte[] data) throws IOException {
        mDiskOut.writeLEInt(data.length);
        mDiskOut.write(data);
        // The count includes the 4-byte length prefix together with the payload.
        checkDataLimit(4 + data.length);
    }

    public void bufferFlush() throws IOException {
        if (mBuffer.size() > 0) {
            mDiskOut.writeLEInt(mBuffer.size());
            mDiskOut.write(mBuffer.toByteArray());
            // The size is read before reset, which is why the reset comes last.
            checkDataLimit(mBuffer.size());
            mBuffer.reset();
        }
    }

    public void bufferWrite(long n) throws IOException {
        Compression.packInt(n, mBuffer);
    }

    public void bufferWrite(String s) throws IOException {
        // Characters outside ISO-8859-15 are replaced by String.getBytes. The byte count is packed
        // ahead of the bytes.
        byte buf[] = s.getBytes("ISO-8859-15");
        bufferWrite(buf.length);
        mBuffer.write(buf);
    }

    public void bufferWrite(ByteArrayOutputStream dos) throws IOException {
        dos.writeTo(mBuffer);
    }

    public void unpackedWrite8(int n8) {
        mUnpackedBuffer.write(n8);
    }

    public void unpackedWrite16(int n16) {
        // ByteArrayOutputStream keeps only the low byte of each write, so 0x1234 is stored as
        // 0x34, 0x12.
        mUnpackedBuffer.write(n16 >> 0);
        mUnpackedBuffer.write(n16 >> 8);
    }

    public void unpackedWrite32(int n32) {
        mUnpackedBuffer.write(n32 >> 0);
        mUnpackedBuffer.write(n32 >> 8);
        mUnpackedBuffer.write(n32 >> 16);
        mUnpackedBuffer.write(n32 >> 24);
    }

    public void unpackedWriteAnnotateStr(String str) throws IOException {
        byte[] array = str.getBytes("UTF-8");
        // The length is stored in two bytes, so it carries only the low 16 bits of the UTF-8 byte
        // count.
        unpackedWrite16(array.length);
        mUnpackedBuffer.write(array);
    }

    public void unpackedWrite(byte[] array) throws IOException {
        mUnpackedBuffer.write(array);
    }

    public void unpackedFlush() throws IOException {
        if (mUnpackedBuffer.size() > 0) {
            // The staged bytes go into mBuffer behind their packed size. An empty buffer adds
            // nothing, not even a zero length.
            Compression.packInt(mUnpackedBuffer.size(), mBuffer);
            bufferWrite(mUnpackedBuffer);
            mUnpackedBuffer.reset();
        }
    }

    public int getBufferSize() {
        return mBuffer.size();
    }
}
