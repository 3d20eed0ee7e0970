/*
 * Reads timestamp, id and text records back from a DatabaseInputMerge in the field order
 * RenameWriter writes them. Callers loop on isEof and then read the getters.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.streamline.analysis.database.DatabaseInputMerge;

import java.io.Closeable;
import java.io.IOException;

public class RenameReader implements Closeable {
	private DatabaseInputMerge mDB;
	private long mTimestamp;
	private int mID;
	private String mText;
	
	protected RenameReader(final String source) throws IOException {
		mDB = new DatabaseInputMerge(source);
	}
	
	@Override
	public void close() throws IOException {
		if (mDB != null) {
			mDB.close();
			mDB = null;
		}
	}
	
	/**
	 * This call moves to the next record as well as testing for the end. A false result means the
	 * next record has been loaded into the fields that the getters return.
	 */
	public boolean isEof() throws IOException {
		if (mDB.isEof()) {
			return true;
		}
		mTimestamp = mDB.readTimestamp();
		mID = (int)mDB.readInteger();
		mText = mDB.readString();		
		return false;
	}
	
	protected long getTimestamp() { return mTimestamp; }
	public int getID() { return mID; }
	public String getText() { return mText; }
}
