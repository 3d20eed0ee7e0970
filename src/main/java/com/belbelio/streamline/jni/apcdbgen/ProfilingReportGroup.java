/*
 * Wraps a numeric report-group ID in a value object. IDs 0 to 3 name fixed groups, and any other
 * ID is shown as an EBS group whose event key is the ID minus EBS_BASE. Equality and hashing use
 * only the ID, so instances work as map keys. fromLong builds a fresh object each call, so compare
 * with equals rather than ==.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

public class ProfilingReportGroup {

    public static final long OFF_CPU = 0L;
    public static final long METRICS = 1L;
    public static final long PERIODIC_SAMPLING = 2L;
    public static final long SPE = 3L;

    /* Base event ID for EBS groups. Above the base ID, subtract the base ID to compute the orignal event ID of that EBS
     * group. */
    public static final long EBS_BASE = 4L;

    private final long mSourceId;

    /**
     * Never caches or validates. Any long is accepted, including values at or above EBS_BASE.
     */
    public static @NonNull ProfilingReportGroup fromLong(long source_id) {
        return new ProfilingReportGroup(source_id);
    }

    private ProfilingReportGroup(long sourceId) {
        mSourceId = sourceId;
    }

    public long underlyingId() {
        return mSourceId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSourceId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ProfilingReportGroup other = (ProfilingReportGroup) obj;
        return mSourceId == other.mSourceId;
    }

    @Override
    public @NonNull String toString() {
        // Checks the four fixed IDs in order and falls through to the EBS label otherwise. For
        // example, ID 7 gives "EBS (event key 3)", because 7 - 4 = 3.
        if (mSourceId == OFF_CPU) {
            return "OFF_CPU";
        } else if (mSourceId == METRICS) {
            return "METRICS";
        } else if (mSourceId == PERIODIC_SAMPLING) {
            return "PERIODIC_SAMPLING";
        } else if (mSourceId == SPE) {
            return "SPE";
        } else {
            return "EBS (event key " + (mSourceId - EBS_BASE) + ")";
        }
    }
}
