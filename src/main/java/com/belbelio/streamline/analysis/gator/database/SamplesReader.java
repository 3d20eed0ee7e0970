/*
 * Reads sample records from a DatabaseInputMerge in the layout SamplesWriter produces: fixed
 * fields, a count, then that many cookie and address pairs. Each isEof call that returns false
 * loads one record into the fields the getters expose.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.streamline.analysis.database.DatabaseInputMerge;

import java.io.Closeable;
import java.io.IOException;

public class SamplesReader implements Closeable {
	private DatabaseInputMerge mDB;
	private long mTimestamp;
	private int mAppCookie;
	private boolean mInKernel;
	private int mPid;
	private int mTid;
	private int[] mCookies;
	private long[] mAddresses;

	protected SamplesReader(final String source) throws IOException {
		mDB = new DatabaseInputMerge(source);
	}
	
	@Override
	public void close() throws IOException {
		if (mDB != null) {
			mDB.close();
			mDB = null;
		}
	}
	
	public boolean isEof() throws IOException {
		if (mDB.isEof()) {
			return true;
		}
		mTimestamp = mDB.readTimestamp();
		mAppCookie = (int) mDB.readInteger();
		// The flag is stored as an integer, and any nonzero value means kernel.
		mInKernel = (mDB.readInteger() != 0);
		mPid = (int)mDB.readInteger();
		mTid = (int)mDB.readInteger();
		// size is the pair count. New arrays are allocated for every record, so arrays returned
		// for an earlier record are not overwritten.
		final int size = (int)mDB.readInteger();
		mCookies = new int[size];
		mAddresses = new long[size];
		for (int i = 0; i < size; ++i) {
			mCookies[i] = (int) mDB.readInteger();
			mAddresses[i] = mDB.readInteger();
		}
		return false;
	}

	/**
	 * The core is asked of the merge input rather than stored with each record.
	 */
	public int getCore() { return mDB.getSource(); }
	public long getTimestamp() { return mTimestamp; }
	protected int getAppCookie() { return mAppCookie; }
	protected boolean isInKernel() { return mInKernel; }
	
	public int getPID() { return mPid; }
	public int getTID() { return mTid; }
	public int[] getCookies() { return mCookies; }
	public long[] getAddresses() { return mAddresses; }
}
