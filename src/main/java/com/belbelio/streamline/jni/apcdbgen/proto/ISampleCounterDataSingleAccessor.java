package com.belbelio.streamline.jni.apcdbgen.proto;

/**
 * The value of one column for one row (an instruction or a source line).
 */
public interface ISampleCounterDataSingleAccessor
{
    /** The value used to rank rows against each other; 0 when the row has none. */
    double getRankingValue();
}
