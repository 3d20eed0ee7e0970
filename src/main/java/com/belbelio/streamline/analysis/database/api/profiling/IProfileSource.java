package com.belbelio.streamline.analysis.database.api.profiling;

import com.belbelio.streamline.common.model.icounters.InstructionCounterSourceMetadata;
import com.belbelio.streamline.common.model.icounters.InstructionCounterSourceMetadata.Type;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Where a set of code profiling data comes from.
 */
public interface IProfileSource {

    /** Switches of the running thread */
    @NonNull
    IProfileSource CONTEXT_SWITCH = new FixedProfileSource(Type.CONTEXT_SWITCH, "Context switches"); //$NON-NLS-1$
    /** Counter values sampled with the program counter */
    @NonNull
    IProfileSource METRICS = new FixedProfileSource(Type.METRICS, "Metrics"); //$NON-NLS-1$
    /** Statistical profiling extension records */
    @NonNull
    IProfileSource SPE = new FixedProfileSource(Type.SPE, "SPE"); //$NON-NLS-1$

    @NonNull
    InstructionCounterSourceMetadata getProfileSourceMetadata();

    /**
     * A source known in advance, identified by itself.
     */
    final class FixedProfileSource implements IBacktraceSource {
        private final @NonNull InstructionCounterSourceMetadata metadata;

        FixedProfileSource(@NonNull Type _type, @NonNull String _title) {
            metadata = new InstructionCounterSourceMetadata(_type, _title);
        }

        @Override
        public @NonNull InstructionCounterSourceMetadata getProfileSourceMetadata() {
            return metadata;
        }

        @Override
        public String toString() {
            return metadata.title;
        }
    }
}
