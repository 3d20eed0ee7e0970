/*
 * Runs as a background analysis that turns raw energy-meter bytes from an InputStream into
 * per-counter peak and average values for live display. The constructor selects the counters the
 * capture settings ask for, registers two live sources for each, and starts the thread. When
 * capture is off or no channels are set, it only closes the input. process reads fixed-size
 * packets, can pass them to EnergyConverterKeep, and reduces each packet to one peak and one
 * average. join interrupts before it waits so the loop can stop.
 */
package com.belbelio.streamline.analysis.gator.emeter;

import com.belbelio.eclipse.toolkit.utility.io.BufferUtils;
import com.belbelio.streamline.analysis.Analysis;
import com.belbelio.streamline.analysis.AnalysisHandler;
import com.belbelio.streamline.analysis.model.CounterRecord;
import com.belbelio.streamline.live.LiveEditor;
import com.belbelio.streamline.live.PreLiveData;
import com.belbelio.streamline.model.session.EnergyCaptureChannel;
import com.belbelio.streamline.model.session.EnergyCaptureSettings;
import com.belbelio.streamline.model.session.KeepOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.RGB;

public class EnergyConverter extends Analysis {
	private static final int ENERGY_SCALE = 1000;
	/**
	 * Live keys count down from here, two per device source.
	 */
	private static final int LIVE_ENERGY_KEY = -3;

	private String mAPCPath;
	private AnalysisHandler mHandler;
	private EnergyCaptureSettings mECS;
	private PreLiveData mPreLiveData;
	private KeepOptions mKeep;
	private InputStream mIn;
	private int mSources;
	private int mCaimanSamplesPerMS;
	private int mScale;
	private int mSize;
	private CounterRecord[] mCounters;
	
	public EnergyConverter (final AnalysisHandler handler, final String apcPath, final EnergyCaptureSettings ecs, final PreLiveData pre, final KeepOptions keep, final EnergyMeterXML emeterXML, final InputStream in) {
		super(handler);
		mIn = in;
		
		if (!LiveEditor.SHOW || !ecs.shouldCapture()) {
			closeInput();
			return;
		}
		
		try {
			mHandler = handler;
			mAPCPath = apcPath;
			mECS = ecs;
			mPreLiveData = pre;
			mKeep = keep;
			
			final List<CounterRecord> allCounters = emeterXML.getArrayList();
			final List<CounterRecord> subsetOfCounters = new ArrayList<CounterRecord>();
			
			mSources = emeterXML.getDataSources();
			// Samples per millisecond come from the rate in hertz; for example, 10000 gives 10.
			// mScale is then the sample count in 100 ms, here 1000, so each packet covers 100 ms.
			mCaimanSamplesPerMS = emeterXML.getSampleRate() / 1000;
			mScale = (int)(mCaimanSamplesPerMS * 100L);
			mSize = emeterXML.getDataSize();

			final EnergyCaptureChannel[] channels = mECS.getChannels();
			if (channels == null || channels.length == 0) {
				closeInput();
				return;
			}
			
			Collections.sort(allCounters);
			for (CounterRecord cr : allCounters) {
				for (final EnergyCaptureChannel ecc : channels) {
					if (cr.getChannel() == ecc.getID()) {
						 // A counter is kept when its channel matches a selected channel and that
						 // channel collects its type: power, current or voltage, with case
						 // ignored.
						 if (("power".equalsIgnoreCase(cr.getType()) && ecc.isCollectPower()) ||
								 ("current".equalsIgnoreCase(cr.getType()) && ecc.isCollectCurrent()) ||
								 ("voltage".equalsIgnoreCase(cr.getType()) && ecc.isCollectVoltage())) {
				
							final int source = cr.getKey();
							subsetOfCounters.add(cr);
							
							RGB colorAverage = null;
							RGB colorPeak = null;
							// A color of 0 or all ones leaves the peak color null. Otherwise the
							// low 24 bits are split into red, green and blue bytes.
							if (cr.getColor() != 0 && cr.getColor() != ~0) {
								colorPeak = new RGB(0xff & (cr.getColor() >> 16), 0xff & (cr.getColor() >> 8), 0xff & cr.getColor());
							}
							
							if (mPreLiveData != null) {
								mPreLiveData.addEnergySource(cr.getTitle(), "Peak", "Peak", cr.getUnits(), colorPeak, xmlSourceToLiveKey(source,  false), ENERGY_SCALE);
								mPreLiveData.addEnergySource(cr.getTitle(), cr.getName(), cr.getDescription(), cr.getUnits(), colorAverage, xmlSourceToLiveKey(source, true), ENERGY_SCALE);
							}
						}
					}
				}
			}
			
			mCounters = subsetOfCounters.toArray(new CounterRecord[0]);
			setName("Energy Converter", mAPCPath);
			setPriorityLower();
			start();
		} catch(Exception e) {
			error(e);
			closeInput();
		}
	}	

