package com.belbelio.streamline.analysis.live;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * How long each core was busy in each live bin, from the scheduler switches. The live stream does
 * not say which threads run in the kernel, so busy time counts as user time.
 */
public class LiveCPUActivity {

    /**
     * Busy time of one core in one bin, in nanoseconds.
     */
    public static final class UserAndSystem {
        public long user;
        public long system;
    }

    private final int m_numCores;
    private final @NonNull SchedEvents m_events = new SchedEvents();
    private final @Nullable IUniqueThread @NonNull [] m_running;
    private final long @NonNull [] m_lastTime;
    private final long @NonNull [] m_busy;

    public LiveCPUActivity(int _numCores) {
        m_numCores = _numCores;
        m_running = new IUniqueThread[_numCores];
        m_lastTime = new long[_numCores];
        m_busy = new long[_numCores];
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
     * Each core's busy time in the bin ending at _threshold.
     */
    public @NonNull List<@NonNull UserAndSystem> commit(long _threshold) {
        for (SchedEvents.Event event : m_events.takeBefore(_threshold)) {
            account(event.core, event.timestamp);
            m_running[event.core] = event.thread;
        }
        List<@NonNull UserAndSystem> result = new ArrayList<>(m_numCores);
        for (int core = 0; core < m_numCores; core++) {
            account(core, _threshold);
            UserAndSystem value = new UserAndSystem();
            value.user = m_busy[core];
            result.add(value);
            m_busy[core] = 0;
        }
        return result;
    }

    private void account(int _core, long _timestamp) {
        if (_timestamp > m_lastTime[_core]) {
            if (!SchedEvents.isIdle(m_running[_core], null)) {
                m_busy[_core] += _timestamp - m_lastTime[_core];
            }
            m_lastTime[_core] = _timestamp;
        }
    }
}
