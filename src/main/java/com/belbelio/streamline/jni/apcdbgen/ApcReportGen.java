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
 * Opens the native report of an analysed capture folder for a named client.
 */
public final class ApcReportGen
{
    static
    {
        if (!StreamlineLib.isLoaded)
        {
            throw new AssertionError("Failed to load Streamline JNI lib"); //$NON-NLS-1$
        }
    }

    private final @NonNull String m_clientName;
    private final @NonNull Executor m_executor;

    private static native long openReport(long _cancellationHandle, @NonNull String _clientName,
            @NonNull String _path, @NonNull Executor _executor) throws IOException;

    public ApcReportGen(@NonNull String _clientName, @NonNull ExecutorService _executorService,
            @NonNull IProgressMonitorFactory _progressMonitorFactory)
    {
        m_clientName = _clientName;
        m_executor = new Executor(_executorService, _progressMonitorFactory);
    }

    /**
     * Returns null when the native side gives no report, for example when it was cancelled. The
     * returned report must be closed.
     */
    public @Nullable ApcReport openReport(@NonNull File _apcDir, @NonNull CancellationPredicate _cancellationPredicate)
            throws IOException
    {
        final String path = _apcDir.getCanonicalPath();
        return _cancellationPredicate.doWith(handle -> {
            final long reportHandle = openReport(handle, m_clientName, path, m_executor);
            return reportHandle == 0 ? null : ApcReport.fromHandle(reportHandle);
        });
    }
}
