package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * What one row of the disassembly is: an instruction (with its symbol, branch target and source
 * lines), data, a symbol label, or nothing.
 */
public interface ISampleInstructionRowDataProperties
{
    enum RowType
    {
        ARM32,
        ARM64,
        THUMB,
        DATA,
        SYMBOL_LABEL,
        NONE
    }

    @NonNull
    RowType getRowType();

    long getAddress();

    /** The bytes of the instruction or data, in memory order. */
    byte @NonNull [] getOpcodeOrData();

    /** The size in bytes. */
    int getSize();

    @NonNull
    Symbol getSymbol();

    /** The symbol a branch goes to, or null. */
    @Nullable
    Symbol getTargetSymbol();

    /** The offset of the branch target from its symbol's address. */
    long getTargetSymbolOffset();

    @Nullable
    SourceLocation getOriginalSourceLocation();

    @Nullable
    SourceLocation getInlinedSourceLocation();

    /** The name of the function inlined at this row, or null. */
    @Nullable
    SymbolName getInlinedSymbolName();
}
