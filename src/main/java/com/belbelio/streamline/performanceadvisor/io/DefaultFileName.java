package com.belbelio.streamline.performanceadvisor.io;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Default output file names, made unique by the time they were made.
 */
public final class DefaultFileName {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"); //$NON-NLS-1$

    private DefaultFileName() {
    }

    /** The current time, such as "2024-05-01_13-45-10". */
    public static String nameWithTimestamp() {
        return LocalDateTime.now().format(TIMESTAMP);
    }

    /** A name such as "diff_2024-05-01_13-45-10.json". */
    public static String nameWithTimestamp(String _prefix, String _extension) {
        return _prefix + "_" + nameWithTimestamp() + "." + _extension; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
