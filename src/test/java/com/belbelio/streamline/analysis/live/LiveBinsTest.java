package com.belbelio.streamline.analysis.live;

import static org.junit.Assert.assertEquals;

import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterDisplay;

import gnu.trove.map.hash.TIntLongHashMap;

import org.junit.Test;

/**
 * The live bins of LIVE_RATE_IN_NS (100 ms) that counters and activities are summed into.
 */
public class LiveBinsTest
{
    private static final long BIN = LiveGator.LIVE_RATE_IN_NS;

    @Test
    public void countSpanningSeveralBinsIsSplitByTime()
    {
        LiveCounter counter = new LiveCounter(1);
        // The bin runs from BIN to 2 * BIN; the last sample was at 0.
        counter.initialize(0, 7, 2 * BIN, CounterClass.DELTA, true);
        // 300 events over 3 bins: one third falls in this bin, the rest is carried over.
        assertEquals(100, counter.addCounter(0, 7, 3 * BIN, 300));
        assertEquals(Long.valueOf(100), counter.commit(0, 7).get(CounterDisplay.ACCUMULATE));
    }

    @Test
    public void activityFilledInOneBinDoesNotLeakIntoTheNext()
    {
        LiveActivity activity = new LiveActivity();
        activity.initialize(1, 3);
        activity.setStartTime(0);
        // No switch in the first bin: all of it goes to activity 0.
        assertEquals(BIN, activity.commit(BIN).get(3).get(0).get(0));
        // Halfway through the second bin activity 1 starts.
        activity.add(0, BIN + BIN / 2, 3, 1);
        TIntLongHashMap second = activity.commit(2 * BIN).get(3).get(0);
        assertEquals(BIN / 2, second.get(0));
        assertEquals(BIN / 2, second.get(1));
    }
}
