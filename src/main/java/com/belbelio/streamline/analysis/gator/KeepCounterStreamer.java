/*
 * Spools counter samples into temporary files, one per core and key for each minute of timestamps,
 * and later replays them to a GatorDataWriter from a crop time onward. Each new file starts with a
 * header that holds the latest value and time seen from every source core, so any retained file
 * can rebuild counter state. Files older than the keep window are deleted as new ones open.
 * reconstructCounters closes each key's stream for a core before reading its files back, and close
 * removes the whole directory.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.eclipse.toolkit.utility.io.Compression;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntLongHashMap;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TLongArrayList;
import gnu.trove.TLongLongHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class KeepCounterStreamer implements Closeable {

	private static final String TEMP_DIR = "keep.counters";
	private String mBasePath;
	private int mCores;
	private int mKeep;
	/**
	 * Keys ever written for each core; reconstructCounters iterates these.
	 */
	private TIntObjectHashMap<TIntHashSet> mCounterKeys = new TIntObjectHashMap<TIntHashSet>();
	private ArrayList<TIntObjectHashMap<OutputStream>> mCounterStream = new ArrayList<TIntObjectHashMap<OutputStream>>();
	/**
	 * For each key and core: one past the newest minute index opened; the delete index below is
	 * the oldest index not yet deleted.
	 */
	private TIntObjectHashMap<TLongArrayList> mCounterIndex = new TIntObjectHashMap<TLongArrayList>();
	private TIntObjectHashMap<TLongArrayList> mCounterDeleteIndex = new TIntObjectHashMap<TLongArrayList>();
	/**
	 * For each key, core and source core: the latest value and its timestamp, copied into each new
	 * file header.
	 */
	private TIntObjectHashMap<ArrayList<TIntLongHashMap>> mCounterLastValue = new TIntObjectHashMap<ArrayList<TIntLongHashMap>>();
	private TIntObjectHashMap<ArrayList<TIntLongHashMap>> mCounterLastTime = new TIntObjectHashMap<ArrayList<TIntLongHashMap>>();
	public KeepCounterStreamer(String base, int cores, int keep) {
		mCores = cores;
		mKeep = keep;
		this.mBasePath = String.format("%s/%s", base, TEMP_DIR);
		final File dir = new File(mBasePath);
		dir.mkdir();
		for (int i = 0; i < mCores; i++) {
			mCounterKeys.put(i, new TIntHashSet());
			mCounterStream.add(new TIntObjectHashMap<OutputStream>());
		}
	}

	/**
	 * Body records are timestamp, source core, value; the latest-value maps only move forward, so
	 * an older out-of-order sample is stored but not reflected in later headers.
	 */
	public void writeCounter(int core, int sourceCore, int key, long timestamp, long value) throws IOException {
		final OutputStream fs = getCounterFile(core, key, timestamp);
		Compression.packInt(timestamp, fs);
		Compression.packInt(sourceCore, fs);
		Compression.packInt(value, fs);
		long lastTime = mCounterLastTime.get(key).get(core).get(sourceCore);
		if (timestamp > lastTime) {
			mCounterLastTime.get(key).get(core).put(sourceCore, timestamp);
			mCounterLastValue.get(key).get(core).put(sourceCore, value);
		}
	}
	
	/**
	 * Drops zero values, then emits the rest as time, core, key, value records in ascending time
	 * order by repeated minimum search; on equal times the first core found wins.
	 */
	private void writeInitValues(TLongLongHashMap initValue, TLongLongHashMap initTime, GatorDataWriter writer, int key) throws IOException {
		for (long remCore : initValue.keys()) {
			if (initValue.get(remCore) == 0) {
				initValue.remove(remCore);
			}
		}
		while (initValue.keys().length > 0) {
			long time = Long.MAX_VALUE;
			long nextCore = 0;
			for (long remCore : initValue.keys()) {
				if (initTime.get(remCore) < time) {
					time = initTime.get(remCore);
					nextCore = remCore;
				}
			}
			writer.bufferWrite(initTime.get(nextCore));
			writer.bufferWrite(nextCore);
			writer.bufferWrite(key);
			writer.bufferWrite(initValue.get(nextCore));
			initValue.remove(nextCore);
		}
	}
	
	private void writeData(int core, int key, long cropTime, GatorDataWriter writer) throws IOException {
		// Replays files from the oldest retained index through one past the newest; that last
		// index normally has no file yet and is skipped.
		long startIndex = mCounterDeleteIndex.get(key).get(core);
		long endIndex =  mCounterIndex.get(key).get(core);
		for (long fileIndex=startIndex; fileIndex<=endIndex; fileIndex++) {
			TLongLongHashMap initValue = new TLongLongHashMap();
			TLongLongHashMap initTime = new TLongLongHashMap();
			final String fileName = getFilePath(core, key, fileIndex);
			File file = new File(fileName);
			if (file.exists()) {
				InputStream is = new BufferedInputStream(new FileInputStream(file));
				try {
				long remotes = Compression.unpackInt(is);
				for (int i=0; i<remotes; i++) {
					long remoteCore = Compression.unpackInt(is);
					long remoteTime = Compression.unpackInt(is);
					long remoteValue = Compression.unpackInt(is);
					// Only the header of the first file seeds the initial state; later headers are
					// read just to reach their bodies.
					if (fileIndex == startIndex) {
						initValue.put(remoteCore, remoteValue);
						initTime.put(remoteCore, remoteTime);
					}
				}
				// Starts a frame with the value 4 and the core; the same pair is written again
				// after every flush.
				writer.bufferWrite(4L);
				writer.bufferWrite(core);
				while (is.available() > 1) {
					long time = Compression.unpackInt(is);
					long remoteCore = Compression.unpackInt(is);
					long value = Compression.unpackInt(is);
					// Samples before cropTime only update per-source state. The first kept sample
					// in the first file emits that state ahead of itself, and writeInitValues
					// empties the maps, so later calls emit nothing unless more pre-crop samples
					// follow.
					if (time < cropTime) {
						initValue.put(remoteCore, value);
						initTime.put(remoteCore, time);
					} else {
						if (fileIndex == startIndex) {
							writeInitValues(initValue, initTime, writer, key);
						}
						writer.bufferWrite(time);
						writer.bufferWrite(remoteCore);
						writer.bufferWrite(key);
						writer.bufferWrite(value);
						if(writer.getBufferSize() > 131072) {
							writer.bufferFlush();
							writer.bufferWrite(4L);
							writer.bufferWrite(core);
						}
					}
				}
				// Covers a first file with no sample at or after cropTime.
				if (fileIndex == startIndex) {
					writeInitValues(initValue, initTime, writer, key);
				}
				writer.bufferFlush();
				} finally {
					is.close();
				}
			}
		}
	}
	
	public void reconstructCounters(GatorDataWriter writer, long cropTime, int core) throws IOException {
		for (int key : mCounterKeys.get(core).toArray()) {
			// Closing flushes the buffered stream so the newest file is complete before it is
			// read.
			mCounterStream.get(core).get(key).close();
			writeData(core, key, cropTime, writer);
		}
	}

	@Override
	public void close() {
		for (TIntObjectHashMap<OutputStream> streams : mCounterStream) {
			for (int key : streams.keys()) {
				FileUtils.ignoredClose(streams.get(key));
			}
		}
		File directory = new File(mBasePath);
		if (directory.isDirectory()) {
			FileUtils.deleteDirectory(directory);
		}
	}
	
	private String getFilePath(int core, int key, long index) {
		return String.format("%s/%d.%d.%d", mBasePath, core, key, index);
	}
	
	/**
	 * First use of a key creates its per-core last-value and last-time maps and writes an empty
	 * header; later files get one cpu, time, value triple per source core seen on this core.
	 */
	private void createFileHeader(OutputStream os, int key, int core) throws IOException {
		long entries = 0L;
		if (mCounterLastValue.get(key) == null) {
			ArrayList<TIntLongHashMap> startValue = new ArrayList<TIntLongHashMap>();
			ArrayList<TIntLongHashMap> startTime = new ArrayList<TIntLongHashMap>();
			mCounterLastValue.put(key, startValue);
			mCounterLastTime.put(key, startTime);
			for (int i = 0; i<mCores; i++) {
				startValue.add(new TIntLongHashMap());
				startTime.add(new TIntLongHashMap());
			}
			Compression.packInt(entries, os);
		} else {
			TIntLongHashMap value = mCounterLastValue.get(key).get(core);
			entries = value.keys().length;
			Compression.packInt(entries, os);
			for (int cpu: value.keys()) {
				long lastValue = value.get(cpu);
				Compression.packInt(cpu , os);
				Compression.packInt(mCounterLastTime.get(key).get(core).get(cpu) , os);
				Compression.packInt(lastValue , os);
			}
		}
	}
	
	private OutputStream getCounterFile(int core, int key, long timestamp) throws IOException {
		TLongArrayList index = mCounterIndex.get(key);
		if (index == null) {
			index = new TLongArrayList(mCores);
			TLongArrayList delIndex = new TLongArrayList(mCores);
			mCounterIndex.put(key, index);
			mCounterDeleteIndex.put(key, delIndex);
			for (int i=0; i<mCores; i++) {
				// All cores start at the minute of the first timestamp seen for this key; for
				// example, 125e9 ns gives 2.
				long time = timestamp/60/1000000000;
				 index.add(time);
				 delIndex.add(time);
			}
		}
		long indexCore = index.get(core);
		// Opens a new file when the timestamp passes the stored boundary or when no stream exists.
		// At 125e9 ns the file index is 2 and the stored index 3, so the next file opens once a
		// timestamp exceeds 180e9.
		if (timestamp > indexCore*60*1000000000 || mCounterStream.get(core).get(key) == null) {
			final TIntObjectHashMap<OutputStream> coreStreams = mCounterStream.get(core);
			if (coreStreams.get(key) != null) {
				 coreStreams.get(key).close();
			}
			int newIndex = (int)(timestamp/60/1000000000);
			index.set(core ,newIndex+1);
			final String fileName = getFilePath(core, key, newIndex);
			final OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName));
			coreStreams.put(key, os);
			createFileHeader(os, key, core);
			mCounterKeys.get(core).add(key);
			long delIndex =  mCounterDeleteIndex.get(key).get(core);
			// Deletes files more than mKeep/60 indices older than the new one; with mKeep 300 and
			// new index 10, indices below 5 are removed and the delete index becomes 5.
			while (delIndex < newIndex - (mKeep/60)) {
				final String delFile = getFilePath(core, key, delIndex);
				File file = new File(delFile);
				if (file.exists()) {
					file.delete();
				}
				mCounterDeleteIndex.get(key).set(core,++delIndex);
			}
			return os;
		} else {
			return mCounterStream.get(core).get(key);
		}
	}
}
