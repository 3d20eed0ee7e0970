/*
 * Reads event records from per-core data through DatabaseInputMerge. Each record holds timestamp,
 * type, pid, tid, reason, source core and app cookie. Each isEof call that returns false loads the
 * next record into fields that the getters then return. The type code selects start (0), stop (1),
 * free (2) or overrun (3). Construction fails with FileNotFoundException naming the path when no
 * core data is found.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.streamline.analysis.database.DatabaseInputMerge;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EventsReader implements Closeable {

    // Reason to go to sleep
    public static final int REASON_WAIT = 0;
    public static final int REASON_CONTENTION = 1;
    public static final int REASON_IOWAIT = 2;
    public static final int REASON_MUTEX = 3;

    // Default reason
    public static final int REASON_DEFAULT = REASON_WAIT;

    private DatabaseInputMerge mDB;
    private int mSourceCore;
    private int mAppCookie;
    
    private long mTimestamp;
    private int mType;
    private int mPid;
    private int mTid;
    private int mReason;

    protected EventsReader(String path) throws IOException {
        mDB = new DatabaseInputMerge(path);

        if (mDB.getCoreCount() == 0) {
            throw new FileNotFoundException(path);
        }
    }

    public void close() throws IOException {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }

    /**
     * Reads the seven columns in a fixed order. The integer columns are narrowed to int, so values
     * outside int range wrap.
     */
    public boolean isEof() throws IOException {
        if (mDB.isEof()) {
            return true;
        }

        mTimestamp = mDB.readTimestamp();
        mType = (int) mDB.readInteger();
        mPid = (int) mDB.readInteger();
        mTid = (int) mDB.readInteger();
        mReason = (int) mDB.readInteger();
        mSourceCore = (int) mDB.readInteger();
        mAppCookie = (int) mDB.readInteger();
        return false;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public boolean isStart() {
        return mType == 0;
    }

    public boolean isStop() {
        return mType == 1;
    }

    public boolean isFree() {
        return mType == 2;
    }

    public boolean isOverrun() {
        return mType == 3;
    }

    public int getPID() {
        return mPid;
    }

    public int getTID() {
        return mTid;
    }

    /**
     * Returns the raw reason column, to be compared with the REASON constants. Its values 0 to 3
     * match ProtocolVersion's STATE codes.
     */
    public int getState() {
        return mReason;
    }

    /**
     * Source core and app cookie have only protected getters, so only this package and subclasses
     * can see them.
     */
    protected int getSourceCore() {
    	return mSourceCore;
    }

    protected int getAppCookie() {
    	return mAppCookie;
    }
}
