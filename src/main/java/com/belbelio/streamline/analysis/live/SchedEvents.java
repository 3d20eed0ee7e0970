package com.belbelio.streamline.analysis.live;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Scheduler events held until the live bin they fall in is committed. Events may arrive out of
 * order; they are taken in time order.
 */
final class SchedEvents {

    /**
     * A thread switched in on a core, or, with no core, a thread that exited.
     */
    static final class Event {
        final int core;
        final long timestamp;
        final @NonNull IUniqueThread thread;
        final int state;

        Event(int _core, long _timestamp, @NonNull IUniqueThread _thread, int _state) {
            core = _core;
            timestamp = _timestamp;
            thread = _thread;
            state = _state;
        }
    }

    /** The core of an exit event */
    static final int NO_CORE = -1;

    private final @NonNull List<@NonNull Event> m_events = new ArrayList<>();

    void add(int _core, long _timestamp, @NonNull IUniqueThread _thread, int _state) {
        m_events.add(new Event(_core, _timestamp, _thread, _state));
    }

    /**
     * Removes and returns the events before _threshold, earliest first.
     */
    @NonNull
    List<@NonNull Event> takeBefore(long _threshold) {
        m_events.sort(Comparator.comparingLong(e -> e.timestamp));
        int count = 0;
        while (count < m_events.size() && m_events.get(count).timestamp < _threshold) {
            count++;
        }
        List<@NonNull Event> result = new ArrayList<>(m_events.subList(0, count));
        m_events.subList(0, count).clear();
        return result;
    }

    /**
     * Whether the thread stands for an idle core: none known, the given idle thread, or thread id
     * 0.
     */
    static boolean isIdle(@Nullable IUniqueThread _thread, @Nullable IUniqueThread _idle) {
        return _thread == null || _thread.equals(_idle) || _thread.getOriginalID() == 0;
    }
}