	private void closeInput() {
		if (mIn != null) {
			try {
				mIn.close();
			} catch (Exception e) {
				error(e);
			}
		}
	}

	@Override
	protected void process() {
		EnergyConverterKeep keepHelper = null;
		
		try {
			// Each packet holds mScale rounds of one reading per source, and each reading is mSize
			// bytes. With 4 sources, 2 bytes and a scale of 1000, that is 8000 bytes.
			final int packetSize = mSources * mSize * mScale;
			
			if (mKeep.getDurationInSeconds() > 0) {
				keepHelper = new EnergyConverterKeep(mAPCPath, packetSize, mKeep.getDurationInSeconds());
			}
			
			final byte[] packet = new byte[packetSize];
			
			// Sum over the whole packet, used for the average
			final long[] values = new long[mSources];
			final long[] maxValueOfAllReadings = new long[mSources];
			final long[] sumOfOneMillisecondOfData = new long[mSources];
	
			int value = 0;
			while (!isInterrupted()) {
				Arrays.fill(values, 0L);
				Arrays.fill(maxValueOfAllReadings, 0L);
				Arrays.fill(sumOfOneMillisecondOfData, 0L);
				
				// Polls every 10 ms until a whole packet is available or the thread is
				// interrupted.
				while (mIn.available() < packetSize && !isInterrupted()) {
					Thread.sleep(10);
				}
				
				if (isInterrupted()) {
					break;
				}
				
				int offset = 0;
				
				mIn.read(packet); // know available() >= packetSize
				
				if (keepHelper != null) {
					keepHelper.write(packet);
				}
				
				Arrays.fill(values, 0L);
				for (int sc = 0; sc < mScale; ++sc) {
					for (int ch = 0; ch < mSources; ++ch) {
						value = 0;
						// Readings are little-endian values of 4, 2 or 1 bytes. Any other size
						// leaves value at 0 but still advances offset.
						switch (mSize) {
						case Integer.SIZE/Byte.SIZE:
							value = BufferUtils.readLEInt(packet, offset);
							break;
	
						case Short.SIZE/Byte.SIZE:
							value = BufferUtils.readLEShort(packet, offset);
							break;
	
						case Byte.SIZE/Byte.SIZE:
							value = (packet[offset] & 0xff);
							break;
						}
						offset += mSize;

						values[ch] += value;
						sumOfOneMillisecondOfData[ch] += value;
						// After every mCaimanSamplesPerMS readings, the running sum becomes that
						// millisecond's mean; it can raise the peak and is then reset. With 10
						// readings per ms, sc 0 to 9 form the first mean.
						if ((sc + 1) % mCaimanSamplesPerMS == 0) {
							sumOfOneMillisecondOfData[ch] /= mCaimanSamplesPerMS;
							if (sumOfOneMillisecondOfData[ch] > maxValueOfAllReadings[ch]) {
								maxValueOfAllReadings[ch] = sumOfOneMillisecondOfData[ch];
							}
							sumOfOneMillisecondOfData[ch] = 0;
						}
					}
				}
	
				if (mPreLiveData != null) {
					for (final CounterRecord cr : mCounters) {
						final int source = cr.getKey();
						// values holds the sum of mScale readings, so dividing by mScale gives the
						// packet mean. The counter key indexes the per-source arrays.
						values[source] /= mScale;
						mPreLiveData.addData(xmlSourceToLiveKey(source, false), maxValueOfAllReadings[source]);
						mPreLiveData.addData(xmlSourceToLiveKey(source, true), values[source]);
					}
				}
			}
		} catch (final InterruptedException e) {
		} catch (final Exception e) {
			error(e);
		} finally {
			if (mIn != null) {	
				try {
					mIn.close();
				} catch (Exception e) {
					mHandler.error(e);
				}
			}
			
			if (keepHelper != null) {
				try {
					if (mPreLiveData != null) {
						// The packet count is read before close because close uses up mSamples
						// while it copies.
						mPreLiveData.setCaimanSize(keepHelper.getNumSamples());
					}
					keepHelper.close();
				} catch (Exception e) {
					mHandler.error(e);
				}
				keepHelper = null;
			}
		}
	}

	/**
	 * Maps device source n to two live keys below zero. The peak gets -3 - 2n and the average one
	 * less, so source 0 gives -3 and -4, and source 1 gives -5 and -6.
	 */
	private int xmlSourceToLiveKey(int devKey, boolean average) {
		int liveKey = LIVE_ENERGY_KEY -2 * devKey;
		if (average) {
			liveKey--;
		}
		return liveKey;
	}	
	
	@Override
	public void join() {
		interrupt();
		super.join();
	}
}
