/*
 * Represents one JIT-compiled function from a jitdump file as a function record: its source file,
 * its source line range, its block of instruction IDs and its decoded instructions. Shared reads
 * the code bytes for a code object and splits them into instructions with a length provider. The
 * provider uses fixed 4-byte steps for AArch64 and ARM, and a scan of 2- or 4-byte steps for
 * Thumb. Shared also resolves the source files named in the line-number map. Each
 * JITFunctionRecord built on a Shared adds a mapping address and reserves its own consecutive
 * instruction IDs. writeInstructions and createFunctionHeaderFooter build a JITInstructionReader
 * that turns each of those IDs back into an address, an opcode and a source location.
 */
package com.belbelio.streamline.analysis.processor.profile;

import com.belbelio.streamline.analysis.model.IFunctionRecord;
import com.belbelio.streamline.analysis.model.JITSourcefileRecordList;
import com.belbelio.streamline.analysis.model.SourcefileRecord;
import com.belbelio.streamline.analysis.processor.profile.IInstructionReader.InstructionReaderEntry;
import com.belbelio.streamline.analysis.processor.profile.JITDumpStateBuilder.JITLineNumberAddressMap.JITLineNumberAndFile;
import com.belbelio.streamline.analysis.session.AddressMap;
import com.belbelio.streamline.analysis.session.AddressMap64;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.IMultiIntSupplier;
import com.belbelio.utils.io.ByteBufferUtils;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class JITFunctionRecord implements IFunctionRecord {

    /**
     * Chooses how the code bytes split into instructions; null bytes and unrecognised machines get
     * the zero-count provider, so those functions have no instructions.
     */
    public static @NonNull IInstructionLengthProvider calculateInstructionLengths(byte @Nullable [] instructions,
                                                                                  int elfMachine, boolean dwarf,
                                                                                  boolean littleEndian) {
        if (instructions == null) {
            return EMPTY_INSTRUCTION_LENGTHS;
        }
        // AArch64 and AArch32 with the flag false use fixed 4-byte words; integer division drops
        // any trailing 1 to 3 bytes, so 10 bytes give 2 instructions.
        if (elfMachine == EM_AARCH64 || (elfMachine == EM_AARCH32 && !dwarf)) {
            return new ArmInstructionLengthProvider(instructions.length / 4);
        }
        // Only AArch32 with the flag set reaches this branch: each halfword is read in the code's
        // byte order to decide whether the instruction takes 2 or 4 bytes.
        if (elfMachine == EM_AARCH32) {
            final ByteBuffer buffer = ByteBuffer.wrap(instructions);
            buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            final TIntList lengths = new TIntArrayList();
            try {
                while (buffer.hasRemaining()) {
                    final int shortCount;
                    final int opcode = ByteBufferUtils.read2bytesUnsigned(buffer);
                    // A halfword whose top five bits are 29 or more starts a 4-byte instruction,
                    // so its second halfword is consumed. For example, 0xF000 >> 11 = 30 gives
                    // length 4, and 0x4770 >> 11 = 8 gives length 2.
                    if ((opcode >> 11) >= 29) {
                        // Long 32 bit instruction
                        ByteBufferUtils.read2bytesUnsigned(buffer); // Read a second short
                        shortCount = 4;
                    } else {
                        shortCount = 2;
                    }
                    lengths.add(shortCount);
                }
            } catch (BufferUnderflowException e) {
                // not all bytes read
                // Ignore
            }
            // An underflow stops the scan on an odd trailing byte or on a 4-byte instruction
            // missing its second halfword; such an incomplete instruction adds no length, and the
            // lengths recorded so far are kept.
            return new ThumbInstructionLengthProvider(NullChecking.neverNull(lengths.toArray()));
        }
        return EMPTY_INSTRUCTION_LENGTHS;
    }

    /**
     * Per-code-object state that every JITFunctionRecord for the same code shares: code bytes, the
     * length provider, the line map and the resolved source files.
     */
    public static final class Shared {
        protected final @NonNull Map<@NonNull String, @NonNull SourcefileRecord> sourceFiles;
        protected final @NonNull SourcefileRecord sourceFile;
        protected final int lowestSourceLine;
        protected final int highestSourceLine;
        protected final @NonNull IInstructionLengthProvider instructionLengthsProvider;
        protected final int elfMachine;
        protected final @NonNull String name;
        protected final long codeAddress;
        protected final byte @Nullable [] instructions;
        protected final boolean thumb;
        protected final boolean littleEndian;
        protected final @Nullable AddressMap64<JITLineNumberAndFile> lineNumberOffsets;

        /**
         * The thumb flag is passed to calculateInstructionLengths as its dwarf argument, so it
         * alone picks the Thumb scan over fixed words for AArch32.
         */
        public Shared(@NonNull JITSourcefileRecordList sourcefileList, JITDumpStateBuilder.@NonNull JITCode codeObject, boolean thumb) {
            this.thumb = thumb;
            elfMachine = codeObject.header.elfMachine;
            littleEndian = codeObject.header.littleEndian;
            name = codeObject.loadRecord.name;
            codeAddress = codeObject.loadRecord.codeAddr;
            instructions = readInstructionData(codeObject);
            instructionLengthsProvider = calculateInstructionLengths(instructions, elfMachine, thumb, littleEndian);
            final AddressMap64<JITLineNumberAndFile> lineNumberOffsets = codeObject.lineNumberOffsets;
            if (lineNumberOffsets != null && lineNumberOffsets.size() > 0) {
                this.lineNumberOffsets = lineNumberOffsets;
                sourceFiles = new HashMap<>();
                // The dominant file is the filename of the first map entry in iteration order;
                // only entries from that file widen the low/high line range.
                String dominantFilename = null;
                int lowestSourceLine = 0;
                int highestSourceLine = 0;
                for (AddressMap.Entry<JITLineNumberAndFile> lineAndSource : lineNumberOffsets) {
                    sourceFiles.computeIfAbsent(lineAndSource.value.filename, (filename) -> {
                        // A relative filename is prefixed with JIT_REMAP_PATH before normalising,
                        // so every key in sourceFiles maps to a full-path record from
                        // sourcefileList.
                        final String path = NullChecking.neverNull(
                                FilePath.isFullPath(filename) ? FilePath.normalizeFullPath(filename) : FilePath
                                        .normalizeFullPath(JIT_REMAP_PATH + filename));
                        return sourcefileList.getOrCreate(path);
                    });
                    if (dominantFilename == null) {
                        dominantFilename = lineAndSource.value.filename;
                        lowestSourceLine = lineAndSource.value.line;
                        highestSourceLine = lineAndSource.value.line;
                    } else if (lineAndSource.value.filename.equals(dominantFilename)) {
                        lowestSourceLine = Math.min(lowestSourceLine, lineAndSource.value.line);
                        highestSourceLine = Math.max(highestSourceLine, lineAndSource.value.line);
                    }
                }
                this.lowestSourceLine = lowestSourceLine;
                this.highestSourceLine = highestSourceLine;
                // Without a dominant file, the first record in sourcefileList stands in as the
                // function's file.
                this.sourceFile = dominantFilename != null ? NullChecking.neverNull(
                        sourceFiles.get(dominantFilename)) : sourcefileList.getList().get(0);
            } else {
                this.lineNumberOffsets = null;
                lowestSourceLine = 0;
                highestSourceLine = 0;
                sourceFile = sourcefileList.getList().get(0);
                sourceFiles = Collections.emptyMap();
            }
        }
    }

    /**
     * Returns the cached code bytes when present. Otherwise it reads codeSize bytes starting at
     * the load record's offset plus codeRelativeOffset in the jitdump file; the bytes read this
     * way are not stored back into the cache.
     */
    public static byte @Nullable [] readInstructionData(JITDumpStateBuilder.@NonNull JITCode codeObject) {
        final byte[] cachedInstructions = codeObject.loadRecord.codeBytes.get();
        if (cachedInstructions != null) {
            return cachedInstructions;
        }
        final byte[] instructions;
        try {
            try (RandomAccessFile file = new RandomAccessFile(codeObject.jitdumpFile, "r")) {
                instructions = new byte[codeObject.loadRecord.codeSize];
                file.seek(codeObject.loadRecord.offset + codeObject.loadRecord.codeRelativeOffset);
                file.readFully(instructions, 0, instructions.length);
            }
        } catch (IOException ex) {
            // Any I/O failure, including a file shorter than the requested range, yields null,
            // which callers treat as a function with no code.
            return null;
        }
        return instructions;
    }

    public final static @NonNull String JITTED_CODE = "<JITTED CODE>";

    /**
     * A zero-count provider: every offset or length query on it throws.
     */
    private final static @NonNull IInstructionLengthProvider EMPTY_INSTRUCTION_LENGTHS = new ArmInstructionLengthProvider(
            0);

    /**
     * Prefix for relative source filenames taken from the line map.
     */
    private final static String JIT_REMAP_PATH = "/JITTED_CODE/";

    private final static int T32_OPCODE_PREFIX = 59392;
    private final static int EM_AARCH32 = 40;
    private final static int EM_AARCH64 = 183;

    private final int id;
    private final int imageID;
    /**
     * First of the count + 1 consecutive IDs this record reserves: the first ID is for the
     * function marker, and the rest are one per instruction.
     */
    private final int firstInstruction;
    /**
     * Base address for this mapping of the code; instruction addresses and getOffsetInFile are
     * computed relative to it.
     */
    private final long mapAddress;
    private final @NonNull Shared shared;

    public JITFunctionRecord(int imageID, @NonNull IntSupplier functionIDSupplier, @NonNull IMultiIntSupplier instructionIdSupplier, @NonNull Shared shared, JITDumpStateBuilder.@NonNull JITCodeMapping codeMappingObject) {
        this.imageID = imageID;
        this.shared = shared;
        this.id = functionIDSupplier.getAsInt();
        this.mapAddress = codeMappingObject.address;
        // Reserves one ID per instruction plus one for the marker; for example, 3 instructions
        // with a first ID of 100 use IDs 100 to 103.
        this.firstInstruction = instructionIdSupplier
                .getFirstOfNAsInt(shared.instructionLengthsProvider.getInstructionCount() + 1);
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public int getStack() {
        return 0;
    }

    @Override
    public @NonNull SourcefileRecord getFile() {
        return shared.sourceFile;
    }

    @Override
    public int getFirstSourceline() {
        return shared.lowestSourceLine;
    }

    @Override
    public int getLastSourceline() {
        return shared.highestSourceLine;
    }

    @Override
    public int getFirstInstruction() {
        return firstInstruction;
    }

    @Override
    public int getLastInstruction() {
        // Inclusive upper bound: the marker ID plus the instruction count, so 103 in the example
        // above.
        return firstInstruction + shared.instructionLengthsProvider.getInstructionCount();
    }

    @Override
    public @NonNull String getName() {
        return shared.name;
    }

    @Override
    public int getSize() {
        final byte[] instructions = shared.instructions;
        if (instructions != null) {
            return instructions.length;
        } else {
            return 0;
        }
    }

    @Override
    public long getOffsetInFile(long address) {
        // The offset is taken relative to this mapping's address, not the code address held in
        // Shared.
        return address - this.mapAddress;
    }

    @Override
    public boolean hasStackFrame() {
        return false;
    }

    @Override
    public boolean isScript() {
        return false;
    }

    @Override
    public boolean isUnknown() {
        return false;
    }

    @Override
    public @Nullable FunctionHeaderFooter createFunctionHeaderFooter(@NonNull IInstructionReader objectReader) throws IOException {
        // Returns null when there are no code bytes or the machine is not ARM.
        final JITInstructionReader instructionReader = getInstructionReader();
        return instructionReader != null ? new FunctionHeaderFooter(this, instructionReader) : null;
    }

    @Override
    public @NonNull Map<@NonNull String, @Nullable String> getAliases() {
        return Collections.emptyMap();
    }

    public void writeInstructions(@NonNull InstructionWriter instructionWriter) throws IOException {
        // The marker is written first under firstInstruction; when no reader exists, only the
        // marker is written.
        instructionWriter.writeFunctionMarker(firstInstruction, imageID, id);
        final JITInstructionReader instructionReader = getInstructionReader();
        // Read instruction info
        final SourcefileRecord functionSourcefile = shared.sourceFile;
        final int functionSourcefileID = functionSourcefile.getId();
        if (instructionReader != null) {
            for (int i = 0; i < shared.instructionLengthsProvider.getInstructionCount(); i++) {
                // Instruction i gets ID firstInstruction + 1 + i, skipping the marker ID that the
                // reader serves at firstInstruction itself.
                final int instructionIndex = i + 1 + firstInstruction;
                final InstructionReaderEntry instruction = instructionReader.get(instructionIndex);
                boolean inline = false;
                // An instruction is treated as inlined when its file differs from the function's
                // file, unless the function's file ID is 0.
                if (instruction.originalSourceFileID != functionSourcefileID) {
                    inline = functionSourcefileID != 0;
                }
                writeInstruction(instructionWriter, i, instruction, inline);
            }
        }
    }

    private @Nullable JITInstructionReader getInstructionReader() {
        final byte[] instructions = shared.instructions;
        if (instructions == null) {
            return null;
        }
        final @NonNull ByteBuffer buffer = ByteBuffer.wrap(instructions);
        buffer.order(shared.littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        if (shared.elfMachine == EM_AARCH64) {
            // A new reader is made on each call. Its codeAddress is this record's mapAddress, so
            // the addresses it reports lie in this mapping.
            return new JITInstructionReader(buffer, shared.instructionLengthsProvider, firstInstruction, mapAddress, shared.lineNumberOffsets, shared.sourceFiles, true);
        } else if (shared.elfMachine == EM_AARCH32 && !shared.thumb) {
            return new JITInstructionReader(buffer, shared.instructionLengthsProvider, firstInstruction, mapAddress, shared.lineNumberOffsets, shared.sourceFiles, false);
        } else if (shared.elfMachine == EM_AARCH32) {
            return new JITInstructionReader(buffer, shared.instructionLengthsProvider, firstInstruction, mapAddress, shared.lineNumberOffsets, shared.sourceFiles);
        }
        // Machines other than AArch32 and AArch64 have no reader.
        return null;
    }

    private void writeInstruction(@NonNull InstructionWriter instructionWriter, int instructionOffset, InstructionReaderEntry entry, boolean inline) throws IOException {
        final int instructionID = firstInstruction + instructionOffset + 1;
        // The reader always leaves the inline fields at 0; they are derived here from the inline
        // flag instead.
        assert (entry.inlineFileId == 0);
        assert (entry.inlineLine == 0);
        // For an inlined instruction, file and line move into the inline fields and the primary
        // fields become 0; otherwise the reverse holds.
        final int source = inline ? 0 : entry.originalSourceFileID;
        final int line = inline ? 0 : entry.originalSourceLine;
        final int inlineFileID = inline ? entry.originalSourceFileID : 0;
        final int inlineLine = inline ? entry.originalSourceLine : 0;
        switch (entry.type) {
            case A32: {
                if (entry.instructionLength != 4) {
                    throw new AssertionError();
                }
                instructionWriter
                        .writeInstruction(instructionID, entry.address, entry.opcode, source, line, inlineFileID,
                                inlineLine, false, false, false, false, inline);
                break;
            }
            case A64: {
                if (entry.instructionLength != 4) {
                    throw new AssertionError();
                }
                instructionWriter
                        .writeInstruction(instructionID, entry.address, entry.opcode, source, line, inlineFileID,
                                inlineLine, false, false, false, true, inline);
                break;
            }
            case T32: {
                // T32_OPCODE_PREFIX equals 29 << 11, and the low 16 bits hold the first halfword,
                // so this test matches the 2/4-byte decision made in calculateInstructionLengths;
                // a length that disagrees raises AssertionError.
                if ((entry.opcode & 0xffff) >= T32_OPCODE_PREFIX) {
                    if (entry.instructionLength != 4) {
                        throw new AssertionError();
                    }
                    instructionWriter
                            .writeInstruction(instructionID, entry.address, entry.opcode, source, line, inlineFileID,
                                    inlineLine, true, false, false, false, inline);
                } else {
                    if (entry.instructionLength != 2) {
                        throw new AssertionError();
                    }
                    instructionWriter
                            .writeInstruction(instructionID, entry.address, entry.opcode, source, line, inlineFileID,
                                    inlineLine, true, false, true, false, inline);
                }
                break;
            }
            default:
                throw new AssertionError(entry.type);
        }

    }

    /**
     * Maps a zero-based instruction index to its byte offset and byte length within the code.
     */
    private interface IInstructionLengthProvider {
        int getInstructionCount();

        int getInstructionOffset(int instructionIndex);

        int getInstructionLength(int instructionIndex);
    }

    private final static class ArmInstructionLengthProvider implements IInstructionLengthProvider {
        private final int instructionCount;

        public ArmInstructionLengthProvider(int instructionCount) {
            this.instructionCount = instructionCount;
        }

        @Override
        public int getInstructionCount() {
            return instructionCount;
        }

        @Override
        public int getInstructionOffset(int instructionIndex) {
            // Indices outside 0 to count - 1 throw, matching the array bounds behaviour of the
            // Thumb provider.
            if (instructionIndex < 0 || instructionIndex >= instructionCount) {
                throw new ArrayIndexOutOfBoundsException();
            }
            return instructionIndex * 4;
        }

        @Override
        public int getInstructionLength(int instructionIndex) {
            if (instructionIndex < 0 || instructionIndex >= instructionCount) {
                throw new ArrayIndexOutOfBoundsException();
            }
            return 4;
        }
    }

    /**
     * Holds the lengths found by the Thumb scan together with their running offsets.
     */
    private final static class ThumbInstructionLengthProvider implements IInstructionLengthProvider {
        private final int @NonNull [] instructionLengths;
        private final int @NonNull [] instructionOffsets;

        /**
         * Prefix sums of the lengths: for example, lengths [2, 4, 2] give offsets [0, 2, 6].
         */
        private static int @NonNull [] calculateOffsets(int @NonNull [] instructionLengths) {
            final int[] offsets = new int[instructionLengths.length];
            int offset = 0;
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = offset;
                offset += instructionLengths[i];
            }
            return offsets;
        }

        public ThumbInstructionLengthProvider(int @NonNull [] instructionLengths) {
            this.instructionLengths = instructionLengths;
            this.instructionOffsets = calculateOffsets(instructionLengths);
        }

        @Override
        public int getInstructionCount() {
            return this.instructionLengths.length;
        }

        @Override
        public int getInstructionOffset(int instructionIndex) {
            return this.instructionOffsets[instructionIndex];
        }

        @Override
        public int getInstructionLength(int instructionIndex) {
            return this.instructionLengths[instructionIndex];
        }
    }

    /**
     * Serves instruction entries by ID over the code bytes. The buffer's byte order is set by the
     * caller, and line info is looked up by byte offset within the code.
     */
    private final static class JITInstructionReader implements IInstructionReader {
        private final @NonNull ByteBuffer buffer;
        private final int firstInstruction;
        private final @NonNull IInstructionLengthProvider instructionLengthsProvider;
        private final long codeAddress;
        private final @Nullable AddressMap64<JITLineNumberAndFile> lineNumberOffsets;
        private final @NonNull Map<String, SourcefileRecord> sourceFiles;
        private final boolean thumb;
        private final boolean a64;

        public JITInstructionReader(@NonNull ByteBuffer buffer, @NonNull IInstructionLengthProvider instructionLengthsProvider, int firstInstruction,
                                    long codeAddress, @Nullable AddressMap64<JITLineNumberAndFile> lineNumberOffsets, @NonNull Map<String, SourcefileRecord> sourceFiles) {
            this.buffer = buffer;
            this.firstInstruction = firstInstruction;
            this.instructionLengthsProvider = instructionLengthsProvider;
            this.codeAddress = codeAddress;
            this.lineNumberOffsets = lineNumberOffsets;
            this.sourceFiles = sourceFiles;
            this.a64 = false;
            this.thumb = true;
        }

        public JITInstructionReader(@NonNull ByteBuffer buffer, @NonNull IInstructionLengthProvider instructionLengthsProvider, int firstInstruction,
                                    long codeAddress, @Nullable AddressMap64<JITLineNumberAndFile> lineNumberOffsets, @NonNull Map<String, SourcefileRecord> sourceFiles, boolean a64) {
            this.buffer = buffer;
            this.firstInstruction = firstInstruction;
            this.instructionLengthsProvider = instructionLengthsProvider;
            this.codeAddress = codeAddress;
            this.lineNumberOffsets = lineNumberOffsets;
            this.sourceFiles = sourceFiles;
            this.a64 = a64;
            this.thumb = false;
        }

        @Override
        public @NonNull InstructionReaderEntry get(int instructionNumber) throws IOException {
            // Valid IDs run from firstInstruction, which is the marker, through firstInstruction +
            // count inclusive.
            if (instructionNumber < firstInstruction || instructionNumber > firstInstruction + instructionLengthsProvider.getInstructionCount()) {
                throw new IndexOutOfBoundsException();
            }
            // The marker entry sits at the code's start address, has no opcode or length, and
            // carries the source info for offset 0.
            if (instructionNumber == firstInstruction) {
                final JITLineNumberAndFile lineNumberAndFile = getSourceInfo(0);
                final int sourceFileID = getSourceFileID(lineNumberAndFile);
                final int line = lineNumberAndFile != null ? lineNumberAndFile.line : 0;
                return new InstructionReaderEntry(instructionNumber, InstructionReaderEntry.Type.MARKER, codeAddress, 0, 0, sourceFileID, line, 0, 0);
            }
            // ID firstInstruction + 1 maps to index 0, mirroring the numbering used in
            // writeInstructions.
            final int instructionIndex = instructionNumber - firstInstruction - 1;
            final int instructionOffset = instructionLengthsProvider.getInstructionOffset(instructionIndex);
            final int instructionLength = instructionLengthsProvider.getInstructionLength(instructionIndex);
            final long address = codeAddress + instructionOffset;
            final int opcode = getOpcode(instructionOffset, instructionLength);
            final JITLineNumberAndFile lineNumberAndFile = getSourceInfo(instructionOffset);
            final int sourceFileID = getSourceFileID(lineNumberAndFile);
            final int line = lineNumberAndFile != null ? lineNumberAndFile.line : 0;
            final InstructionReaderEntry.Type type = thumb ? InstructionReaderEntry.Type.T32
                    : (a64 ? InstructionReaderEntry.Type.A64 : InstructionReaderEntry.Type.A32);
            return new InstructionReaderEntry(instructionNumber, type, address, opcode, instructionLength,
                    sourceFileID, line, 0, 0);
        }

        /**
         * Reads the opcode at the given offset using the buffer's byte order. A 4-byte Thumb
         * instruction puts its first halfword in the low 16 bits and its second in the high 16, so
         * halfwords 0xF000 and 0x8000 give 0x8000F000. ARM reads one int, and any length other
         * than 2 or 4 raises AssertionError.
         */
        private int getOpcode(int instructionOffset, int instructionLength) {
            switch (instructionLength) {
                case 4:
                    if (thumb) {
                        return Short.toUnsignedInt(buffer.getShort(instructionOffset))
                                | (Short.toUnsignedInt(buffer.getShort(instructionOffset + 2)) << 16);
                    }
                    return buffer.getInt(instructionOffset);
                case 2:
                    return Short.toUnsignedInt(buffer.getShort(instructionOffset));
            }
            throw new AssertionError(instructionLength);
        }

        /**
         * Returns 0 when there is no source info. Every filename in the line map was registered in
         * sourceFiles by Shared, so the lookup that follows is expected to find a record.
         */
        private int getSourceFileID(JITLineNumberAndFile lineNumberAndFile) {
            if (lineNumberAndFile == null) {
                return 0;
            }
            final SourcefileRecord sourceFileRecord = NullChecking.neverNull(
                    sourceFiles.get(lineNumberAndFile.filename));
            return sourceFileRecord.getId();
        }

        private @Nullable JITLineNumberAndFile getSourceInfo(int instructionOffset) {
            final AddressMap64<JITLineNumberAndFile> lineNumberOffsets = this.lineNumberOffsets;
            if (lineNumberOffsets == null) {
                return null;
            }
            // The key is the instruction's byte offset from the code start, widened as unsigned,
            // rather than an absolute address.
            return lineNumberOffsets.findUpto(Integer.toUnsignedLong(instructionOffset));
        }
    }
}
