package com.belbelio.streamline.analysis.live;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;

import gnu.trove.list.array.TIntArrayList;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * How much of each live bin each thread ran on each core, from the scheduler switches, in units
 * of LiveGator.ACTIVITY_SCALE for a whole bin. The idle thread is left out.
 */
public class LiveHeatMap {
    private final int m_numCores;
    private final @Nullable IUniqueThread m_idle;
    private final @NonNull SchedEvents m_events = new SchedEvents();
    private final @Nullable IUniqueThread @NonNull [] m_running;
    private final long @NonNull [] m_lastTime;
    private final @NonNull Map<IUniqueThread, long[]> m_time = new HashMap<>();

    public LiveHeatMap(int _numCores, @Nullable IUniqueThread _idle) {
        m_numCores = _numCores;
        m_idle = _idle;
        m_running = new IUniqueThread[_numCores];
        m_lastTime = new long[_numCores];
    }

    public void setStartTime(long _timestamp) {
        for (int core = 0; core < m_numCores; core++) {
            m_lastTime[core] = _timestamp;
        }
    }

    /**
     * _thread starts running on _core at _timestamp.
     */
    public void add(int _core, long _timestamp, @NonNull IUniqueThread _thread) {
        if (_core >= 0 && _core < m_numCores) {
            m_events.add(_core, _timestamp, _thread, 0);
        }
    }

    /**
     * Each thread that ran in the bin ending at _threshold, with its share of the bin per core.
     */
    public @NonNull Map<IUniqueThread, TIntArrayList> commit(long _threshold) {
        for (SchedEvents.Event event : m_events.takeBefore(_threshold)) {
            account(event.core, event.timestamp);
            m_running[event.core] = event.thread;
        }
        for (int core = 0; core < m_numCores; core++) {
            account(core, _threshold);
        }
        Map<IUniqueThread, TIntArrayList> result = new HashMap<>();
        for (Map.Entry<IUniqueThread, long[]> entry : m_time.entrySet()) {
            TIntArrayList perCore = new TIntArrayList(m_numCores);
            for (int core = 0; core < m_numCores; core++) {
                perCore.add((int) (entry.getValue()[core] * LiveGator.ACTIVITY_SCALE / LiveGator.LIVE_RATE_IN_NS));
            }
            result.put(entry.getKey(), perCore);
        }
        m_time.clear();
        return result;
    }

    private void account(int _core, long _timestamp) {
        if (_timestamp > m_lastTime[_core]) {
            IUniqueThread running = m_running[_core];
            if (running != null && !SchedEvents.isIdle(running, m_idle)) {
                m_time.computeIfAbsent(running, k -> new long[m_numCores])[_core] += _timestamp - m_lastTime[_core];
            }
            m_lastTime[_core] = _timestamp;
        }
    }
}
