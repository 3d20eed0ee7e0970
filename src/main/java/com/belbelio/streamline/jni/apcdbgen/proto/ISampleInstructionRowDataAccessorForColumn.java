package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One row of the disassembly with the value of one column.
 */
public interface ISampleInstructionRowDataAccessorForColumn extends ISampleCounterDataSingleAccessor
{
    @NonNull
    ISampleInstructionRowDataProperties getRowProperties();
}
