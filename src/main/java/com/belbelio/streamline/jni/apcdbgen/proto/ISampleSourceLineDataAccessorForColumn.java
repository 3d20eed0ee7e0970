package com.belbelio.streamline.jni.apcdbgen.proto;

/**
 * One source line with the value of one column for each function the line belongs to.
 */
public interface ISampleSourceLineDataAccessorForColumn extends ISampleSourceLineDataAccessorBase<ISampleCounterDataSingleAccessor>
{
}
