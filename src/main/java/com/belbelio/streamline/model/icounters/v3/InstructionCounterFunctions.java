/*
 * Provides an empty function collection. Iteration, stream and size all report nothing, while
 * lookup by id and the anonymous accessor return one shared stub function. Section-and-address
 * lookup always returns null. The stub's queries return zero, false, empty strings or null, and
 * its extraction methods add nothing.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.IInstructionsFile;
import com.belbelio.streamline.report.model.ISourceReference;
import com.belbelio.streamline.report.model.SourceFile;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctions;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class InstructionCounterFunctions implements IInstructionCounterFunctions {

    /**
     * A single shared instance is handed out for every id. Callers cannot tell ids apart by the
     * function they receive.
     */
    public static final @NonNull IFunction STUB_FUNCTION = new IFunction() {

        @Override
        public void forEachInstruction(@NonNull Consumer<IInstructionsFile.@NonNull IInstructionsFileEntry> consumer) {
            // nothing
        }

        @Override
        public void extractUniqueThreadIds(Collection<IUniqueThreadID> collection) {
            // nothing
        }

        @Override
        public void extractSourceReferences(Collection<ISourceReference> collection) {
            // nothing
        }

        @Override
        public void extractSourceFiles(Collection<SourceFile> collection) {
            // nothing
        }

        // Adds nothing, so gathering functions from this stub yields an empty collection, unlike
        // the provider-built functions that add themselves.
        @Override
        public void extractFunctions(Collection<IFunction> collection) {
            // nothing
        }

        @Override
        public void extractDisassemblyLines(BitSet set) {
            // nothing
        }

        @Override
        public void extractCallChainLinks(Collection<ICallPath> collection) {
            // nothing
        }

        @Override
        public boolean isUnknown() {
            return false;
        }

        public boolean isSystemFunction() {
            return false;
        }

        @Override
        public boolean isScript() {
            return false;
        }

        @Override
        public boolean hasUnknownStack() {
            return false;
        }

        @Override
        public String getUnmangledName() {
            return null;
        }

        @Override
        public @NonNull String getName() {
            // An empty name rather than null, matching the non-null contract on getName.
            return "";
        }

        @Override
        public String getMangledName() {
            return null;
        }

        @Override
        public int getLastSourceLine() {
            return 0;
        }

        @Override
        public int getLastInstructionIndex() {
            return 0;
        }

        @Override
        public int getIndex() {
            return 0;
        }

        @Override
        public @NonNull SourceFile getImageFile() {
            // Builds a new SourceFile from fresh ImagesFile and SourceFileLineMap instances on
            // each call, so results are never the same object.
            return new SourceFile(new ImagesFile(), new SourceFileLineMap());
        }

        @Override
        public long getSection() {
            return 0;
        }

        @Override
        public int getFirstSourceLine() {
            return 0;
        }

        @Override
        public int getFirstInstructionIndex() {
            return 0;
        }

        @Override
        public long getAddress() {
            return 0;
        }

        @Override
        public int getStackSize() {
            return 0;
        }

        @Override
        public int getStartColumn() {
            return 0;
        }

        @Override
        public int getStartLine() {
            return 0;
        }

        @Override
        public String getShortName() {
            return null;
        }

        @Override
        public @NonNull SourceFile getSourceFile() {
            return new SourceFile(new ImagesFile(), new SourceFileLineMap());
        }

        @Override
        public int getSize() {
            return 0;
        }

        @Override
        public int compareTo(IFunction other) {
            // Reports equality with every other function.
            return 0;
        }
    };
    /**
     * A shared immutable empty list that backs the iterator.
     */
    private static final @NonNull List<@NonNull IFunction> STUB_FUNCTIONS_LIST = Collections.emptyList();

    @Override
    public @NonNull Iterator<@NonNull IFunction> iterator() {
        // Iteration yields no elements even though get returns a function for any id. Callers that
        // walk the collection see nothing, while direct lookups never fail.
        return STUB_FUNCTIONS_LIST.iterator();
    }

    @Override
    public @NonNull IFunction get(int id) {
        // Every id, including negative or out-of-range ones, returns the stub.
        return STUB_FUNCTION;
    }

    @Override
    public @NonNull IFunction getAnonymous() {
        return STUB_FUNCTION;
    }

    @Override
    public @Nullable IFunction getFunctionInSection(long section, long address) {
        // Returns null for any section and address, so callers must handle a missing function.
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public @NonNull Stream<@NonNull IFunction> stream() {
        // Empty, consistent with size reporting 0.
        return Stream.empty();
    }

}
