/*
 * Collects timestamped activity switches per core and counter key, and on each commit turns them
 * into how much of the interval each core spent in each activity type. add only queues switches.
 * initialize creates per-core state for a counter key, and setStartTime resets every such state to
 * type 0 at a given time. commit sorts the queue and replays switches earlier than the threshold
 * through handleActivity, which accumulates elapsed time per type. It then normalizes each core's
 * totals to LiveGator.LIVE_RATE_IN_NS through commitActivity and zeroes them for the next
 * interval.
 */
package com.belbelio.streamline.analysis.live;

import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveActivity {
  private static class ActivitySwitch implements Comparable<ActivitySwitch> {
    int mCore;
    long mTimestamp;
    int mCounterKey;
    int mActivity;

    ActivitySwitch(int core, long timestamp, int counterKey, int activity) {
      mCore = core;
      mTimestamp = timestamp;
      mCounterKey = counterKey;
      mActivity = activity;
    }

    @Override
    public int compareTo(ActivitySwitch other) {
      // Only timestamps are compared, and Collections.sort is stable, so switches with equal
      // timestamps keep the order in which add queued them.
      long delta = mTimestamp - other.mTimestamp;
      if (delta < 0) {
        return -1;
      } else if (delta > 0) {
        return 1;
      }
      return 0;
    }

  }

  private static class ActivityState {
    TIntLongHashMap mActivity = new TIntLongHashMap();
    int mPreviousType;
    long mPreviousTime;

    ActivityState() {

    }
  }

  /**
   * Returns a copy of the normalized totals and leaves the state zeroed. When under budget, the
   * gap is credited to mPreviousType, the activity still running at the threshold. For example,
   * with totals {1: 0.3R, 2: 0.5R} and R the rate, type mPreviousType gains 0.2R.
   */
  private static TIntLongHashMap commitActivity(ActivityState state, long threshold) {
    // Turn the accumulated values into normalized values summing to 100,000,000.
    long total = 0;
    int[] activityKeys = state.mActivity.keys();

    for (int activityKey : activityKeys) {
      total += state.mActivity.get(activityKey);
    }

    // Ensure the total is no more than 100%:
    // 1. If we are over 100%, scale down all data by (100/(total percent)), giving the last key
    // the remainder so the total is exactly 100%.
    // 2. If we are under 100%, add the missing amount to the current activity type.
    long missing = LiveGator.LIVE_RATE_IN_NS - total;

    if (missing < 0) {
      int new_total = 0;
      // Each key except the last is scaled by R/total with integer truncation. The last key in the
      // keys() array order takes the remainder, so the result sums to exactly R.
      for (int index = 0; index < activityKeys.length - 1; index++) {
        int key = activityKeys[index];
        long truncatedValue =
            state.mActivity.get(key) * LiveGator.LIVE_RATE_IN_NS / total;
        state.mActivity.put(key, truncatedValue);
        new_total += truncatedValue;
      }

      long remaining = LiveGator.LIVE_RATE_IN_NS - new_total;
      int lastKey = activityKeys[activityKeys.length - 1];
      state.mActivity.put(lastKey, remaining);

    } else if (missing > 0) {
      state.mActivity.adjustOrPutValue(state.mPreviousType, missing, missing);
    }

    // Copy the result before clearing.
    TIntLongHashMap returnValue = new TIntLongHashMap(state.mActivity);

    // And clear
    state.mPreviousTime = threshold;
    // Keys are kept at zero rather than removed, so they still appear in the next result.
    // mPreviousTime was moved to the threshold so the next interval is measured from there.
    for (int key : state.mActivity.keys()) {
      state.mActivity.put(key, 0);
    }

    return returnValue;
  }

  /**
   * Maps a counter key to a list indexed by core number.
   */
  private TIntObjectHashMap<ArrayList<ActivityState>> mState =
      new TIntObjectHashMap<ArrayList<ActivityState>>();
  private List<ActivitySwitch> mActivitySwitches = new ArrayList<ActivitySwitch>();

  public LiveActivity() {

  }

  /**
   * Only queues the switch; nothing is applied until commit reaches its timestamp.
   */
  public void add(int core, long time, int counterkey, int activity) {
    ActivitySwitch as = new ActivitySwitch(core, time, counterkey, activity);
    mActivitySwitches.add(as);
  }

  public TIntObjectHashMap<ArrayList<TIntLongHashMap>> commit(long threshold) {
    // We sort all activity switches and integrate the time up to the threshold.

    Collections.sort(mActivitySwitches);

    // Catch up with the threshold.
    while (!mActivitySwitches.isEmpty() && mActivitySwitches.get(0).mTimestamp < threshold) {
      // Only switches strictly before the threshold are consumed. Later ones stay queued for a
      // later commit.
      handleActivity(mActivitySwitches.get(0));
      mActivitySwitches.remove(0);
    }

    TIntObjectHashMap<ArrayList<TIntLongHashMap>> returnValue = new TIntObjectHashMap();
    TIntObjectIterator<ArrayList<ActivityState>> itr = mState.iterator();
    while (itr.hasNext()) {
      itr.advance();

      int key = itr.key();
      ArrayList<TIntLongHashMap> resultPerKey = new ArrayList<TIntLongHashMap>();
      returnValue.put(key, resultPerKey);

      ArrayList<ActivityState> statePerKey = itr.value();
      int cores = statePerKey.size();
      for (int core = 0; core < cores; core++) {
        ActivityState state = statePerKey.get(core);
        // The result list is indexed by core, matching the order in statePerKey.
        TIntLongHashMap result = commitActivity(state, threshold);
        resultPerKey.add(result);
      }
    }

    return returnValue;
  }

  public void initialize(int numCores, int counterKey) {
    ArrayList<ActivityState> perCore = new ArrayList<ActivityState>();
    mState.put(counterKey, perCore);

    for (int core = 0; core < numCores; core++) {
      ActivityState as = new ActivityState();
      perCore.add(as);
    }
  }

  public void setStartTime(long time) {
    TIntObjectIterator<ArrayList<ActivityState>> itr = mState.iterator();
    while (itr.hasNext()) {
      itr.advance();

      ArrayList<ActivityState> state = itr.value();
      int cores = state.size();
      // Replaces the states, discarding accumulated time, but keeps the per-key core count.
      state.clear();
      for (int i = 0; i < cores; i++) {
        ActivityState initState = new ActivityState();
        state.add(i, initState);
        initState.mPreviousType = 0;
        initState.mPreviousTime = time;
      }
    }
  }

  private void handleActivity(ActivitySwitch activity) {
    ArrayList<ActivityState> states = mState.get(activity.mCounterKey);
    if (states == null) {
      return; // If we receive data for counters for which initialize has not been called,
              // ignore.
    }
    // mCore must be below the numCores given to initialize, otherwise get throws
    // IndexOutOfBoundsException.
    ActivityState state = states.get(activity.mCore);

    // Process the current switch.
    long delta = activity.mTimestamp - state.mPreviousTime;
    // The time since the last switch is charged to the activity that was running, then the new one
    // becomes current. For example, type 0 from 100 and a switch at 150 to type 3 gives type 0
    // +50, and type 3 is current from 150.
    state.mActivity.adjustOrPutValue(state.mPreviousType, delta, delta);
    state.mPreviousTime = activity.mTimestamp;
    state.mPreviousType = activity.mActivity;
  }
}
