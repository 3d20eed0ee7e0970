package com.belbelio.streamline.report.model.icounters;

/**
 * The counter values of one source line.
 */
public interface IInstructionCounterSourceLineCounterSet extends IInstructionCounterGetter
{
}
