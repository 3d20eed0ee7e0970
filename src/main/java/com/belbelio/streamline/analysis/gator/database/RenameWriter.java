/*
 * Writes rename records to one DatabaseOutput per core. Each output is created under the path
 * Gatorbase.getCorePath gives for that core, with the columns timestamp, id and text.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.streamline.analysis.database.DatabaseOutput;

import java.io.Closeable;
import java.io.IOException;

public class RenameWriter implements Closeable {
	private DatabaseOutput[] mRename;
	
	protected RenameWriter(final String path, final int cores) throws IOException {
		mRename = new DatabaseOutput[cores];
		try {
			for (int i = 0; i < cores; i++) {
				mRename[i] = DatabaseOutput.create(
						Gatorbase.getCorePath(path, i),
						"Rename",
						"timestamp", "id", "text");
			}
		} catch (final IOException e) {
			// If any create fails, the outputs opened so far are closed, ignoring their own close
			// errors, and then the original exception is rethrown.
			for (int i = 0; i < mRename.length; i++) {
				if (mRename[i] != null) {
					try {
						mRename[i].close();
						mRename[i] = null;
					} catch (final IOException e2) {
					}
				}
			}
			throw e;
		}
	}
	
	@Override
	public void close() throws IOException {
		for (final DatabaseOutput r : mRename) {
			r.close();
		}
		mRename = null;
	}

	/**
	 * source picks the core's output. The three values are written in the order RenameReader reads
	 * them back.
	 */
	public void write(final int source, final long timestamp, final int id, final String name) throws IOException {
		mRename[source].writeTimestamp(timestamp);
		mRename[source].writeInteger(id);
		mRename[source].writeString(name);
	}
}
