package com.belbelio.streamline.jni.apcdbgen.proto;

import java.util.List;
import java.util.stream.LongStream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Per-instruction and per-source-line data of one image of a report, for the disassembly and source
 * views. Rows of the disassembly are numbered from 0 to maxInstructionIndex() - 1.
 */
public interface ISamplesReportDataForDisasmAndSourceAnnotations
{
    /** A run of instruction indexes: count instructions from fromIndex. */
    record InstructionRange(int fromIndex, int count)
    {
    }

    /** The source lines of a symbol: lineCount lines from fromLine. */
    record SymbolLineRange(@NonNull Symbol symbol, int fromLine, int lineCount)
    {
    }

    /** Visits one disassembly row; returns false to stop. */
    @FunctionalInterface
    interface IInstructionVisitor
    {
        boolean visit(long _index, @NonNull ISampleInstructionRowDataAccessorForColumn _accessor);
    }

    long maxInstructionIndex();

    /** The indexes of the disassembly rows that are instructions or data at the address; empty when none. */
    default long @NonNull [] getInstructionIndexesForAddress(long _address)
    {
        return LongStream.range(0, maxInstructionIndex()).filter(_index -> {
            final ISampleInstructionRowDataProperties properties = getInstructionProperties(_index);
            final ISampleInstructionRowDataProperties.RowType type = properties.getRowType();
            return properties.getAddress() == _address && type != ISampleInstructionRowDataProperties.RowType.SYMBOL_LABEL
                    && type != ISampleInstructionRowDataProperties.RowType.NONE;
        }).toArray();
    }

    @NonNull
    ISampleInstructionRowDataProperties getInstructionProperties(long _index);

    @NonNull
    ISampleInstructionRowDataAccessorForColumn getInstructionDataAccessorFor(@NonNull IColumnDescriptor _column, long _index);

    /** The rows count from fromIndex with the values of one column, or null. */
    @NonNull
    ISampleInstructionRowDataAccessorForColumn @Nullable [] getInstructionDataAccessorFor(@NonNull IColumnDescriptor _column,
            long _fromIndex, int _count);

    /**
     * Visits count rows from fromIndex, in order (or backwards when reverse is set), until the
     * visitor returns false.
     */
    void forEachInstruction(int _fromIndex, int _count, boolean _reverse, @NonNull IInstructionVisitor _visitor);

    /** The properties of one line of a source file, or null when nothing is known of it. */
    @Nullable
    ISampleSourceLineDataProperties getSourceLocationDataPropertiesFor(long _sourceFileUid, int _lineNo);

    /** The properties of count lines from fromLineNo, or null. */
    @NonNull
    ISampleSourceLineDataProperties @Nullable [] getSourceLocationDataPropertiesFor(long _sourceFileUid, int _fromLineNo,
            int _count);

    /** The values of one column for count lines from fromLineNo, or null. */
    @Nullable
    ISampleSourceLineDataAccessorForColumn @Nullable [] getSourceLocationDataAccessorFor(@NonNull IColumnDescriptor _column,
            long _sourceFileUid, int _fromLineNo, int _count);

    /** Every symbol with lines in a source file. */
    @NonNull
    List<@NonNull SymbolLineRange> getAllKnownSymbolsIn(long _sourceFileUid);
}
