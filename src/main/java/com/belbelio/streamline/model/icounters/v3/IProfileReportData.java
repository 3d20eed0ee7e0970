package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.CallStackTree;
import com.belbelio.streamline.jni.apcdbgen.FunctionsReport;
import com.belbelio.streamline.jni.apcdbgen.ImageInstanceUid;
import com.belbelio.streamline.jni.apcdbgen.SourceFileUid;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Profile report data grouped by symbol, line and position (and call stacks).
 */
public interface IProfileReportData extends AutoCloseable {
	/**
	 * @return The functions lists.
	 */
    @NonNull
    FunctionsReport getFunctionsReport();

    /**
     * @return the call stacks for the report, can be {@code null} if no call stacks exists for the profile
     */
    @Nullable
    CallStackTree getCallStacks();

    /**
     * @return The instruction/instruction region counters grouped by image view UID, symbol UID and position.
     */
    @NonNull
    Map<@NonNull ImageInstanceUid, @NonNull Map<@NonNull Long, @NonNull Number @NonNull[]>> getInstructionCounterMap();

    /**
     * @return The line/line region counters grouped by image view UID, source file UID and line identifier (or region
     *         index).
     */
    @NonNull
    Map<@NonNull ImageInstanceUid, @NonNull Map<@NonNull SourceFileUid, @NonNull Map<@NonNull Long, @NonNull Number @NonNull[]>>> getSourceCounterMap();
}
