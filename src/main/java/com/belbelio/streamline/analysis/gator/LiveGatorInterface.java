/*
 * Callbacks through which live capture data arrives: counter samples, scheduler switches, and the
 * start and end times that frame the binning.
 */
package com.belbelio.streamline.analysis.gator;

public interface LiveGatorInterface {
    void addCounter(long time, int core, int key, long data);    
    void schedSwitch(int core, long time, int cookie, int pid, int tid, int state);
    void setStartTime(long time);
    void setEndTime(long time);
}
