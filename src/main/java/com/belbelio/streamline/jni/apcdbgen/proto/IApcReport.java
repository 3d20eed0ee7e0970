package com.belbelio.streamline.jni.apcdbgen.proto;

import com.belbelio.streamline.jni.apcdbgen.impl.SamplesReport;
import com.belbelio.streamline.model.warnings.WarningItem;

import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A native report opened on a capture: its sample reports, its custom activity map data and what
 * went wrong while it was built.
 */
public interface IApcReport extends AutoCloseable
{
    @NonNull
    List<@NonNull SamplesReport> getSampleReports();

    @Nullable
    ICAMReport getCAMReport();

    /** The source directories as the images name them, before any path substitution. */
    @NonNull
    List<@NonNull String> getUnadjustedSourceDirectories();

    @NonNull
    Set<@NonNull WarningItem> getWarnings();

    boolean shouldCallPathTreeIncludeProcesses();
}
