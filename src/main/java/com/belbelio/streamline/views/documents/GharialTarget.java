/*
 * Provides a target that needs no connection: start, stop and disconnect do nothing, and both the
 * capture description and the events XML are built in code. The five counters listed in
 * getGatorCapturedRawXML use keys 1 to 5 and share their names with the events XML, so the two
 * must change together. readAPCData never yields capture bytes; it returns empty arrays and marks
 * itself done after its first call.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.streamline.analysis.gator.BacktraceProcessing;
import com.belbelio.streamline.analysis.gator.GatorCapturedRawXML;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.analysis.model.CounterDisplay;
import com.belbelio.streamline.analysis.model.CounterRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GharialTarget implements Target {

	/**
	 * Keys passed to the counter records, one distinct value per counter.
	 */
	public static final int CPI_KEY = 1;
	public static final int EXC_KEY = 2;
	public static final int SLEEP_KEY = 3;
	public static final int LSU_KEY = 4;
	public static final int FOLD_KEY = 5;

	private boolean mCapturing;
	private boolean mDoneReading;

	@Override
	public void start() throws IOException {
	}

	@Override
	public void stop() throws IOException {
	}

	@Override
	public void disconnect() throws IOException {
	}

	@Override
	public GatorCapturedRawXML getGatorCapturedRawXML() throws IOException {
		List<CounterRecord> counterList = new ArrayList<CounterRecord>();
		counterList.add(new CounterRecord("ARM_Cortex-M3_cpi", null, null, null, null, null, 0, CPI_KEY,
				CounterDisplay.accumulate, false));
		counterList.add(new CounterRecord("ARM_Cortex-M3_exc", null, null, null, null, null, 0, EXC_KEY,
				CounterDisplay.accumulate, false));
		counterList.add(new CounterRecord("ARM_Cortex-M3_sleep", null, null, null, null, null, 0, SLEEP_KEY,
				CounterDisplay.accumulate, false));
		counterList.add(new CounterRecord("ARM_Cortex-M3_lsu", null, null, null, null, null, 0, LSU_KEY,
				CounterDisplay.accumulate, false));
		counterList.add(new CounterRecord("ARM_Cortex-M3_fold", null, null, null, null, null, 0, FOLD_KEY,
				CounterDisplay.accumulate, false));
		return new GatorCapturedRawXML(null, -1l, BacktraceProcessing.NONE, ProtocolType.GHARIAL, 20130426, 0, null,
				"Gharial", 0, 1, -1, counterList);
	}

	@Override
	public byte[] getEventsXML() throws IOException {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<events>\n<category name=\"Linux\">\n<event counter=\"ARM_Cortex-M3_cpi\" title=\"CPI\" name=\"count\" description=\"CPI count\"/>\n<event counter=\"ARM_Cortex-M3_exc\" title=\"EXC\" name=\"count\" description=\"EXC count\"/>\n<event counter=\"ARM_Cortex-M3_sleep\" title=\"SLEEP\" name=\"count\" description=\"SLEEP count\"/>\n<event counter=\"ARM_Cortex-M3_lsu\" title=\"LSU\" name=\"count\" description=\"LSU count\"/>\n<event counter=\"ARM_Cortex-M3_fold\" title=\"FOLD\" name=\"count\" description=\"FOLD count\"/>\n</category>\n</events>\n"
				.getBytes("UTF-8");
	}

	@Override
	public byte[] readAPCData() throws IOException {
		// Once the first call has returned, every later call returns an empty array at once.
		if (mDoneReading)
			return new byte[0];

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// When mCapturing is set, the call blocks on this object's monitor until it is notified or
		// interrupted. An interrupt is swallowed and the call still finishes.
		if (mCapturing)
			try {
				synchronized (this) {
					this.wait();
				}
			} catch (InterruptedException e) {
			}

		mDoneReading = true;
		// Nothing is written to baos, so the result is an empty array.
		return baos.toByteArray();
	}
}
