/*
 * Process identity built on UniqueID, with upid stored as its uid and pid as its id; the shorter
 * constructor passes Long.MIN_VALUE as the time.
 */
package com.belbelio.streamline.analysis.database;

/**
 * 
 * Protected class - not for API use
 * 
 */
public class TargetProcess extends UniqueID
{
    public TargetProcess(long time, int upid, int pid, String name)
    {
        super(time, upid, pid, name);
    }
    
    public TargetProcess(int upid, int pid, String name)
    {
        this(Long.MIN_VALUE, upid, pid, name);
    }

    public int getUpid()
    {
        return getUid();
    }
    
    public int getPid()
    {
        return getId();
    }
}
