/*
 * Writes a CSV table of instructions for a list of images: first a header row built from the
 * ExportDisasm_ texts, then one row per ARM32, ARM64 or Thumb instruction. Each row gives the
 * image name, address, opcode, symbol name, source file and line, and ranking value. generateCsv
 * forwards to generateCsvFor with no name filter. generateCsvFor asks the counter source's active
 * report data for each image's data, hands it to writeImage and closes it afterwards. One
 * CancellationPredicate is shared by all images, and every field goes through quote.
 */
package com.belbelio.streamline.cmdline;

import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleInstructionRowDataProperties;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleInstructionRowDataProperties.RowType;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportDataForDisasmAndSourceAnnotations;
import com.belbelio.streamline.jni.apcdbgen.proto.ImageFile;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceLocation;
import com.belbelio.streamline.jni.apcdbgen.proto.Symbol;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;

import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Writes the disassembly of images as CSV: one row per instruction with its image, address, opcode,
 * function, source line and the source's sample value, as the Code tab shows them.
 */
public final class ExportDisasm
{
    private ExportDisasm()
    {
    }

    /** Every image in the list. */
    public static void generateCsv(@NonNull List<ImageFile> _images, @NonNull IInstructionCounterSource _source, @NonNull PrintStream _out)
            throws IOException
    {
        generateCsvFor(_images, _source, null, _out);
    }

    /** Only the images whose name is in _imageNames; all of them when it is null. */
    public static void generateCsvFor(@NonNull List<ImageFile> _images, @NonNull IInstructionCounterSource _source,
            @Nullable Set<String> _imageNames, @NonNull PrintStream _out) throws IOException
    {
        // The header is written before any image is looked at, so the output has at least this one
        // row even when no image matches or none yields data.
        _out.println(String.join(",", quote(CmdLineMessages.ExportDisasm_IMAGE), quote(CmdLineMessages.ExportDisasm_ADDRESS), //$NON-NLS-1$
                quote(CmdLineMessages.ExportDisasm_OPCODE), quote(CmdLineMessages.ExportDisasm_FUNCTION),
                quote(CmdLineMessages.ExportDisasm_SOURCE), quote(MessageFormat.format(CmdLineMessages.ExportDisasm_VALUE, _source.getName()))));
        // One predicate serves every computeDisasmAndSourceData call. Try-with-resources closes it
        // after the loop, even when writing throws.
        try (CancellationPredicate cancellationPredicate = new CancellationPredicate())
        {
            for (ImageFile image : _images)
            {
                // Images are matched by exact imageName. A name in the set that matches no image
                // is ignored, and an image listed twice is written twice.
                if (_imageNames != null && !_imageNames.contains(image.imageName))
                {
                    continue;
                }
                ISamplesReportDataForDisasmAndSourceAnnotations data = _source.getActiveReportData()
                        .computeDisasmAndSourceData(image.uid, true, cancellationPredicate, null);
                // A null result skips the image silently, and it gets no rows.
                if (data == null)
                {
                    continue;
                }
                try
                {
                    writeImage(image, data, _out);
                }
                finally
                {
                    // Closing in finally releases the data even when writing this image fails. A
                    // close failure is wrapped in IOException, and if writeImage had already
                    // thrown, the exception from close replaces that one.
                    if (data instanceof AutoCloseable closeable)
                    {
                        try
                        {
                            closeable.close();
                        }
                        catch (Exception ex)
                        {
                            throw new IOException(ex);
                        }
                    }
                }
            }
        }
        // PrintStream does not throw IOException on writes, so write errors show only through its
        // checkError flag.
        _out.flush();
    }

    private static void writeImage(@NonNull ImageFile _image, @NonNull ISamplesReportDataForDisasmAndSourceAnnotations _data,
            @NonNull PrintStream _out)
    {
        final String imageName = quote(_image.imageName);
        // maxInstructionIndex is a long but forEachInstruction takes an int, so the value is
        // capped first. Without the cap, (int) 3000000000L would wrap to -1294967296.
        final long count = _data.maxInstructionIndex();
        // The callback returns true for every row, skipped or written, so the walk is never
        // stopped from here.
        _data.forEachInstruction(0, (int) Math.min(count, Integer.MAX_VALUE), false, (index, accessor) -> {
            ISampleInstructionRowDataProperties properties = accessor.getRowProperties();
            RowType rowType = properties.getRowType();
            switch (rowType)
            {
            case ARM32:
            case ARM64:
            case THUMB:
                break;
            default:
                // Labels, data and gaps carry no instruction; go on with the next row.
                return true;
            }
            Symbol symbol = properties.getSymbol();
            SourceLocation location = properties.getOriginalSourceLocation();
            String source = location != null ? location.sourceFile.getFileName() + ":" + location.lineNo : ""; //$NON-NLS-1$ //$NON-NLS-2$
            _out.println(String.join(",", imageName, //$NON-NLS-1$
                    quote(NumberUtils.formatAddress(properties.getAddress())),
                    quote(NumberUtils.formatOpcode(properties.getOpcodeOrData(), rowType == RowType.THUMB,
                            rowType == RowType.ARM32 || rowType == RowType.ARM64)),
                    quote(symbol != null ? symbol.getName() : ""), //$NON-NLS-1$
                    quote(source), quote(String.valueOf(accessor.getRankingValue()))));
            return true;
        });
    }

    /** CSV quoting: the text in double quotes, inner quotes doubled. */
    private static @NonNull String quote(@Nullable String _text)
    {
        // A null text gives an empty quoted field, the same as an empty string, so every row keeps
        // six columns.
        if (_text == null)
        {
            return "\"\""; //$NON-NLS-1$
        }
        // For example, say "hi" becomes "say ""hi""": inner quotes are doubled and then the whole
        // text is wrapped. A comma or line break inside stays part of the field for CSV readers.
        return '"' + _text.replace("\"", "\"\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
