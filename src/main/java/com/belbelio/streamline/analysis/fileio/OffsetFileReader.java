package com.belbelio.streamline.analysis.fileio;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * {@code OffsetFileReader} is used to read a range of bytes from a file, rather
 * than the complete file.
 * <p>
 * To speed things up we use a memoized LRU caching buffer system so that with
 * large files, seeking through them is more efficient.
 */
public class OffsetFileReader implements Closeable {

	/**
	 * Blocks are 64 KiB and aligned to multiples of BUFFERSIZE in the file. The size must be a
	 * power of two for BUFFERMASK to work.
	 */
	private static final int BUFFERSIZE = 0x10000;
	private static final int BUFFERMASK = BUFFERSIZE - 1;
	private final RandomAccessFile mRAFile;
	private int mPosition;
	private int mLimit;
	private final int mFileOffset;

	private byte[] mBuffer;
	private int mBufferPosition;

	/**
	 * This holds up to 16 blocks keyed by aligned file offset. put always inserts at the front and
	 * drops the oldest; get does not reorder, so eviction follows load order. Key -1 never matches
	 * an aligned offset.
	 */
	private class LRU {

		private int[] mKey;
		private byte[][] mData;

		public LRU(int depth) {
			mKey = new int[depth];
			mData = new byte[depth][];
			for (int i = 0; i < mData.length; i++) {
				mKey[i] = -1;
			}
		}

		public void put(int key, byte[] data) {
			for (int i = (mData.length - 1); i > 0; i--) {
				mKey[i] = mKey[i - 1];
				mData[i] = mData[i - 1];
			}
			mKey[0] = key;
			mData[0] = data;
		}

		public byte[] get(int key) {
			for (int i = 0; i < mKey.length; i++) {
				if (key == mKey[i]) {
					return mData[i];
				}
			}
			return null;
		}
	}

	private LRU mLRU = new LRU(16);

	/**
	 * Is usual constructor for use with a dwarf info.
	 * 
	 * @param file file to read from
	 * @param offset file offset of the range to read
	 * @param size range size in bytes
	 * @throws IOException for any file access error
	 */
	public OffsetFileReader(File file, int offset, int size) throws IOException {

		mRAFile = new RandomAccessFile(file, "r");
		boolean opened = false;
		try {
			// Offsets and sizes are int, so the range must lie within the first 2 GiB of the file.
			if ((offset + size) > ((int) mRAFile.length())) {
				throw new IOException();
			}
			mPosition = 0;
			mLimit = size;
			mFileOffset = offset;

			// This is the index inside the current block. File offset 0x12345 gives block 0x10000 and
			// in-block position 0x2345.
			mBufferPosition = (offset & BUFFERMASK);
			mBuffer = new byte[BUFFERSIZE];
			readBuffer(offset);
			opened = true;
		} finally {
			if (!opened) {
				FileUtils.ignoredClose(mRAFile);
			}
		}
	}

	/**
	 * Special-purpose constructor, reading from memory.
	 * 
	 * @param buffer Byte array to read from
	 */
	public OffsetFileReader(byte[] buffer) {
		// In memory mode there is no file, so readBuffer() always throws. read1byte() indexes the
		// whole array directly and never refills.
		mRAFile = null;
		mPosition = 0;
		mFileOffset = 0;
		mLimit = buffer.length;
		mBuffer = buffer;
		mBufferPosition = 0;
	}

	/**
	 * Fill the current buffer.
	 * 
	 * @param offset offset to start reading from
	 * @throws IOException for any file access error
	 */
	private void readBuffer(int offset) throws IOException {
		if (null == mRAFile) {
			throw new IOException();
		}
		// This aligns down to the block start, e.g. 0x12345 becomes 0x10000.
		offset &= ~BUFFERMASK;
		byte[] newBuffer = mLRU.get(offset);
		if (null == newBuffer) {
			newBuffer = new byte[BUFFERSIZE];
			mRAFile.seek(offset);
			int n = mRAFile.read(newBuffer, 0, BUFFERSIZE);
			// The file's last block is kept at its real length. The constructor's range check
			// keeps reads within the limit inside it.
			if (n < BUFFERSIZE) {
				byte[] tmp = new byte[n];
				System.arraycopy(newBuffer, 0, tmp, 0, n);
				newBuffer = tmp;
			}
			mLRU.put(offset, newBuffer);
		}
		mBuffer = newBuffer;
	}

