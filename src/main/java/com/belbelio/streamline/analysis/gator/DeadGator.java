/*
 * Implements LiveGatorInterface with all four methods empty, so start and end times, counters and
 * scheduler switches are accepted and discarded when gator fails.
 */
package com.belbelio.streamline.analysis.gator;

/**
 * gator live interface replacement - For cases when gator errors
*/
public class DeadGator
    implements LiveGatorInterface {

    @Override
    public void setStartTime(long time) {
    }

    @Override
    public void addCounter(long time, int core, int key, long value) {
    }

    @Override
    public void schedSwitch(int core, long time, int cookie, int pid, int tid, int state) {
    }

    @Override
    public void setEndTime(long time) {
    }
}
