package com.belbelio.streamline.analysis.gator;

import java.util.Locale;

/**
 * Who unwound the call stacks of a capture, as captured.xml's backtrace_processing attribute names
 * it: the daemon (the default), nobody, or perf.
 */
public enum BacktraceProcessing {
    GATOR,
    NONE,
    PERF;

    /**
     * The value for an attribute text, case ignored; a missing or unknown text means GATOR.
     */
    public static BacktraceProcessing get(String _text) {
        if (_text != null) {
            for (BacktraceProcessing value : values()) {
                if (value.toXmlString().equalsIgnoreCase(_text.trim())) {
                    return value;
                }
            }
        }
        return GATOR;
    }

    public String toXmlString() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return toXmlString();
    }
}
