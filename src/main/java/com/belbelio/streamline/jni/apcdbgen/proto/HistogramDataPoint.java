package com.belbelio.streamline.jni.apcdbgen.proto;

/**
 * One bar of a histogram cell: how many samples fell at this value.
 */
public record HistogramDataPoint(double value, long count)
{
}
