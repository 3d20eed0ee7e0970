package com.belbelio.streamline.protocol.capture.apc.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Writes frames into the numbered data files of an .apc folder (0000000000, 0000000001, ...), each
 * frame as a 4-byte little-endian length and its bytes. A file is written under a .temp name and
 * renamed when complete; a new file starts once one passes 32 MiB.
 */
public class APCCaptureFrameWriter implements IAPCCaptureFrameWriter, Closeable {
    private static final int DATALIMIT = 32 * 1024 * 1024;

    private final @NonNull File m_directory;
    private @Nullable OutputStream m_out;
    private int m_dataIndex;
    private long m_dataCount;

    public APCCaptureFrameWriter(@NonNull File _directory) throws IOException {
        m_directory = _directory;
        openDataFile();
    }

    private @NonNull File getFile(int _index, boolean _temp) {
        return new File(m_directory, String.format("%010d", _index) + (_temp ? ".temp" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private void openDataFile() throws IOException {
        m_out = new BufferedOutputStream(new FileOutputStream(getFile(m_dataIndex, true)));
        m_dataCount = 0;
    }

    private void closeDataFile() throws IOException {
        OutputStream out = m_out;
        if (out != null) {
            out.close();
            m_out = null;
            File temp = getFile(m_dataIndex, true);
            File done = getFile(m_dataIndex++, false);
            if (!temp.renameTo(done)) {
                throw new IOException("Could not rename " + temp + " to " + done); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    @Override
    public void writeFrame(byte @NonNull [] _frame) throws IOException {
        OutputStream out = m_out;
        if (out == null) {
            throw new IOException("Frame writer is closed"); //$NON-NLS-1$
        }
        int length = _frame.length;
        out.write(length);
        out.write(length >> 8);
        out.write(length >> 16);
        out.write(length >> 24);
        out.write(_frame);
        m_dataCount += 4 + length;
        if (m_dataCount >= DATALIMIT) {
            closeDataFile();
            openDataFile();
        }
    }

    @Override
    public void close() throws IOException {
        closeDataFile();
    }
}
