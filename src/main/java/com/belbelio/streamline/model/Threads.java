package com.belbelio.streamline.model;

import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.application.StreamlinePlugin;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.InflaterInputStream;

/**
 * Reading class for threads data.
 */
public class Threads implements IndexedDataProvider<HashMap<CallPath, TIntArrayList>> {

	private static final String THREADS = "timeline/threads/";

	private static final String TAG_CHART = "chart";

	private static final String ATTR_CORES = "cores";

	private IndexedFile<HashMap<CallPath, TIntArrayList>> mFile;
	private int mSize;
	private int mCores;
	private boolean mIsSlotData;
	private Analysis mAnalysis;

	public Threads() {
	}

	/**
	 * Load the threads data of the given chart.
	 * @param analysis the analysis containing the data
	 * @param chartID the chart ID
	 * @param scale the scale of the data file to read
	 * @throws IOException if no threads data is found
	 */
	public Threads(Analysis analysis, String chartID, int scale) throws IOException {
		mAnalysis = analysis;
		File dir = new File(new File(EditorInputUtils.getURI(mAnalysis.getInput())), THREADS + chartID);
		int factor = 1;
		XMLParser in = null;
		try {
			// Load chart XML
			in = XMLParser.create(new File(dir, "chart.xml"));
			String tag;
			while ((tag = in.nextTag()) != null) {
				if (TAG_CHART.equals(tag)) {
					// The core count is 1 when the chart tag lacks the attribute, and stays 0 when
					// no chart tag exists.
					mCores = in.getIntegerAttribute(ATTR_CORES, 1);
					break;
				} else {
					in.skip();
				}
			}
		} finally {
			FileUtils.ignoredClose(in);
		}
		// Tries data_<scale>.bin, then scale/10, scale/100 and so on. factor keeps the size in
		// slots of the requested scale: scale 100 with only data_10.bin holding 50 blocks gives
		// size 500. A scale of 0 or less throws straight away.
		int i = scale;
		while (i > 0) {
			try {
				File file = new File(dir, "data_" + i + ".bin");
				mFile = new IndexedFile<HashMap<CallPath, TIntArrayList>>(file, this, 1024);
				mSize = mFile.getDataBlockCount() * factor;
				// An empty file is treated like a missing one, so the next coarser scale is tried.
				if (mSize == 0) {
					throw new IOException();
				}
				// Coarser data only sets the size. mFile is dropped, so getData returns empty
				// maps.
				if (i == scale) {
					mIsSlotData = true;
				} else {
					// Only data at the requested scale is read
					mFile = null;
				}
				return;
			} catch (Exception e) {
				i /= 10;
				factor *= 10;
			}
		}
		throw new IOException();
	}

	public int getSize() {
		return mSize;
	}

	public int getCoreCount() {
		return mCores;
	}

	public void cleanup() {
		if (mFile != null) {
			mFile.cleanup();
		}
	}

	/**
	 * Get the <code>HashMap</code> of slices for the given time slot interval index.
	 * @param index the time slot interval index
	 * @param cleanup whether the indexed file may clean up its cached blocks
	 * @return the <code>HashMap</code> of slices for the given time slot interval index, or an empty
	 *         <code>HashMap</code> if none.
	 */
	public HashMap<CallPath, TIntArrayList> getData(int index, boolean cleanup) {
		if (mFile != null) {
			try {
				if (cleanup) {
					return mFile.getDataBlock(index);
				} else {
					// Don't clean up
					return mFile.getDataBlockNoCleanup(index);
				}
			} catch (IOException e) {
				// Read errors are reported, and an empty map is returned.
				StreamlinePlugin.error(e);
			}
		}
		// Return empty map
		return new HashMap<CallPath, TIntArrayList>();
	}

	private HashMap<CallPath, TIntArrayList> loadSlotData(LittleEndianDataInputStream zdata) throws IOException {
		byte[] buf;
		int id;
		int preemptCore;
		int preemptReason;
		int preemptTime;
		int value;
		CallPath link;
		TIntArrayList slices;

		HashMap<CallPath, TIntArrayList> slotSlices = new HashMap<CallPath, TIntArrayList>();
		TIntObjectHashMap<CallPath> idsToLinks = mAnalysis.getCallChainsFile().getCallChainLinksByID();
		try {
			// Reading stops at end of stream. readFully throws on a trailing partial record, which
			// is dropped.
			for (;;) {
				buf = new byte[6];
				zdata.readFully(buf);
				// Each record is 6 little-endian bytes: a 24-bit id in bytes 0-2, then either a
				// reason in byte 4 (sign bit of byte 3 set, core -1) or a core in byte 3 with a
				// 16-bit time in bytes 4-5.
				id = (buf[0] & 0xFF) | (buf[1] & 0xFF) << 8 | (buf[2] & 0xFF) << 16;
				if (buf[3] < 0) {
					preemptCore = -1;
					preemptReason = buf[4];
					preemptTime = 0;
				} else {
					preemptCore = buf[3] & 0xff;
					preemptReason = 0;
					preemptTime = (buf[4] & 0xFF) | (buf[5] & 0xFF) << 8;
				}
				// Packs the record as core<<24 | reason<<16 | time. For example, core 2 with time
				// 300 gives 0x0200012C.
				value = (preemptCore << 24) | (preemptReason << 16) | preemptTime;
				link = idsToLinks.get(id);
				// Records whose id is not a known call chain link are dropped.
				if (link != null) {
					slices = slotSlices.get(link);
					if (slices == null) {
						slices = new TIntArrayList();
						slotSlices.put(link, slices);
					}
					slices.add(value);
				}
			}
		} catch (EOFException e) {
		}
		return slotSlices;
	}

	@Override
	public HashMap<CallPath, TIntArrayList> loadData(byte[] data, boolean isCompressed) throws IOException {
		// An instance from the no-argument constructor has no analysis and always yields empty
		// maps.
		if (mAnalysis == null) {
			// Empty
			return new HashMap<CallPath, TIntArrayList>();
		}

		// Uncompress the data if necessary
		InputStream is = new ByteArrayInputStream(data);
		try {
			if (isCompressed) {
				is = new InflaterInputStream(is);
			}
			LittleEndianDataInputStream zdata = new LittleEndianDataInputStream(is);
			if (mIsSlotData) {
				return loadSlotData(zdata);
			} else {
				return new HashMap<CallPath, TIntArrayList>();
			}
		} finally {
			is.close();
		}

	}
}
