/*
 * Stores the live values of one counter record: for each display option that is not hertz, one
 * growable list of longs per channel, where list position is the bin index. Values are appended in
 * arrival order, and each append also updates the per-core and aggregate Limits for that display.
 * Hertz displays are read from the ACCUMULATE lists. Zooming has no effect here: getRescale always
 * returns 1 and prepareRange does nothing.
 */
package com.belbelio.streamline.model.live;

import com.belbelio.streamline.analysis.model.ChannelDescriptorUtils;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.model.bindata.IBinDataProvider;
import com.belbelio.streamline.model.chart.ChartUtility;
import com.belbelio.streamline.report.shared.Limits;
import com.belbelio.utils.NullChecking;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class LiveBinDataProvider implements IBinDataProvider {
    @NonNull
    private final CounterRecord mCounterRecord;
    @NonNull
    private final HashMap<CounterDisplay, TIntObjectHashMap<TLongArrayList>> mValues = new HashMap<>();
    /**
     * Both arrays are indexed by CounterDisplay ordinal; only the analysisDisplayOptions entries
     * hold a Limits, and the rest stay null.
     */
    Limits[] mPerCoreLimit;
    Limits[] mAggregateLimit;
    /**
     * Channel i has deviceNumber i, so a channel's array index is also its core number.
     */
    private final @NonNull ProcessingElementReference @NonNull [] mChannelDescriptors;

    public LiveBinDataProvider(@NonNull CounterRecord cr, @NonNull ProcessingElementReferenceSet processingElementsReferenceSet) {
        mCounterRecord = cr;
        mChannelDescriptors = ChannelDescriptorUtils.makeChannelDescriptors(processingElementsReferenceSet, cr);
        final int cores = cr.getCores();
        if (cores > 1 && !cr.isPerCPU()) {
            StreamlinePlugin.warning("System wide counter detected with > 1 core");
        }

        // Either the record has no cores and exactly one channel, or there is one channel per
        // core; for example, 4 cores need 4 descriptors.
        assert cores <= 0 && mChannelDescriptors.length == 1 || cores == mChannelDescriptors.length : String.format("Invalid core/channel combination: %d vs %d (%s) - %s", cores, mChannelDescriptors.length, Arrays.toString(mChannelDescriptors), cr);

        List<CounterDisplay> displayList = ChartUtility.getDisplayOptions(cr.getCounterClass());
        for (CounterDisplay option : displayList) {
            // Hertz displays get no lists of their own; getValue serves them from ACCUMULATE.
            if (option.isHertz()) {
                continue;
            }
            TIntObjectHashMap<TLongArrayList> values = new TIntObjectHashMap<>();
            mValues.put(option, values);
            for (int i = 0; i < mChannelDescriptors.length; i++) {
                assert mChannelDescriptors[i].vmUID == 0;
                assert mChannelDescriptors[i].deviceNumber == i;

                values.put(i, new TLongArrayList());
            }

            mPerCoreLimit = new Limits[CounterDisplay.values().length];
            mAggregateLimit = new Limits[CounterDisplay.values().length];

            for (CounterDisplay display : CounterDisplay.analysisDisplayOptions()) {
                mPerCoreLimit[display.ordinal()] = new Limits();
                mAggregateLimit[display.ordinal()] = new Limits();
            }
        }
    }

    public void addValue(CounterDisplay display, int core, long value) {
        @Nullable TIntObjectHashMap<TLongArrayList> displayValues = mValues.get(display);
        if (displayValues == null) {
            return;
        }
        TLongArrayList coreValues = displayValues.get(core);
        if (coreValues == null) {
            return;
        }
        coreValues.add(value);

        // The new value's bin is the list's new last index, so bins line up only while every core
        // receives values in the same order.
        final int binIndex = coreValues.size() - 1;
        long sum = 0;
        if (display.isAccumulate()) {
            // size is the number of channels, and a channel that has not reached this bin yet
            // counts as 0. With 2 cores, core 0 appending 5 at bin 3 gives a sum of 5, and core 1
            // appending 7 at bin 3 then gives 12.
            final int size = displayValues.size();
            for (int c = 0; c < size; ++c) {
                sum += getValue(display, binIndex, c);
            }
        } else {
            sum = value;
        }

        mPerCoreLimit[display.ordinal()].updateLimits(value, binIndex);
        mAggregateLimit[display.ordinal()].updateLimits(sum, binIndex);
    }

    /**
     * Each display's list for the core grows by values.length entries, and the limits are updated
     * once per value.
     */
    public void addValues(int core, long[] values) {
        Set<CounterDisplay> set = mValues.keySet();
        for (CounterDisplay display : set) {
            for (long value : values) {
                addValue(display, core, value);
            }
        }
    }

    public int getBinCount() {
        // The smallest list length across displays and channels, so lists of 10 and 9 give 9; with
        // no stored displays the result is Integer.MAX_VALUE.
        int smallest = Integer.MAX_VALUE;
        for (TIntObjectHashMap<TLongArrayList> displayValues : mValues.values()) {
            for (int core = 0; core < mChannelDescriptors.length; core++) {
                int size = displayValues.get(core).size();
                if (size < smallest) {
                    smallest = size;
                }
            }
        }
        return smallest;
    }

    @Override
    public CounterRecord getCounterRecord() {
        return mCounterRecord;
    }

    @Override
    public long[] getLimits() {
        // Bin indices recorded by the per-core and aggregate Limits are merged into a hash set, so
        // duplicates collapse and the order of the returned array is not defined.
        TLongHashSet limitSet = new TLongHashSet();
        for (CounterDisplay display : CounterDisplay.analysisDisplayOptions()) {
            for (int core = 0; core < getCounterRecord().getCores(); core++) {
                limitSet.addAll(mPerCoreLimit[display.ordinal()].getIndices());
            }
            limitSet.addAll(mAggregateLimit[display.ordinal()].getIndices());
        }
        return NullChecking.neverNull(limitSet.toArray());
    }

    @Override
    public int getRescale(@NonNull ZoomLevel desiredZoomLevel) {
        return 1;
    }

    @Override
    public long getValue(@NonNull CounterDisplay display, int scale, long bin, int channelNumber, @Nullable TIntSet tids) {
        return getValue(display, bin, channelNumber);
    }

    /**
     * A missing display falls back to ACCUMULATE only for hertz displays; a missing display, a
     * missing core or a bin past the end of the list yields 0.
     */
    private long getValue(CounterDisplay display, long bin, int core) {
        TIntObjectHashMap<TLongArrayList> values = mValues.get(display);
        if (values == null) {
            if (display.isHertz()) {
                values = mValues.get(CounterDisplay.ACCUMULATE);
            }

            if (values == null) {
                return 0;
            }
        }
        TLongArrayList list = values.get(core);
        if (list != null && bin < list.size()) {
            return list.get((int) bin);
        }
        return 0;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public void prepareRange(@NonNull ZoomLevel zoomLevel, long start, long end) {

    }

    @Override
    public void run() {
        // nothing to run
    }

    @Override
    public @NonNull ProcessingElementReference @NonNull [] getChannelDescriptors() {
        return mChannelDescriptors;
    }

    @Override
    public int mapChannelNumber(@NonNull ProcessingElementReference peReference) {
        // Only vmUID 0 is accepted, and its deviceNumber is the channel index, matching the
        // constructor's layout.
        assert peReference.vmUID == 0;

        return peReference.deviceNumber;
    }

}
