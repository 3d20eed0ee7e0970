/*
 * Describes an item known by its uid, with a lifetime running from a start time to an end time and
 * a name that can change over time. Equality, hashing and ordering use only the uid, so two
 * objects with the same uid but different ids, times or names are equal. setName keeps whichever
 * name has the latest timestamp.
 */
package com.belbelio.streamline.analysis.database;

public class UniqueID implements Comparable<UniqueID> {
    /**
     * Grace period that within() allows past mEndTime.
     */
    static final int DELTA = 1000000000;
    private final long mStartTime;
    /**
     * Long.MAX_VALUE leaves the item open-ended until setEndTime is called.
     */
    private long mEndTime = Long.MAX_VALUE;
    private final int mUid;
    private final int mId;

    /**
     * Starting at Long.MIN_VALUE lets the first setName call win, whatever its time.
     */
    private long mNameTime = Long.MIN_VALUE;
    private String mName;

    public UniqueID(long time, int uid, int id, String name) {
        mStartTime = time;
        mUid = uid;
        mId = id;
        mName = name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mUid;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UniqueID other = (UniqueID) obj;
        if (mUid != other.mUid)
            return false;
        return true;
    }

    @Override
    public int compareTo(UniqueID process) {
        // Orders by uid alone, which matches equals and hashCode.
        return mUid - process.mUid;
    }

    /**
     * Checks whether a time lies within the lifetime of this item, allowing up to DELTA
     * nanoseconds past the end time.
     * 
     * @param time
     * @return true if the time lies within the lifetime of this item.
     */
    public boolean within(long time) {
        if (time < mStartTime) {
            return false;
        }
        // For an open item (end = Long.MAX_VALUE) this test never fails, so any time at or after
        // the start is accepted. Example: with end 5_000_000_000 and time 5_900_000_000, the left
        // side is 4_900_000_000, which is not above the end, so the result is true.
        if (time - DELTA > mEndTime) {
            return false;
        }
        return true;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    protected int getUid() {
        return mUid;
    }

    protected int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(long time, String name) {
        // Using >= means an equal timestamp replaces the name, while an older one is ignored.
        if (time >= mNameTime) {
            mNameTime = time;
            mName = name;
        }
    }
}
