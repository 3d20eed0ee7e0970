package com.belbelio.streamline.report.model;

import com.belbelio.streamline.model.icounters.v3.IStreamlineNativeRowValues;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The values of one function summed over all the call paths it appears in.
 */
public interface ICallPathFunction extends IStreamlineNativeRowValues
{
    @NonNull
    IFunction getFunction();

    @NonNull
    List<@NonNull ICallPath> getCallPaths();

    long getCounterValue(int eventId, int dataPointIndex);

    long getCallPathTotalCounterValue(int eventId, int dataPointIndex);

    int getInstanceCount();

    long getMaxValue(int eventId);

    boolean hasAnyValues();
}
