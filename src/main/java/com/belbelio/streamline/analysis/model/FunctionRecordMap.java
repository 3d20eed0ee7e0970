/*
 * Indexes the functions of one image by file offset and answers which function contains a given
 * offset. The reading constructor passes a Callback to a function reader. The Callback creates
 * function records, stores them by offset and hands them and their instructions to an instruction
 * map. When kernel modules are given, it also groups the records by name. After reading, that name
 * index is matched against each VM's kernel module symbols to find a per-VM shift, which
 * findFunctionByOffset subtracts before searching. The other constructors build an empty or
 * prebuilt map that records are added to later.
 */
package com.belbelio.streamline.analysis.model;

import com.belbelio.streamline.analysis.elfdwarf.FunctionReader;
import com.belbelio.streamline.analysis.elfdwarf.IFunctionReaderCallback;
import com.belbelio.streamline.analysis.processor.profile.IInstructionWriter;
import com.belbelio.streamline.analysis.processor.profile.InstructionWriter;
import com.belbelio.streamline.analysis.session.AddressMap64;
import com.belbelio.utils.collections.ObjLongPair;
import com.belbelio.utils.numbers.UnsignedLong;

import gnu.trove.TCollections;
import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.TLongLongMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongLongHashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class FunctionRecordMap implements IFunctionRecordMap {

    private final @NonNull IntSupplier idSupplier;
    /**
     * Keyed by file offset; the reading constructor shares this instance with the Callback, so
     * records added during reading end up here.
     */
    private final @NonNull AddressMap64<@NonNull FunctionRecord> functionsByAddress;
    /**
     * Maps a VM id to how far its kernel symbol addresses sit above image offsets; the no-entry
     * value is 0, so VMs without an entry search with the offset unchanged.
     */
    private final @NonNull TLongLongMap vmToKAllSymsOffset;
    private final @NonNull SourcefileRecord imageFile;
    /**
     * Created on the first createUnknownFunctionRecord call and reused afterwards.
     */
    private @Nullable FunctionRecord mUnknownFunctionRecord;

    /** Reads the functions of an image file and reports them to the callback */
    @FunctionalInterface
    public interface IFunctionReader {
        void read(@NonNull File inputPath, @NonNull IFunctionReaderCallback callback)
                throws IOException, InterruptedException;
    }

    /**
     * Receives functions, instructions and breaks from the reader in reading order and turns them
     * into function and instruction records.
     */
    private static final class Callback implements IFunctionReaderCallback {
        protected final @NonNull IntSupplier mFunctionIDSupplier;

        protected final @NonNull AddressMap64<@NonNull FunctionRecord> mFunctionsByAddress;
        /**
         * Null unless a name index was requested; each list keeps records in the order they were
         * added, which the symbol index positions rely on.
         */
        protected final @Nullable Map<@NonNull String, @NonNull List<@NonNull FunctionRecord>> mFunctionsByName;

        protected final InstructionRecordMap mInstructionMap;
        protected final @NonNull XmlSourcefileRecordList mSourcefileList;
        protected final @NonNull SourcefileRecord mImageFile;

        public Callback(boolean buildNameMap, @NonNull IntSupplier functionIDSupplier,
                @NonNull IntSupplier instructionIDSupplier,
                @NonNull XmlSourcefileRecordList sourcefileList, @NonNull SourcefileRecord imageFile,
                @NonNull IInstructionWriter output) {
            this.mFunctionsByAddress = new AddressMap64<>();
            mFunctionIDSupplier = functionIDSupplier;
            mInstructionMap = new InstructionRecordMap(output, instructionIDSupplier);
            mSourcefileList = sourcefileList;

            mFunctionsByName =
                    buildNameMap ? new HashMap<@NonNull String, @NonNull List<@NonNull FunctionRecord>>()
                            : null;

            mImageFile = imageFile;
        }

        @Override
        public void addBreak(long size) throws IOException {
            // The break size is narrowed to int for the instruction map.
            mInstructionMap.addBreak((int) size);
        }

        @Override
        public void addFunction(long address, long offset, long size, int stack,
                boolean hasStackFrame, @NonNull String name, @Nullable String unmangled,
                @NonNull Map<@NonNull String, @Nullable String> aliasNames) throws IOException {
            final Map<@NonNull String, @NonNull List<@NonNull FunctionRecord>> functionsByName =
                    mFunctionsByName;
            // The display name is the unmangled name unless it is null, empty or a lone carriage
            // return, in which case the raw name is used.
            final @NonNull String pretty =
                    unmangled != null && !unmangled.isEmpty() && !unmangled.equals("\r") ? unmangled
                            : name;

            final @NonNull FunctionRecord functionRecord = new FunctionRecord(mFunctionIDSupplier,
                    address, offset, (int) size, stack, hasStackFrame, pretty, aliasNames,
                    mImageFile);
            if (functionsByName != null) {
                // Keyed by the raw name and every alias, not by the display name, so a symbol can
                // be matched by any of them; a name shared by several functions gets a list in
                // reading order.
                final @NonNull Set<@NonNull String> allNames =
                        new HashSet<@NonNull String>(aliasNames.keySet());
                allNames.add(name);

                for (final String alias : allNames) {
                    final @NonNull List<@NonNull FunctionRecord> list = functionsByName
                            .computeIfAbsent(alias, n -> new ArrayList<@NonNull FunctionRecord>());
                    list.add(functionRecord);
                }
            }

            // Added directly at its offset, without the offset bumping that addFunctionRecord
            // does.
            mFunctionsByAddress.add(offset, functionRecord);
            // The instruction map is told about the function before the instructions that follow
            // it arrive.
            mInstructionMap.addFunction(functionRecord);
        }

        @Override
        public void addInstruction(long address, int opcode, long sourceFileUID, int sourcePos,
                long inlinedFileUID, int inlinePos, boolean isThumb, boolean is32Bit,
                boolean isArch64, boolean isInlined) throws IOException {
            // File UIDs from the reader are resolved to source file records before being passed
            // on.
            mInstructionMap.addInstruction(address, opcode,
                    mSourcefileList.getByImageUID(sourceFileUID), sourcePos,
                    mSourcefileList.getByImageUID(inlinedFileUID), inlinePos, isThumb, is32Bit,
                    isArch64, isInlined);
        }
    }

    protected static @NonNull TLongLongMap extractKallSymsOffsetMap(
            @NonNull TLongObjectMap<Map<@NonNull String, @NonNull ProfilerKernelModule>> modules,
            @NonNull String moduleName,
            @Nullable Map<@NonNull String, @NonNull List<@NonNull FunctionRecord>> functionsByName) {
        // Capacity 10 and load factor 0.5, with 0 as both the no-entry key and the no-entry value,
        // so get returns 0 for a VM that has no entry.
        final @NonNull TLongLongMap vmToKAllSymsOffset = new TLongLongHashMap(10, 0.5f, 0L, 0L);
        if (functionsByName != null) {
            final TLongObjectIterator<Map<@NonNull String, @NonNull ProfilerKernelModule>> it =
                    modules.iterator();
            while (it.hasNext()) {
                it.advance();
                final long vmUID = it.key();
                final Map<@NonNull String, @NonNull ProfilerKernelModule> modulesByName = it.value();

                final @Nullable ProfilerKernelModule module = modulesByName.get(moduleName);
                if (module == null) {
                    continue;
                }

                // A VM gets a shift only if every matched symbol yields the same delta; a single
                // disagreement drops the VM.
                boolean foundInconsistent = false;
                Long selectedDeltaBetweenSymbolAndFunctionAddress = null;
                for (final List<ProfilerKernelModule.@NonNull ProfilerKernelModuleSymbol> aliases : module.symbols
                        .getList()) {
                    for (final ProfilerKernelModule.ProfilerKernelModuleSymbol symbol : aliases) {
                        @Nullable
                        final List<@NonNull FunctionRecord> matchingFunctions =
                                functionsByName.get(symbol.name);
                        // A symbol is used only if the number of functions with its name equals
                        // the symbol's count of same-named entries, so indexByName picks the
                        // matching duplicate. For example, two functions named foo and a symbol
                        // reporting 2 entries with index 1 select the second foo read.
                        if (matchingFunctions == null
                                || matchingFunctions.size() != symbol.totalNumIndexes) {
                            continue;
                        }
                        final @NonNull FunctionRecord matchingFunction =
                                matchingFunctions.get(symbol.indexByName);
                        // For example, a symbol at 0x5000 whose function starts at offset 0x1000
                        // gives a delta of 0x4000.
                        final long deltaBetweenSymbolAndFunctionAddress =
                                symbol.address - matchingFunction.getStartOffset();
                        if (selectedDeltaBetweenSymbolAndFunctionAddress == null) {
                            selectedDeltaBetweenSymbolAndFunctionAddress =
                                    deltaBetweenSymbolAndFunctionAddress;
                        }
                        else {
                            if (selectedDeltaBetweenSymbolAndFunctionAddress
                                    .longValue() != deltaBetweenSymbolAndFunctionAddress) {
                                foundInconsistent = true;
                            }
                        }
                    }
                }
                // A VM with no matched symbol gets no entry and so keeps a zero shift.
                if (selectedDeltaBetweenSymbolAndFunctionAddress != null && !foundInconsistent) {
                    vmToKAllSymsOffset.put(vmUID, selectedDeltaBetweenSymbolAndFunctionAddress);
                }
            }
        }
        // Returned read-only; without a name index the result is an empty map.
        return TCollections.unmodifiableMap(vmToKAllSymsOffset);
    }

    public FunctionRecordMap(@NonNull File inputPath,
            @NonNull XmlSourcefileRecordList sourcefileList,
            @NonNull TLongObjectMap<Map<@NonNull String, @NonNull ProfilerKernelModule>> modules,
            @NonNull String moduleName, @NonNull IntSupplier functionIDSupplier,
            @NonNull IntSupplier instructionIDSupplier, @NonNull InstructionWriter output)
            throws IOException, InterruptedException {
        this(inputPath, sourcefileList, modules, moduleName, functionIDSupplier,
                instructionIDSupplier,
                (file, callback) -> new FunctionReader(file, callback).read(), output);
    }

    public FunctionRecordMap(@NonNull IntSupplier functionIDSupplier,
            @NonNull SourcefileRecord imageFile) {
        this.idSupplier = functionIDSupplier;
        this.functionsByAddress = new AddressMap64<>();
        // Empty, so lookups in a map built this way never shift offsets.
        this.vmToKAllSymsOffset =
                TCollections.unmodifiableMap(new TLongLongHashMap(0, 0.5f, 0L, 0L));
        this.imageFile = imageFile;
    }

    protected FunctionRecordMap(@NonNull IntSupplier idSupplier,
            @NonNull AddressMap64<@NonNull FunctionRecord> functionsByAddress,
            @NonNull TLongLongMap vmToKAllSymsOffset, @NonNull SourcefileRecord imageFile) {
        this.idSupplier = idSupplier;
        this.functionsByAddress = functionsByAddress;
        this.vmToKAllSymsOffset = vmToKAllSymsOffset;
        this.imageFile = imageFile;
    }

    private FunctionRecordMap(@NonNull File inputPath,
            @NonNull XmlSourcefileRecordList sourcefileList,
            @NonNull TLongObjectMap<Map<@NonNull String, @NonNull ProfilerKernelModule>> modules,
            @NonNull String moduleName, @NonNull IntSupplier functionIDSupplier,
            @NonNull IntSupplier instructionIDSupplier, @NonNull IFunctionReader functionReader,
            @NonNull IInstructionWriter output) throws IOException, InterruptedException {
        // The source file with image UID 0 is taken as the image itself and becomes the fallback
        // file of every record.
        final SourcefileRecord imageFile = sourcefileList.getByImageUID(0);
        // Names are indexed only when kernel modules are given, since the index is used only to
        // compute the kallsyms shifts.
        final Callback callback = new Callback(!modules.isEmpty(), functionIDSupplier,
                instructionIDSupplier, sourcefileList, imageFile, output);
        this.imageFile = imageFile;
        this.idSupplier = functionIDSupplier;
        this.functionsByAddress = callback.mFunctionsByAddress;

        try {
            functionReader.read(inputPath, callback);
        }
        finally {
            // The instruction map is finished even when reading throws, so the instructions read
            // so far are completed.
            callback.mInstructionMap.finished();
        }

        // Computed only after reading, because it needs the complete name index.
        this.vmToKAllSymsOffset =
                extractKallSymsOffsetMap(modules, moduleName, callback.mFunctionsByName);
    }

    @Override
    public @NonNull FunctionRecord addFunction(long address, long offset, int size, int stack,
            boolean hasStackFrame, @NonNull String pretty,
            @NonNull Map<@NonNull String, @Nullable String> aliasNames) {
        // Unlike records from reading, these go through addFunctionRecord, so an offset that is
        // already taken gets bumped.
        final FunctionRecord functionRecord = new FunctionRecord(this.idSupplier, address, offset,
                size, stack, hasStackFrame, pretty, aliasNames, this.imageFile);
        addFunctionRecord(offset, functionRecord);
        return functionRecord;
    }

    public final @NonNull IFunctionRecord createUnknownFunctionRecord(@NonNull String name) {
        // The first call's name is kept; later calls return that record whatever name they pass.
        if (mUnknownFunctionRecord != null) {
            return mUnknownFunctionRecord;
        }

        // Generate a function name for unknown code, as it is presented to the
        // user
        mUnknownFunctionRecord = new FunctionRecord(this.idSupplier,
                String.format("%s%s%s", "<unknown code in ", name, ">"), this.imageFile);

        return mUnknownFunctionRecord;
    }

    @Override
    public @Nullable ObjLongPair<@NonNull FunctionRecord> findFunctionByOffset(long vmUID,
            long offset) {
        // For example, offset 0x5010 in a VM with shift 0x4000 searches 0x1010.
        final long adjustedOffset = offset - this.vmToKAllSymsOffset.get(vmUID);

        final @Nullable FunctionRecord kallsymsRecord = this.functionsByAddress.findUpto(adjustedOffset);
        // A hit counts only if the offset lies before the record's exclusive end offset, compared
        // as unsigned so that high addresses order correctly.
        if (kallsymsRecord != null && UnsignedLong.compare(adjustedOffset, kallsymsRecord.getEndOffset()) < 0)
        {
            return new ObjLongPair<>(kallsymsRecord, adjustedOffset);
        }

        // Retried only when a shift was applied, because with a zero shift the first search
        // already used the raw offset.
        if (adjustedOffset != offset) {
            // try again without the kallsyms offset
            final @Nullable FunctionRecord result = this.functionsByAddress.findUpto(offset);
            if (result != null && UnsignedLong.compare(offset, result.getEndOffset()) < 0)
            {
                // The returned pair carries the offset actually searched, which differs from the
                // input whenever the shifted search matched.
                return new ObjLongPair<>(result, offset);
            }
        }

        return null;
    }

    /** @inheritDoc */
    @Override
    public @NonNull List<@NonNull FunctionRecord> getList() {
        return this.functionsByAddress.getList();
    }

    /**
     * Registers the function record at the given offset. If a record is already registered at
     * that offset, the offset is moved forward until a free location is found.
     *
     * @param offset the location
     * @param functionRecord the function instance
     */
    private void addFunctionRecord(long offset, final @NonNull FunctionRecord functionRecord) {
        // Make sure that function records do not wholly overlap.
        while (this.functionsByAddress.findAt(offset) != null) {
            // For example, a second record at 0x100 is stored at 0x101 while its own start offset
            // stays 0x100, so both stay listed.
            offset++;
        }

        this.functionsByAddress.add(offset, functionRecord);
    }
}
