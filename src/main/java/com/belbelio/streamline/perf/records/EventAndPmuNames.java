package com.belbelio.streamline.perf.records;

import java.util.function.IntFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Names for perf events and PMUs the file does not name itself, after the kernel's generic event
 * numbering.
 */
public final class EventAndPmuNames {

    /**
     * An event's type and config, the pair that identifies it.
     */
    public static final class TypeAndConfig {
        private final int type;
        private final long config;

        public TypeAndConfig(int _type, long _config) {
            type = _type;
            config = _config;
        }

        public long getConfig() {
            return config;
        }

        public int getType() {
            return type;
        }

        @Override
        public boolean equals(Object _obj) {
            if (_obj instanceof TypeAndConfig) {
                TypeAndConfig that = (TypeAndConfig) _obj;
                return type == that.type && config == that.config;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return type * 31 + Long.hashCode(config);
        }

        @Override
        public String toString() {
            return type + ":0x" + Long.toHexString(config); //$NON-NLS-1$
        }
    }

    private static final @NonNull String[] HARDWARE_EVENTS = { "cycles", "instructions", "cache-references", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "cache-misses", "branch-instructions", "branch-misses", "bus-cycles", "stalled-cycles-frontend", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            "stalled-cycles-backend", "ref-cycles" }; //$NON-NLS-1$ //$NON-NLS-2$
    private static final @NonNull String[] SOFTWARE_EVENTS = { "cpu-clock", "task-clock", "page-faults", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "context-switches", "cpu-migrations", "minor-faults", "major-faults", "alignment-faults", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            "emulation-faults", "dummy", "bpf-output" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    private static final @NonNull String[] CACHES = { "L1-dcache", "L1-icache", "LLC", "dTLB", "iTLB", "branch", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            "node" }; //$NON-NLS-1$
    private static final @NonNull String[] CACHE_OPS = { "loads", "stores", "prefetches" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    private static final @NonNull String[] CACHE_RESULTS = { "", "-misses" }; //$NON-NLS-1$ //$NON-NLS-2$

    private EventAndPmuNames() {
    }

    /**
     * The perf tool's name for a generic event; for PMU-specific events the PMU name and config.
     * _arch is the recording host's architecture, null when the file does not say.
     */
    public static @NonNull String getEventName(@NonNull TypeAndConfig _typeAndConfig, @Nullable String _arch,
            @NonNull IntFunction<@NonNull String> _pmuNames) {
        int type = _typeAndConfig.getType();
        long config = _typeAndConfig.getConfig();
        switch (type) {
        case 0:
            if (config >= 0 && config < HARDWARE_EVENTS.length) {
                return HARDWARE_EVENTS[(int) config];
            }
            break;
        case 1:
            if (config >= 0 && config < SOFTWARE_EVENTS.length) {
                return SOFTWARE_EVENTS[(int) config];
            }
            break;
        case 3: {
            int cache = (int) (config & 0xFF);
            int op = (int) ((config >> 8) & 0xFF);
            int result = (int) ((config >> 16) & 0xFF);
            if (cache < CACHES.length && op < CACHE_OPS.length && result < CACHE_RESULTS.length) {
                return CACHES[cache] + "-" + CACHE_OPS[op] + CACHE_RESULTS[result]; //$NON-NLS-1$
            }
            break;
        }
        case 4:
            return "r" + Long.toHexString(config); //$NON-NLS-1$
        default:
            break;
        }
        return _pmuNames.apply(type) + "/config=0x" + Long.toHexString(config) + "/"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The kernel's name for a fixed PMU type; dynamic types are numbered.
     */
    public static @NonNull String getPmuName(int _type) {
        switch (_type) {
        case 0:
            return "hardware"; //$NON-NLS-1$
        case 1:
            return "software"; //$NON-NLS-1$
        case 2:
            return "tracepoint"; //$NON-NLS-1$
        case 3:
            return "hw_cache"; //$NON-NLS-1$
        case 4:
            return "raw"; //$NON-NLS-1$
        case 5:
            return "breakpoint"; //$NON-NLS-1$
        default:
            return "pmu_" + _type; //$NON-NLS-1$
        }
    }
}
