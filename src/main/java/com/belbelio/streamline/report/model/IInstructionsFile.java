package com.belbelio.streamline.report.model;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The instruction table of a report: one entry per function header, instruction or data break,
 * addressed by a running index.
 */
public interface IInstructionsFile
{
    /**
     * Visitor over the three kinds of entry.
     */
    interface IInstructionsFileEntryVisitor<T, R, E extends Throwable>
    {
        R visit(@NonNull IInstructionsFileBreakEntry entry, T data) throws E;

        R visit(@NonNull IInstructionsFileFunctionEntry entry, T data) throws E;

        R visit(@NonNull IInstructionsFileInstructionEntry entry, T data) throws E;
    }

    /**
     * One entry of the table.
     */
    interface IInstructionsFileEntry
    {
        <T, R, E extends Throwable> R accept(@NonNull IInstructionsFileEntryVisitor<T, R, E> visitor, T data) throws E;

        int getIndex();
    }

    /**
     * The header entry of a function; its instructions follow it.
     */
    interface IInstructionsFileFunctionEntry extends IInstructionsFileEntry
    {
        @NonNull
        IFunction getFunction();
    }

    /**
     * A run of data bytes inside a function.
     */
    interface IInstructionsFileBreakEntry extends IInstructionsFileEntry
    {
        @Nullable
        IInstructionsFileFunctionEntry getFunction();

        long getBytesInBreak();
    }

    /**
     * One decoded instruction.
     */
    interface IInstructionsFileInstructionEntry extends IInstructionsFileEntry
    {
        /**
         * The instruction set an opcode belongs to.
         */
        enum Type
        {
            A32,
            T32_16BIT,
            T32_32BIT,
            A64,
            SCRIPT
        }

        long getAddress();

        @NonNull
        String getDisassembly();

        @NonNull
        IInstructionsFileFunctionEntry getFunction();

        @NonNull
        Type getType();

        boolean isInlined();

        @Nullable
        ISourceLineReference createOriginalSourceReference();

        int getOriginalLine();

        @Nullable
        ISourceFile getOriginalSourceFile();

        @Nullable
        ISourceLineReference createInlinedSourceReference();

        int getInlineLine();

        @Nullable
        ISourceFile getInlineSourceFile();
    }

    /**
     * Gives the function an entry belongs to: a function header gives its own function, an
     * instruction or a break gives the function whose header precedes it (null when there is none).
     */
    @NonNull
    IInstructionsFileEntryVisitor<Void, @Nullable IFunction, RuntimeException> VISITOR_FIND_PROCEEDING_FUNCTION = new IInstructionsFileEntryVisitor<Void, @Nullable IFunction, RuntimeException>()
    {
        @Override
        public @Nullable IFunction visit(@NonNull IInstructionsFileBreakEntry entry, Void data)
        {
            IInstructionsFileFunctionEntry function = entry.getFunction();
            return function == null ? null : function.getFunction();
        }

        @Override
        public @Nullable IFunction visit(@NonNull IInstructionsFileFunctionEntry entry, Void data)
        {
            return entry.getFunction();
        }

        @Override
        public @Nullable IFunction visit(@NonNull IInstructionsFileInstructionEntry entry, Void data)
        {
            return entry.getFunction().getFunction();
        }
    };

    int getCount();

    @NonNull
    IInstructionsFileEntry getEntry(int index);

    int findFirstInstructionIndexOnOrAfter(int index);

    long getAddressForIndex(int index);

    int[] getIndexesForAddress(long address);

    boolean has64BitAddresses();

    long instructionPositionInImage(int index);
}
