/*
 * Appends every timing to one list under the object's lock, so providers and named steps can be
 * recorded from several threads. printProfile prints the entries in recording order or longest
 * first, then the total of all of them.
 */
package com.belbelio.streamline.performanceadvisor.common;

import com.belbelio.streamline.performanceadvisor.capturedata.Provider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps every timing in memory and prints them as a table.
 */
public class SimpleProfiler implements Profiler {

    /**
     * One recorded row; provider timings carry an empty step.
     */
    private static final class Entry {
        final String name;
        final Phase phase;
        final String step;
        final Duration duration;

        Entry(String _name, Phase _phase, String _step, Duration _duration) {
            this.name = _name;
            this.phase = _phase;
            this.step = _step;
            this.duration = _duration;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    @Override
    public synchronized void record(Provider _provider, Phase _phase, Duration _duration) {
        entries.add(new Entry(_provider.name(), _phase, "", _duration)); //$NON-NLS-1$
    }

    @Override
    public synchronized void record(String _name, Phase _phase, String _step, Duration _duration) {
        entries.add(new Entry(_name, _phase, _step, _duration));
    }

    @Override
    public synchronized void printProfile(Consumer<String> _out, boolean _sorted) {
        // Sorting a copy leaves the stored recording order intact for later calls.
        List<Entry> list = new ArrayList<>(entries);
        if (_sorted) {
            // Longest first; equal durations keep their recorded order because List.sort is
            // stable.
            list.sort(Comparator.comparing((Entry e) -> e.duration).reversed());
        }
        Duration total = Duration.ZERO;
        _out.accept("Profile:"); //$NON-NLS-1$
        for (Entry e : list) {
            // Sums every entry, so timings taken on parallel threads add up instead of
            // overlapping.
            total = total.plus(e.duration);
            _out.accept(String.format("  %-40s %-4s %-10s %8d ms", e.name, e.phase, e.step, e.duration.toMillis())); //$NON-NLS-1$
        }
        _out.accept(String.format("  %-57s %8d ms", "Total", total.toMillis())); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
