/*
 * Writes sample records to one DatabaseOutput per core, all created up front at
 * Database.getCorePath(path, core). Each record is a timestamp, pid, tid and frame count, then one
 * cookie and one address per frame; SamplesReader reads this layout. The cookie and address lists
 * are paired by index.
 */
package com.belbelio.streamline.analysis.database;

import gnu.trove.TIntArrayList;
import gnu.trove.TLongArrayList;

import java.io.Closeable;
import java.io.IOException;

/**
 * 
 * Protected class - not for API use
 * 
 * Warning: Sequences in TIntArrayList and TLongArrayList must be equal and in equivalent order
 * 
 */
public class SamplesWriter implements Closeable
{
    private DatabaseOutput[] mSamples;
    
    protected SamplesWriter(String path, int coreCount) throws IOException
    {
        mSamples = new DatabaseOutput[coreCount];
        try
        {
            for (int i = 0; i < coreCount; ++i)
                mSamples[i] = DatabaseOutput.create(Database.getCorePath(path, i), "samples", "timestamp", "pid", "tid", "size", "[cookie,offset]...");
        }
        catch (IOException e)
        {
            // Close files created thus far
            for (int i = 0; i < mSamples.length; ++i)
            {
                // If creating any core file fails, the files opened so far are closed and errors
                // from those closes are dropped. The original exception is then rethrown.
                if (mSamples[i] != null)
                    try
                    {
                        mSamples[i].close();
                        mSamples[i] = null;
                    }
                    catch (IOException f)
                    {
                    }
            }
            throw e;
        }
    }

    public void close() throws IOException
    {
        for (DatabaseOutput samples : mSamples)
        {
            // The constructor filled every slot, so each one is closed here.
            samples.close();
        }

        mSamples = null;
    }

    public void write(int core, long timestamp, int pid, int tid, TIntArrayList cookie, TLongArrayList address) throws IOException
    {
        // The lengths are checked before anything is written, so a mismatch leaves the file
        // unchanged.
        if (cookie.size() != address.size()) throw new IOException("Samples write() requires cookies and samples have same vector length");

        int size = cookie.size();
        mSamples[core].writeTimestamp(timestamp);
        mSamples[core].writeInteger(pid);
        mSamples[core].writeInteger(tid);
        // Two frames give: timestamp, pid, tid, 2, cookie0, address0, cookie1, address1.
        mSamples[core].writeInteger(size);
        for (int i = 0; i < size; ++i)
        {
            mSamples[core].writeInteger(cookie.get(i));
            mSamples[core].writeInteger(address.get(i));
        }
    }
}
