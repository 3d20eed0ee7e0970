package com.belbelio.streamline.barman.v1;

import com.belbelio.streamline.barman.BarmanDataError;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The task switch record of version 1 of the agent's protocol.
 */
public final class BarmanTaskSwitchRecordV1 {
    /**
     * Why the previous task stopped running, with the byte the protocol encodes it as.
     */
    public enum Reason {
        /** The task was preempted. */
        PREEMPTED((byte) 0),
        /** The task blocked waiting for something. */
        WAIT((byte) 1);

        private final byte protocolValue;

        private Reason(byte protocolValue) {
            this.protocolValue = protocolValue;
        }

        public byte getProtocolValue() {
            return protocolValue;
        }

        /**
         * @throws BarmanDataError when no reason has that protocol value
         */
        public static @NonNull Reason findReason(byte protocolValue) {
            for (Reason reason : values()) {
                if (reason.protocolValue == protocolValue) {
                    return reason;
                }
            }
            throw new BarmanDataError(String.format("Invalid task switch reason %d", protocolValue));
        }
    }

    private BarmanTaskSwitchRecordV1() {
    }
}
