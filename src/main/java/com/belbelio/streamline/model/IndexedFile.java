/*
 * Serves variable-length blocks from a "data" file through a sorted "index" file of 16-byte
 * entries, each holding a key followed by the block's start offset. A lookup goes from getIndex
 * (cached) to findIndex, which first scans forward from the last position and otherwise does a
 * binary search, then reads the bytes and has the provider decode them into a cache keyed by
 * offset. File handles open lazily and are closed by cleanup after each synchronized block call.
 */
package com.belbelio.streamline.model;

import com.belbelio.utils.collections.LRUCache;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.RandomAccessLittleEndianFile;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class IndexedFile<T_Data>
{
	private IndexedDataProvider<T_Data> mDataProvider;
	private File mIndexFile;
	private File mDataFile;
	private RandomAccessLittleEndianFile mIndexIO;
	private RandomAccessLittleEndianFile mDataIO;
	private LRUCache<Long, long[]> mIndexCache;
	private LRUCache<Long, T_Data> mDataCache;
	/**
	 * One more than the key of the last index entry, or 0 for an index file under 16 bytes.
	 */
	private long mIndexCount;
	private long mIndexLength;
	/**
	 * The last key located and its byte offset in the index; both start at 0 and survive cleanup.
	 */
	private long mIndexLastRead;
	private long mIndexLastSeek;
	private long mDataLength;

	public IndexedFile(File baseDir, IndexedDataProvider<T_Data> provider, int cacheSize)
			throws IOException
	{
		mDataProvider = provider;
		mIndexFile = new File(baseDir, "index");
		mDataFile = new File(baseDir, "data");
		mIndexLength = mIndexFile.length();
		mDataLength = mDataFile.length();

		if (mIndexLength >= 16L)
		{
			RandomAccessLittleEndianFile raf = null;
			try
			{
				raf = new RandomAccessLittleEndianFile(mIndexFile, "r");
				raf.seek(mIndexLength - 16L);
				mIndexCount = raf.readLELong() + 1L;
			}
			finally
			{
				FileUtils.ignoredClose(raf);
			}
		}

		// Index lookups are cached separately from decoded blocks, with a fixed capacity of 10000.
		mIndexCache = new LRUCache<Long, long[]>(10000);
		mDataCache = new LRUCache<Long, T_Data>(cacheSize);
	}

	public int getDataBlockCount()
	{
		return (int) mIndexCount;
	}

	/**
	 * Reads the blocks through one set of open handles and closes them once at the end. On an
	 * exception, the partial list is discarded.
	 */
	public synchronized ArrayList<T_Data> getDataBlocks(int index, int count) throws IOException
	{
		ArrayList<T_Data> list = new ArrayList<T_Data>();
		try
		{
			for (int i = 0; i < count; i++)
			{
				list.add(getDataBlockNoCleanup(index + i));
			}

			return list;
		}
		finally
		{
			cleanup();
		}
	}

	public long[] getIndex(long index) throws IOException
	{
		// The cache is keyed by the requested index, so an index that resolves to a preceding
		// entry is cached under its own key.
		long[] value = mIndexCache.get(index);
		if (value != null)
			return value;

		try
		{
			value = findIndex(index);
		}
		catch (IOException ex)
		{
			throw ex;
		}
		mIndexCache.put(index, value);
		return value;
	}

	public void cleanup()
	{
		FileUtils.ignoredClose(mIndexIO);
		mIndexIO = null;

		FileUtils.ignoredClose(mDataIO);
		mDataIO = null;
	}

	public synchronized T_Data getDataBlock(int index) throws IOException
	{
		try
		{
			return getDataBlockNoCleanup(index);
		}
		finally
		{
			cleanup();
		}
	}

	/**
	 * Leaves the file handles open, so the caller must call cleanup afterwards.
	 */
	public T_Data getDataBlockNoCleanup(int index) throws IOException
	{
		long[] value = getIndex(index);
		if (value == null)
			return null;

		long dataPosition = value[0];
		long dataLength = value[1];

		// Keyed by block offset, so different requested indexes that resolve to the same entry
		// share one decoded object.
		Long key = dataPosition;
		T_Data data = mDataCache.get(key);
		if (data != null)
			return data;

		if (mDataIO == null)
		{
			mDataIO = new RandomAccessLittleEndianFile(mDataFile, "r");
		}

		byte[] buffer = new byte[(int) dataLength];
		mDataIO.seek(dataPosition);
		mDataIO.readFully(buffer);

		// No data in cache, so decode the block read from disk and cache it
		data = mDataProvider.loadData(buffer, false);
		mDataCache.put(key, data);
		return data;
	}

	private long binarySearch(long index) throws IOException
	{
		long low = 0L;
		long high = mIndexLength / 16L - 1L;

		// Open the index file if it's not open yet
		if (high >= low && mIndexIO == null)
		{
			mIndexIO = new RandomAccessLittleEndianFile(mIndexFile, "r");
		}

		while (high >= low)
		{
			long mid = (low + high) / 2L;
			long key = index;

			mIndexIO.seek(mid * 16L);
			long entry = mIndexIO.readLELong();
			if (key == entry)
				return mid; // key found
			if (key < entry)
				high = mid - 1L; // key < a[mid]
			else
				low = mid + 1L; // key > a[mid]
		}

		return -low - 1L; // key not found.
	}

	public long[] findIndex(long index) throws IOException
	{
		if (mIndexIO == null)
		{
			mIndexIO = new RandomAccessLittleEndianFile(mIndexFile, "r");
		}

		// First try to find the index without using a binary search because
		// mostly they will come in ordered.
		try
		{
			// The fast path applies only when moving forward. It also checks that the saved offset
			// still holds the saved key, and an EOFException signals a fall back to binary search.
			if (index < mIndexLastRead)
				throw new EOFException();

			long seek = mIndexLastSeek;
			mIndexIO.seek(seek);
			int range = 10;
			long check = mIndexIO.readLELong();
			if (check != mIndexLastRead)
				throw new EOFException();
			// Scans at most 10 entries ahead, reading past each offset to reach the next key. It
			// stops early once the key is equal or greater.
			while (check < index && range-- > 0)
			{
				seek += 16;
				if (seek >= mIndexLength)
					throw new EOFException();
				mIndexIO.readLELong();
				check = mIndexIO.readLELong();
			}

			if (check != index)
			{
				throw new EOFException();
			}

			// Record the last place that we seeked to so we can start again
			// from there next time.
			mIndexLastRead = index;
			mIndexLastSeek = seek;
		}
		catch (EOFException e)
		{
			long i = binarySearch(index);
			if (i < 0)
			{
				// For a missing key this picks the entry with the greatest key below it. With keys
				// 0, 5, 9 and index 7, the search returns -3 and i becomes 1, the entry keyed 5.
				// An index below the first key gives -1 and returns null.
				i = 0 - i - 2;
				if (i < 0)
					return null;
			}

			mIndexIO.seek(i * 16);
			mIndexLastRead = mIndexIO.readLELong();
			mIndexLastSeek = i * 16;
		}

		// Create indexed value
		long position1 = mIndexIO.readLELong();
		long position2;
		try
		{
			mIndexIO.readLELong();
			position2 = mIndexIO.readLELong();
		}
		catch (EOFException e)
		{
			// For the last entry, the block runs to the end of the data file.
			position2 = mDataLength;
		}

		long[] value = new long[2];
		value[0] = position1;
		value[1] = position2 - position1;
		return value;
	}
}
