/*
 * Holds one scheduling record (core, timestamp, cookie, pid, tid, state) in public mutable fields.
 * Records are ordered by timestamp alone, so sorting arranges them by time, and equal timestamps
 * compare as 0.
 */
package com.belbelio.streamline.analysis.gator;

public class CPUActivity
    implements Comparable<CPUActivity> {
    public int core;
    public long timestamp;
    public int cookie;
    public int pid;
    public int tid;
    public int state;

    CPUActivity(int core, long timestamp, int cookie, int pid, int tid, int state) {
        this.core = core;
        this.timestamp = timestamp;
        this.cookie = cookie;
        this.pid = pid;
        this.tid = tid;
        this.state = state;
    }

    @Override
    public int compareTo(CPUActivity other) {
        long diff = this.timestamp - other.timestamp;
        if (diff < 0) {
            return -1;
        }
        if (diff > 0) {
            return 1;
        }
        return 0;
    }
}
