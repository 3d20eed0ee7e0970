/*
 * Builds one indexed list of functions from a report's three symbol lists (ELF, SPE jitdump,
 * samples jitdump) and answers lookups by list position, by unique id and by address. The
 * constructor loads the three lists in that order, giving each function a number equal to its
 * position in the list. It records a unique-id-to-position map per kind and a set of address
 * ranges per image or jitdump kind, then sorts the ranges by start address so address lookups can
 * binary search. calculateFunctionsLimits must run with an instructions file before any
 * instruction-index getter is used, or those getters throw NullPointerException. Kernel and
 * unknown-code functions added later go only into the list, not into the maps or ranges.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.analysis.elfdwarf.UnsignedUtil;
import com.belbelio.streamline.jni.apcdbgen.ImageInstanceUid;
import com.belbelio.streamline.jni.apcdbgen.ReportSymbolProperties;
import com.belbelio.streamline.jni.apcdbgen.SymbolsList;
import com.belbelio.streamline.editortabs.function.FunctionNameComparator;
import com.belbelio.streamline.report.model.IBasicSourceReference;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.IInstructionsFile;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.streamline.report.model.ISourceLineReference;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctions;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;
import com.belbelio.utils.NullChecking;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Implementation of the functions in the instruction count model.
 * 
 */
public class InstructionCounterFunctionsV3 implements IInstructionCounterFunctions {
    
    /**
     * Address range of one loaded symbol: lastAddress is address plus size, so it is an exclusive
     * end, and functionIndex is the position in functionsList.
     */
    private record FunctionLimits(
            long firstAddress,
            long lastAddress,
            int functionIndex) implements Comparable<FunctionLimits> {

        /**
         * Orders by start address only, so two ranges with equal starts compare equal and keep
         * their load order under the stable list sort.
         */
        @Override
        public int compareTo(FunctionLimits o) {
            return Long.compare(this.firstAddress, o.firstAddress);
        }
        
    }

    /**
     * A function backed by one symbol record, or a synthetic kernel, unknown or unknown-code
     * entry; its instruction range stays unset until calculateLimits supplies an instructions
     * file.
     */
    private static class FunctionInstance implements IFunction {

        /**
         * Stays null until calculateLimits runs; the instruction-index getters use it as the sign
         * that the limits have been computed.
         */
        private @Nullable InstructionsFileV3 instructionsFile;
        private final @NonNull FunctionUniqueID functionUid;
        private final @NonNull String symbolName;
        private final long address;
        private final @Nullable String unmangledName;
        private final int firstSourceLine;
        private final int lastSourceLine;
        private final int symbolSize;
        private final int stackSize;
        private final boolean isUnknown;
        private final int functionCounter;
        private final @NonNull ISourceFile sourceFile;
        private final @NonNull ISourceFile imageFile;
        /**
         * Both indices are -1 until calculateLimits replaces them with values from the
         * instructions file; they form an inclusive range.
         */
        private int firstInstructionIndex = -1;
        private int lastInstructionIndex = -1;
        private final boolean isSpeJitdump;
        private final boolean isSamplesJitdump;
        private final long imageUid;

        FunctionInstance(@NonNull FunctionUniqueID functionUid, long imageUid, int functionCounter,
                @NonNull String symbolName, long address, @Nullable String unmangledName, int firstSourceLine,
                int lastSourceLine, int symbolSize, int stackSize, boolean isUnknown,
                @NonNull ISourceFile sourceFile, @NonNull ISourceFile imageFile, boolean isSpeJitdump,
                boolean isSamplesJitdump) {
            super();
            this.functionUid = functionUid;
            this.functionCounter = functionCounter;
            this.symbolName = symbolName;
            this.address = address;
            this.unmangledName = unmangledName;
            this.firstSourceLine = firstSourceLine;
            this.lastSourceLine = lastSourceLine;
            this.symbolSize = symbolSize;
            this.stackSize = stackSize;
            this.isUnknown = isUnknown;
            this.sourceFile = sourceFile;
            this.imageFile = imageFile;
            this.isSpeJitdump = isSpeJitdump;
            this.isSamplesJitdump = isSamplesJitdump;
            this.imageUid = imageUid;
        }

