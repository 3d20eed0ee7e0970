/*
 * Writes event records to one DatabaseOutput per core, at path/core0, path/core1 and so on. Each
 * file carries the capture title and five columns: timestamp, type, pid, tid and state. Files for
 * cores below coreCount are created up front. A write to any other core creates that core's file
 * on first use. Each write method fills the columns it lacks with 0 and delegates to marshal,
 * whose order EventsReader reads back.
 */
package com.belbelio.streamline.analysis.database;

import java.io.Closeable;
import java.io.IOException;

/**
 * 
 * Protected class - not for API use
 * 
 */
public class EventsWriter implements Closeable
{
    // Event types
    public static final int    EVENT_START    = 0;
    public static final int    EVENT_STOP     = 1;
    public static final int    EVENT_FREE     = 2;
    public static final int    EVENT_OVERRUN  = 3;

    /**
     * Indexed by core; a slot stays null for a core skipped over when the array grew.
     */
    private DatabaseOutput[]   mEvents;

    private String             mPath;
    private String             mTitle;

    protected EventsWriter(String path, int coreCount, String title) throws IOException
    {
        // Setup
        mEvents = new DatabaseOutput[coreCount];
        mPath = path;
        mTitle = title;

        // Create core events
        for (int i = 0; i < coreCount; ++i)
        {
            checkEventOnCore(i);
        }
    }

    public void close() throws IOException
    {
        for (DatabaseOutput event : mEvents)
        {
            // Slots never filled are skipped.
            if (event != null) event.close();
        }
        mEvents = null;
    }

    private void checkEventOnCore(int core) throws IOException
    {
        // Grows the array to max(core + 1, current length) and creates the file. With length 2,
        // core 4 gives length 5 with slots 2 and 3 still null; a later write to core 3 fills slot
        // 3 and keeps length 5.
        if (core >= mEvents.length || mEvents[core] == null) // array length will be last used core
        {
            int size = core + 1;
            if (size < mEvents.length) size = mEvents.length;
            DatabaseOutput[] events = new DatabaseOutput[size];
            System.arraycopy(mEvents, 0, events, 0, mEvents.length);

            String coreName = String.format("/core%d", core);
            events[core] = DatabaseOutput.create(mPath + coreName, mTitle, "timestamp", "type [START=0, STOP=1, FREE=2, OVERRUN=3]", "pid", "tid", "state [WAIT=0, CONTENTION=1, IOWAIT=2]");
            mEvents = events;
        }
    }

    private void marshal(int core, long timestamp, int type, int pid, int tid, int state) throws IOException
    {
        // This order must match EventsReader.isEof: timestamp, type, pid, tid, state.
        mEvents[core].writeTimestamp(timestamp);
        mEvents[core].writeInteger(type);
        mEvents[core].writeInteger(pid);
        mEvents[core].writeInteger(tid);
        mEvents[core].writeInteger(state);
    }

    public void writeStart(int core, long timestamp, int pid, int tid, int state) throws IOException
    {
        checkEventOnCore(core);
        marshal(core, timestamp, EVENT_START, pid, tid, state);
    }

    public void writeStop(int core, long timestamp, int state) throws IOException
    {
        checkEventOnCore(core);
        // A stop event carries no process or thread, so both are written as 0.
        marshal(core, timestamp, EVENT_STOP, 0, 0, state);
    }

    public void writeFree(int core, long timestamp, int tid) throws IOException
    {
        checkEventOnCore(core);
        marshal(core, timestamp, EVENT_FREE, 0, tid, 0);
    }

    public void writeOverrun(int core, long timestamp) throws IOException
    {
        checkEventOnCore(core);
        marshal(core, timestamp, EVENT_OVERRUN, 0, 0, 0);
    }
}
