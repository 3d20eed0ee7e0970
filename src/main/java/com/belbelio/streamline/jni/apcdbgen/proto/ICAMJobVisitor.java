package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Visits the kinds of {@link ICAMJob}.
 */
public interface ICAMJobVisitor<R>
{
    R visit(@NonNull ICAMJob _job);

    R visit(@NonNull IGPUWorkloadJob _job);
}
