package com.belbelio.streamline.analysis.model.threads;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A thread as a capture identifies it once: its id on the target, the virtual machine it ran in
 * and its name.
 */
public interface IUniqueThread {
    /** The thread id the target gave it */
    int getOriginalID();

    /** The virtual machine the thread ran in */
    long getVmUID();

    /** The thread's name, null when unknown */
    @Nullable
    String getName();

    /** The thread's name, or a placeholder when unknown */
    @NonNull
    String getNameOrUnknown();
}
