/*
 * Gives indexed byte access to a range of a file starting at a given offset. Ranges up to the
 * threshold are read whole at construction; larger ones keep the file and load one aligned
 * 8192-byte window at a time, reloading whenever an index falls outside the current window.
 */
package com.belbelio.streamline.analysis.fileio;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Byte buffer over a range of a file, accessed one byte at a time. Small ranges
 * are read fully into memory; ranges above the size threshold are read through
 * a small disk cache instead.
 */
public class PseudoByteBuffer {
	
	private static final int SIZE_THRESHOLD = 10000000;
	
	/**
	 * Used as a shift: the window is 1 << 13 = 8192 bytes and window starts are multiples of that.
	 */
	private static final int DISK_CACHE_SIZE = 13;
	
	private RandomAccessFile mFile;
	private long mOffset;
	private long mSize;
	private byte[] mData;
	private long mCacheAddress;
	
	/**
	 * Leaves mData null, so every in-range get reads 0.
	 */
	public PseudoByteBuffer(long size) {
		mSize = size;
	}
	
	public PseudoByteBuffer(RandomAccessFile file, long offset, long size) throws IOException {
		mSize = size;
		if (mSize > SIZE_THRESHOLD) {
			mFile = file;
			mOffset = offset;
			mCacheAddress = -1;
			mData =new byte[1<<DISK_CACHE_SIZE];
		} else {
			mData = new byte[(int)mSize];
			file.seek(offset);
			file.readFully(mData);
		}
	}
	
	public long getSize() {
		return mSize;
	}
	
	public int get(int index) throws IOException {
		if (index<0 || index>=mSize) {
			throw new IOException(String.format("Index %d is out of bounds [0-%d]", index, mSize-1));
		}
		
		if (mFile != null) {
			// E.g. offset 100 and index 8100 give file position 8200, rounded down to 8192.
			long cacheAddress = (mOffset+(long)index)>>DISK_CACHE_SIZE<<DISK_CACHE_SIZE;
			if (cacheAddress != mCacheAddress) {
				mFile.seek(cacheAddress);
				mFile.readFully(mData, 0, (int)Math.min(mOffset+mSize-cacheAddress, (long)1<<DISK_CACHE_SIZE));
				mCacheAddress = cacheAddress;
			}
			// The byte is sign-extended, so values from 0x80 up come back negative.
			return mData[(int)(mOffset+(long)index-mCacheAddress)];
		}

		if (mData != null)
			return mData[index];
		else
			return 0;
	}
	
	public void get(int index, byte[] data) throws IOException {
		if (index<0 || index>=mSize) {
			throw new IOException(String.format("Index %d is out of bounds [0-%d]", index, mSize-1));
		}
		
		if (index+data.length > mSize) {
			throw new IOException(String.format("Index %d plus Length %d is out of bounds [0-%d]", index, data.length, mSize-1));
		}
		
		if (mFile != null) {
			for(int i=0; i<data.length; i++)
				data[i] = (byte)get(index+i);
			return;
		}

		if (mData == null) {
			for(int i=0; i<data.length; i++)
				data[i] = 0;
			return;
		}
		
		System.arraycopy(mData, index, data, 0, data.length);
	}
}
