/*
 * Maps a report group's numeric id to a profile source: ids 0 to 3 give fixed sources, and any
 * other id gives an event-based source named by a lookup function.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.analysis.database.api.profiling.BacktraceSource;
import com.belbelio.streamline.analysis.database.api.profiling.IBacktraceSource;
import com.belbelio.streamline.analysis.database.api.profiling.IProfileSource;
import com.belbelio.streamline.jni.apcdbgen.ProfilingReportGroup;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;

public class ProfileSourceMapper {

    /**
     * Called with the id minus 4, so it receives the event key and not the raw group id.
     */
    private final @NonNull Function<@NonNull Long, @NonNull String> mEBSNameLookup;

    public ProfileSourceMapper(@NonNull Function<@NonNull Long, @NonNull String> lookup) {
        mEBSNameLookup = lookup;
    }

    public @NonNull IProfileSource asProfileSource(ProfilingReportGroup group) {
        long val = group.underlyingId();

        if (0 == val) {
            return IProfileSource.CONTEXT_SWITCH;
        }
        if (1 == val) {
            return IProfileSource.METRICS;
        }
        if (3 == val) {
            return IProfileSource.SPE;
        }
        if (2 == val) {
            return IBacktraceSource.PERIODIC_SAMPLES;
        }

        // For example, id 6 yields key 2, which the default naming function turns into "EBS event
        // 2".
        return BacktraceSource.ebs(mEBSNameLookup.apply(val - 4));
    }

    /**
     * Returns a function which provides a profile source name for the given key
     */
    public static @NonNull Function<@NonNull Long, @NonNull String> defaultEBSNamingFunction() {
        return gatorKey -> String.format("EBS event %d", gatorKey);
    }
}
