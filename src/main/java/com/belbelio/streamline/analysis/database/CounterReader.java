/*
 * Merges per-core counter samples from every existing core database into per-window statistics,
 * with a title taken from counter.xml. Each core keeps a cursor: the pending sample's time and
 * value, mBalance for the part of that sample not yet attributed, and mLastTime for how far
 * attribution has reached. getAccumulations(last) advances every cursor to last, prorating the
 * sample that straddles it, and caches averages, maximums and minimums for the three getters.
 * Those getters need a prior getAccumulations call, calls need non-decreasing last values, and
 * timestamps pass through StateReader.getTime.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.analysis.model.CounterRecord;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CounterReader implements Closeable {
    static final private int ACCUM = 0;
    static final private int AVG = 1;
    static final private int MAX = 2;
    static final private int MIN = 3;

    static final private int SIZE = 4;

    private final String mTitle;
    private StateReader mTime;
    /**
     * An entry is set to null at the end of that core's data; the whole array is null after close.
     */
    private DatabaseInput mDB[];

    private long[][] mValues;

    private long[] mValue;
    private long[] mBalance;
    private long[] mLastTime;
    private long[] mLastValue;

    private long[] mCurrentTime;
    private long[] mCurrentValue;
    /**
     * One counter shared by all cores that counts samples read; it is the divisor for averages and
     * is reset when used.
     */
    private int mCount;

    protected CounterReader(String destination, StateReader timeDB) throws IOException {
        mTime = timeDB;

        CounterRecord theCounter = null;

        // Paths are compacted, so an mDB index is not the core number: if only cores 0 and 2 have
        // files, slot 1 reads core 2.
        String files[] = new String[Database.CORE_LIMIT];
        int count = 0;
        for (int i = 0; i < Database.CORE_LIMIT; i++) {
            String path = Database.getCorePath(destination, i);
            File file = new File(path + ".db"); //$NON-NLS-1$
            if (file.exists()) {
                files[count++] = path;
            }
        }

        mDB = new DatabaseInput[count];
        mValue = new long[count];
        mBalance = new long[count];
        mLastTime = new long[count];
        mLastValue = new long[count];
        mCurrentTime = new long[count];
        mCurrentValue = new long[count];

        XMLParser in = null;
        try {
            in = XMLParser.create(new File(destination, "counter.xml")); //$NON-NLS-1$
            String tag;
            while ((tag = in.nextTag()) != null) {
                if ("counter".equals(tag)) { //$NON-NLS-1$
                    theCounter = new CounterRecord(in);
                } else {
                    in.skip();
                }
            }
        } catch (FileNotFoundException e) {
            // Missing file handled below
        } finally {
            FileUtils.ignoredClose(in);
        }
        // theCounter stays null when counter.xml is missing, the only read error caught, or has no
        // counter element; a default record then supplies the title.
        if (theCounter == null) {
            theCounter = new CounterRecord();
        }
        mTitle = theCounter.getTitle();

        int index = 0;
        try {
            for (; index < count; index++) {
                mDB[index] = DatabaseInput.create(files[index]);
                if (!mDB[index].isEof()) {
                    // mCurrentTime is still 0 here, so attribution for each core starts from time
                    // 0.
                    mLastTime[index] = mCurrentTime[index];
                    mCurrentTime[index] = mTime.getTime(mDB[index].readTimestamp());
                    mCurrentValue[index] = mDB[index].readInteger();
                    mLastValue[index] = mValue[index] = mBalance[index] = readNumber(index);
                } else {
                    // An empty database is closed at once and its slot left null, which
                    // getAccumulations treats as a core with no more data.
                    mDB[index].close();
                    mDB[index] = null;
                }
            }
        } catch (IOException e) {
            // Closes the inputs opened so far before rethrowing.
            close();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        if (mDB != null) {
            for (DatabaseInput db : mDB) {
                if (db != null) {
                    db.close();
                }
            }
            mDB = null;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    private long readNumber(int core) {
        return mCurrentValue[core];
    }

    public long[] getAccumulations(long last) throws IOException {
        // One row per statistic; MIN starts at Long.MAX_VALUE so the first value seen replaces it.
        long[][] currentValues = new long[SIZE][mDB.length];
        for (int i = 0; i < mDB.length; i++) {
            currentValues[MIN][i] = Long.MAX_VALUE;
        }

        for (int core = 0; core < mDB.length; core++) {
            for (;;) {
                long value = mLastValue[core];
                if (mCurrentTime[core] < last && mCount == 0) {
                    // skip
                } else {
                    currentValues[AVG][core] += value;
                    if (value > currentValues[MAX][core])
                        currentValues[MAX][core] = value;
                    if (value < currentValues[MIN][core])
                        currentValues[MIN][core] = value;
                }
                // The sample ends before the window does, so all its remaining balance goes to
                // this window and then the next sample is loaded.
                if (mCurrentTime[core] < last) {
                    mLastValue[core] = mValue[core];
                    currentValues[ACCUM][core] += mBalance[core];
                    if (mDB[core] != null) {
                        if (!mDB[core].isEof()) {
                            mLastTime[core] = mCurrentTime[core];
                            mCurrentTime[core] = mTime.getTime(mDB[core].readTimestamp());
                            mCurrentValue[core] = mDB[core].readInteger();
                            mValue[core] = mBalance[core] = readNumber(core);
                            mCount++;
                        } else {
                            // Parking the cursor at last with zero balance makes the next pass
                            // take the prorating branch, add nothing and break.
                            mCurrentTime[core] = last;
                            mCurrentValue[core] = 0;
                            mBalance[core] = 0;
                            mDB[core].close();
                            mDB[core] = null;
                        }
                    } else {
                        mCurrentTime[core] = last;
                        mCurrentValue[core] = 0;
                        mBalance[core] = 0;
                    }
                } else {
                    // Prorates by time: with mLastTime 100, mCurrentTime 200, balance 50 and last
                    // 140, the accumulation is 50*40/100 = 20, leaving a balance of 30 and
                    // mLastTime 140 for the next window.
                    long period = mCurrentTime[core] - mLastTime[core];
                    long fractional = last - mLastTime[core];
                    long accumulation = 0;
                    // A zero period would divide by zero, so nothing is attributed in that case.
                    if (period != 0) {
                        accumulation = mBalance[core] * fractional / period;
                    }
                    currentValues[ACCUM][core] += accumulation;
                    mBalance[core] -= accumulation;
                    mLastTime[core] = last;
                    if (mCount > 0) {
                        currentValues[AVG][core] /= mCount;
                        mCount = 0;
                    }
                    break;
                }
            }
        }
        // Keeps all four rows for the getters and returns the accumulation row.
        return (mValues = currentValues)[ACCUM];
    }

    public long[] getAverages() {
        return mValues[AVG];
    }

    public long[] getMaximums() {
        return mValues[MAX];
    }

    public long[] getMinimums() {
        return mValues[MIN];
    }

    public boolean hasNonZeroValues() throws IOException {
        for (int core = 0; core < mDB.length; core++) {
            if (mBalance[core] != 0)
                return true;
        }
        // Reads the remaining samples to look for a non-zero value, so it advances the same inputs
        // that getAccumulations reads from.
        for (DatabaseInput element : mDB) {
            if (element != null) {
                for (;;) {
                    if (element.isEof())
                        break;
                    element.readTimestamp();
                    if (element.readInteger() != 0)
                        return true;
                }
            }
        }
        return false;
    }
}
