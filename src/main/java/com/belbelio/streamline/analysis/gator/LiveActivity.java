/*
 * Turns per-core scheduler switch events into the user and system time spent in each bin. Events
 * are buffered by add, then commit sorts them, replays those before the threshold through
 * handleActivity and finally calls commitActivity for every core. handleActivity credits the time
 * since the previous switch on that core to the type that switch set. commitActivity then fits
 * each core's totals to a 100000000 ns bin and clears them. The per-core ActivityState is shared
 * by both steps and carries the last switch type from one bin into the next.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.application.StreamlinePlugin;

import gnu.trove.TLongObjectHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveActivity {
    
    public class UserAndSystem {
        UserAndSystem(long user, long system) {
            this.user = user;
            this.system = system;
        }
        public long user;
        public long system;
    }
    
    public class ActivityState {
        public long mPreviousTime;
        public int mPreviousType;
        public long mIdle;
        public long mSystem;
        public long mUser;
    }
    
    static final int IDLE = 0;
    static final int SYSTEM = 1;
    static final int USER = 2;

    /**
     * Keyed by core index 0..numCores-1, filled in the constructor; commit walks cores 0..size-1,
     * so the keys must stay contiguous.
     */
    private TLongObjectHashMap<ActivityState> mCounters;
    private List<CPUActivity> mActivity;
    
    LiveActivity(int numCores) {
        mCounters=new TLongObjectHashMap<ActivityState>();
        mActivity=new ArrayList<CPUActivity>();
        for(int i=0;i<numCores;i++) {
            mCounters.put(i, new ActivityState());
        }
    }
    
    /**
     * Only cookie and pid matter for classifying activity, so tid and state are stored as 0.
     */
    public void add(int core, long time, int cookie, int pid) {
    	CPUActivity activity = new CPUActivity(core, time, cookie, pid, 0, 0);
    	mActivity.add(activity);
    }

    public ArrayList<UserAndSystem> commit(long threshold) {        
        ArrayList<UserAndSystem> returnValue = new ArrayList<UserAndSystem>();
        Collections.sort(mActivity);
        // Events at or after the threshold stay buffered for a later commit; sorting first lets
        // the loop stop at the first such event.
        while ((mActivity.size() > 0) && (mActivity.get(0).timestamp < threshold)) {
            handleActivity(mActivity.get(0));
            mActivity.remove(0);
        }
        // The returned list is indexed by core, one entry per core.
        int cores = mCounters.size();
        for(int core=0;core<cores;core++) {
            UserAndSystem state = commitActivity(core, threshold);
            returnValue.add(state);
        }
        return returnValue;
    }
    
    private void handleActivity(CPUActivity activity) {
        ActivityState state = mCounters.get(activity.core);
        // The gap since the last switch belongs to the previous state, e.g. a USER switch at 10
        // followed by one at 40 adds 30 to mUser.
        long delta = activity.timestamp - state.mPreviousTime;
        switch(state.mPreviousType) {
            case IDLE:
                state.mIdle += delta;
                break;
            case SYSTEM:
                state.mSystem += delta;
                break;
            case USER:
                state.mUser += delta;
                break;
        }
        if (activity.pid == 0 && activity.cookie != 0) {
            StreamlinePlugin.warning("Invalid cookie/pid combination detected.");
        }
        state.mPreviousTime = activity.timestamp;
        // Both zero means idle, a zero cookie with a nonzero pid means system, and any nonzero
        // cookie means user.
        if (activity.cookie == 0 && activity.pid == 0) {
            state.mPreviousType = IDLE;
        } else if (activity.cookie == 0) {
            state.mPreviousType = SYSTEM;
        } else {
            state.mPreviousType = USER;
        }
    }
    
    private UserAndSystem commitActivity(int core, long threshold) {
        ActivityState state = mCounters.get(core);
        long total = state.mIdle + state.mUser + state.mSystem;
        // 100000000 is one bin in ns; the part of the bin not yet accounted for goes to the type
        // still current at the bin's end, since the core is still in that state.
        long missing = 100000000 - total;
        // Example: idle 60M, system 30M, user 30M (total 120M) become idle 50M, system 25M, and
        // user takes the remainder, 25M, so the sum is exactly 100M.
        if (missing < 0) {
            //
            // Scale back everything over 100%
            //
            state.mIdle = state.mIdle * 100000000 / total;
            state.mSystem = state.mSystem * 100000000 / total;
            state.mUser = 100000000 - state.mIdle - state.mSystem;
        } else if (missing != 0) {
            switch(state.mPreviousType) {
                case IDLE:
                    state.mIdle += missing;
                    break;
                case SYSTEM:
                    state.mSystem += missing;
                    break;
                case USER:
                    state.mUser += missing;
                    break;
            }
        }
        UserAndSystem us = new UserAndSystem(state.mUser, state.mSystem);
        // The next bin's first delta is measured from the bin boundary, not from the last switch.
        state.mPreviousTime = threshold;
        state.mIdle = 0;
        state.mSystem = 0;
        state.mUser = 0;
        return us;
    }
}
