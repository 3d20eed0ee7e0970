/*
 * Holds one summary entry: a time, an uptime and a map of string attributes, each set once by the
 * constructor.
 */
package com.belbelio.streamline.analysis.model;

import java.util.Map;

public class SummaryRecord { 
	private final long mTime;
	private final long mUptime;
	private final Map<String,String> mAttributes;
	
	public SummaryRecord(final long time, final long uptime, final Map<String,String> attributes) {
		mTime = time;
		mUptime = uptime; 
		// The map reference is kept as passed, so changes the caller makes later show through
		// getAttributes.
		mAttributes = attributes;
	}
	
	public long getTime() {
		return mTime;
	}

	public long getUptime() { 
		return mUptime; 
	}
	
	public Map<String, String> getAttributes() { 
		return mAttributes;
	}
	
}
