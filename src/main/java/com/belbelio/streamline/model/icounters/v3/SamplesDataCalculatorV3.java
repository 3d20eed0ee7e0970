/*
 * Totals sample counts per function from the call paths of a profile report. The constructor finds
 * the samples column and builds a FunctionsAndCallPathsV3 over the first report data. Each update
 * hands the new data to it, closes the previous data, then regroups every positive sample value by
 * function into SamplesData. The calculator owns the current report data and closes it when
 * replaced or on close.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.jni.apcdbgen.FunctionsReport;
import com.belbelio.streamline.jni.apcdbgen.ReportColumn;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.SamplesData;
import com.belbelio.streamline.report.model.uids.IUniqueIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class SamplesDataCalculatorV3 implements AutoCloseable
{

    /**
     * Owned by this calculator: closed when update replaces it or when close is called.
     */
    private @NonNull IProfileReportData mProfileReportData;
    // we use this to know which column in the call path values to check,
    // since other don't Matter
    private final int mSamplesIndex;

    /**
     * Reused across updates and cleared at the start of each collection pass.
     */
    private final @NonNull Map<@NonNull IFunction, @NonNull SamplesData> mFunctionToSamples = new HashMap<>();
    private final @NonNull FunctionsAndCallPathsV3 mFunctionsAndCallPaths;

    public SamplesDataCalculatorV3(@NonNull IReportFunctionProvider functionProvider,
            @NonNull IProfileReportData profileReportData, @NonNull IUniqueIds uniqueIds,
            @NonNull ReportColumn @NonNull [] completeColumnsSummary)
    {
        FunctionsReport functionsReport = profileReportData.getFunctionsReport();
        int samplesIndex = InstructionCounterSourceV3.findSamplesColumnIndex(functionsReport.getTotalValues(),
                completeColumnsSummary);
        mProfileReportData = profileReportData;
        mSamplesIndex = samplesIndex;
        mFunctionsAndCallPaths = new FunctionsAndCallPathsV3(profileReportData, functionsReport, functionProvider,
                uniqueIds, samplesIndex);
    }

    @NonNull
    public List<@NonNull SamplesData> update(@NonNull IProfileReportData newProfileReportData) throws Exception
    {
        // The old report data is closed only after the call paths have been updated from the new
        // data.
        mFunctionsAndCallPaths.update(newProfileReportData);
        try
        {
            // A failure while closing is logged and not rethrown, so the new data is still
            // installed and the samples still collected.
            mProfileReportData.close();
        }
        catch (Exception e)
        {
            CommonPlugin.error(e);
        }
        mProfileReportData = newProfileReportData;
        // Now collect the metric from the samples column per function
        return collectSamplesData(mFunctionsAndCallPaths.getCallPaths(), mSamplesIndex);
    }

    private @NonNull List<@NonNull SamplesData> collectSamplesData(@NonNull InstructionCounterCallPathsV3 callPaths,
            int samplesIndex)
    {
        // Clearing first makes the result reflect only the current call paths.
        mFunctionToSamples.clear();
        for (CallPathV3 callPath : callPaths.getAllCallPaths())
        {
            IFunction function = callPath.getFunction();

            if (function == null)
            {
                continue;
            }
            Number @Nullable [] countersValues = callPath.getValues();
            // A path with no values, or too few of them to reach the samples column, contributes
            // nothing.
            if (countersValues == null || samplesIndex >= countersValues.length)
            {
                // No data for that call path
                continue;
            }
            // Retrieve samples
            // FIXME signed/unsigned handling
            long sample = countersValues[samplesIndex].longValue();
            if (sample <= 0)
            {
                // Zero valued samples are not accumulated, and negatives are ignored
                continue;
            }

            // Example: two call paths of one function with 3 and 5 samples give one SamplesData,
            // created from the first path with 3, to which the second path is then added with 5.
            SamplesData samplesData = mFunctionToSamples.get(function);
            if (samplesData == null)
            {
                // First time we see that one, use this call path as carrier
                SamplesData samplesData2 = new SamplesData(callPath, sample);
                mFunctionToSamples.put(function, samplesData2);
                continue;
            }
            samplesData.add(callPath, sample);
        }

        // Copies the values so the returned list does not change when the next update clears the
        // map; HashMap iteration gives no defined order.
        return new ArrayList<>(mFunctionToSamples.values());
    }

    @Override
    public void close() throws Exception
    {
        mProfileReportData.close();
    }
}