        @Override
        public void extractCallChainLinks(Collection<ICallPath> collection) {
            // Do nothing
        }

        /**
         * Marks this function's instructions in the bit set, or clears the whole set for unknown
         * functions or an unset range.
         */
        @Override
        public void extractDisassemblyLines(BitSet disassemLines) {
            int first = getFirstInstructionIndex();
            int last = getLastInstructionIndex();

            // A negative index means the instructions file has no range for this function, so
            // nothing can be marked.
            if (isUnknown || first < 0 || last < 0) {
                disassemLines.clear();
            }
            else {
                // BitSet.set takes an exclusive end, so with first 5 and last 8 the call sets bits
                // 5, 6, 7 and 8.
                assert first <= last;
                // We make the end value exclusive
                disassemLines.set(first, last + 1);
            }
        }

        public void extractFunctions(Collection<IFunction> collection) {
            collection.add(this);
        }

        @Override
        public void extractSourceFiles(Collection<ISourceFile> collection) {
            collection.add(this.getSourceFile());
        }

        @Override
        public void extractSourceLineReferences(Collection<ISourceLineReference> collection) {
            collection.add(this);
        }

        @Override
        public @NonNull IFunction getAssociatedFunction() {
            return this;
        }

        @Override
        public @NonNull ISourceFile getSourceFile() {
            return sourceFile;
        }

        @Override
        public int getStartColumn() {
            return 0;
        }

        @Override
        public int getStartLine() {
            return this.getFirstSourceLine();
        }

        /**
         * Sorts by name with the shared function-name comparator, and breaks ties between equal
         * names by source file so same-named functions from different files keep a stable order.
         */
        @Override
        public int compareTo(IFunction other) {
            int result = FunctionNameComparator.COMPARATOR.compare(this.getName(), other.getName());
            if (result == 0) {
                // Fall back to source files
                result = this.sourceFile.compareTo(other.getSourceFile());
            }
            return result;
        }

        /**
         * Passes each instructions-file entry from the first to the last instruction index, both
         * inclusive, to the consumer in address order of the indices.
         */
        public void forEachInstruction(@NonNull Consumer<IInstructionsFile.@NonNull IInstructionsFileEntry> consumer) {
            if (this.instructionsFile == null) {
                throw new NullPointerException("Instructions File is null"); //$NON-NLS-1$
            }
            int firstIndex = this.getFirstInstructionIndex();
            int lastIndex = this.getLastInstructionIndex();

            for (int i = firstIndex; i <= lastIndex; i++) {
                IInstructionsFile.@NonNull IInstructionsFileEntry entry = NullChecking
                        .neverNull(this.instructionsFile).getEntry(i);
                consumer.accept(entry);
            }
        }

        @Override
        public long getAddress() {
            return address;
        }

        /**
         * Throws instead of returning -1 when calculateLimits has not run, so callers can tell an
         * unset range from a missing one.
         */
        @Override
        public int getFirstInstructionIndex() {
            if (this.instructionsFile != null) {
                return this.firstInstructionIndex;
            }
            throw new NullPointerException("Instructions File is null"); //$NON-NLS-1$
        }

        @Override
        public int getFirstSourceLine() {
            return firstSourceLine;
        }

        @Override
        public @NonNull ISourceFile getImageFile() {
            return imageFile;
        }

        public int getFunctionId() {
            return functionCounter;
        }

        /**
         * One less than the first instruction index: with a first index of 12 this returns 11.
         */
        @Override
        public int getInstructionTableIndex() {
            return this.getFirstInstructionIndex() - 1;
        }

        @Override
        public int getLastInstructionIndex() {
            if (this.instructionsFile != null) {
                return this.lastInstructionIndex;
            }
            throw new NullPointerException("Instructions File is null"); //$NON-NLS-1$
        }

        @Override
        public int getLastSourceLine() {
            return lastSourceLine;
        }

        @Override
        public String getMangledName() {
            return this.getName();
        }

        @Override
        public @NonNull String getName() {
            return symbolName;
        }

