/*
 * Reads one counter's samples back from per-core data through DatabaseInputMerge, along with the
 * counter's description from counter.xml in the same directory. The constructor fails with
 * FileNotFoundException when no core data exists. It uses a default CounterRecord when counter.xml
 * is missing or has no counter tag. Each isEof call that returns false loads timestamp, value and
 * source core, in the column order CounterWriter writes them.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.analysis.database.DatabaseInputMerge;
import com.belbelio.streamline.analysis.model.CounterRecord;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CounterReader implements Closeable {

    private DatabaseInputMerge mDB;

    private CounterRecord mCounter;

    private int mCoreCount;

    private long mTimestamp;
    private long mNumber;
    private int mSourceCore;

    protected CounterReader(String path) throws IOException {
        mDB = new DatabaseInputMerge(path);
        mCoreCount = mDB.getCoreCount();

        if (mCoreCount == 0) {
            throw new FileNotFoundException();
        }

        XMLParser in = null;
        try {
            // Read in the counter information
            in = XMLParser.create(new File(path, "counter.xml"));
            String tag;
            while ((tag = in.nextTag()) != null) {
                if ("counter".equals(tag)) {
                    // If several counter tags appear, the last one parsed is kept.
                    mCounter = new CounterRecord(in);
                } else {
                    in.skip();
                }
            }

        } catch (FileNotFoundException e) {
            // Ignore missing file, a default counter record is used instead
        } finally {
            FileUtils.ignoredClose(in);
            // Runs in finally, so a file that parses but has no counter tag also gets the default
            // record.
            if (mCounter == null) {
                mCounter = new CounterRecord();
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }

    public int getCoreCount() {
        return mCoreCount;
    }

    public CounterRecord getCounter() {
        return mCounter;
    }

    /**
     * Returns true at the end and keeps the last record's values in the fields.
     */
    public boolean isEof() throws IOException {
        if (mDB.isEof()) {
            return true;
        }

        mTimestamp = mDB.readTimestamp();
        mNumber = mDB.readInteger();
        mSourceCore = (int) mDB.readInteger();

        return false;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Returns the value loaded by the last isEof call and reads nothing itself.
     */
    public long readNumber() {
        return mNumber;
    }

    public int getSourceCore() {
        return mSourceCore;
    }
}
