package com.belbelio.streamline.report.model.icounters;

/**
 * The counter values of one call path: its own (self) and with everything it called (total).
 */
public interface IInstructionCounterCallPathCounterSet
{
    long getSelfCounterValue(int _eventId, int _dataPointIndex);

    long getTotalCounterValue(int _eventId, int _dataPointIndex);
}
