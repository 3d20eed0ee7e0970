package com.belbelio.streamline.performanceadvisor.common;

import com.belbelio.streamline.performanceadvisor.capturedata.Provider;

import java.time.Duration;
import java.util.function.Consumer;

/**
 * Records how long each part of report generation takes.
 */
public interface Profiler {

    /** The phase a timing belongs to. */
    enum Phase {
        INIT,
        EXEC
    }

    /** Records the time one provider took in a phase. */
    void record(Provider _provider, Phase _phase, Duration _duration);

    /** Records the time a named step of a named component took in a phase. */
    void record(String _name, Phase _phase, String _step, Duration _duration);

    /**
     * Prints the recorded timings, one line each, to _out.
     * @param _sorted true to list the longest first, false for the order they were recorded
     */
    void printProfile(Consumer<String> _out, boolean _sorted);
}
