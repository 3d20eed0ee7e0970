package com.belbelio.streamline.analysis.database.api.profiling;

import com.belbelio.streamline.common.model.icounters.InstructionCounterSourceMetadata.Type;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A profile source whose records carry call stacks: the periodic samples, or the samples an event
 * counter triggers.
 */
public interface IBacktraceSource extends IProfileSource {

    /** Samples taken at a fixed rate */
    @NonNull
    IBacktraceSource PERIODIC_SAMPLES = new FixedProfileSource(Type.SAMPLES, "Samples"); //$NON-NLS-1$
}
