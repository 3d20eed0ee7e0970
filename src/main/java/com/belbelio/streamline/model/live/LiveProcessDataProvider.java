/*
 * Registers the threads of a live capture as they are reported and records each one's CPU activity
 * and memory, bin by bin. Every event call goes through stateOf. The first time stateOf sees a
 * thread, it gives it a sequential uid and marks the first thread with original ID 0 as idle. The
 * setters write a thread's current values, and nextBin appends those values to its per-bin lists.
 * getProcessData lists the non-idle threads by name, and getSpecificProcessData filters that list
 * with a parsed specifier.
 */
package com.belbelio.streamline.model.live;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.model.timeline.ProcessData;
import com.belbelio.streamline.model.timeline.ProcessIdentifierRegex;
import com.belbelio.streamline.protocol.capture.apc.pass_two.IUniqueThreadTracker;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The threads of a running capture. Each thread gets a unique id when first seen (forked,
 * updated or scheduled); a thread whose original id is 0 is the idle thread. The CPU
 * activity and memory of each thread are kept per bin.
 */
public class LiveProcessDataProvider implements ILiveProcessDataProvider
{
    /**
     * What is known of one thread.
     */
    private static final class ThreadState
    {
        final int m_uid;
        final @NonNull IUniqueThread m_thread;
        /**
         * Gets one entry per nextBin call made after this thread was first seen, so a thread
         * registered after k bins has k fewer entries than threads seen from the start.
         */
        final TIntArrayList m_activity = new TIntArrayList();
        final TLongArrayList m_memory = new TLongArrayList();
        int m_currentActivity;
        /**
         * Stays -1 until setMemoryUsedValue is called, so bins recorded before any memory sample
         * hold -1; clearCPUActivity leaves it alone, so the last value repeats in later bins.
         */
        long m_currentMemory = -1;
        boolean m_exited;

        ThreadState(final int _uid, final @NonNull IUniqueThread _thread)
        {
            m_uid = _uid;
            m_thread = _thread;
        }
    }

    /**
     * Insertion-ordered, so iteration follows the order in which threads were first seen.
     */
    private final Map<IUniqueThread, ThreadState> m_threads = new LinkedHashMap<>();
    /**
     * An anonymous class that overrides nothing, so it relies only on the interface's default
     * methods; the same instance is returned on every call.
     */
    private final @NonNull IUniqueThreadTracker m_tracker = new IUniqueThreadTracker()
    {
    };
    /**
     * Uids start at 1, grow by one for each new thread and are never reused.
     */
    private int m_nextUid = 1;
    private @Nullable IUniqueThread m_idleThread;
    private boolean m_memoryDataAvailable;

    private synchronized @NonNull ThreadState stateOf(final @NonNull IUniqueThread _thread)
    {
        ThreadState state = m_threads.get(_thread);
        if (state == null)
        {
            state = new ThreadState(m_nextUid++, _thread);
            m_threads.put(_thread, state);
            // Only the first candidate is kept; a later thread with original ID 0 gets its own uid
            // and is listed like any other thread.
            if (_thread.getOriginalID() == 0 && m_idleThread == null)
            {
                m_idleThread = _thread;
            }
        }
        return state;
    }

    @Override
    public @NonNull IUniqueThreadTracker getUniqueThreadTracker()
    {
        return m_tracker;
    }

    @Override
    public synchronized @Nullable IUniqueThread getIdleThread()
    {
        return m_idleThread;
    }

    @Override
    public synchronized int getProcessUIDFor(final @NonNull IUniqueThread _thread)
    {
        // Looks the thread up without registering it, so an unseen thread yields -1 and gets no
        // uid.
        final ThreadState state = m_threads.get(_thread);
        return state == null ? -1 : state.m_uid;
    }

    @Override
    public void threadFork(final @NonNull IUniqueThread _thread)
    {
        stateOf(_thread);
    }

    @Override
    public void threadUpdate(final @NonNull IUniqueThread _thread)
    {
        stateOf(_thread);
    }

    @Override
    public synchronized void threadExit(final @NonNull IUniqueThread _thread)
    {
        stateOf(_thread).m_exited = true;
    }

    @Override
    public void schedSwitch(final long _timestamp, final @NonNull IUniqueThread _thread)
    {
        // The timestamp is not used; the call only makes sure the thread is registered.
        stateOf(_thread);
    }

    @Override
    public synchronized void clearCPUActivity()
    {
        for (final ThreadState state : m_threads.values())
        {
            // Only activity is reset, so a thread not set again before nextBin records 0 for that
            // bin.
            state.m_currentActivity = 0;
        }
    }

    @Override
    public void setCPUActivityValue(final @NonNull IUniqueThread _thread, final int _value)
    {
        stateOf(_thread).m_currentActivity = _value;
    }

    @Override
    public void setMemoryUsedValue(final @NonNull IUniqueThread _process, final long _value)
    {
        stateOf(_process).m_currentMemory = _value;
    }

    @Override
    public synchronized void setProcessMemoryDataAvailable()
    {
        m_memoryDataAvailable = true;
    }

    public synchronized boolean isProcessMemoryDataAvailable()
    {
        return m_memoryDataAvailable;
    }

    @Override
    public synchronized void nextBin()
    {
        for (final ThreadState state : m_threads.values())
        {
            // Every registered thread gets an entry on each call, the idle thread and exited
            // threads included.
            state.m_activity.add(state.m_currentActivity);
            state.m_memory.add(state.m_currentMemory);
        }
    }

    /**
     * Nothing is cached from the charts: the process list is made on each request.
     */
    @Override
    public void notifyChartsChanged()
    {
    }

    @Override
    public synchronized boolean hasProcesses()
    {
        for (final ThreadState state : m_threads.values())
        {
            // Compares by reference with the stored idle thread; if no idle thread has been seen,
            // any registered thread makes this true.
            if (state.m_thread != m_idleThread)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public @NonNull ThreadMode getThreadMode()
    {
        return ThreadMode.PROCESS_ONLY;
    }

    /**
     * The threads seen so far (but the idle one), by name.
     */
    @Override
    public synchronized @NonNull List<@NonNull ProcessData> getProcessData(final @NonNull ThreadMode _mode)
    {
        final List<@NonNull ProcessData> result = new ArrayList<>();
        for (final ThreadState state : m_threads.values())
        {
            if (state.m_thread != m_idleThread)
            {
                result.add(new ProcessData(state.m_uid, state.m_thread.getOriginalID(), state.m_thread.getNameOrUnknown()));
            }
        }
        // List.sort is stable, so equal names keep their first-seen order; the _mode argument is
        // not used.
        result.sort(Comparator.comparing(ProcessData::getProcessName));
        return result;
    }

    @Override
    public @NonNull List<@NonNull ProcessData> getSpecificProcessData(final @NonNull String _specifier,
            final @NonNull ThreadMode _mode) throws PatternSyntaxException
    {
        // parse can throw PatternSyntaxException; each entry is matched on its name-and-pid text,
        // and the name order from getProcessData is kept.
        final ProcessIdentifierRegex regex = ProcessIdentifierRegex.parse(_specifier);
        final List<@NonNull ProcessData> result = new ArrayList<>();
        for (final ProcessData process : getProcessData(_mode))
        {
            if (regex.match(process.getNameAndPid()))
            {
                result.add(process);
            }
        }
        return result;
    }
}
