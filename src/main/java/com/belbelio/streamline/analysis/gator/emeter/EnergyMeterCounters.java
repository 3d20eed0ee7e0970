/*
 * Turns a captured energy-meter session into counter series in the analysis database. The
 * constructor reports the warnings listed in the session's warnings XML. It returns early when the
 * capture description or the first data file is empty or unreadable. Otherwise it builds a fixed
 * set of EnergyMeterCounter objects and joins each one. The highest factor and matching offset
 * passed to updateCorrelation then decide which correlation warning is raised and how the series
 * is shifted in time, after which writeEnergyMeterCounters reads the numbered raw data files in
 * order and writes one-millisecond averages through one CounterWriter per selected counter.
 */
package com.belbelio.streamline.analysis.gator.emeter;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.analysis.AnalysisHandler;
import com.belbelio.streamline.analysis.database.CounterWriter;
import com.belbelio.streamline.analysis.database.Database;
import com.belbelio.streamline.analysis.database.StateReader;
import com.belbelio.streamline.analysis.gator.database.Gatorbase;
import com.belbelio.streamline.analysis.model.CounterRecord;
import com.belbelio.streamline.model.session.EnergyCaptureChannel;
import com.belbelio.streamline.model.session.EnergyCaptureSettings;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;
import com.belbelio.streamline.application.StreamlinePlugin;

import gnu.trove.TIntHashSet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;

public class EnergyMeterCounters {
	/** Energy meter warnings file. */
	public static final String ENERGY_WARNINGS_FILE = "/energy/warnings.xml"; //$NON-NLS-1$

	/**
	 * Element and attribute names read from the warnings XML: each warning element inside a
	 * warnings element contributes its text attribute as one low-severity warning.
	 */
	private static final String TAG_WARNINGS = "warnings"; //$NON-NLS-1$
	private static final String TAG_WARNING = "warning"; //$NON-NLS-1$
	private static final String ATTR_TEXT = "text"; //$NON-NLS-1$

	/** If correlation cannot be made above this factor, then abandon correlation. */
	private static final double CORRELATION_FAILED = 0.3;
	/** Below this factor, report a low correlation warning; at or above it, the correlation offset is used. */
	private static final double CORRELATION_LOW = 0.5;
	/** Below this factor, report a moderate correlation message. */
	private static final double CORRELATION_MODERATE = 0.7;

	/** The best correlation factor for the approximate start. */
	private double mCorrelationFactor = 0;
	/** The offset from the approximate start that has the best correlation factor. */
	private long mCorrelationOffset;
	/** The energy delta as configured while capturing data. */
	private Integer mEnergyDelta;

