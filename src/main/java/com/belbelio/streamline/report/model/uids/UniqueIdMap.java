/*
 * Indexes a capture's processes and threads by uid, so callers can look up either kind, expand a
 * process into its threads, and find idle or kernel entries. The constructor fills four structures
 * once: a process map, a thread map, a per-process thread list and a uid-sorted list of all
 * threads. No method changes them afterwards. Lookups that take any uid try the thread map first
 * and then the process map.
 */
package com.belbelio.streamline.report.model.uids;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The processes and threads of a capture, as read from its applications table. Processes and
 * threads share one uid space.
 */
public class UniqueIdMap implements IUniqueIds
{
    /**
     * Also holds processes that appear only as the owner of some thread, added by the constructor.
     */
    private final TIntObjectHashMap<UniqueProcess> m_processes = new TIntObjectHashMap<>();
    private final TIntObjectHashMap<UniqueThread> m_threads = new TIntObjectHashMap<>();
    /**
     * Keyed by process uid. A process with no threads maps to an empty list, so getThreadUidsOf
     * and toThreadUids still treat it as known.
     */
    private final TIntObjectHashMap<List<@NonNull UniqueThread>> m_threadsByProcess = new TIntObjectHashMap<>();
    /**
     * Sorted by uid at the end of the constructor; this order drives getThreads, getIdleThreads
     * and getAnyThread.
     */
    private final List<@NonNull UniqueThread> m_threadList = new ArrayList<>();

    public UniqueIdMap(@NonNull Collection<@NonNull UniqueProcess> _processes,
            @NonNull Collection<@NonNull UniqueThread> _threads)
    {
        // Processes go in first so their thread lists exist before threads are attached to them.
        for (UniqueProcess process : _processes)
        {
            m_processes.put(process.uid, process);
            m_threadsByProcess.put(process.uid, new ArrayList<>());
        }
        for (UniqueThread thread : _threads)
        {
            m_threads.put(thread.uid, thread);
            m_threadList.add(thread);
            List<@NonNull UniqueThread> list = m_threadsByProcess.get(thread.process.uid);
            // A thread whose process was not in _processes registers that process here. Example: a
            // process with uid 7 reached only through thread uid 12 ends with findProcess(7)
            // present and toThreadUids(7) yielding 12.
            if (list == null)
            {
                m_processes.put(thread.process.uid, thread.process);
                list = new ArrayList<>();
                m_threadsByProcess.put(thread.process.uid, list);
            }
            list.add(thread);
        }
        // A null comparator means natural order, which is UniqueThread.compareTo by uid.
        m_threadList.sort(null);
    }

    @Override
    public @NonNull Optional<UniqueThread> findThread(int _utid)
    {
        return Optional.ofNullable(m_threads.get(_utid));
    }

    @Override
    public @NonNull Optional<UniqueProcess> findProcess(int _upid)
    {
        return Optional.ofNullable(m_processes.get(_upid));
    }

    @Override
    public @NonNull Optional<AbstractPerVmId.PerVmNonUniquePidOrTid> getId(int _uid)
    {
        // Rebuilds the per-VM id as the pid-or-tid kind. Because AbstractPerVmId.equals compares
        // classes, the result never equals a PerVmNonUniqueTid or PerVmNonUniquePid with the same
        // numbers.
        return findNonUid(_uid).map(n -> new AbstractPerVmId.PerVmNonUniquePidOrTid(n.getId().vmUID, n.getId().id));
    }

    @Override
    public @NonNull Optional<NonUniqueId<?>> findNonUid(int _uid)
    {
        // The thread map is checked first, so a uid present in both maps resolves to the thread.
        UniqueThread thread = m_threads.get(_uid);
        if (thread != null)
        {
            return Optional.of(thread.nonUid);
        }
        UniqueProcess process = m_processes.get(_uid);
        if (process != null)
        {
            return Optional.of(process.nonUid);
        }
        return Optional.empty();
    }

    @Override
    public @NonNull Stream<@NonNull UniqueThread> getThreads()
    {
        return m_threadList.stream();
    }

    @Override
    public @NonNull Stream<@NonNull UniqueThread> getThreadsOf(@NonNull UniqueProcess _process)
    {
        List<@NonNull UniqueThread> list = m_threadsByProcess.get(_process.uid);
        // Matches by uid only. An unknown process gives an empty stream rather than an error.
        return list == null ? Stream.empty() : list.stream();
    }

    @Override
    public @NonNull Optional<IntStream> getThreadUidsOf(int _upid)
    {
        List<@NonNull UniqueThread> list = m_threadsByProcess.get(_upid);
        // The Optional separates an unknown process (empty) from a known process without threads
        // (present, empty stream).
        return list == null ? Optional.empty() : Optional.of(list.stream().mapToInt(t -> t.uid));
    }

    @Override
    public @NonNull Stream<@NonNull UniqueThread> getIdleThreads()
    {
        // Yields threads in uid order. A thread is idle when its process has pid 0.
        return m_threadList.stream().filter(UniqueThread::isIdle);
    }

    @Override
    public @NonNull Optional<UniqueProcess> getKernelProcess(long _vmUID)
    {
        // Copies the values into a fresh array on each call. Sorting by process uid makes the
        // lowest-uid negative-pid process of that VM win when there are several.
        return Stream.of(m_processes.values(new UniqueProcess[m_processes.size()]))
                .filter(p -> p.isKernel() && p.getVmUID() == _vmUID).sorted().findFirst();
    }

    @Override
    public @NonNull Stream<@NonNull AbstractUniqueIdentifier<?>> getAllUniqueIdentifiers()
    {
        // Processes come first, in the hash map's iteration order, then threads in uid order.
        return Stream.concat(Stream.of(m_processes.values(new UniqueProcess[m_processes.size()])),
                m_threadList.stream());
    }

    @Override
    public boolean isIdleUID(int _uid)
    {
        // A thread takes its idle flag from its process; the uid is tried as a process only when
        // no thread has it.
        UniqueThread thread = m_threads.get(_uid);
        if (thread != null)
        {
            return thread.isIdle();
        }
        UniqueProcess process = m_processes.get(_uid);
        return process != null && process.isIdle();
    }

    @Override
    public boolean isKernelUID(int _uid)
    {
        // Same lookup order as isIdleUID; a thread is kernel when its process pid is negative.
        UniqueThread thread = m_threads.get(_uid);
        if (thread != null)
        {
            return thread.isKernel();
        }
        UniqueProcess process = m_processes.get(_uid);
        return process != null && process.isKernel();
    }

    @Override
    public @Nullable UniqueThread getAnyThread()
    {
        // The list is sorted, so this is the thread with the lowest uid.
        return m_threadList.isEmpty() ? null : m_threadList.get(0);
    }

    @Override
    public int getAnyThreadUtid()
    {
        UniqueThread thread = getAnyThread();
        // -1 stands for a capture with no threads.
        return thread == null ? -1 : thread.uid;
    }

    @Override
    public @NonNull IntStream toThreadUids(int _uid)
    {
        // A thread uid expands to itself. Otherwise the uid is treated as a process, and an
        // unknown uid yields an empty stream.
        if (m_threads.containsKey(_uid))
        {
            return IntStream.of(_uid);
        }
        List<@NonNull UniqueThread> list = m_threadsByProcess.get(_uid);
        return list == null ? IntStream.empty() : list.stream().mapToInt(t -> t.uid);
    }
}
