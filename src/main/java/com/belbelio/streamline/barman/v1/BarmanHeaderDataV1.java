package com.belbelio.streamline.barman.v1;

/**
 * Parts of the data header of version 1 of the agent's protocol.
 */
public final class BarmanHeaderDataV1 {
    /**
     * How the target's timestamps convert to time: nanoseconds = (timestamp - base) * multiplier
     * / divisor, and the Unix time in nanoseconds at timestamp base.
     */
    public static final class ClockInfo {
        private final long timestampBase;
        private final long timestampMultiplier;
        private final long timestampDivisor;
        private final long unixBaseNs;

        public ClockInfo(long timestampBase, long timestampMultiplier, long timestampDivisor, long unixBaseNs) {
            this.timestampBase = timestampBase;
            this.timestampMultiplier = timestampMultiplier;
            this.timestampDivisor = timestampDivisor;
            this.unixBaseNs = unixBaseNs;
        }

        public long getTimestampBase() {
            return timestampBase;
        }

        public long getTimestampMultiplier() {
            return timestampMultiplier;
        }

        public long getTimestampDivisor() {
            return timestampDivisor;
        }

        public long getUnixBaseNs() {
            return unixBaseNs;
        }

        /**
         * The timestamp counter's frequency: 1e9 * divisor / multiplier.
         */
        public long getFrequencyHz() {
            return timestampMultiplier == 0 ? 0 : (long) (1e9 * timestampDivisor / timestampMultiplier);
        }
    }

    /**
     * The PMU of one core: its CPU id and the event types of its counters.
     */
    public static final class PmuSettings {
        private final int midr;
        private final int[] eventTypes;

        public PmuSettings(int midr, int[] eventTypes) {
            this.midr = midr;
            this.eventTypes = eventTypes.clone();
        }

        public int getMidr() {
            return midr;
        }

        public int getNumCounters() {
            return eventTypes.length;
        }

        public int getEventType(int counter) {
            return eventTypes[counter];
        }
    }

    private BarmanHeaderDataV1() {
    }
}
