/*
 * Holds the values from state.xml, chiefly the capture's start and stop timestamps, and converts
 * between raw timestamps and times relative to the start. The file constructor reads the state
 * element that StateWriter writes, using its tag and attribute names. The second constructor sets
 * only the time range and leaves name, creation time and version at their defaults. EventsReader
 * and SamplesReader pass raw record timestamps to getTime and getMillisecond.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import java.io.File;
import java.io.IOException;

/**
 * 
 * Protected class - not for API use
 * 
 */
public class StateReader
{
    private long mCreated;
    private long mStartTimestamp;
    private long mStopTimestamp;
    private String mName;
    private String mEBSCounter;
    private int mVersion;

    public StateReader(String input) throws IOException
    {
        XMLParser in = null;
        try
        {
            in = XMLParser.create(new File(input, "state.xml"));
            String tag;
            while ((tag = in.nextTag()) != null)
            {
                if (StateWriter.TAG_STATE.equals(tag))
                {
                    // Missing numeric attributes read as 0.
                    mCreated = in.getLongAttribute(StateWriter.ATTR_CREATED, 0);
                    mStartTimestamp = in.getLongAttribute(StateWriter.ATTR_START_TIME, 0);
                    mStopTimestamp = in.getLongAttribute(StateWriter.ATTR_STOP_TIME, 0);
                    mName = in.getAttribute(StateWriter.ATTR_NAME);
                    mEBSCounter = in.getAttribute(StateWriter.ATTR_EBS_COUNTER);
                    mVersion = in.getIntegerAttribute(StateWriter.ATTR_VERSION, 0);
                }
                // skip runs after every tag, including state.
                in.skip();
            }
        }
        finally
        {
            FileUtils.ignoredClose(in);
        }
    }

    public StateReader(long startTime, long stopTime)
    {
        mStartTimestamp = startTime;
        mStopTimestamp = stopTime;
    }

    public String getName()
    {
        return mName;
    }

    public long getTimestamp(long time)
    {
        // Inverse of getTime: adds the start back.
        return time + mStartTimestamp;
    }

    public long getTime(long timestamp)
    {
        return (timestamp - mStartTimestamp);
    }

    /**
     * Takes a raw timestamp despite the parameter name, because getTime subtracts the start first:
     * start 5,000,000 and 12,500,000 give 7.
     */
    public long getMillisecond(long time)
    {
        return getTime(time) / 1000000;
    }

    public long getMicrosecond(long time)
    {
        return getTime(time) / 1000;
    }

    public long getCreated()
    {
        return mCreated;
    }

    public long getDuration()
    {
        return (mStopTimestamp - mStartTimestamp);
    }

    public float getElapsedSeconds()
    {
        // Integer division by 1,000,000 first truncates to whole milliseconds, then dividing by
        // 1000.0f gives seconds: 2,345,678,901 ns becomes 2345, then 2.345. A stop before the
        // start reports 0.
        float elapsed = (mStopTimestamp - mStartTimestamp) / 1000000 / 1000.0f;
        if (elapsed < 0) elapsed = 0;
        return elapsed;
    }

    public float progress(long timestamp)
    {
        long total = mStopTimestamp - mStartTimestamp;
        long position = timestamp - mStartTimestamp;
        // Percentage of the capture: start 1000, stop 3000 and timestamp 2500 give 75.0. The
        // numerator is a float, so equal start and stop give infinity or NaN rather than an
        // exception.
        return 100.0f * position / total;
    }

    public boolean hasEBS()
    {
        // An absent and an empty ebs_counter both count as no EBS.
        return (mEBSCounter != null && !mEBSCounter.isEmpty());
    }

    public int getVersion()
    {
        return mVersion;
    }
}
