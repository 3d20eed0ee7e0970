package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Names of the tracks the OpenCL activity map is built from. Threads, contexts and queues get
 * tracks named by a prefix and their number ("Thread 3", "Queue 1"); every other track is a device.
 */
public final class MaliOpenCLCAMGenerator {
    private static final @NonNull String @NonNull [] SPECIAL_PREFIXES = { "Thread ", "Context ", "Queue " }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private MaliOpenCLCAMGenerator() {
    }

    /**
     * True for a track named after its device rather than with one of the special prefixes.
     */
    public static boolean isNotSpeciallyNamedOpenCLTrack(@NonNull String _title) {
        for (String prefix : SPECIAL_PREFIXES) {
            if (_title.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }
}
