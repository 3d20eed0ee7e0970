/*
 * Writes call-path nodes to profile/callpaths.bin under a destination directory and counts samples
 * per call path in memory. Each add writes one 12-byte record of three little-endian ints: node
 * ID, parent ID and function value. After close, add does nothing.
 */
package com.belbelio.streamline.analysis.processor.profile;

import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataOutputStream;
import com.belbelio.streamline.analysis.model.AnalysisModel;
import com.belbelio.streamline.report.model.CallPathNodeType;

import gnu.trove.TIntLongHashMap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Callpaths {
	private static final boolean DEBUG = false;
	
	private AnalysisModel mModel;
	private LittleEndianDataOutputStream mCallchainsBIN;
	private TIntLongHashMap mMetricsCallpathsBIN = new TIntLongHashMap();

	private int mDebugPosition;
	
	public Callpaths(final AnalysisModel model, final String destination) throws IOException { 
		mModel = model;
		// FileOutputStream creates no directories, so the profile subdirectory must already exist.
		mCallchainsBIN = new LittleEndianDataOutputStream(new BufferedOutputStream(new FileOutputStream(destination + "/profile/callpaths.bin")));
		
		if (DEBUG) {
			mDebugPosition = 0;
		}
	}
	
	public void close() throws IOException {
		// Close the binary file
		mCallchainsBIN.close();
		// Nulling the stream turns later add calls into no-ops instead of writes to a closed
		// stream.
		mCallchainsBIN = null;
	}

	public void add(final CallpathLink link) throws IOException {
		if (mCallchainsBIN != null) {
			final int ID = link.getID();
			// A link with no parent is written with -1. Non-function node types also write -1 for
			// the function.
			final int parent = (link.getParent() != null) ? link.getParent().getID() : -1;
			final int function = (link.getType() == CallPathNodeType.FUNCTION) ? (int) link.getValue() : -1;
			
			mCallchainsBIN.writeLEInt(ID);
			mCallchainsBIN.writeLEInt(parent);
			mCallchainsBIN.writeLEInt(function);
			
			if (DEBUG) {
				mDebugPosition += 4 + 4 + 4;
			}
		}
	}

	// Add one sample for the specified callpath
	public void addSample(final int callpathID) {
		// The first sample for an ID stores 1, and each later sample adds 1.
		mMetricsCallpathsBIN.adjustOrPutValue(callpathID, 1, 1);
	}
	
	public void write() {
	}

	public int getUniqueID() { return mModel.getUniqueIdentifier(); }
}
