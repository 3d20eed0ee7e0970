/*
 * Reads WFI records from a DatabaseInputMerge: a timestamp, a state code and a source core, in the
 * order WfiWriter writes them.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.streamline.analysis.database.DatabaseInputMerge;

import java.io.Closeable;
import java.io.IOException;

public class WfiReader implements Closeable {
	private DatabaseInputMerge mDB;
	private long mTimestamp;
	private int mType;
	private int mSourceCore;

	protected WfiReader(final String source) throws IOException {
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
		mType = (int)mDB.readInteger();
		mSourceCore = (int)mDB.readInteger();
		return false;
	}
	
	protected long getTimestamp() { return mTimestamp; }
	/**
	 * The state code is compared with WfiWriter's constants, so a value that is neither 0 nor 1
	 * makes both isLeave and isEnter false.
	 */
	public boolean isLeave() { return (mType == WfiWriter.WFI_LEAVE); }
	public boolean isEnter() { return (mType == WfiWriter.WFI_ENTER); }
	public int getSourceCore() { return mSourceCore; }
}
