/*
 * Signals that a perf.data file cannot be converted and carries one Reason constant saying why.
 * The message is only the constant's name, so callers that need to branch should use getReason.
 * Because it extends IOException, code that catches IOException also catches this.
 */
package com.belbelio.streamline.perf;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A perf.data file that cannot be converted; the reason says why.
 */
public class InvalidPerfDataException extends IOException {

    private static final long serialVersionUID = 1L;

    public enum Reason {
        BAD_META_INFO_EVENT_TYPE_INFO,
        BIG_ENDIAN_NOT_SUPPORTED,
        CANNOT_DECODE_ID,
        DUPLICATE_IDS,
        FILE_NOT_RECOGNIZED,
        INVALID_CLUSTER_DATA,
        INVALID_COMPRESSED_RECORD,
        INVALID_RECORD_TYPE,
        META_INFO_MISSING_EVENT_TYPE_INFO,
        MISSING_CMDLINE_ARG_T,
        MISSING_HEADER_EVENT_DESC,
        MISSING_HEADER_PMU_MAPPINGS,
        MISSING_HEADER_TRACING_DATA,
        MISSING_ID,
        NO_SAMPLE_ID_ALL,
        NO_SAMPLE_TYPE_READ_OR_FREQ_PERIOD,
        NO_SAMPLES,
        UNEXPECTED_READ_FORMAT,
    }

    private final @NonNull Reason reason;

    public InvalidPerfDataException(@NonNull Reason _reason) {
        // The message is the constant's name, so NO_SAMPLES gives the text "NO_SAMPLES"; renaming
        // a constant changes the message.
        super(_reason.name());
        reason = _reason;
    }

    public @NonNull Reason getReason() {
        return reason;
    }
}
