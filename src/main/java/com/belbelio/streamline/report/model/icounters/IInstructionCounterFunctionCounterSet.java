package com.belbelio.streamline.report.model.icounters;

/**
 * The counter values of one function over all its call paths: its own (self) and with everything
 * it called (total).
 */
public interface IInstructionCounterFunctionCounterSet
{
    long getSelfCounterValue(int _eventId, int _dataPointIndex);

    long getTotalCounterValue(int _eventId, int _dataPointIndex);
}
