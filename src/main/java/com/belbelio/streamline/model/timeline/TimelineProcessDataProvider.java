/*
 * Lists an analysis's processes, optionally each followed by its threads, and filters that list by
 * a name/id specifier. getProcessData builds the sorted process list from the unique-id map's
 * threads and caches it until notifyChartsChanged clears it, so only processes that own at least
 * one thread appear. Both methods are synchronized, so a rebuild and a reset cannot interleave.
 * getSpecificProcessData tests each entry of getProcessData against the parsed specifier.
 */
package com.belbelio.streamline.model.timeline;

import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.capture.IProcessDataProvider;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.streamline.report.model.uids.UniqueProcess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The processes of an analysed capture, sorted by name, then process id, each followed by its
 * threads when they are asked for. The list is made on first use and again after the charts change.
 */
public class TimelineProcessDataProvider implements IProcessDataProvider
{
    private final @NonNull Analysis m_analysis;
    /**
     * Cached sorted process list; null means the next getProcessData call rebuilds it.
     */
    private @Nullable List<@NonNull ProcessData> m_processes;

    public TimelineProcessDataProvider(final @NonNull Analysis _analysis)
    {
        m_analysis = _analysis;
    }

    public synchronized void notifyChartsChanged()
    {
        m_processes = null;
    }

    @Override
    public @NonNull ThreadMode getThreadMode()
    {
        return ThreadMode.PROCESS_AND_THREADS;
    }

    @Override
    public synchronized @NonNull List<@NonNull ProcessData> getProcessData(final @NonNull ThreadMode _mode)
    {
        List<@NonNull ProcessData> result = m_processes;
        if (result == null)
        {
            // The set keeps one entry per equal process, so a process with several threads is not
            // listed once per thread.
            final Set<UniqueProcess> processes = new LinkedHashSet<>();
            m_analysis.getUniqueIdMap().getThreads().forEach(_thread -> processes.add(_thread.getProcess()));
            result = new ArrayList<>();
            for (final UniqueProcess process : processes)
            {
                result.add(new ProcessData(process.getUID(), process.getOriginalID(), process.getName()));
            }
            // Sorts by name, then by process id, for example (bash #9), (bash #12), (init #1).
            result.sort(Comparator.comparing(ProcessData::getProcessName)
                    .thenComparingInt(_process -> _process.getNameAndPid().second.intValue()));
            m_processes = result;
        }
        if (_mode == ThreadMode.PROCESS_ONLY)
        {
            // Returns a copy, so callers cannot change the cached list.
            return new ArrayList<>(result);
        }
        final IUniqueIds ids = m_analysis.getUniqueIdMap();
        final List<@NonNull ProcessData> withThreads = new ArrayList<>();
        for (final ProcessData process : result)
        {
            withThreads.add(process);
            // Each process's threads follow it directly, stored as ProcessData with the thread's
            // uid and original id; a process no longer found by uid gets no thread entries.
            ids.findProcess(process.getUID()).ifPresent(_process -> ids.getThreadsOf(_process)
                    .forEach(_thread -> withThreads.add(new ProcessData(_thread.getUID(), _thread.getOriginalID(), _thread.getName()))));
        }
        return withThreads;
    }

    @Override
    public @NonNull List<@NonNull ProcessData> getSpecificProcessData(final @NonNull String _specifier,
            final @NonNull ThreadMode _mode) throws PatternSyntaxException
    {
        // Parsing first means an invalid specifier throws before any list is built.
        final ProcessIdentifierRegex regex = ProcessIdentifierRegex.parse(_specifier);
        final List<@NonNull ProcessData> result = new ArrayList<>();
        for (final ProcessData process : getProcessData(_mode))
        {
            // With threads included, a specifier such as "#7" can pick a thread whose id is 7 as
            // well as a process.
            if (regex.match(process.getNameAndPid()))
            {
                result.add(process);
            }
        }
        return result;
    }
}
