/*
 * Tracks the most recent annotation with code 6 for each tid and channel pair, so that annotations
 * still active at a crop point can be replayed. The map is written as the header of each new spool
 * file and read back from the first header during reconstruction. It is then emitted in timestamp
 * order, skipping tids whose end was marked before the crop time.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.eclipse.toolkit.utility.io.Compression;

import gnu.trove.TIntLongHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeepAnnotateValues implements KeepInitialValues<CropAnnotateInfo> {

	/**
	 * Map key built from tid and channel; equals and hashCode both use the two fields.
	 */
	private static class Key {
		private final int mTid;
		private final int mChannel;
		public Key(int tid, int channel) {
			this.mTid = tid;
			this.mChannel = channel;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mChannel;
			result = prime * result + mTid;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			Key other = (Key) obj;
			if (mChannel != other.mChannel) return false;
			if (mTid != other.mTid) return false;
			return true;
		}
		@Override
		public String toString() {
			return "[" + mChannel + "," + mTid + "]";
		}
	}
	
	private final Map<Key, CropAnnotateInfo> mInitialValues = new HashMap<Key, CropAnnotateInfo>();
	private final TIntLongHashMap mEndTimes = new TIntLongHashMap();
	/**
	 * The last event passed to save, used only as the prototype whose read method decodes stored
	 * events, so read needs save to have been called first.
	 */
	private CropAnnotateInfo mEvent;
	
	@Override
	public void save(CropAnnotateInfo event) {
		mEvent = event;
		int type = event.getCode();
		if (type != 6) return;
		Key key = new Key(event.getTid(), event.getChannel());
		CropAnnotateInfo prev = mInitialValues.get(key);
		// On a tie the stored entry is replaced, so a later event with an equal timestamp wins;
		// empty text clears the pair instead of storing it.
		if (prev == null || event.getTimestamp() >= prev.getTimestamp()) {
			if (event.getText().length() == 0) {
				mInitialValues.remove(key);
			} else {
				mInitialValues.put(key, event);	
			}
		}
	}

	@Override
	public void write(OutputStream os) throws IOException {
		Compression.packInt(mInitialValues.size(), os);
		for (final CropAnnotateInfo event : mInitialValues.values()) {
			event.write(os);
		}
	}

	@Override
	public void clear() {
		mInitialValues.clear();
	}

	@Override
	public void read(InputStream is, boolean first) throws IOException {
		// Every header is read to keep the stream aligned, but only the entries of the first file
		// are applied.
		int count = (int)Compression.unpackInt(is);
		for (int i = 0; i < count; i++) {
			final CropAnnotateInfo event = mEvent.read(is);
			if (first) {
				save(event);
			}
		}
	}

	@Override
	public void write(GatorDataWriter writer, long cropTime) throws IOException {
		List<CropAnnotateInfo> list = new ArrayList<CropAnnotateInfo>(mInitialValues.values());
		Collections.sort(list, new Comparator<CropAnnotateInfo>() {
			@Override
			public int compare(CropAnnotateInfo lhs, CropAnnotateInfo rhs) {
				if (lhs.getTimestamp() == rhs.getTimestamp())
					return 0;
				if (lhs.getTimestamp() < rhs.getTimestamp())
					return -1;
				return 1;
			}
		});
		for (final CropAnnotateInfo event : list) {
			// Tids that remove marked with an end time before cropTime are dropped; an end time
			// equal to or after cropTime keeps the event.
			if (mEndTimes.contains(event.getTid())) {
				long endTime = mEndTimes.get(event.getTid());
				if (endTime < cropTime)
					continue;
			}
			event.write(writer);
		}
	}

	/**
	 * Records cropTime as the end time for tid, which the crop-time write checks.
	 */
	public void remove(int tid, long cropTime) {
		mEndTimes.put(tid, cropTime);
	}
	
}
