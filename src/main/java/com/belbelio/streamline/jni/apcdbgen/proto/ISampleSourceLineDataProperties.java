package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * What one source line is: its instructions and the functions it belongs to, inlined or not.
 */
public interface ISampleSourceLineDataProperties
{
    /** One function that a source line belongs to. */
    final class PerSymbolProperties
    {
        public enum Type
        {
            /** The line is in the function itself. */
            ORIGINAL,
            /** The line is code inlined from another function. */
            INLINED_FROM,
            /** The line's code is inlined into another function. */
            INLINED_INTO
        }

        public final @NonNull Type type;
        public final @NonNull SymbolName symbolName;
        public final @Nullable Symbol associatedSymbol;
        public final @Nullable SourceLocation associatedSourceLocation;
        /** The indexes of the disassembly rows of the line that belong to this function. */
        public final long @NonNull [] correspondingInstructionIndexes;

        public PerSymbolProperties(@NonNull Type _type, @NonNull SymbolName _symbolName, @Nullable Symbol _associatedSymbol,
                @Nullable SourceLocation _associatedSourceLocation, long @NonNull [] _correspondingInstructionIndexes)
        {
            type = _type;
            symbolName = _symbolName;
            associatedSymbol = _associatedSymbol;
            associatedSourceLocation = _associatedSourceLocation;
            correspondingInstructionIndexes = _correspondingInstructionIndexes;
        }
    }

    @NonNull
    SourceFile getSourceFile();

    int getLineNo();

    /** The indexes of the disassembly rows made from this line. */
    long @NonNull [] getCorrespondingInstructionIndexes();

    @NonNull
    PerSymbolProperties @NonNull [] getPerSymbolProperties();
}
