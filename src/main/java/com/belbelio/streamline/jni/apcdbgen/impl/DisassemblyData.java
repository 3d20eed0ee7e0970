/*
 * Builds a flat list of rows once, in the constructor, from the report's symbols in one image,
 * then serves index-based reads and visits over that list. Symbols are filtered by image uid and
 * sorted by address. Their code is fetched in one batch, and per-symbol samples and lines are
 * fetched by uid. Each symbol gets the range of its instruction rows written back onto it. Source
 * files are shared by path in m_files, and getAllKnownSymbolsIn derives line spans from the rows'
 * locations.
 */
package com.belbelio.streamline.jni.apcdbgen.impl;

import com.belbelio.streamline.jni.apcdbgen.proto.IColumnDescriptor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleInstructionRowDataAccessorForColumn;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleInstructionRowDataProperties;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleInstructionRowDataProperties.RowType;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleSourceLineDataAccessorForColumn;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleSourceLineDataProperties;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportDataForDisasmAndSourceAnnotations;
import com.belbelio.streamline.jni.apcdbgen.proto.ImageFile;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceFile;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceLocation;
import com.belbelio.streamline.jni.apcdbgen.proto.Symbol;
import com.belbelio.streamline.jni.apcdbgen.proto.SymbolName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The disassembly of one image of a sample report, for the Code tab: for each function of the image
 * that samples point at, by address, a label row and then a row per 4-byte instruction of its code
 * (A64 in a 64-bit image, else A32), whose value is the samples at its address, with its source
 * line when the image's line information has one. Each function's symbol keeps the range of its
 * instruction rows. There are no values per source line.
 */
final class DisassemblyData implements ISamplesReportDataForDisasmAndSourceAnnotations
{
    /**
     * The byte step between instruction rows; a trailing chunk shorter than this becomes a DATA
     * row.
     */
    private static final int INSTRUCTION_SIZE = 4;

    /**
     * A row's position in this list is the index that the accessor and visitor methods take.
     */
    private final @NonNull List<@NonNull Row> m_rows = new ArrayList<>();
    /**
     * Source files by path, so each path gets one SourceFile; its uid is one more than the file
     * count when first seen, so the first path gets 1 and the second gets 2.
     */
    private final @NonNull Map<@NonNull String, @NonNull SourceFile> m_files = new HashMap<>();

    /** One disassembly row, which is also its value in the report's one column. */
    private static final class Row implements ISampleInstructionRowDataProperties, ISampleInstructionRowDataAccessorForColumn
    {
        private final @NonNull RowType m_type;
        private final long m_address;
        /**
         * Empty for label rows.
         */
        private final byte @NonNull [] m_bytes;
        private final @NonNull Symbol m_symbol;
        /**
         * 0 for label rows.
         */
        private final long m_samples;
        private final @Nullable SourceLocation m_location;

        Row(@NonNull RowType _type, long _address, byte @NonNull [] _bytes, @NonNull Symbol _symbol, long _samples,
                @Nullable SourceLocation _location)
        {
            m_type = _type;
            m_address = _address;
            m_bytes = _bytes;
            m_symbol = _symbol;
            m_samples = _samples;
            m_location = _location;
        }

        @Override
        public @NonNull RowType getRowType()
        {
            return m_type;
        }

        @Override
        public long getAddress()
        {
            return m_address;
        }

        @Override
        public byte @NonNull [] getOpcodeOrData()
        {
            return m_bytes;
        }

        @Override
        public int getSize()
        {
            return m_bytes.length;
        }

        @Override
        public @NonNull Symbol getSymbol()
        {
            return m_symbol;
        }

        @Override
        public @Nullable Symbol getTargetSymbol()
        {
            return null;
        }

        @Override
        public long getTargetSymbolOffset()
        {
            return 0;
        }

        @Override
        public @Nullable SourceLocation getOriginalSourceLocation()
        {
            return m_location;
        }

        @Override
        public @Nullable SourceLocation getInlinedSourceLocation()
        {
            return null;
        }

        @Override
        public @Nullable SymbolName getInlinedSymbolName()
        {
            return null;
        }

        /**
         * The sample count is the ranking value, so rows rank by their samples.
         */
        @Override
        public double getRankingValue()
        {
            return m_samples;
        }

        @Override
        public @NonNull ISampleInstructionRowDataProperties getRowProperties()
        {
            return this;
        }
    }

