/*
 * Writes WFI enter and leave events to one DatabaseOutput per core under Gatorbase.getCorePath,
 * with the columns timestamp, state and sourceCore. Callers use leave and enter, which share the
 * private write.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.streamline.analysis.database.DatabaseOutput;

import java.io.Closeable;
import java.io.IOException;

public class WfiWriter implements Closeable {
	private DatabaseOutput[] mWFI;
	
	/**
	 * These codes are the stored state values, and WfiReader compares against them, so changing
	 * them changes how existing files are read.
	 */
	protected static final int WFI_LEAVE = 0;
	protected static final int WFI_ENTER = 1;
	
	protected WfiWriter(final String path, final int cores) throws IOException {
		mWFI = new DatabaseOutput[cores];
		try {
			for (int i = 0; i < cores; i++) {
				mWFI[i] = DatabaseOutput.create(
						Gatorbase.getCorePath(path, i),
						"WFI",
						"timestamp", "state [Leave=0, Enter=1]", "sourceCore");
			}
		} catch (final IOException e) {
			// A failed create closes every output already opened, ignoring their close errors, and
			// then rethrows the first exception.
			for (int i = 0; i < mWFI.length; i++) {
				if (mWFI[i] != null) {
					try {
						mWFI[i].close();
						mWFI[i] = null;
					} catch (final IOException e2) {
					}
				}
			}
			throw e;
		}
	}
	
	@Override
	public void close() throws IOException {
		for (final DatabaseOutput r : mWFI) {
			r.close();
		}
		mWFI = null;
	}

	private void write(final int source, final long timestamp, final int msg, final int sourceCore) throws IOException {
		mWFI[source].writeTimestamp(timestamp);
		mWFI[source].writeInteger(msg);
		mWFI[source].writeInteger(sourceCore);
	}

	public void leave(final int source, final long timestamp, final int sourceCore) throws IOException {
		write(source, timestamp, WFI_LEAVE, sourceCore);
	}

	public void enter(final int source, final long timestamp, final int sourceCore) throws IOException {
		write(source, timestamp, WFI_ENTER, sourceCore);
	}
}
