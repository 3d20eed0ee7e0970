/*
 * Writes call-stack sample records to one DatabaseOutput per core under Gatorbase.getCorePath, in
 * the layout SamplesReader reads back. If a later create fails, the constructor closes the outputs
 * already opened and then rethrows.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.streamline.analysis.database.DatabaseOutput;

import gnu.trove.TIntArrayList;
import gnu.trove.TLongArrayList;

import java.io.Closeable;
import java.io.IOException;

public class SamplesWriter implements Closeable {
	private DatabaseOutput[] mSamples;
	
	protected SamplesWriter(final String path, final int cores) throws IOException {
		mSamples = new DatabaseOutput[cores];
		try {
			for (int i = 0; i < cores; i++) {
				mSamples[i] = DatabaseOutput.create(
						Gatorbase.getCorePath(path, i),
						"samples",
						"timestamp", "appCookie", "inKernel", "pid", "tid", "size", "[cookie,offset]...");
			}
		} catch (final IOException e) {
			for (int i = 0; i < mSamples.length; i++) {
				if (mSamples[i] != null) {
					try {
						mSamples[i].close();
						mSamples[i] = null;
					} catch (final IOException e2) {
					}
				}
			}
			throw e;
		}
	}
	
	@Override
	public void close() throws IOException {
		for (final DatabaseOutput cm : mSamples) {
			cm.close();
		}
		mSamples = null;
	}

	public void write(final int core, final long timestamp, final int appCookie, final boolean inKernel, final int pid, final int tid, final TIntArrayList cookie, final TLongArrayList address) throws IOException {
		// The two lists are written as interleaved pairs, so their lengths must match. The check
		// runs before anything is written, so a rejected call leaves the output untouched.
		if (cookie.size() != address.size()) {
			throw new IOException("Samples write() requires cookies and samples have same vector length"); //$NON-NLS-1$
		}
		final int size = cookie.size();
		mSamples[core].writeTimestamp(timestamp);
		mSamples[core].writeInteger(appCookie);
		mSamples[core].writeInteger(inKernel ? 1 : 0);
		mSamples[core].writeInteger(pid);
		mSamples[core].writeInteger(tid);
		// The pair count comes before the pairs so the reader can size its arrays. For example,
		// two frames write size 2, then cookie0, address0, cookie1, address1.
		mSamples[core].writeInteger(size);
		for (int i = 0; i < size; ++i) {
			mSamples[core].writeInteger(cookie.get(i));
			mSamples[core].writeInteger(address.get(i));
		}
	}
}
