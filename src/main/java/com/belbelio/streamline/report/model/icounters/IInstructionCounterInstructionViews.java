package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.IInstructionsFile.IInstructionsFileEntry;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The counter values of the instructions of one counter source.
 */
public interface IInstructionCounterInstructionViews
{
    @NonNull
    IInstructionCounterInstructionCounterSet getCounters(@NonNull IInstructionsFileEntry _entry);
}
