/*
 * Implements IProfileReportData by forwarding each call, including close, to one wrapped
 * ProfileReportData, so callers that use the interface hold the native report data through this
 * object.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.CallStackTree;
import com.belbelio.streamline.jni.apcdbgen.FunctionsReport;
import com.belbelio.streamline.jni.apcdbgen.ImageInstanceUid;
import com.belbelio.streamline.jni.apcdbgen.ProfileReportData;
import com.belbelio.streamline.jni.apcdbgen.SourceFileUid;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class ProfileReportDataWrapper implements IProfileReportData {

    /**
     * Protected so that subclasses can reach the wrapped report data directly.
     */
    protected final @NonNull ProfileReportData mProfileReportData;

    public ProfileReportDataWrapper(@NonNull ProfileReportData profileReportData) {
        mProfileReportData = profileReportData;
    }

    @Override
    public void close() throws Exception {
        // Closing the wrapper closes the wrapped data, so the wrapper owns it from construction
        // on.
        mProfileReportData.close();
    }

    @Override
    public @NonNull FunctionsReport getFunctionsReport() {
        return mProfileReportData.getFunctionsReport();
    }

    @Override
    public @Nullable CallStackTree getCallStacks() {
        return mProfileReportData.getCallStacks();
    }

    @Override
    public @NonNull Map<@NonNull ImageInstanceUid, @NonNull Map<@NonNull Long, @NonNull Number @NonNull []>> getInstructionCounterMap() {
        return mProfileReportData.getInstructionCounterMap();
    }

    @Override
    public @NonNull Map<@NonNull ImageInstanceUid, @NonNull Map<@NonNull SourceFileUid, @NonNull Map<@NonNull Long, @NonNull Number @NonNull []>>> getSourceCounterMap() {
        return mProfileReportData.getSourceCounterMap();
    }
}
