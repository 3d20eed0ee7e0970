/*
 * Reads sample records from the merged per-core sample files, one record per isEof call, in the
 * layout SamplesWriter produces. Each record is a timestamp, pid, tid and a count, then that many
 * cookie/offset pairs. Getters describe the last record read. Timestamps are made relative to the
 * capture start through StateReader, and getSymbols turns the record's cookies into strings
 * through CookiesReader.
 */
package com.belbelio.streamline.analysis.database;

import java.io.Closeable;
import java.io.IOException;

/**
 * 
 * Reads samples
 * 
 */
public class SamplesReader implements Closeable
{
    private DatabaseInputMerge mDB;

    private CookiesReader      mCookies;
    private StateReader        mState;

    private long               mTimestamp;
    private int                mProcessID;
    private int                mThreadID;

    // Contemporaneous sample data
    private int[]              mICookies;
    /**
     * Parallel with mICookies: offset i belongs to cookie i.
     */
    private long[]             mOffsets;

    protected SamplesReader(String input, CookiesReader cookies, StateReader state) throws IOException
    {
        mCookies = cookies;
        mState = state;

        mDB = new DatabaseInputMerge(input);
    }

    public void close() throws IOException
    {
        if (mDB != null)
        {
            mDB.close();
            mDB = null;
        }
    }

    public boolean isEof() throws IOException // this will read data
    {
        if (mDB.isEof()) return true;

        mTimestamp = mDB.readTimestamp();
        mProcessID = (int) mDB.readInteger();
        mThreadID = (int) mDB.readInteger();

        // New arrays are allocated for each record, so arrays returned for an earlier record are
        // not overwritten. A count of 0 gives empty arrays.
        int size = (int) mDB.readInteger();
        mICookies = new int[size];
        mOffsets = new long[size];
        for (int i = 0; i < size; ++i)
        {
            mICookies[i] = (int) mDB.readInteger();
            mOffsets[i] = mDB.readInteger();
        }

        return false;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public long getTime()
    {
        return mState.getTime(getTimestamp());
    }

    public long getMillisecond()
    {
        return mState.getMillisecond(getTimestamp());
    }

    public int getProcessID()
    {
        return mProcessID;
    }

    public int getThreadID()
    {
        return mThreadID;
    }

    public int[] getCookies()
    {
        // Returns the internal array itself.
        return mICookies;
    }

    public String[] getSymbols()
    {
        // Without a CookiesReader, null is returned instead of an array.
        if (mCookies == null) return null;

        int[] cookies = getCookies();
        int size = cookies.length;
        String[] result = new String[size];
        for (int i = 0; i < size; ++i)
            result[i] = mCookies.get(cookies[i]);
        return result;
    }

    public long[] getOffsets()
    {
        return mOffsets;
    }
}