        /**
         * The image uid stands in as the section value.
         */
        @Override
        public long getSection() {
            return this.imageUid;
        }

        public String getShortName() {
            return this.getName();
        }

        @Override
        public int getSize() {
            return symbolSize;
        }

        @Override
        public int getStackSize() {
            return stackSize;
        }

        @Override
        public String getUnmangledName() {
            return unmangledName;
        }

        /**
         * True when the function is unknown or has a stack size of zero, and false only for a
         * known function with a non-zero stack size.
         */
        @Override
        public boolean hasUnknownStack() {
            return !this.isUnknown() && this.getStackSize() != 0 ? false : true;
        }

        public boolean isScript() {
            return false;
        }

        @Override
        public boolean isUnknown() {
            return isUnknown;
        }

        @Override
        public void extractUniqueThreadIds(Collection<IUniqueThreadID> collection) {
            // Do nothing
        }

        /**
         * Binds this function to the instructions file and asks it for the range that matches this
         * function's uid and jitdump kind; the same uid can map to different ranges for ELF, SPE
         * and samples records.
         */
        public void calculateLimits(@NonNull InstructionsFileV3 instructionsFile) {
            this.instructionsFile = instructionsFile;
            this.firstInstructionIndex = instructionsFile.getFirstInstructionIndex(this.functionUid, this.isSpeJitdump,
                    this.isSamplesJitdump);
            this.lastInstructionIndex = instructionsFile.getLastInstructionIndex(this.functionUid, this.isSpeJitdump,
                    this.isSamplesJitdump);
        }

        @Override
        public void extractBasicSourceReferences(Collection<IBasicSourceReference> collection) {
            collection.add(this);
        }

    }

    /**
     * The unknown function.
     */
    public static final @NonNull IFunction UNKNOWN_FUNCTION = new FunctionInstance(new FunctionUniqueID(-1, -1),
            ImageInstanceUid.UNKNOWN_IMAGE.underlyingId(), -1, "<unknown>", 0, "<unknown>", -1, -1, 0, 0, true, //$NON-NLS-1$ //$NON-NLS-2$
            ImagesAndSourcesV3.UNKNOWN_IMAGE_FILE, ImagesAndSourcesV3.UNKNOWN_IMAGE_FILE, false, false);

    /**
     * Source of the source files and image files that each loaded symbol is attached to.
     */
    private final @NonNull ImagesAndSourcesV3 imagesAndSources;
    /**
     * Position in this list is the function number; every add follows a functionCounter increment,
     * so the two stay equal.
     */
    private final @NonNull List<@NonNull IFunction> functionsList = new ArrayList<>();
    private int functionCounter = 0;
    /**
     * Trove maps built with -1 as the no-entry value, so a missing uid returns -1, which the
     * bounds checks in the getters reject.
     */
    private final TObjectIntMap<FunctionUniqueID> elfFunctionUniqueIdToIndexMap = new TObjectIntHashMap<>(10, 0.5f, -1);
    private final TObjectIntMap<FunctionUniqueID> speJitdumpFunctionUniqueIdToIndexMap = new TObjectIntHashMap<>(10,
            0.5f, -1);
    private final TObjectIntMap<FunctionUniqueID> samplesJitdumpFunctionUniqueIdToIndexMap = new TObjectIntHashMap<>(10,
            0.5f, -1);
    /**
     * Per-image ELF ranges keyed by image uid; each list is created on first use in loadSymbols.
     */
    private final TLongObjectMap<List<@NonNull FunctionLimits>> elfImageUidToFunctionLimitsMap = new TLongObjectHashMap<>(
            10, 0.5f, -1);
    private final List<@NonNull FunctionLimits> speJitdumpFunctionLimits = new ArrayList<>();
    private final List<@NonNull FunctionLimits> samplesJitdumpFunctionLimits = new ArrayList<>();
    /**
     * Longest display name seen so far, used by getLargestFunctionName.
     */
    private @NonNull String largestFunctionName = ""; //$NON-NLS-1$
    private int largestFunctionSize = 0;
    private int maxLineNumber = 0;

