/*
 * Presents a filtered view of an IInstructionsFile that keeps only the entries a predicate accepts
 * and renumbers them 0..n-1. The constructor runs the predicate once over every underlying entry
 * and records the accepted underlying indexes in ascending order. Each lookup then converts
 * between view positions and underlying indexes through that array, using direct reads one way and
 * binary search the other. Entries handed out are wrapped so that their getIndex reports the view
 * position. The static filter methods are the only way to create a view, and they return the
 * original file when nothing was removed.
 */
package com.belbelio.streamline.model;

import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.IInstructionsFile;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.streamline.report.model.ISourceLineReference;

import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;
import java.util.function.Predicate;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class FilteredInstructionsFile implements IInstructionsFile {

    /**
     * Wraps a break entry so that visitors and getIndex see its position in the view. Every other
     * call goes to the wrapped entry, so getFunction still returns an unwrapped function entry
     * whose index is an underlying one.
     */
    private static final class WrappedInstructionsFileBreakEntry implements IInstructionsFileBreakEntry {

        private final @NonNull IInstructionsFileBreakEntry entry;
        private final int index;

        public WrappedInstructionsFileBreakEntry(int index, @NonNull IInstructionsFileBreakEntry entry) {
            this.index = index;
            this.entry = entry;
        }

        /**
         * Passes the wrapper rather than the inner entry to the visitor, so a visitor that reads
         * getIndex gets the view position.
         */
        @Override
        public <T, R, E extends Throwable> R accept(@NonNull IInstructionsFileEntryVisitor<T, R, E> visitor, T data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public long getBytesInBreak() {
            return entry.getBytesInBreak();
        }

        @Override
        public @Nullable IInstructionsFileFunctionEntry getFunction() {
            return entry.getFunction();
        }

        @Override
        public int getIndex() {
            return index;
        }
    }

    /**
     * Same wrapping as the break entry, for function entries; only getIndex differs from the
     * wrapped entry.
     */
    private static final class WrappedInstructionsFileFunctionEntry implements IInstructionsFileFunctionEntry {

        private final @NonNull IInstructionsFileFunctionEntry entry;
        private final int index;

        public WrappedInstructionsFileFunctionEntry(int index, @NonNull IInstructionsFileFunctionEntry entry) {
            this.index = index;
            this.entry = entry;
        }

        @Override
        public <T, R, E extends Throwable> R accept(@NonNull IInstructionsFileEntryVisitor<T, R, E> visitor, T data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public @NonNull IFunction getFunction() {
            return entry.getFunction();
        }

        @Override
        public @NonNull String getFunctionAddressDescription(long address) {
            return entry.getFunctionAddressDescription(address);
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public boolean isScript() {
            return entry.isScript();
        }
    }

    /**
     * Same wrapping for instruction entries; getFunction returns the underlying function entry,
     * whose getIndex is not a view position.
     */
    private static final class WrappedInstructionsFileInstructionEntry implements IInstructionsFileInstructionEntry {

        private final @NonNull IInstructionsFileInstructionEntry entry;
        private final int index;

        public WrappedInstructionsFileInstructionEntry(int index, @NonNull IInstructionsFileInstructionEntry entry) {
            this.index = index;
            this.entry = entry;
        }

        @Override
        public <T, R, E extends Throwable> R accept(@NonNull IInstructionsFileEntryVisitor<T, R, E> visitor, T data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public @Nullable ISourceLineReference createSourceReference() {
            return entry.createSourceReference();
        }

        @Override
        public long getAddress() {
            return entry.getAddress();
        }

        @Override
        public @NonNull String getDisassembly() {
            return entry.getDisassembly();
        }

        @Override
        public @NonNull IInstructionsFileFunctionEntry getFunction() {
            return entry.getFunction();
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public int getLine() {
            return entry.getLine();
        }

        @Override
        public int getOpcode() {
            return entry.getOpcode();
        }

        @Override
        public @Nullable ISourceFile getSourceFile() {
            return entry.getSourceFile();
        }

        @Override
        public @NonNull Type getType() {
            return entry.getType();
        }

        @Override
        public boolean isInlined() {
            return entry.isInlined();
        }
    }

    /**
     * Decides which entries filterScriptAndUnknownFunctions keeps. Instruction entries of type
     * SCRIPT are always dropped, and a break with no function is kept.
     */
    private static final @NonNull IInstructionsFileEntryVisitor<Void, @NonNull Boolean, RuntimeException> FILTER_SCRIPTS_AND_UNKNOWN_FUNCTIONS_VISITOR = new IInstructionsFileEntryVisitor<Void, @NonNull Boolean, RuntimeException>() {

        @Override
        public @NonNull Boolean visit(@NonNull IInstructionsFileBreakEntry entry, Void data) throws RuntimeException {
            return filter(entry.getFunction());
        }

        @Override
        public @NonNull Boolean visit(@NonNull IInstructionsFileFunctionEntry entry, Void data)
                throws RuntimeException {
            return filter(entry);
        }

        @Override
        public @NonNull Boolean visit(@NonNull IInstructionsFileInstructionEntry entry, Void data)
                throws RuntimeException {
            return entry.getType() == IInstructionsFileInstructionEntry.Type.SCRIPT ? Boolean.FALSE
                    : filter(entry.getFunction());
        }

        // A function entry is kept only when neither the entry nor its IFunction is a script and
        // the function is not unknown. A null entry, which comes from a break without a function,
        // is accepted.
        private @NonNull Boolean filter(@Nullable IInstructionsFileFunctionEntry entry) {
            if (entry == null) {
                return Boolean.TRUE;
            }
            @NonNull
            IFunction function = entry.getFunction();
            return !entry.isScript() && !function.isScript() && !function.isUnknown();
        }
    };

    /**
     * Maps any entry to its function entry. A function entry maps to itself, which
     * findFirstFunctionIndexAtOrBefore uses as an identity check, and a break may map to null.
     */
    private static final @NonNull IInstructionsFileEntryVisitor<Void, @Nullable IInstructionsFileFunctionEntry, RuntimeException> GET_ASSOCIATED_FUNCTION_ENTRY_VISITOR = new IInstructionsFileEntryVisitor<Void, @Nullable IInstructionsFileFunctionEntry, RuntimeException>() {

        @Override
        public @Nullable IInstructionsFileFunctionEntry visit(@NonNull IInstructionsFileBreakEntry entry, Void data) throws RuntimeException {
            return entry.getFunction();
        }

        @Override
        public @NonNull IInstructionsFileFunctionEntry visit(@NonNull IInstructionsFileFunctionEntry entry, Void data) throws RuntimeException {
            return entry;
        }

        @Override
        public @NonNull IInstructionsFileFunctionEntry visit(@NonNull IInstructionsFileInstructionEntry entry, Void data) throws RuntimeException {
            return entry.getFunction();
        }

    };

    /**
     * Wraps an entry in the matching wrapper class, carrying the view position passed as the
     * visitor data.
     */
    private static final @NonNull IInstructionsFileEntryVisitor<@NonNull Integer, @NonNull IInstructionsFileEntry, RuntimeException> WRAPPING_ENTRY_VISITOR = new IInstructionsFileEntryVisitor<@NonNull Integer, @NonNull IInstructionsFileEntry, RuntimeException>() {

        @Override
        public @NonNull IInstructionsFileEntry visit(@NonNull IInstructionsFileBreakEntry entry, @NonNull Integer data) throws RuntimeException {
            return new WrappedInstructionsFileBreakEntry(data, entry);
        }

        @Override
        public @NonNull IInstructionsFileEntry visit(@NonNull IInstructionsFileFunctionEntry entry, @NonNull Integer data)
                throws RuntimeException {
            return new WrappedInstructionsFileFunctionEntry(data, entry);
        }

        @Override
        public @NonNull IInstructionsFileEntry visit(@NonNull IInstructionsFileInstructionEntry entry,
                @NonNull Integer data) throws RuntimeException {
            return new WrappedInstructionsFileInstructionEntry(data, entry);
        }
    };

    /**
     * Builds the view eagerly, so the predicate runs once per underlying entry at this point. The
     * view's count can only equal or fall below the original's.
     */
    public static final @NonNull IInstructionsFile filter(@NonNull IInstructionsFile instructionFile, @NonNull Predicate<@NonNull IInstructionsFileEntry> predicate) {
        FilteredInstructionsFile filteredResult = new FilteredInstructionsFile(instructionFile, predicate);
        if (filteredResult.getCount() < instructionFile.getCount()) {
            return filteredResult;
        }
        // Nothing was filtered out, so the original file is returned unchanged
        return instructionFile;
    }

    public static final @NonNull IInstructionsFile filterScriptAndUnknownFunctions(@NonNull IInstructionsFile instructionFile) {
        return filter(instructionFile, e -> e.accept(FILTER_SCRIPTS_AND_UNKNOWN_FUNCTIONS_VISITOR, null));
    }

    /**
     * Indexes are added in loop order, so the array is strictly ascending. The binary searches in
     * the lookups rely on that. An empty file or a predicate that rejects everything gives an
     * empty array, and every indexed call then throws.
     */
    private static int @NonNull [] createValidIndexes(@NonNull IInstructionsFile instructionFile, @NonNull Predicate<@NonNull IInstructionsFileEntry> predicate) {
        @NonNull
        TIntArrayList validIndexesList = new TIntArrayList();
        int count = instructionFile.getCount();
        for (int i = 0; i < count; ++i) {
            if (predicate.test(instructionFile.getEntry(i))) {
                validIndexesList.add(i);
            }
        }

        int @NonNull [] validIndexes = validIndexesList.toArray();
        return validIndexes;
    }

    private final @NonNull IInstructionsFile instructionFile;
    /**
     * Maps each view position to its underlying index. Position i holds the underlying index of
     * the i-th accepted entry.
     */
    private final int @NonNull [] validIndexes;

    private FilteredInstructionsFile(@NonNull IInstructionsFile instructionFile, @NonNull Predicate<@NonNull IInstructionsFileEntry> predicate) {
        this.instructionFile = instructionFile;
        this.validIndexes = createValidIndexes(instructionFile, predicate);
    }

    public int findFirstFunctionIndexAtOrBefore(int index) {
        // getEntry checks the bounds and returns a wrapped entry, which the identity test below
        // depends on.
        @NonNull IInstructionsFileEntry entry = getEntry(index);
        @Nullable
        IInstructionsFileFunctionEntry functionEntry = entry.accept(GET_ASSOCIATED_FUNCTION_ENTRY_VISITOR, null);
        // A break with no function has no function entry, so -1 is returned.
        if (functionEntry == null) {
            return -1;
        }
        // A function entry maps to itself through the visitor, so its own view position is the
        // answer.
        if (functionEntry == entry) {
            return index;
        }
        // Other entries report the function's index in the underlying file, so it is mapped back.
        int unmappedIndex = Arrays.binarySearch(validIndexes, functionEntry.getIndex());
        // The function entry may have been filtered out. A negative search result is then reported
        // as -1 rather than as an insertion point.
        return unmappedIndex >= 0 ? unmappedIndex : -1;
    }

    @Override
    public int findFirstInstructionIndexOnOrAfter(int index) {
        if ((index < 0) || (index >= validIndexes.length)) {
            throw new IndexOutOfBoundsException();
        }

        // Each pass asks the underlying file for the next instruction from the current mapped
        // index. If that instruction was filtered out, the search restarts at the next kept
        // position. Example: with validIndexes [0, 2, 5] and index 1, mapped index 2 yields
        // underlying 3, which is absent. The search returns -3, so index becomes 2 and the next
        // pass starts from underlying 5.
        while (index < validIndexes.length) {
            int mappedIndex = validIndexes[index];
            int resultMappedIndex = instructionFile.findFirstInstructionIndexOnOrAfter(mappedIndex);
            if (resultMappedIndex < 0) {
                // No instructions at or after the given index
                return -1;
            }

            int unmappedIndex = Arrays.binarySearch(validIndexes, resultMappedIndex);
            if (unmappedIndex >= 0) {
                return unmappedIndex;
            }

            // Try again with the next mapped index
            index = -unmappedIndex - 1;
        }

        // Reached when the restart position runs past the last kept entry.
        return -1;
    }

    @Override
    public long getAddressForIndex(int index) {
        if ((index < 0) || (index >= validIndexes.length)) {
            throw new IndexOutOfBoundsException();
        }

        // Only kept positions can be asked for, so the address comes from the underlying entry at
        // the mapped index.
        int mappedIndex = validIndexes[index];
        return instructionFile.getAddressForIndex(mappedIndex);
    }

    @Override
    public int getCount() {
        return validIndexes.length;
    }

    @Override
    public @NonNull IInstructionsFileEntry getEntry(int index) {
        if ((index < 0) || (index >= validIndexes.length)) {
            throw new IndexOutOfBoundsException();
        }

        int mappedIndex = validIndexes[index];
        @NonNull
        IInstructionsFileEntry mappedEntry = instructionFile.getEntry(mappedIndex);
        // The view position, not the mapped index, is passed to the wrapper, so the returned entry
        // reports where it sits in this view.
        return mappedEntry.accept(WRAPPING_ENTRY_VISITOR, index);
    }

    @Override
    public int @NonNull [] getIndexesForAddress(long address) {
        int @NonNull [] mappedIndexes = instructionFile.getIndexesForAddress(address);
        if (mappedIndexes.length == 0) {
            // An empty result is returned as it is, with no conversion.
            return mappedIndexes;
        }

        // Underlying indexes whose entries were filtered out are dropped. The rest are converted
        // to view positions in the order the underlying file gave them.
        TIntArrayList indexes = new TIntArrayList();
        for (int mappedIndex : mappedIndexes) {
            int unmappedIndex = Arrays.binarySearch(validIndexes, mappedIndex);
            if (unmappedIndex >= 0) {
                indexes.add(unmappedIndex);
            }
        }
        return indexes.toArray();
    }

    @Override
    public boolean has64BitAddresses() {
        return instructionFile.has64BitAddresses();
    }

    @Override
    public long instructionPositionInImage(int index) {
        return 0L;
    }
}
