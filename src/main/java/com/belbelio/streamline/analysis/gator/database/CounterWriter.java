/*
 * Writes one counter's samples to a database per core under path/coreN, with columns timestamp,
 * the counter's name and core, and saves the counter's attributes in counter.xml beside them.
 * getCounterWriter hands out one shared writer per counter alias through a static map, and close
 * on any writer clears that map. write drops repeated zero values, so a run of zeros leaves only
 * its first and last sample.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.streamline.analysis.database.DatabaseOutput;
import com.belbelio.streamline.analysis.model.CounterRecord;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CounterWriter implements Closeable {
    private final boolean mPerCPU;

    private DatabaseOutput[] mCounter;
    /**
     * Per core, true when the last value written was zero. It starts true, so leading zeros are
     * held back too.
     */
    private boolean[] mLastWriteWasZero;
    /**
     * Per core, the timestamp of the latest zero held back, or 0 when none is pending.
     */
    private long[] mLastWriteZeroTimestamp;

    protected static final String TAG_COUNTER = "counter";
    protected static final String ATTR_VERSION = "version";

    /**
     * Keyed by alias only, so a later call with the same alias gets the existing writer and its
     * path, coreCount and counter arguments are ignored.
     */
    private static Map<String, CounterWriter> mMembers = null;
    public static CounterWriter getCounterWriter(String path, int coreCount, CounterRecord counter)
            throws IOException {
        String alias = counter.getAlias();
        if(mMembers==null)
            mMembers = new HashMap<String, CounterWriter>();
        if(mMembers.get(alias)==null){
            CounterWriter cw = new CounterWriter(path, coreCount, counter);
            mMembers.put(alias, cw);
            return cw;
        }else{
            return mMembers.get(alias);
        }
    }
    private CounterRecord mCounterRecord;
    public CounterWriter(String path, int coreCount, CounterRecord counter)
            throws IOException {
        File file;
        file = new File(path);
        mPerCPU = counter.getPerCPU();

        String title = counter.getTitle();
        String name = counter.getName();

        file.mkdirs();
        mCounter = new DatabaseOutput[coreCount];
        mLastWriteWasZero = new boolean[coreCount];
        mLastWriteZeroTimestamp = new long[coreCount];
        for (int core = 0; core < coreCount; ++core) {
            // For example, path out and core 2 give out/core2.
            String corePath = String.format("%s/core%d", path, core);
            try {
                mCounter[core] = DatabaseOutput.create(corePath, title, "timestamp", name, "core");
            } catch (IOException e) {
                closeOutputs();
                throw e;
            }
            mLastWriteWasZero[core] = true;
        }

        XMLGenerator xml = null;
        try {
            // Save XML file
            xml = XMLGenerator.create(new File(path, "counter.xml"));
            xml.startDocument();

            xml.startEmptyTag(TAG_COUNTER);

            // Writes version 1, followed by the counter's own attributes, on a single empty
            // counter tag.
            xml.addAttribute(ATTR_VERSION, 1);
            counter.writeAttributes(xml);

            xml.endDocument();
        } catch (IOException e) {
            closeOutputs();
            throw e;
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
        mCounterRecord = counter;
    }

    private void closeOutputs() {
        // The original failure is the one reported.
        for (DatabaseOutput output : mCounter) {
            FileUtils.ignoredClose(output);
        }
    }

    @Override
    public void close() throws IOException {
        if (mCounter != null) {
            for (DatabaseOutput counter : mCounter) {
                counter.close();
            }
            mCounter = null;
        }
        // Clears the whole shared map, not just this writer's entry, so the next getCounterWriter
        // call creates new writers for every alias.
        mMembers = null;
    }

    public CounterRecord getCounter() {
        return mCounterRecord;
    }

    /**
     * Trace for one core: zeros at 10 and 20 are held back, and 5 at 30 writes (20,0) then (30,5).
     * A zero at 40 is written because the previous value was non-zero. Zeros at 50 and 60 are held
     * back, and 7 at 70 writes (60,0) then (70,7). close never writes a zero still held back.
     */
    public void write(int core, long timestamp, long value, int sourceCore) throws IOException {
        if (!mPerCPU) {
            // When the counter is not per CPU, every row, including a deferred zero, records
            // source core 0.
            sourceCore = 0;
        }

        if (value == 0 && mLastWriteWasZero[core]) {
            mLastWriteZeroTimestamp[core] = timestamp;
            return;
        }

        // A held-back zero is written with the current call's sourceCore, and a held-back
        // timestamp of 0 counts as nothing pending.
        if (mLastWriteZeroTimestamp[core] > 0) {
            mCounter[core].writeTimestamp(mLastWriteZeroTimestamp[core]);
            mCounter[core].writeInteger(0);
            mCounter[core].writeInteger(sourceCore);
            mLastWriteZeroTimestamp[core] = 0;
        }

        mCounter[core].writeTimestamp(timestamp);
        mCounter[core].writeInteger(value);
        mCounter[core].writeInteger(sourceCore);
        mLastWriteWasZero[core] = (value == 0);
    }
}
