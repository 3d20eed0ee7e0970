package com.belbelio.streamline.analysis.live;

import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterDisplay;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Bins the samples of ordinary counters, per core and key, into live bins of LIVE_RATE_IN_NS that
 * end at each counter's threshold. Counts (delta and incident counters) are split across bins by
 * time; readings are averaged or take their extremes.
 */
public class LiveCounter {

    private static final class Data {
        long acc;
        long numSamples;
        long threshold;
        long max = Long.MIN_VALUE;
        long min = Long.MAX_VALUE;
        long lastTime;
        long lastValue;
        CounterClass counterClass;
        boolean systemWide;
    }

    private final @NonNull TIntObjectHashMap<TIntObjectHashMap<Data>> m_counters = new TIntObjectHashMap<>();
    private long m_totalValues;
    private long m_droppedValues;

    public LiveCounter(int _numCores) {
        for (int core = 0; core < _numCores; core++) {
            m_counters.put(core, new TIntObjectHashMap<>());
        }
    }

    /**
     * Only the first call for a core and key sets its threshold, class and scope.
     */
    public void initialize(int _core, int _key, long _threshold, @NonNull CounterClass _counterClass, boolean _perCPU) {
        TIntObjectHashMap<Data> coreCounters = m_counters.get(_core);
        if (coreCounters.get(_key) == null) {
            Data data = new Data();
            data.threshold = _threshold;
            data.counterClass = _counterClass;
            data.systemWide = !_perCPU;
            coreCounters.put(_key, data);
        }
    }

    public boolean exists(int _key) {
        return m_counters.get(0) != null && m_counters.get(0).get(_key) != null;
    }

    /**
     * Scope is read from core 0, so every core must be initialized alike.
     */
    public boolean isSystemWideCounter(int _key) {
        return m_counters.get(0).get(_key).systemWide;
    }

    public void setThreshold(int _core, int _key, long _threshold) {
        m_counters.get(_core).get(_key).threshold = _threshold;
    }

    /**
     * Adds a sample. Returns -1 when the sample went into the current bin or was too old; else the
     * part that belongs after the bin, to add again once the caller has committed the bin.
     */
    public long addCounter(int _core, int _key, long _time, long _value) {
        Data data = m_counters.get(_core).get(_key);
        long startOfBin = data.threshold - LiveGator.LIVE_RATE_IN_NS;
        long totalTime = _time - data.lastTime;
        if (_time < startOfBin) {
            m_droppedValues++;
            m_totalValues++;
            if (_time > data.lastTime) {
                data.lastTime = _time;
                data.lastValue = _value;
            }
            return -1;
        }
        if (_time > data.threshold) {
            if (isSummation(data) && totalTime > 0) {
                // A count is split by time between this bin and the ones after it
                long inBin = data.threshold - data.lastTime;
                addCounter(_core, _key, data.threshold, inBin * _value / totalTime);
                return (_time - data.threshold) * _value / totalTime;
            }
            return _value;
        }
        m_totalValues++;
        if (isSummation(data) && data.lastTime < startOfBin && totalTime > 0) {
            // Only the part of the interval inside the bin counts here
            data.acc += (_time - startOfBin) * _value / totalTime;
        } else {
            data.acc += _value;
        }
        if (_time > data.lastTime) {
            data.lastTime = _time;
            data.lastValue = _value;
        }
        data.numSamples++;
        data.max = Math.max(data.max, _value);
        data.min = Math.min(data.min, _value);
        return -1;
    }

    /**
     * The bin's value for each display the counter's class allows (hertz is derived from the
     * accumulated value by the reader), then moves the counter to its next bin.
     */
    public @NonNull Map<CounterDisplay, Long> commit(int _core, int _key) {
        Data data = m_counters.get(_core).get(_key);
        Map<CounterDisplay, Long> result = new EnumMap<>(CounterDisplay.class);
        boolean noSamples = data.numSamples == 0;
        for (CounterDisplay display : CounterDisplay.allCompatibleWith(data.counterClass)) {
            long value;
            if (noSamples && !isSummation(data)) {
                // A reading with no sample in the bin keeps its last value
                value = data.lastValue;
            } else {
                switch (display) {
                case AVERAGE:
                    value = noSamples ? 0 : data.acc / data.numSamples;
                    break;
                case ACCUMULATE:
                    value = data.acc;
                    break;
                case MAXIMUM:
                    value = noSamples ? 0 : data.max;
                    break;
                case MINIMUM:
                    value = noSamples ? 0 : data.min;
                    break;
                default:
                    continue;
                }
            }
            result.put(display, value);
        }
        data.threshold += LiveGator.LIVE_RATE_IN_NS;
        data.numSamples = 0;
        data.acc = 0;
        data.max = Long.MIN_VALUE;
        data.min = Long.MAX_VALUE;
        return result;
    }

    /** How many samples were offered */
    public long getTotalValues() {
        return m_totalValues;
    }

    /** How many samples arrived too late for their bin and were dropped */
    public long getDroppedValues() {
        return m_droppedValues;
    }

    private static boolean isSummation(@NonNull Data _data) {
        return _data.counterClass == CounterClass.DELTA || _data.counterClass == CounterClass.INCIDENT;
    }
}
