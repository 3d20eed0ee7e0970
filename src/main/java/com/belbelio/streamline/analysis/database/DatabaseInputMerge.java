/*
 * Merges the per-core tables coreN.db under one folder into a single stream ordered by timestamp.
 * The constructor opens each table it finds and reads its first timestamp ahead of time. Each
 * isEof call first reads the next timestamp of the input chosen last time, then picks the input
 * with the smallest pending timestamp. Callers therefore read the chosen record's fields with
 * readInteger and readString before calling isEof again. Exhausted inputs are closed and their
 * time is set to Long.MAX_VALUE.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DatabaseInputMerge implements Closeable {
	private DatabaseInput[] mDBs;
	private long[] mTimes;
	private DatabaseInput mSelected;
	private int mSource;

	public DatabaseInputMerge(String folder) throws IOException {
		String[] folders = new String[Database.CORE_LIMIT];
		File file;
		String coreFolder;
		int count = 0;

		for (int i = 0; i < Database.CORE_LIMIT; i++) {
			coreFolder = Database.getCorePath(folder, i);
			file = new File(coreFolder + ".db");

			if (file.exists()) {
				folders[i] = coreFolder;
				// The array size is the highest existing index plus one, so gaps stay as null
				// slots. For example, if only core0 and core3 exist there are 4 slots, and
				// getCoreCount returns 4.
				count = i + 1;
			}
		}

		String[] newFolders = new String[count];
		System.arraycopy(folders, 0, newFolders, 0, newFolders.length);
		mDBs = new DatabaseInput[newFolders.length];
		mTimes = new long[newFolders.length];

		try {
			for (int i = 0; i < newFolders.length; i++) {
				String cpu = newFolders[i];
				try {
					// A table whose .db entry exists but whose files are missing simply leaves its
					// slot null.
					mDBs[i] = DatabaseInput.create(cpu);
				} catch (FileNotFoundException err) {
				}
			}

			for (int i = 0; i < mDBs.length; i++) {
				if (mDBs[i] != null) {
					// An empty table is closed right away, so it can never be selected.
					if (mDBs[i].isEof()) {
						mDBs[i].close();
						mDBs[i] = null;
						mTimes[i] = Long.MAX_VALUE;
					} else {
						mTimes[i] = mDBs[i].readTimestamp();
					}
				}
			}
		} catch (IOException err) {
			// Every input opened so far is closed quietly before the error is rethrown.
			for (DatabaseInput db : mDBs) {
				FileUtils.ignoredClose(db);
			}
			throw err;
		}
	}

	@Override
	public void close() throws IOException {
		for (int i = 0; i < mDBs.length; i++) {
			if (mDBs[i] != null) {
				mDBs[i].close();
				mDBs[i] = null;
				mTimes[i] = Long.MAX_VALUE;
			}
		}
		mDBs = null;
	}

	public boolean isEof() throws IOException {
		// The previous record's fields must already have been consumed, because that input's next
		// timestamp is read here.
		if (mSelected != null) {
			if (mSelected.isEof()) {
				mDBs[mSource].close();
				mDBs[mSource] = null;
				mTimes[mSource] = Long.MAX_VALUE;
			} else {
				mTimes[mSource] = mDBs[mSource].readTimestamp();
			}
		}

		// Select the input with the earliest pending timestamp
		mSelected = null;
		long timestamp = Long.MAX_VALUE;
		for (int i = 0; i < mDBs.length; i++) {
			DatabaseInput db = mDBs[i];
			if (db != null) {
				long compare = mTimes[i];
				// The strict comparison means that on equal timestamps the lowest core index wins.
				if (compare < timestamp) {
					timestamp = compare;
					mSelected = db;
					mSource = i;
				}
			}
		}

		return (mSelected == null);
	}

	public int getCoreCount() {
		return mDBs.length;
	}

	public int getSource() {
		return mSource;
	}

	public long readTimestamp() {
		// Returns the timestamp cached at selection time, without reading from the stream.
		return mTimes[mSource];
	}

	public long readInteger() throws IOException {
		return mSelected.readInteger();
	}

	public String readString() throws IOException {
		return mSelected.readString();
	}
}
