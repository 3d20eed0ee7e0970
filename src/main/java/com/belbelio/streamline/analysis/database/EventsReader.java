/*
 * Reads event records from per-core event files merged by DatabaseInputMerge, one record per isEof
 * call. An isEof that returns false fills the record's timestamp, type, process ID, thread ID and
 * state, in the column order EventsWriter.marshal writes. The getters describe that record until
 * the next isEof, so isEof must come first. getTime and getMillisecond convert the raw timestamp
 * through the shared StateReader. getCore reports which core's file the record came from.
 */
package com.belbelio.streamline.analysis.database;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * Reads events merged across cores
 * 
 */
public class EventsReader implements Closeable
{
    // State values
    public static final int     REASON_WAIT       = 0;
    public static final int     REASON_CONTENTION = 1;
    public static final int     REASON_IOWAIT     = 2;
    public static final int     REASON_MUTEX      = 3;
    public static final int     REASON_DEFAULT    = REASON_WAIT;

    private DatabaseInputMerge  mDB;

    private StateReader         mState;

    private int                 mCoreCount;

    private long                mTimestamp;
    private int                 mType;
    private int                 mProcessID;
    private int                 mThreadID;
    private int                 mIState;

    protected EventsReader(String input, StateReader state) throws IOException
    {
        mState = state;
        mDB = new DatabaseInputMerge(input);
        mCoreCount = mDB.getCoreCount();
        // A merge with no cores is reported as a missing input, with the input path as the
        // message.
        if (mCoreCount == 0) throw new FileNotFoundException(input);
    }

    public void close() throws IOException
    {
        // Nulling mDB makes a second close do nothing.
        if (mDB != null)
        {
            mDB.close();
            mDB = null;
        }
    }

    public int getCoreCount()
    {
        return mCoreCount;
    }

    public boolean isEof() throws IOException // this will read data
    {
        // Returns before reading, so at end of data the fields keep the previous record.
        if (mDB.isEof()) return true;

        mTimestamp = mDB.readTimestamp();
        mType = (int) mDB.readInteger();
        mProcessID = (int) mDB.readInteger();
        mThreadID = (int) mDB.readInteger();
        mIState = (int) mDB.readInteger();

        return false;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public long getTime()
    {
        // Offset from the capture start: start 5,000,000 and timestamp 12,500,000 give 7,500,000.
        return mState.getTime(getTimestamp());
    }

    public long getMillisecond()
    {
        // The same offset divided by 1,000,000 and truncated, giving 7 for the example above.
        return mState.getMillisecond(getTimestamp());
    }

    public boolean isStart()
    {
        return (mType == EventsWriter.EVENT_START);
    }

    public boolean isStop()
    {
        return (mType == EventsWriter.EVENT_STOP);
    }

    public boolean isFree()
    {
        return (mType == EventsWriter.EVENT_FREE);
    }

    public boolean isOverrun()
    {
        return (mType == EventsWriter.EVENT_OVERRUN);
    }

    public int getCore()
    {
        return mDB.getSource();
    }

    public int getProcessID()
    {
        return mProcessID;
    }

    public int getThreadID()
    {
        return mThreadID;
    }

    public int getState()
    {
        return mIState;
    }
}
