/*
 * Builds the function rows and call paths for one functions report, and refreshes both together.
 * The call paths receive the function rows at construction, so both update calls act on objects
 * that share those rows. update refreshes functions first, then call paths, from the same profile
 * data.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.FunctionsReport;
import com.belbelio.streamline.report.model.uids.IUniqueIds;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Capture the information from the {@link com.belbelio.streamline.jni.apcdbgen.FunctionsReport FunctionsReport}.
 */
public class FunctionsAndCallPathsV3 {
    private final @NonNull InstructionCounterFunctionRows functions;
    private final @NonNull InstructionCounterCallPathsV3 callPaths;

    public FunctionsAndCallPathsV3(@NonNull IProfileReportData profileReportData,
            @NonNull FunctionsReport functionsReport, @NonNull IReportFunctionProvider functionProvider,
            @NonNull IUniqueIds uniqueIds, int samplesColumnIndex) {
        // The function rows are built first because the call paths constructor below takes them as
        // an argument.
        functions = new InstructionCounterFunctionRows(functionsReport, functionProvider, samplesColumnIndex);
        callPaths = new InstructionCounterCallPathsV3(functionProvider, profileReportData, uniqueIds, functions);
    }

    public void update(@NonNull IProfileReportData profileReportData) throws Exception {
        // Function rows are refreshed before call paths, which were given these same rows.
        functions.update(profileReportData);
        callPaths.update(profileReportData);
    }

    /**
     * @return The function rows.
     */
    public @NonNull InstructionCounterFunctionRows getFunctions() {
        return functions;
    }

    public @NonNull InstructionCounterCallPathsV3 getCallPaths() {
        return callPaths;
    }
}
