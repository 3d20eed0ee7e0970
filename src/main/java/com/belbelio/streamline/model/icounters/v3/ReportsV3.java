/*
 * Opens an APC capture directory through the native report generator and wraps the resulting
 * report as an IApcReport. It also builds the fixed jitdump folder paths for SPE and sample data
 * under such a directory, and holds empty array constants shared across the package.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.jni.apcdbgen.ApcReport;
import com.belbelio.streamline.jni.apcdbgen.ApcReportGen;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.utils.NullChecking;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;

public class ReportsV3
{
    /**
     * Shared zero-length arrays, letting callers return empty results without allocating a new
     * array each time.
     */
    static final long @NonNull [] ZERO_LENGTH_LONG_ARRAY = new long @NonNull [0];
    static final @NonNull Number @NonNull [] ZERO_LENGTH_NUMBER_ARRAY = new @NonNull Number @NonNull [0];

    public static @NonNull IApcReport fromApcFolder(@NonNull File apcDir,
            @NonNull CancellationPredicate cancellationPredicate,
            @NonNull IProgressMonitorFactory progressMonitorFactory) throws Exception
    {
        ApcReportGen generator = new ApcReportGen("performance-studio", //$NON-NLS-1$
                Task.getExecutorService(), progressMonitorFactory);
        ApcReport report = generator.openReport(apcDir, cancellationPredicate);
        // A null report is turned into an exception naming the directory, so callers never receive
        // a null report.
        if (report == null)
        {
            throw new NullPointerException("Failed to generate a report via native API for " + apcDir); //$NON-NLS-1$
        }
        return wrap(NullChecking.neverNull(report));
    }

    public static @NonNull IApcReport wrap(@NonNull ApcReport report)
    {
        return new ApcReportWrapper(report);
    }

    /**
     * Only builds the path under apcDir; nothing checks that the folder exists.
     */
    public static @NonNull File getSpeJitdumpPath(@NonNull File apcDir)
    {
        return new File(apcDir, "report-new/spe/jitdump/"); //$NON-NLS-1$
    }

    public static @NonNull File getSamplesJitdumpPath(@NonNull File apcDir)
    {
        return new File(apcDir, "report-new/samples/jitdump/"); //$NON-NLS-1$
    }
}
