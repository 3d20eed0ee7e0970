package com.belbelio.streamline.analysis.live;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.CommonPlugin;

import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The derived CPU wait counters of the live view: for each bin, how long at least one thread was
 * waiting to run (contention) or waiting for I/O. A thread switched out in state 1 waits to run,
 * in state 2 waits for I/O, until it is switched in again or exits.
 */
public class LiveCPUWaitCounters {
    private static final @NonNull String CONTENTION_COUNTER = "Linux_cpu_wait_contention"; //$NON-NLS-1$
    private static final @NonNull String IO_COUNTER = "Linux_cpu_wait_io"; //$NON-NLS-1$
    private static final int STATE_CONTENTION = 1;
    private static final int STATE_IO = 2;

    /**
     * The threads waiting for one counter, and the waiting time counted in the current bin.
     */
    private static final class Waiting {
        final @NonNull Set<IUniqueThread> threads = new HashSet<>();
        long timeWaiting;
        long since;
    }

    private final int m_numCores;
    private final @Nullable IUniqueThread m_idle;
    private final @NonNull SchedEvents m_events = new SchedEvents();
    private final @Nullable IUniqueThread @NonNull [] m_running;
    private final @NonNull TIntObjectHashMap<Waiting> m_counters = new TIntObjectHashMap<>();
    private int m_contentionKey;
    private int m_ioKey;

    public LiveCPUWaitCounters(int _numCores, @Nullable IUniqueThread _idle) {
        m_numCores = _numCores;
        m_idle = _idle;
        m_running = new IUniqueThread[_numCores];
    }

    /**
     * Takes the counter under its key; counters other than the two wait counters are not derived
     * here.
     */
    public void initialize(@NonNull String _counter, int _key) {
        if (CONTENTION_COUNTER.equals(_counter)) {
            m_contentionKey = _key;
        } else if (IO_COUNTER.equals(_counter)) {
            m_ioKey = _key;
        } else {
            CommonPlugin.warning("Derived counter name mismatch: " + _counter); //$NON-NLS-1$
            return;
        }
        if (m_counters.get(_key) == null) {
            m_counters.put(_key, new Waiting());
        }
    }

    /**
     * _thread starts running on _core at _timestamp; _state is the state the thread running
     * before it was left in.
     */
    public void add(int _core, long _timestamp, @NonNull IUniqueThread _thread, int _state) {
        if (_core >= 0 && _core < m_numCores) {
            m_events.add(_core, _timestamp, _thread, _state);
        }
    }

    /**
     * _thread exited at _timestamp and waits no longer.
     */
    public void free(long _timestamp, @NonNull IUniqueThread _thread) {
        m_events.add(SchedEvents.NO_CORE, _timestamp, _thread, 0);
    }

    /**
     * The waiting time of each wait counter in the bin ending at _threshold.
     */
    public @NonNull TIntLongHashMap commit(long _threshold) {
        for (SchedEvents.Event event : m_events.takeBefore(_threshold)) {
            if (event.core == SchedEvents.NO_CORE) {
                stopWaiting(event.thread, event.timestamp);
            } else {
                switchIn(event);
            }
        }
        TIntLongHashMap result = new TIntLongHashMap();
        commit(m_contentionKey, _threshold, result);
        commit(m_ioKey, _threshold, result);
        return result;
    }

    private void switchIn(SchedEvents.@NonNull Event _event) {
        int key = 0;
        if (m_contentionKey > 0 && _event.state == STATE_CONTENTION) {
            key = m_contentionKey;
        } else if (m_ioKey > 0 && _event.state == STATE_IO) {
            key = m_ioKey;
        }
        IUniqueThread previous = m_running[_event.core];
        if (key != 0 && previous != null && !SchedEvents.isIdle(previous, m_idle)) {
            Waiting waiting = m_counters.get(key);
            // Overlapping waits count once: the clock starts when the first thread waits
            if (waiting.threads.isEmpty()) {
                waiting.since = _event.timestamp;
            }
            waiting.threads.add(previous);
        }
        m_running[_event.core] = _event.thread;
        stopWaiting(_event.thread, _event.timestamp);
    }

    private void stopWaiting(@NonNull IUniqueThread _thread, long _timestamp) {
        for (int key : m_counters.keys()) {
            Waiting waiting = m_counters.get(key);
            if (waiting.threads.remove(_thread) && waiting.threads.isEmpty()) {
                waiting.timeWaiting += _timestamp - waiting.since;
            }
        }
    }

    private void commit(int _key, long _threshold, @NonNull TIntLongMap _result) {
        if (_key == 0) {
            return;
        }
        Waiting waiting = m_counters.get(_key);
        if (!waiting.threads.isEmpty()) {
            // A wait still open continues into the next bin
            waiting.timeWaiting += _threshold - waiting.since;
            waiting.since = _threshold;
        }
        _result.put(_key, Math.min(waiting.timeWaiting, LiveGator.LIVE_RATE_IN_NS));
        waiting.timeWaiting = 0;
    }
}
