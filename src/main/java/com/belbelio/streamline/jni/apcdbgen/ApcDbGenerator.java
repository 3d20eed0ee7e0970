/*
 * Runs native database generation for one capture folder. The constructor combines the executor
 * service and the progress monitor factory into one Executor. generateDb() passes the option
 * flags, the search paths, the canonical folder path and that Executor to native code, under a
 * cancellation handle. cancel() signals the same handle from another thread, so the native run can
 * stop early. Once the native call returns or throws, the cancellation predicate is closed.
 */
package com.belbelio.streamline.jni.apcdbgen;

import com.belbelio.streamline.jni.StreamlineLib;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.Executor;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Builds the analysis database of a capture folder with the native library. cancel() may be
 * called from another thread while generateDb() runs.
 */
public final class ApcDbGenerator
{
    /**
     * Class initialisation fails with an AssertionError unless the native library is loaded, so
     * the native generateDb cannot be reached without it.
     */
    static
    {
        if (!StreamlineLib.isLoaded)
        {
            throw new AssertionError("Failed to load Streamline JNI lib"); //$NON-NLS-1$
        }
    }

    private final @NonNull AnalysisOptions m_options;
    private final @NonNull File m_apcDirectory;
    private final @NonNull Executor m_executor;
    /**
     * Shared by generateDb() and cancel(). It is created once per generator and closed in
     * generateDb()'s finally block.
     */
    private final @NonNull CancellationPredicate m_cancellationPredicate = new CancellationPredicate();

    private static native @NonNull AnalysisResult generateDb(long _cancellationHandle, boolean _forceClean,
            boolean _wantsBacktraceData, boolean _wantsSPEData, boolean _wantsCAMData, boolean _processDebugInfo,
            @NonNull String @Nullable [] _searchImagePaths, @NonNull String _path, @NonNull Executor _executor);

    public ApcDbGenerator(@NonNull AnalysisOptions _options, @NonNull File _apcDirectory,
            @NonNull ExecutorService _executorService, @NonNull IProgressMonitorFactory _progressMonitorFactory)
    {
        m_options = _options;
        m_apcDirectory = _apcDirectory;
        m_executor = new Executor(_executorService, _progressMonitorFactory);
    }

    /** Generates the database, or finds it already generated. */
    public @NonNull AnalysisResult generateDb() throws IOException
    {
        // Resolved before the try block, so an IOException here is thrown before any native work
        // starts, and the predicate is not closed on that path.
        final String path = m_apcDirectory.getCanonicalPath();
        try
        {
            return m_cancellationPredicate.doWith(handle -> generateDb(handle, m_options.forceClean(),
                    m_options.wantsBacktraceData(), m_options.wantsSPEData(), m_options.wantsCAMData(),
                    m_options.processDebugInfo(), m_options.convertSearchImagePaths(), path, m_executor));
        }
        finally
        {
            m_cancellationPredicate.close();
        }
    }

    /** Asks a running generateDb() to stop; it then returns the cancelled result. */
    public void cancel()
    {
        m_cancellationPredicate.cancel();
    }
}
