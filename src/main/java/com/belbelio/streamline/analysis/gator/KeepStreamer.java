/*
 * Spools events per core into minute-indexed temporary files and replays them to a GatorDataWriter
 * from a crop time. An optional KeepInitialValues collects state from every event and is written
 * as the header of each file. During replay it is rebuilt from the first file and from pre-crop
 * events, then emitted once before the first kept event. Files past the keep window are deleted as
 * new ones open.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KeepStreamer<T extends KeepEvent<T>> implements Closeable {

	private String mBasePath;
	private int mCores;
	private int mKeep;
	private KeepInitialValues<T> mInitialValues;
	private OutputStream[] mStreams;
	private long[] mIndices;
	private long[] mDeleteIndices;
	/**
	 * The most recent event written; its read method decodes stored events during reconstruct.
	 */
	private T mEvent;
	
	public KeepStreamer(String base, String temp, int cores, int keep, KeepInitialValues<T> initialValues) {
		mCores = cores;
		mKeep = keep;
		mInitialValues = initialValues;
		this.mBasePath = String.format("%s/%s", base, temp);
		final File dir = new File(mBasePath);
		dir.mkdir();
		mStreams = new OutputStream[mCores];
		mDeleteIndices = new long[mCores];
	}
	
	public void write(int core, T event) throws IOException {
		mEvent = event;
		final OutputStream fs = getCounterFile(core, event.getTimestamp());
		event.write(fs);
		if (mInitialValues != null) {
			mInitialValues.save(event);
		}
	}
	
	public void reconstruct(int frame_type, GatorDataWriter writer, long cropTime, int core) throws IOException {
		OutputStream os = mStreams[core];
		if (os != null) {
			os.close();
		}
		// mIndices is created on the first write, so a streamer that never wrote has no files to
		// replay.
		if (mIndices == null) return;
		if (mInitialValues != null) {
			mInitialValues.clear();
		}
		// The frame type and core header is written even when no event reaches cropTime, and again
		// after each flush over 131072 bytes.
		boolean writeValues = true;
		writer.bufferWrite(frame_type);
		writer.bufferWrite(core);
		long startIndex = mDeleteIndices[core];
		long endIndex =  mIndices[core];
		for (long fileIndex=startIndex; fileIndex<=endIndex; fileIndex++) {
			final String fileName = getFilePath(core, fileIndex);
			File file = new File(fileName);
			if (file.exists()) {
				InputStream is = new BufferedInputStream(new FileInputStream(file));
				try {
				if (mInitialValues != null) {
					// Files have a header only when mInitialValues is set, matching how
					// getCounterFile writes them; only the header of the first file is applied.
					mInitialValues.read(is, fileIndex == startIndex);
				}
				while (is.available() > 1) {
					T event = mEvent.read(is);
					if (event.getTimestamp() < cropTime) {
						if (mInitialValues != null) {
							mInitialValues.save(event);
						}
					} else {
						// Initial state is emitted once, just before the first event at or after
						// cropTime, so it reflects every earlier event.
						if (writeValues) {
							if (mInitialValues != null) {
								mInitialValues.write(writer, cropTime);
							}
							writeValues = false;
						}
						event.write(writer);
						if(writer.getBufferSize() > 131072) {
							writer.bufferFlush();
							writer.bufferWrite(frame_type);
							writer.bufferWrite(core);
						}
					}
				}
				} finally {
					is.close();
				}
			}
		}
		writer.bufferFlush();
		
	}

	@Override
	public void close() {
		// Close errors are ignored; the directory is deleted below.
		for (int i=0; i<mCores; i++) {
			FileUtils.ignoredClose(mStreams[i]);
			mStreams[i] = null;
		}
		File directory = new File(mBasePath);
		if (directory.isDirectory()) {
			FileUtils.deleteDirectory(directory);
		}
	}
	
	private String getFilePath(int core, long index) {
		return String.format("%s/%d.%d", mBasePath, core, index);
	}
	
	private OutputStream getCounterFile(int core, long timestamp) throws IOException {
		if (mIndices == null) {
			mIndices = new long[mCores];
			long time = timestamp/60/1000000000;
			for (int i=0; i<mCores; i++) {
				 mIndices[i] = time;
				 mDeleteIndices[i] = time;
			}
		}
		long indexCore = mIndices[core];
		// Timestamp 125e9 ns opens file 2 and stores 3, so the next file opens for a timestamp
		// above 180e9; the first call for a core always opens because no stream exists.
		if (timestamp > indexCore*60*1000000000 || mStreams[core] == null) {
			OutputStream os = mStreams[core];
			if (os != null) {
				os.close();
			}
			int newIndex = (int)(timestamp/60/1000000000);
			mIndices[core] = newIndex+1;
			final String fileName = getFilePath(core, newIndex);
			os = new BufferedOutputStream(new FileOutputStream(fileName));
			mStreams[core] = os;
			if (mInitialValues != null) {
				mInitialValues.write(os);
			}
			long delIndex =  mDeleteIndices[core];
			// Keeps mKeep/60 older indices; earlier files are deleted and the delete index is
			// advanced past them.
			while (delIndex < newIndex - (mKeep/60)) {
				final String delFile = getFilePath(core, delIndex);
				File file = new File(delFile);
				if (file.exists()) {
					file.delete();
				}
				mDeleteIndices[core] = ++delIndex;
			}
			return os;
		} else {
			return mStreams[core];
		}
	}
}