    DisassemblyData(@NonNull SamplesReport _report, long _imageUid)
    {
        final List<@NonNull ReferencedSymbol> symbols = new ArrayList<>();
        for (ReferencedSymbol symbol : _report.getReferencedSymbols())
        {
            final ImageFile image = symbol.symbol.image;
            // Symbols with no image are left out, along with those of other images.
            if (image != null && image.uid == _imageUid)
            {
                symbols.add(symbol);
            }
        }
        // Sorting by address makes the rows of the image run in address order.
        symbols.sort(Comparator.comparingLong(symbol -> symbol.symbol.address));
        // code[i] belongs to symbols.get(i) by position, so the uid array must keep the sorted
        // order.
        final byte[][] code = _report.getSymbolCode(symbols.stream().mapToLong(symbol -> symbol.uid).toArray());
        for (int i = 0; i < symbols.size(); i++)
        {
            final Symbol symbol = symbols.get(i).symbol;
            final RowType type = symbol.image != null && symbol.image.is64bit ? RowType.ARM64 : RowType.ARM32;
            // Indexed by byte offset into the code; only offsets that are multiples of 4 are read.
            final long[] samples = _report.getInstructionSamples(symbols.get(i).uid);
            // A one-element array for the call below to fill with the source path; it stays null
            // unless that call sets it.
            final String[] path = new String[1];
            final int[] lines = _report.getSymbolLines(symbols.get(i).uid, path);
            // No SourceFile is made without a path or an image, so every row of this symbol then
            // has no location.
            final SourceFile file = path[0] == null || symbol.image == null ? null
                    : m_files.computeIfAbsent(path[0], name -> new SourceFile(m_files.size() + 1, symbol.image, name));
            // The label row uses the line of the first byte, when that line is positive.
            m_rows.add(new Row(RowType.SYMBOL_LABEL, symbol.address, new byte[0], symbol, 0,
                    file != null && lines.length > 0 && lines[0] > 0 ? new SourceLocation(file, lines[0]) : null));
            // The index of the symbol's first instruction row, just after its label.
            final int first = m_rows.size();
            for (int offset = 0; offset < code[i].length; offset += INSTRUCTION_SIZE)
            {
                // Clamps the last chunk: 10 bytes of code give 4-byte rows at offsets 0 and 4 and
                // a 2-byte DATA row at offset 8.
                final int end = Math.min(offset + INSTRUCTION_SIZE, code[i].length);
                // Samples or lines arrays shorter than the code give 0 samples and no location for
                // the offsets past their end.
                m_rows.add(new Row(end - offset == INSTRUCTION_SIZE ? type : RowType.DATA, symbol.address + offset,
                        Arrays.copyOfRange(code[i], offset, end), symbol, offset < samples.length ? samples[offset] : 0,
                        file != null && offset < lines.length && lines[offset] > 0 ? new SourceLocation(file, lines[offset]) : null));
            }
            // The range covers only the instruction rows, not the label: with the label at index 5
            // and 3 instructions, first is 6 and the count is 3.
            symbol.instructionRange = new InstructionRange(first, m_rows.size() - first);
        }
    }

    @Override
    public long maxInstructionIndex()
    {
        // The number of rows, so valid indexes run from 0 to one less than this.
        return m_rows.size();
    }

    @Override
    public @NonNull ISampleInstructionRowDataProperties getInstructionProperties(long _index)
    {
        // An index outside the list makes the list throw IndexOutOfBoundsException.
        return m_rows.get((int) _index);
    }

    @Override
    public @NonNull ISampleInstructionRowDataAccessorForColumn getInstructionDataAccessorFor(@NonNull IColumnDescriptor _column,
            long _index)
    {
        // There is only one column, so the row itself is returned whatever _column is.
        return m_rows.get((int) _index);
    }

    @Override
    public @NonNull ISampleInstructionRowDataAccessorForColumn @Nullable [] getInstructionDataAccessorFor(
            @NonNull IColumnDescriptor _column, long _fromIndex, int _count)
    {
        // The count is clamped to the list end: with 10 rows, from 8 with count 5 gives 2
        // accessors; a _fromIndex past the end throws.
        return m_rows.subList((int) _fromIndex, (int) Math.min(_fromIndex + _count, m_rows.size()))
                .toArray(new ISampleInstructionRowDataAccessorForColumn[0]);
    }

    @Override
    public void forEachInstruction(int _fromIndex, int _count, boolean _reverse, @NonNull IInstructionVisitor _visitor)
    {
        // With 10 rows, from 2 with count 3 visits 2, 3, 4, or 4, 3, 2 when reversed; the visit
        // stops as soon as the visitor returns false.
        final int end = Math.min(_fromIndex + _count, m_rows.size());
        for (int i = 0; i < end - _fromIndex; i++)
        {
            final int index = _reverse ? end - 1 - i : _fromIndex + i;
            if (!_visitor.visit(index, m_rows.get(index)))
            {
                return;
            }
        }
    }

    /**
     * The source-line queries here return null, as there are no values per line.
     */
    @Override
    public @Nullable ISampleSourceLineDataProperties getSourceLocationDataPropertiesFor(long _sourceFileUid, int _lineNo)
    {
        return null;
    }

    @Override
    public @NonNull ISampleSourceLineDataProperties @Nullable [] getSourceLocationDataPropertiesFor(long _sourceFileUid,
            int _fromLineNo, int _count)
    {
        return null;
    }

    @Override
    public @Nullable ISampleSourceLineDataAccessorForColumn @Nullable [] getSourceLocationDataAccessorFor(
            @NonNull IColumnDescriptor _column, long _sourceFileUid, int _fromLineNo, int _count)
    {
        return null;
    }

    @Override
    public @NonNull List<@NonNull SymbolLineRange> getAllKnownSymbolsIn(long _sourceFileUid)
    {
        // the first and last line of each symbol's rows in the file
        final Map<@NonNull Symbol, int[]> ranges = new LinkedHashMap<>();
        // The LinkedHashMap keeps the symbols in the order of their first row, which is address
        // order.
        for (Row row : m_rows)
        {
            final SourceLocation location = row.m_location;
            if (location != null && location.sourceFile.uid == _sourceFileUid)
            {
                // A new range starts at its first line and is widened by each later row of the
                // same symbol.
                final int[] range = ranges.computeIfAbsent(row.m_symbol, symbol -> new int[] { location.lineNo, location.lineNo });
                range[0] = Math.min(range[0], location.lineNo);
                range[1] = Math.max(range[1], location.lineNo);
            }
        }
        final List<@NonNull SymbolLineRange> result = new ArrayList<>();
        ranges.forEach((symbol, range) -> result.add(new SymbolLineRange(symbol, range[0], range[1] - range[0] + 1)));
        return result;
    }
}
