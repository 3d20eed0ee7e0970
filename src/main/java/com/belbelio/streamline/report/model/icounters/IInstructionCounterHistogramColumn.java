package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.jni.apcdbgen.proto.HistogramDataPoint;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.HistogramValue;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A column showing a histogram over data points in each cell.
 */
public interface IInstructionCounterHistogramColumn<T> extends IInstructionCounterColumn<T>
{
    @NonNull
    HistogramDataPoint @NonNull [] getDatapoints();

    boolean shouldScaleRelativeToLimit();

    @Nullable
    Integer getColour();

    @NonNull
    String getUnits();

    /**
     * @return the value the bars are scaled to when drawn in the given number of bins
     */
    long getScalingLimit(int _maxBins);

    @Nullable
    HistogramValue mapToHistogram(@NonNull T _data);
}