	/**
	 * Set the position in the stream.
	 * 
	 * @param position desired position
	 * @throws IOException for any file access error
	 */
	public void setPosition(int position) throws IOException {

		// A position equal to the limit is allowed and means end of stream.
		if (position > mLimit) {
			throw new IOException();
		}
		if (null != mRAFile) {
			mPosition = position;
			// This may exceed BUFFERSIZE; read1byte() then wraps it and reloads the matching block
			// before reading.
			mBufferPosition = (mFileOffset & BUFFERMASK) + position;
			readBuffer(mFileOffset + position);
		} else {
			mPosition = position;
			mBufferPosition = position;
		}
	}

	/**
	 * @return current stream position
	 */
	public int getPosition() {
		return mPosition;
	}

	/**
	 * @return current stream {@code limit}
	 */
	public long getLimit() {
		return mLimit;
	}

	/**
	 * Set the stream limit.
	 * 
	 * @param limit desired limit
	 * @throws IOException for any file access error
	 */
	public void setLimit(int limit) throws IOException {
		if (mPosition > limit) {
			throw new IOException();
		}
		mLimit = limit;
	}

	/**
	 * Close the stream.
	 */
	public void close() {
		// cache is deallocated
		mBuffer = null;
		// file is closed
		FileUtils.ignoredClose(mRAFile);
	}

	/**
	 * @return remaining bytes in the stream
	 */
	public int remaining() {
		int n = mLimit - mPosition;
		if (n < 0) {
			n = 0;
		}
		return n;
	}

	/**
	 * Advance {@code n} bytes in the stream.
	 * 
	 * @param n number of bytes to advance
	 * @throws IOException for any file access error
	 */
	public void advance(int n) throws IOException {
		if (n < 0) {
			throw new IOException();
		} else if (n == 0) {
			return;
		}
		// No block is loaded here; the next read1byte() switches blocks. Going past the limit
		// makes remaining() return 0 and reads throw.
		mPosition += n;
		mBufferPosition += n;
	}

