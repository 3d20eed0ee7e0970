/*
 * Thread identity built on UniqueID, with utid as uid and tid as id, plus the owning process's
 * upid and pid, which setPid can replace during the capture.
 */
package com.belbelio.streamline.analysis.database;

/**
 * 
 * Protected class - not for API use
 * 
 */
public class TargetThread extends UniqueID
{
    /**
     * Starts at Long.MIN_VALUE whatever time the constructor gets, so the first setPid passes the
     * time test.
     */
    private long mPidTime = Long.MIN_VALUE;
    private int mUpid;
    private int mPid;

    public TargetThread(long time, int upid, int pid, int utid, int tid, String name)
    {
        super(time, utid, tid, name);
        mUpid = upid;
        mPid = pid;
    }

    public TargetThread(int upid, int pid, int utid, int tid, String name)
    {
        this(Long.MIN_VALUE, upid, pid, utid, tid, name);
    }

    public int getUpid()
    {
        return mUpid;
    }

    public int getPid()
    {
        return mPid;
    }
    
    /**
     * Set a Pid that can change during the capture
     * @param time
     * @param upid
     * @param pid
     */
    public void setPid(long time, int upid, int pid)
    {
        // An update no older than the last accepted one is applied unless it would replace a known
        // pid with a negative one. A negative pid is replaced by a non-negative one at any time.
        // With pid 100 set at time 50, setPid(60, u, -1) is ignored; with pid -1 set at 80,
        // setPid(10, u, 7) is applied.
        if (time >= mPidTime && (mPid < 0 || pid >= 0) || (mPid < 0 && pid >= 0))
        {
            mPidTime = time;
            mUpid = upid;
            mPid = pid;
        }
    }
    
    public int getUtid()
    {
        return getUid();
    }

    public int getTid()
    {
        return getId();
    }
}
