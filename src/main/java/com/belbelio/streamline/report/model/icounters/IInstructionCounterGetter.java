package com.belbelio.streamline.report.model.icounters;

/**
 * Gives the value of one counter (event) at one data point.
 */
public interface IInstructionCounterGetter
{
    long getCounterValue(int _eventId, int _dataPointIndex);
}