	/**
	 * Precondition: base is the session directory holding the energy subdirectory. The finally
	 * block removes the two Linux activity counter directories on every exit path, including the
	 * early returns below.
	 */
	public EnergyMeterCounters(String base, AnalysisHandler handler, EnergyCaptureSettings ecs, Integer energyDelta) {
		try {
			mEnergyDelta = energyDelta;
			// Read energy meter warnings
			final File warningsXML = FileUtils.getFile(new File(base + ENERGY_WARNINGS_FILE));
			if (warningsXML.exists()) {
				XMLParser in = null;
				try {
					in = XMLParser.create(warningsXML);
					String tag;
					while ((tag = in.nextTag()) != null) {
						if (TAG_WARNINGS.equals(tag)) {
							final String marker = in.getMarker();
							// Only the children of the current warnings element are examined,
							// bounded by its marker; any other top-level element is skipped whole.
							while ((tag = in.nextTag(marker)) != null) {
								if (TAG_WARNING.equals(tag)) {
									if (in.hasAttribute(ATTR_TEXT)) {
										WarningItem item = new WarningItem(Warnings.WarningType.ENERGY_METER,
												Warnings.WarningSeverity.LOW, null, in.getAttribute(ATTR_TEXT));
										handler.warning(item);
									}
								}
								// Skip is called for every child, matched or not, so the parser
								// moves past its content before reading the next tag.
								in.skip();
							}
						} else {
							in.skip();
						}
					}
				} catch (Exception e) {
					// Failures whose cause is an XMLStreamException are dropped silently; any
					// other failure is logged and passed on as a low-severity warning carrying its
					// message, and the constructor carries on.
					if (!(e.getCause() instanceof XMLStreamException)) {
						StreamlinePlugin.info(e);
						WarningItem item = new WarningItem(Warnings.WarningType.ENERGY_METER, Warnings.WarningSeverity.LOW, null,
								e.getMessage());
						handler.warning(item);
					}
				} finally {
					FileUtils.ignoredClose(in);
				}
			}

			// Only parse if we have data
			final File emeterXML = new File(base + "/energy/captured.xml"); //$NON-NLS-1$
			final File energyFile = new File(base + "/energy/0000000000"); //$NON-NLS-1$
			FileInputStream xmlStream = null;
			FileInputStream dataStream = null;
			// The two streams are opened only to check their size; a missing or unreadable file
			// throws and, like an empty one, ends the constructor with nothing written.
			try {
				xmlStream = new FileInputStream(emeterXML);
				if (xmlStream.getChannel().size() <= 0) {
					return;
				}
				dataStream = new FileInputStream(energyFile);
				if (dataStream.getChannel().size() <= 0) {
					return;
				}
			} catch (Exception e) {
				return;
			} finally {
				FileUtils.ignoredClose(xmlStream);
				FileUtils.ignoredClose(dataStream);
			}

			final ArrayList<EnergyMeterCounter> counters = new ArrayList<EnergyMeterCounter>();
			counters.add(new EnergyMeterCounter(base, handler, this, "Linux_Activity_System", "Linux_Activity_User")); //$NON-NLS-1$ //$NON-NLS-2$
			counters.add(new EnergyMeterCounter(base, handler, this, "ClockCycles")); //$NON-NLS-1$
			counters.add(new EnergyMeterCounter(base, handler, this, "ARM_Cortex-A57_ccnt")); //$NON-NLS-1$
			counters.add(new EnergyMeterCounter(base, handler, this, "ARM_Cortex-A53_ccnt")); //$NON-NLS-1$
			counters.add(new EnergyMeterCounter(base, handler, this, "ARM_Cortex-A15_ccnt")); //$NON-NLS-1$
			counters.add(new EnergyMeterCounter(base, handler, this, "ARM_Cortex-A9_ccnt")); //$NON-NLS-1$
			counters.add(new EnergyMeterCounter(base, handler, this, "ARM_Cortex-A8_ccnt")); //$NON-NLS-1$
			counters.add(new EnergyMeterCounter(base, handler, this, "ARM_Cortex-A7_ccnt")); //$NON-NLS-1$
			counters.add(new EnergyMeterCounter(base, handler, this, "ARM_Cortex-A5_ccnt")); //$NON-NLS-1$
			counters.add(new EnergyMeterCounter(base, handler, this, "ARM_ARM11_ccnt")); //$NON-NLS-1$
			counters.add(new EnergyMeterCounter(base, handler, this, "ARM_ARM11MPCore_ccnt")); //$NON-NLS-1$
			counters.add(new EnergyMeterCounter(base, handler, this, "Scorpion_ccnt")); //$NON-NLS-1$
			counters.add(new EnergyMeterCounter(base, handler, this, "ScorpionMP_ccnt")); //$NON-NLS-1$
			counters.add(new EnergyMeterCounter(base, handler, this, "Krait_ccnt")); //$NON-NLS-1$
			// Every counter is joined before the checks below read mCorrelationFactor.
			for (EnergyMeterCounter counter : counters) {
				counter.join();
			}

			// Only the first matching band warns: a factor of 0.45 is not below 0.3 but is below
			// 0.5, so just the low-correlation warning is raised; a factor of 0.7 or higher raises
			// none.
			if (mCorrelationFactor < CORRELATION_FAILED) {
				final WarningItem item = new WarningItem(Warnings.WarningType.ENERGY_METER, Warnings.WarningSeverity.MEDIUM,
						EnergyMeterCounters_LS.CORRELATION, EnergyMeterCounters_LS.FAILED_CORRELATION);
				handler.warning(item);
			} else if (mCorrelationFactor < CORRELATION_LOW) {
				final WarningItem item = new WarningItem(Warnings.WarningType.ENERGY_METER, Warnings.WarningSeverity.MEDIUM,
						EnergyMeterCounters_LS.CORRELATION, EnergyMeterCounters_LS.LOW_CORRELATION);
				handler.warning(item);
			} else if (mCorrelationFactor < CORRELATION_MODERATE) {
				final WarningItem item = new WarningItem(Warnings.WarningType.ENERGY_METER, Warnings.WarningSeverity.MEDIUM,
						EnergyMeterCounters_LS.CORRELATION, EnergyMeterCounters_LS.MODERATE_CORRELATION);
				handler.warning(item);
			}
			writeEnergyMeterCounters(base, handler, ecs);
		} finally {
			for (String counter : new String[] { "Linux_Activity_System", "Linux_Activity_User" }) { //$NON-NLS-1$ //$NON-NLS-2$
				FileUtils.deleteDirectory(Database.getPath(base) + "/counters/" + counter); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @return the configured energy delta
	 */
	protected Integer getEnergyDelta() {
		return mEnergyDelta;
	}

	/**
	 * Keeps the best result: a factor replaces the stored one only when it is strictly greater and
	 * not NaN, and the offset is replaced along with it so the pair stays consistent. Because the
	 * factor starts at 0, zero or negative factors are never stored. Synchronized so concurrent
	 * callers cannot interleave the two assignments.
	 */
	protected synchronized void updateCorrelation(double factor, long offset) {
		if (factor <= mCorrelationFactor || Double.isNaN(factor)) {
			return;
		}
		mCorrelationFactor = factor;
		mCorrelationOffset = offset;
	}

	private void writeEnergyMeterCounters(String base, AnalysisHandler handler, EnergyCaptureSettings ecs) {
		StateReader timeReader = null;
		long startTime = 0;
		CounterRecord[] allCounters = null;
		CounterRecord[] counters = null;
		final ArrayList<CounterRecord> counterArray = new ArrayList<CounterRecord>();
		EnergyMeterXML emeterXML = null;
		LittleEndianDataInputStream emeterInput = null;
		CounterWriter[] counterWriters = null;
		try {
			timeReader = Gatorbase.createTimeReader(base);
			// The first timestamp from the time reader is the base time for the energy series.
			startTime = timeReader.getTimestamp(0);

			emeterXML = new EnergyMeterXML(base, handler);
			allCounters = emeterXML.getCounters();
			final int sources = emeterXML.getDataSources();
			// Integer division: a 10000 Hz sample rate gives scale 10, so ten raw samples are
			// combined into each one-millisecond row.
			final int scale = emeterXML.getSampleRate() / 1000; // Samples per millisecond
			final int size = emeterXML.getDataSize();

			// From version 13 on, energy meter data is separated by channel
			// and filtered by the capture settings
			if (emeterXML.getVersion() >= 13) {
				final EnergyCaptureChannel channels[] = ecs.getChannels();
				if (channels != null && channels.length > 0) {
					// A record is kept when its channel matches a configured channel and that
					// channel collects the record's type (power, current or voltage, compared
					// ignoring case); with no channels configured the result is empty and no
					// writers are created.
					for (CounterRecord cr : allCounters) {
						for (EnergyCaptureChannel ecc : channels) {
							if (cr.getChannel() == ecc.getID()) {
								if (("power".equalsIgnoreCase(cr.getType()) && ecc.isCollectPower()) //$NON-NLS-1$
										|| ("current".equalsIgnoreCase(cr.getType()) && ecc.isCollectCurrent()) //$NON-NLS-1$
										|| ("voltage".equalsIgnoreCase(cr.getType()) && ecc.isCollectVoltage())) { //$NON-NLS-1$
									counterArray.add(cr);
								}
							}
						}
					}
				}
				counters = counterArray.toArray(new CounterRecord[0]);
			} else {
				counters = allCounters;
			}

			// Create the counter objects
			try {
				// Map the counter id to the channel
				if (emeterXML.getVersion() >= 13) {
					// In this branch writer i belongs to counters[i]; when writing, the sample
					// column comes from that record's getKey.
					counterWriters = new CounterWriter[counters.length];
					for (int i = 0; i < counters.length; i++) {
						counterWriters[i] = new CounterWriter(base + "/db/counters/" + counters[i].getCounter(), 1, //$NON-NLS-1$
								counters[i]);
					}
				} else {
					// Older versions: one writer per distinct source
					final TIntHashSet counterAdded = new TIntHashSet();
					// Keeps the first record seen for each distinct getKey value, storing that key
					// in counterSource at the record's index.
					final ArrayList<CounterRecord> counterRecords = new ArrayList<CounterRecord>();
					final int[] counterSource = new int[counters.length];
					for (CounterRecord cr : counters) {
						final int source = cr.getKey();
						if (!counterAdded.contains(source)) {
							counterAdded.add(source);
							counterSource[counterRecords.size()] = source;
							counterRecords.add(cr);
						}
					}
					counterWriters = new CounterWriter[counterRecords.size()];
					for (int i = 0; i < counterWriters.length; i++) {
						// Scans counterSource for the first slot whose key equals writer index i
						// and uses the record at that slot.
						int j = 0;
						while (j < counterSource.length && counterSource[j] != i) {
							j++;
						}
						final CounterRecord cr = counterRecords.get(j);
						counterWriters[i] = new CounterWriter(base + "/db/counters/" + cr.getCounter(), 1, //$NON-NLS-1$
								cr);
					}
				}
			} catch (Exception e) {
				// Any failure while creating writers is reported and ends the method; the finally
				// block below still runs.
				handler.error(e);
				return;
			}

			long timeIncrement = 1000000L; // Ns
			long time = startTime;
			// A factor of at least 0.5 shifts the series back by the measured offset. Otherwise a
			// configured energy delta, in milliseconds, is used, so a delta of 5 moves the start
			// back by 5,000,000 ns. With neither, the series starts at the first timestamp.
			if (mCorrelationFactor >= CORRELATION_LOW) {
				time -= mCorrelationOffset;
			} else if (mEnergyDelta != null) {
				time -= (mEnergyDelta.intValue() * 1000000L);
			}
			int fileCount = 0;
			// Every writer first gets a zero value at the start time, one increment before the
			// first averaged row.
			for (CounterWriter counterWriter : counterWriters) {
				counterWriter.write(0, time, 0);
			}

			while (true) {
				// Thread.interrupted also clears the interrupt flag; returning here still closes
				// the input and the writers in the finally block.
				if (Thread.interrupted()) {
					return;
				}
				// Data files are named by a zero-padded ten-digit sequence number and are read in
				// order until the first number with no regular file.
				final String energyFilename = String.format("%s/energy/%010d", base, fileCount++); //$NON-NLS-1$
				final File energyFile = new File(energyFilename);
				if (!energyFile.exists() || !energyFile.isFile()) {
					break;
				}

				// Number of whole one-millisecond rows: with 3 sources, 2-byte samples and scale
				// 10, a 6000-byte file gives 6000 / 3 / 2 / 10 = 100 rows; trailing bytes that do
				// not fill a row are not read.
				final int length = (int) (energyFile.length() / sources / size / scale);
				// The previous file's stream is closed before the next is opened, so only one data
				// file is open at a time.
				if (emeterInput != null) {
					emeterInput.close();
				}
				final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(energyFile));
				emeterInput = new LittleEndianDataInputStream(bis);

				for (int l = 0; l < length; l++) {
					// values holds one running sum per source; within each sample period the
					// samples are interleaved by source, and a size other than 1, 2 or 4 reads
					// nothing and leaves the sums at zero.
					final long[] values = new long[sources];
					for (int sc = 0; sc < scale; ++sc) {
						for (int s = 0; s < sources; ++s) {
							switch (size) {
							case 1:
								values[s] += emeterInput.read();
								break;
							case 2:
								values[s] += emeterInput.readLEShort();
								break;
							case 4:
								values[s] += emeterInput.readLEInt();
								break;
							}
						}
					}

					// Each row advances the time by one millisecond before it is written.
					time += timeIncrement;

					// Write out to counters
					if (emeterXML.getVersion() >= 13) {
						for (int i = 0; i < counters.length; i++) {
							final int key = counters[i].getKey();
							// The sum is divided by scale to give the mean over the millisecond;
							// the column is chosen by the record's key, not by i.
							values[key] /= scale;
							counterWriters[i].write(0, time, values[key]);
						}
					} else {
						for (int i = 0; i < counterWriters.length; i++) {
							// Older versions map writer i straight to column i.
							values[i] /= scale;
							counterWriters[i].write(0, time, values[i]);
						}
					}
				}
			}

		} catch (Exception e) {
			handler.error(e);
		} finally {
			// Each close failure is reported on its own, so one failure does not stop the
			// remaining closes.
			if (emeterInput != null) {
				try {
					emeterInput.close();
				} catch (Exception e) {
					handler.error(e);
				}
			}
			if (counterWriters != null) {
				for (CounterWriter cw : counterWriters) {
					try {
						cw.close();
					} catch (Exception e) {
						handler.error(e);
					}
				}
			}
		}
	}
}