	/**
	 * Are there more data?
	 * 
	 * @return {@code true} if another byte can be read
	 */
	public boolean canRead() {
		if (mPosition < mLimit) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Read one byte from the stream.
	 * 
	 * @return the data read from the stream
	 * @throws IOException for any file access error
	 */
	public int read1byte() throws IOException {
		if (mPosition >= mLimit) {
			throw new IOException();
		}
		// buffer check
		if ((mBufferPosition >= BUFFERSIZE) && (null != mRAFile)) {
			while (mBufferPosition >= BUFFERSIZE) {
				mBufferPosition -= BUFFERSIZE;
			}
			readBuffer(mFileOffset + mPosition);
		}

		byte[] data = new byte[1];
		data[0] = mBuffer[mBufferPosition];
		mPosition += 1;
		mBufferPosition += 1;
		return data[0] & 0xff;
	}

	/**
	 * Read two bytes from the stream.
	 * 
	 * @return the data read from the stream
	 * @throws IOException for any file access error
	 */
	public int read2bytes() throws IOException {
		byte[] data = new byte[2];
		data[0] = (byte) read1byte();
		data[1] = (byte) read1byte();
		// The value is little-endian and the masks strip byte sign extension: bytes 0x34, 0x12
		// give 0x1234.
		return (data[0] & 0xff) | ((data[1] << 8) & 0x0000ff00);
	}

	/**
	 * Read 4 bytes from the stream.
	 * 
	 * @return the data read from the stream
	 * @throws IOException for any file access error
	 */
	public int read4bytes() throws IOException {
		byte[] data = new byte[4];
		data[0] = (byte) read1byte();
		data[1] = (byte) read1byte();
		data[2] = (byte) read1byte();
		data[3] = (byte) read1byte();
		return (data[0] & 0xff) | ((data[1] << 8) & 0x0000ff00) | ((data[2] << 16) & 0x00ff0000)
				| ((data[3] << 24) & 0xff000000);
	}

	/**
	 * Read 8 bytes from the stream.
	 * 
	 * @return the data read from the stream
	 * @throws IOException for any file access error
	 */
	public long read8bytes() throws IOException {
		byte[] data = new byte[8];
		data[0] = (byte) read1byte();
		data[1] = (byte) read1byte();
		data[2] = (byte) read1byte();
		data[3] = (byte) read1byte();
		data[4] = (byte) read1byte();
		data[5] = (byte) read1byte();
		data[6] = (byte) read1byte();
		data[7] = (byte) read1byte();
		// Bytes 4 to 7 are cast to long first, because int shift counts are taken mod 32.
		return (data[0] & 0x00000000000000ffL)
				| ((data[1] << 8) & 0x000000000000ff00L)
				| ((data[2] << 16) & 0x0000000000ff0000L)
				| ((data[3] << 24) & 0x00000000ff000000L)
				| (((long) data[4] << 32) & 0x000000ff00000000L)
				| (((long) data[5] << 40) & 0x0000ff0000000000L)
				| (((long) data[6] << 48) & 0x00ff000000000000L)
				| (((long) data[7] << 56) & 0xff00000000000000L);
	}

	/**
	 * Return one address, with its byte size specified by
	 * {@code addressTypeSizeInBytes}.
	 * 
	 * @param addressTypeSizeInBytes size of address to read
	 * @return the address read
	 * @throws IOException for any file access error
	 */
	public long readAddress(int addressTypeSizeInBytes) throws IOException {
		switch (addressTypeSizeInBytes) {
		case 1:
			// Masking makes the value unsigned. An 8-byte address is returned as raw bits, so one
			// above Long.MAX_VALUE comes back negative.
			return read1byte() & 0x00000000000000ffL;
		case 2:
			return read2bytes() & 0x000000000000ffffL;
		case 4:
			return read4bytes() & 0x00000000ffffffffL;
		case 8:
			return read8bytes();
		default:
			throw new IOException();
		}
	}

	/**
	 * Read {@code n} bytes from the stream.
	 * 
	 * @param n number of bytes to read
	 * @return the data read from the stream
	 * @throws IOException for any file access error
	 */
	public byte[] readNbytes(int n) throws IOException {

		byte[] data = new byte[n];
		for (int i = 0; i < n; i++) {
			data[i] = (byte) read1byte();
		}
		return data;
	}

	/**
	 * Read an ULEB128.
	 * 
	 * @return the data read from the stream
	 * @throws IOException for any file access error
	 */
	public long readULEB128() throws IOException {
		// Groups are 7 bits, least significant first, and a clear high bit (data >= 0) marks the
		// last byte. A single byte below 0x80 is returned as is; 0xE5 0x8E 0x26 gives 624485.
		byte data = (byte) read1byte();
		if ((data & 0x000000ff) < (0x00000080)) {
			return data;
		}
		long leb = 0;
		int shift = 0;
		while (true) {
			leb |= (long) (data & 0x7f) << shift;
			if (data >= 0) {
				break;
			}
			data = (byte) read1byte();
			shift += 7;
		}
		return leb;
	}

	/**
	 * Read an SLEB128.
	 * 
	 * @return the data read from the stream
	 * @throws IOException for any file access error
	 */
	public long readSLEB128() throws IOException {

		byte data = (byte) read1byte();
		if ((data & 0xff) < 0x80) {
			// In a one-byte value bit 6 is the sign: 0x40 gives -64 and 0x7f gives -1.
			if ((data & 0xff) < 0x40) {
				return data;
			} else {
				return (0xffffffffffffff80L) | data;
			}
		}
		long leb = 0;
		int shift = 0;
		while (true) {
			leb |= (long) (data & 0x7f) << shift;
			shift += 7;
			if (data >= 0) {
				break;
			}
			data = (byte) read1byte();
		}
		// This sign-extends from bit 6 of the last byte: 0x80 0x7f gives -128.
		if ((shift < 64) && ((data & 0x40) != 0)) {
			leb |= (0xffffffffffffffffL << shift);
		}
		return leb;
	}

	/**
	 * Read a NULL-terminated string from the stream.
	 * 
	 * @return the string
	 * @throws IOException for any file access error
	 */
	public String readString() throws IOException {
		String name = "";
		while (true) {
			// Each byte becomes one char of the same value, so multi-byte UTF-8 is not decoded. A
			// missing terminator before the limit throws.
			char b = (char) read1byte();
			if (b == 0) {
				break;
			}
			name += b;
		}
		return name.toString();
	}

	/**
	 * Skip a ULEB128.
	 * 
	 * @throws IOException for any file access error
	 */
	public void skipULEB128() throws IOException {
		byte data = (byte) read1byte();
		if ((data & 0x000000ff) < (0x00000080)) {
			return;
		}
		// This consumes continuation bytes until one has its high bit clear.
		while (data < 0) {
			data = (byte) read1byte();
		}
	}

	/**
	 * Skip an SLEB128.
	 * 
	 * @throws IOException for any file access error
	 */
	public void skipSLEB128() throws IOException {
		byte data = (byte) read1byte();
		if ((data & 0xff) < 0x80) {
			return;
		}
		while (data < 0) {
			data = (byte) read1byte();
		}
	}

	/**
	 * Skip a NULL-terminated string.
	 * 
	 * @throws IOException for any file access error
	 */
	public void skipString() throws IOException {
		while (true) {
			char b = (char) read1byte();
			if (b == 0) {
				break;
			}
		}
	}
}