    /**
     * Public constructor.
     * 
     * @param report The report
     * @param imagesAndSources The images and sources
     */
    public InstructionCounterFunctionsV3(@NonNull IApcReport report, @NonNull ImagesAndSourcesV3 imagesAndSources) {
        // Load order fixes function numbers: ELF symbols come first, then SPE jitdump, then
        // samples jitdump.
        this.imagesAndSources = imagesAndSources;
        loadSymbols(report.getElfSymbolsList(), false, false);
        loadSymbols(report.getSpeJitdumpSymbolsList(), true, false);
        loadSymbols(report.getSamplesJitdumpSymbolsList(), false, true);
        // Sorting after all loads keeps each range list ordered by start address for the binary
        // search in getFunctionInSection.
        this.elfImageUidToFunctionLimitsMap.valueCollection().forEach(Collections::sort);
        Collections.sort(this.speJitdumpFunctionLimits);
        Collections.sort(this.samplesJitdumpFunctionLimits);
    }

    /**
     * Turns each symbol record into a function and registers it in the list, the id map, its
     * source file and the range list for its kind, while tracking the largest name, size and line.
     */
    private void loadSymbols(SymbolsList.@NonNull SymbolRecord[] symbols, boolean isSpeJitdump,
            boolean isSamplesJitdump) {
        // Picks the uid-to-position map for this kind of symbol list.
        TObjectIntMap<FunctionUniqueID> indexMap = isSpeJitdump ? speJitdumpFunctionUniqueIdToIndexMap
                : isSamplesJitdump ? samplesJitdumpFunctionUniqueIdToIndexMap
                        : elfFunctionUniqueIdToIndexMap;
        for (int idx = 0; idx < symbols.length; idx++) {
            SymbolsList.SymbolRecord item = symbols[idx];
            @Nullable
            ISourceFile sourceFile = isSpeJitdump ? imagesAndSources.getSpeJitdumpSource(item.sourceFileUid())
                    : isSamplesJitdump ? imagesAndSources.getSamplesJitdumpSource(item.sourceFileUid())
                            : imagesAndSources.getElfSource(item.imageUid(), item.sourceFileUid());
            @Nullable
            ImageFileV3 imageFile = isSpeJitdump ? imagesAndSources.getSpeJitdumpImage()
                    : isSamplesJitdump ? imagesAndSources.getSamplesJitdumpImage()
                            : imagesAndSources.getImage(item.imageUid());
            // Functions with no image get the shared unknown image file so the image reference is
            // never null.
            imageFile = imageFile != null ? imageFile
                    : ImagesAndSourcesV3.UNKNOWN_IMAGE_FILE;
            // Falls back to the image file when the record has no source file, so getSourceFile
            // always returns a file.
            ISourceFile sourceOrImageFile = sourceFile != null ? sourceFile : imageFile;

            FunctionUniqueID functionId = new FunctionUniqueID(item.imageUid(), item.symbolEntryUid());
            // Post-increment gives the function its number, which matches its index once it is
            // added below.
            int functionNo = this.functionCounter++;

            FunctionInstance function = new FunctionInstance(functionId, item.imageUid(), functionNo, item.symbolName(),
                    item.address(), item.unmangledName(), item.firstSourceLine(), item.lastSourceLine(),
                    item.symbolSize(), item.stackSize(), false, sourceOrImageFile, imageFile, isSpeJitdump,
                    isSamplesJitdump);

            functionsList.add(function);
            indexMap.put(functionId, functionNo);

            // Only register with a real source file, not with the image fallback
            if (sourceFile != null) {
                // Lets the source file list the functions it contains.
                sourceFile.add(function);
            }

            List<FunctionLimits> functionLimits;

            if (isSpeJitdump) {
                functionLimits = speJitdumpFunctionLimits;
            }
            else if (isSamplesJitdump) {
                functionLimits = samplesJitdumpFunctionLimits;
            }
            else {
                functionLimits = elfImageUidToFunctionLimitsMap.get(item.imageUid());
            }
            // Only ELF lookups can return null here, because both jitdump lists are fields; the
            // new list is stored for that image uid.
            if (functionLimits == null) {
                functionLimits = new ArrayList<>();
                elfImageUidToFunctionLimitsMap.put(item.imageUid(), functionLimits);
            }
            // The stored index is the position just added, so a search hit maps straight back to
            // this function.
            functionLimits.add(
                    new FunctionLimits(item.address(), item.address() + item.symbolSize(), functionsList.size() - 1));

            
            String unmangled = item.unmangledName();
            // The unmangled name counts toward the largest name when present; otherwise the
            // mangled symbol name counts.
            if (unmangled == null || unmangled.isEmpty()) {
                // Use mangled name as the unmangled name
                if (item.symbolName().length() > this.largestFunctionName.length()) {
                    this.largestFunctionName = item.symbolName();
                }
            }
            else {
                if (NullChecking.neverNull(item.unmangledName()).length() > this.largestFunctionName.length()) {
                    this.largestFunctionName = NullChecking.neverNull(item.unmangledName());
                }
            }            
            // Keeps the largest symbol size and last source line across the loaded records only;
            // kernel and unknown-code functions do not change these values.
            this.largestFunctionSize = this.largestFunctionSize < item.symbolSize() ? item.symbolSize()
                    : this.largestFunctionSize;
            this.maxLineNumber = this.maxLineNumber < item.lastSourceLine() ? item.lastSourceLine() : this.maxLineNumber;
        }
    }

