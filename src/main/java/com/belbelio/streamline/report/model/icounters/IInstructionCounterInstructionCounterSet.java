package com.belbelio.streamline.report.model.icounters;

/**
 * The counter values of one instruction.
 */
public interface IInstructionCounterInstructionCounterSet extends IInstructionCounterGetter
{
}
