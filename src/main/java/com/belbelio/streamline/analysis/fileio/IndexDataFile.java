/*
 * Collects bytes written through the OutputStream methods in memory and, at each writeIndex call,
 * turns them into one record: the bytes go to the data file and a pair of little-endian longs
 * (record number, data offset) goes to the index file. A record identical to the previous one is
 * not stored again, so one data block can cover a run of record numbers; the record number still
 * advances on every call. close flushes what is pending, or repeats the last record, so the final
 * number gets an index entry.
 */
package com.belbelio.streamline.analysis.fileio;

import com.belbelio.eclipse.toolkit.utility.io.BufferUtils;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Arrays;

/**
 * write output into the files index and data in the directory specified
 */
public class IndexDataFile extends OutputStream {

	private LittleEndianDataOutputStream mIndex;
	private DataOutputStream mData;
	private long mIndexPosition, mDataPosition;
	private ByteArrayOutputStream mByteStream;
	private byte[] mBytesLastWritten;

	/**
	 * mkdir fails if the directory already exists, so each instance needs a fresh directory.
	 */
	public IndexDataFile(String outputDirectory) throws IOException {
		File dir = new File(outputDirectory);
		if (!dir.mkdir()) {
			throw new IOException(MessageFormat.format(IndexDataFile_LS.UNABLE_TO_CREATE, outputDirectory));
		}
		mIndex = new LittleEndianDataOutputStream(
				new BufferedOutputStream(new FileOutputStream(outputDirectory + "/index")));
		mData = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputDirectory + "/data")));
		mByteStream = new ByteArrayOutputStream();
	}

	public void writeLEInt(int value) throws IOException {
		byte[] bytes = new byte[4];
		BufferUtils.writeLEInt(bytes, 0, value);
		write(bytes);
	}

	@Override
	public void write(int b) {
		mByteStream.write(b);
	}

	@Override
	public void write(byte[] buffer) {
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		mByteStream.write(b, off, len);
	}

	public long getIndex() {
		return mIndexPosition;
	}

	public void writeIndex(long idx) throws IOException {
		mIndexPosition = idx;
		writeIndex();
	}

	public void writeIndex() throws IOException {
		if (mByteStream.size() > 0) {
			byte[] bytes = mByteStream.toByteArray();
			mByteStream.reset();
			// Example: writing A, A, B as records 0, 1, 2 gives index entries (0, 0) and (2,
			// length of A).
			if (!Arrays.equals(bytes, mBytesLastWritten)) {
				mIndex.writeLELong(mIndexPosition);
				mIndex.writeLELong(mDataPosition);

				mData.write(bytes);
				mDataPosition += bytes.length;
				mBytesLastWritten = bytes;
			}
		}
		mIndexPosition++;
	}

	@Override
	public void close() throws IOException {
		if ((null != mBytesLastWritten) && (mByteStream.size() <= 0)) {
			// Write the last item again to maintain the index
			mByteStream.write(mBytesLastWritten);
			// Clearing the last bytes makes the comparison in writeIndex fail, so the repeated
			// record is stored.
			mBytesLastWritten = null;
		}
		try {
			writeIndex();
		} finally {
			try {
				mData.close();
				mData = null;
			} finally {
				mIndex.close();
				mIndex = null;
			}
		}
	}

}