    @Override
    public @NonNull Iterator<@NonNull IFunction> iterator() {
        return functionsList.iterator();
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a negative or too-large id instead of returning
     * null.
     */
    public @NonNull IFunction get(int id) {
        if (id >= 0 && id < size()) {
            return functionsList.get(id);
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Finds the function whose range holds the address in the given image, or null if none does.
     */
    public @Nullable IFunction getFunctionInSection(long imageUid, long address) {
        IFunction function = null;
        List<@NonNull FunctionLimits> list = null;
        // Jitdump addresses are searched in SPE ranges first and in samples ranges only when SPE
        // finds nothing.
        if (imageUid == ImageInstanceUid.JITDUMP.underlyingId()) {
            function = getFunctionInSection(this.speJitdumpFunctionLimits, address);
            if (function == null) {
                function = getFunctionInSection(this.samplesJitdumpFunctionLimits, address);
            }
        }
        else {
            // An image with no loaded ELF symbols has no list, so the result stays null.
            list = this.elfImageUidToFunctionLimitsMap.get(imageUid);
            if (list != null) {
                function = getFunctionInSection(list, address);
            }
        }
        return function;
    }

    /**
     * Binary search over ranges sorted by start address, stopping at the first probed function
     * that starts at or below the address and whose start plus size lies above it.
     */
    private @Nullable IFunction getFunctionInSection(@NonNull List<@NonNull FunctionLimits> list, long address) {
        int low = 0;
        int high = list.size() - 1;

        IFunction function;
        long cmp;

        while (low <= high) {
            int mid = (low + high) >> 1;
            FunctionLimits limits = list.get(mid);
            function = this.functionsList.get(limits.functionIndex);
            // A negative value means the probed function starts below the address, so it may
            // contain it.
            cmp = function.getAddress() - address;

            // Example: a function at 0x1000 of size 0x20 contains 0x1010 because 0x1020 is greater
            // than 0x1010, but not 0x1020, so the search moves right.
            if (cmp < 0) {
                // See if we are contained
                if (UnsignedUtil.greaterThan(function.getAddress() + function.getSize(), address)) {
                    return function;
                }
                else {
                    // The address lies past the end of this function, so only later ranges can
                    // hold it.
                    low = mid + 1;
                }
            }
            else if (cmp > 0) {
                // The function starts above the address, so only earlier ranges can hold it.
                high = mid - 1;
            }
            else {
                return function;
            }
        }
        return null;
    }

    /**
     * Looks up ELF functions only; SPE and samples jitdump functions need their own getters below.
     */
    public @Nullable IFunction getFunction(@NonNull FunctionUniqueID functionUniqueID) {
        // Returns -1 for an unknown uid because of the map's no-entry value, and the bounds check
        // then yields null.
        int index = elfFunctionUniqueIdToIndexMap.get(functionUniqueID);
        if (index >= 0 && index < size()) {
            return functionsList.get(index);
        }
        return null;
    }

    public @Nullable IFunction getJitdumpSpeFunction(@NonNull FunctionUniqueID functionUniqueID) {
        int index = speJitdumpFunctionUniqueIdToIndexMap.get(functionUniqueID);
        if (index >= 0 && index < size()) {
            return functionsList.get(index);
        }
        return null;
    }

    public @Nullable IFunction getJitdumpSamplesFunction(@NonNull FunctionUniqueID functionUniqueID) {
        int index = samplesJitdumpFunctionUniqueIdToIndexMap.get(functionUniqueID);
        if (index >= 0 && index < size()) {
            return functionsList.get(index);
        }
        return null;
    }

    public int size() {
        return functionsList.size();
    }

    public @NonNull Stream<@NonNull IFunction> stream() {
        return functionsList.stream();
    }

    /**
     * Calculate the function limits.
     * 
     * @param instructionsFile The instructions file for the lines
     */
    public void calculateFunctionsLimits(@NonNull InstructionsFileV3 instructionsFile) {
        // The cast holds because every list entry is created in this class as a FunctionInstance.
        for (IFunction function : functionsList) {
            ((FunctionInstance) function).calculateLimits(instructionsFile);
        }
    }

    public @NonNull String getLargestFunctionName() {
        return this.largestFunctionName;
    }

    public int getLargestFunctionSize() {
        return this.largestFunctionSize;
    }

    public int getMaxLine() {
        return this.maxLineNumber;
    }

    /**
     * Create the kernel symbol.
     * 
     * @param reportSymbol The report symbol
     * @return The kernel function
     */
    protected final @NonNull IFunction createKernelSymbol(@NonNull ReportSymbolProperties reportSymbol) {
        // Adds a kernel function on demand, backed by an anonymous kernel or module image file
        // named by the report symbol.
        String imageName = reportSymbol.imageName;
        String symbolName = reportSymbol.symbolName;
        assert imageName != null && !imageName.isEmpty();
        assert symbolName != null && !symbolName.isEmpty();
        assert reportSymbol.imageInstanceUid == ImageInstanceUid.KERNEL.underlyingId();

        // Uses the symbol's own uid, but the function is not put into any uid map or range list,
        // so only get, iteration and stream can reach it.
        FunctionUniqueID functionId = new FunctionUniqueID(reportSymbol.imageInstanceUid, reportSymbol.symbolUid);
        int functionNo = this.functionCounter++;
        ImageFileV3 file = imagesAndSources.getAnnonymousKernelOrModuleFile(imageName);
        // Address -1 and zero size and lines mark that this kernel symbol carries no address or
        // source data.
        FunctionInstance function = new FunctionInstance(functionId, ImageInstanceUid.KERNEL.underlyingId(), functionNo,
                symbolName, -1, symbolName, 0, 0, 0, 0, false, file, file, false, false);

        functionsList.add(function);

        if (symbolName.length() > this.largestFunctionName.length()) {
            this.largestFunctionName = symbolName;
        }
        return function;
    }

    /**
     * Create an unknown code function.
     * 
     * @param image The image name
     * @return The unknown code function
     */
    protected @NonNull IFunction createUnknownCode(@NonNull String image) {
        // The label doubles as symbol and unmangled name and can become the largest function name.
        String label = "<unknown code in " + image + ">"; //$NON-NLS-1$ //$NON-NLS-2$
        int functionNo = this.functionCounter++;
        // Shares the uid used by UNKNOWN_FUNCTION and is flagged unknown, so it takes no part in
        // uid or address lookups.
        FunctionInstance function = new FunctionInstance(new FunctionUniqueID(-1, -1),
                ImageInstanceUid.UNKNOWN_IMAGE.underlyingId(), functionNo, label, 0, label, -1, -1, 0, 0, true,
                ImagesAndSourcesV3.UNKNOWN_IMAGE_FILE, ImagesAndSourcesV3.UNKNOWN_IMAGE_FILE, false, false);

        functionsList.add(function);
        if (label.length() > this.largestFunctionName.length()) {
            this.largestFunctionName = label;
        }
        return function;
    }

}
