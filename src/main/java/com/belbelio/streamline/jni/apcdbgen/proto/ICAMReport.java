/*
 * Loads a report's custom activity map data into a list of data providers; being AutoCloseable, it
 * suits try-with-resources.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The custom activity map data of a report.
 */
public interface ICAMReport extends AutoCloseable
{
    /**
     * Declares any Exception, so callers must catch or rethrow it.
     */
    @NonNull
    List<@NonNull ICAMDataProvider> load(@NonNull CancellationPredicate _cancellationPredicate,
            @NonNull IProgressMonitorFactory _progressMonitorFactory) throws Exception;
}
