package com.belbelio.streamline.model.icounters.incident;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterSource;

import org.eclipse.jdt.annotation.NonNull;

/**
 * What the incident columns of one counter need: its source and its total per data point.
 */
public interface IIncidentColumnProvider
{
    @NonNull
    IInstructionCounterSource getInstructionCounterSource();

    long getTotal(int _eventId, int _dataPointIndex);
}
