package com.belbelio.streamline.databrowser;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Leaves the target's counters as they are.
 */
public final class NullConfigurer implements IConfigurer
{
    @Override
    public void configureTarget(@NonNull IProgressMonitor _monitor)
    {
        // nothing to set
    }
}
