/*
 * Correlates recorded energy data with the summed values of one or more counters. The constructor
 * starts the thread only if every named counter directory exists in the database. process reads
 * the energy file into one value per ratio samples and builds one counter sum per time step of
 * 1000000. It then submits one EnergyMeterCorrelate task per lag to a pool of 10 workers, and each
 * task reports to the parent EnergyMeterCounters. Every loop checks for interruption, which ends
 * the work early.
 */
package com.belbelio.streamline.analysis.gator.emeter;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;
import com.belbelio.streamline.analysis.Analysis;
import com.belbelio.streamline.analysis.AnalysisHandler;
import com.belbelio.streamline.analysis.database.CounterReader;
import com.belbelio.streamline.analysis.database.Database;
import com.belbelio.streamline.analysis.session.WorkerThreads;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Correlates the energy data with the summed values of a fixed number of
 * counters over time
 */
public class EnergyMeterCounter extends Analysis {

    /**
     * Number of lags tried on each side of a known energy delta; with delta d, the lags run from
     * d-500 to d+499.
     */
    private static final int LIVE_ENERGY_DELTA_FUDGE_FACTOR = 500;

    private EnergyMeterCounters mParent;
    private String mInput;
    private String[] mCounters;

    public EnergyMeterCounter(String input, AnalysisHandler handler,
            EnergyMeterCounters parent, String... counters) {
        super(handler);
        mInput = input;
        mParent = parent;
        mCounters = counters;

        // Ensure counter exists
        for (int i = 0; i < mCounters.length; ++i) {
            File dir = new File(Database.getPath(mInput) + "/counters/"
                    + counters[i]);
            if (!dir.exists() || !dir.isDirectory()) {
                return;
            }
        }

        setName(String.format("Emeter Correlate[%s]", counters[0]), input);
        setPriorityLower();
        start();
    }

    @Override
    protected void process() {
        // Find input file
        long[] emeter = null;
        long[] gator = null;
        EnergyMeterXML xml = null;

        try {
            // The capture's XML description gives the number of interleaved data sources, the
            // bytes per value and the sample rate.
            xml = new EnergyMeterXML(mInput, getHandler());

            File emeterFile = new File(mInput + "/energy/0000000000");

            int numDataSources = xml.getDataSources();
            int size = xml.getDataSize();
            // Samples are summed down to a 1k rate, using integer truncation
            // when the sample rate isn't a multiple of 1k
            int ratio = xml.getSampleRate() / 1000;
            // Example: 10000 Hz, 2 sources, 2-byte values and a 400000-byte file give a ratio of
            // 10 and 400000/2/2/10 = 10000 reduced samples. A sample rate below 1000 makes ratio
            // 0, the division throws, and the catch below reports it.
            int energySamples = (int) (emeterFile.length() / numDataSources
                    / size / ratio);
            // At most 61000 reduced samples are kept, and the rest of the file is not read.
            if (energySamples > 61000) {
                energySamples = 61000;
            }
            emeter = new long[energySamples];

            // Read file
            LittleEndianDataInputStream lis = null;
            try {
                BufferedInputStream bis = new BufferedInputStream(
                        new FileInputStream(emeterFile));
                lis = new LittleEndianDataInputStream(bis);

                // Each reduced sample sums ratio consecutive frames, taking the first data source
                // of each frame and reading past the others.
                for (int i = 0; i < emeter.length; ++i) {
                    if (isInterrupted()) {
                        // Returning here still closes the stream through the finally block.
                        return;
                    }
                    long e = 0;
                    for (int j = 0; j < ratio; ++j) {
                        switch (size) {
                        case 1:
                            e += lis.read();
                            for (int k = 1; k < numDataSources; ++k) {
                                lis.read();
                            }
                            break;
                        case 2:
                            e += lis.readLEShort();
                            for (int k = 1; k < numDataSources; ++k) {
                                lis.readLEShort();
                            }
                            break;
                        case 4:
                            e += lis.readLEInt();
                            for (int k = 1; k < numDataSources; ++k) {
                                lis.readLEInt();
                            }
                            break;
                        }
                    }

                    emeter[i] = e;
                }
            } finally {
                if (lis != null) {
                    lis.close();
                }
            }
        } catch (Exception e) {
            error(e);
            return;
        }

        // Sum the Gator counters at each time step and keep only what was
        // actually read
        {
            CounterReader[] counterReaders = new CounterReader[mCounters.length];
            int len = 0;
            try {
                for (int i = 0; i < counterReaders.length; ++i) {
                    counterReaders[i] = Database.createCounterReader(mInput,
                            mCounters[i]);
                }
                // Allows up to 1000 fewer counter sums than energy samples; for example, 10000
                // energy samples leave room for 9000 sums, while fewer than 1000 leave room for
                // the same number.
                gator = new long[emeter.length
                        - (emeter.length >= 1000 ? 1000 : 0)];
                // Times step by 1000000, starting at 1000000, and each sum adds every accumulation
                // returned for that time across all counters; an EOFException from any reader ends
                // the series early.
                for (long time = 1000000; len < gator.length; time += 1000000) {
                    if (isInterrupted()) {
                        return;
                    }
                    try {
                        long sum = 0;
                        for (CounterReader reader : counterReaders) {
                            long[] acc = reader.getAccumulations(time);
                            for (long value : acc) {
                                sum += value;
                            }
                        }
                        gator[len++] = sum;
                    } catch (EOFException e) {
                        break;
                    }
                }
            } catch (Exception e) {
                error(e);
                return;
            } finally {
                for (CounterReader reader : counterReaders) {
                    FileUtils.ignoredClose(reader);
                }
            }
            // Reduce gator to limited size
            long[] newGator = new long[len];
            System.arraycopy(gator, 0, newGator, 0, newGator.length);
            gator = newGator;
        }

        // Try offsets around the known energy delta, or a default range when
        // no delta is known
        WorkerThreads executorService = null;
        try {
            Integer delta = mParent.getEnergyDelta();
            int start;
            int stop;
            // With no known delta, lags -10000 to 999 are tried (stop is exclusive), which makes
            // 11000 tasks; with a delta, 1000 tasks are made.
            if (delta == null) {
                start = -10000;
                stop = +1000;
            } else {
                start = delta.intValue() - LIVE_ENERGY_DELTA_FUDGE_FACTOR;
                stop = delta.intValue() + LIVE_ENERGY_DELTA_FUDGE_FACTOR;
            }
            executorService = new WorkerThreads("EmeterWorker[" + mCounters[0]
                    + "]", 10);
            for (int j = start; j < stop; ++j) {
                if (isInterrupted()) {
                    return;
                }
                // Lag j is both the index delay and, multiplied by 1000000, the offset reported
                // with its correlation, which matches the counter time step.
                executorService.execute(new EnergyMeterCorrelate(mParent,
                        gator, emeter, j * 1000000L, j));
            }
        } finally {
            // The pool is joined even when an interruption returns early.
            if (executorService != null) {
                executorService.join();
                executorService = null;
            }
        }
    }
}
