/*
 * Builds lightweight function records from symbol properties looked up by numeric id, and keeps
 * one per id. getFunction checks a HashMap with computeIfAbsent. On a miss, createFunction calls
 * the injected lookup with the stored report group and the id, derives a display name, and wraps
 * the result in an anonymous IFunction. That function takes its name, stack size, size, unknown
 * flag and image name from the symbol properties. Its line, address, index and most extraction
 * members return zero, null or nothing.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.ProfilingReportGroup;
import com.belbelio.streamline.jni.apcdbgen.SymbolProperties;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.IImagesFile;
import com.belbelio.streamline.report.model.IInstructionsFile;
import com.belbelio.streamline.report.model.ISourceReference;
import com.belbelio.streamline.report.model.SourceFile;
import com.belbelio.streamline.report.model.icounters.ISourcefileLineMap;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;
import com.belbelio.utils.NullChecking;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class FunctionProvider implements IFunctionProvider {

    @NonNull
    private static final String UNKNOWN_CODE = "<unknown code>";
    @NonNull
    private static final String UNKNOWN_CODE_IN_IMAGE = "<unknown code in %s>";

    /**
     * Picks a display name by precedence: inlined name first, then symbol name, then a formatted
     * image name, then the plain unknown marker; a missing field counts as empty through
     * neverNullOr. For example, inlined "foo" with symbol "bar" yields "foo", while an empty
     * symbol with image "libx.so" yields "<unknown code in libx.so>".
     */
    private static @NonNull String computeSymbolName(@Nullable SymbolProperties symbolProperties) {
        if (symbolProperties == null) {
            return UNKNOWN_CODE;
        }
        String symbolName = NullChecking.neverNullOr(symbolProperties.symbolName, "");
        String imageName = NullChecking.neverNullOr(symbolProperties.imageName, "");
        String inlineFrom = NullChecking.neverNullOr(symbolProperties.inlinedSymbolName, "");
        if (!inlineFrom.isEmpty()) {
            return inlineFrom;
        }
        if (!symbolName.isEmpty()) {
            return symbolName;
        }
        if (!imageName.isEmpty()) {
            return String.format(UNKNOWN_CODE_IN_IMAGE, imageName);
        }
        return UNKNOWN_CODE;
    }

    /**
     * True when there are no properties or when either the image name or the symbol name is null
     * or empty. The inlined name is not consulted, so a function can show an inlined name and
     * still report unknown.
     */
    private static boolean isUnknown(@Nullable SymbolProperties symbolProperties) {
        if (symbolProperties == null) {
            return true;
        }
        String modulePath = symbolProperties.imageName;
        String symbolName = symbolProperties.symbolName;
        return modulePath == null || modulePath.isEmpty() || symbolName == null || symbolName.isEmpty();
    }

    private final @NonNull ProfilingReportGroup profilingReportGroup;
    /**
     * Holds one function per id for the provider's lifetime, with no eviction. createFunction
     * never returns null, so every requested id is stored and the lookup runs once per distinct
     * id.
     */
    private final @NonNull HashMap<@NonNull Long, @NonNull IFunction> cache;
    /**
     * Receives the stored report group together with the id. It may return null, which
     * createFunction treats as fully unknown code.
     */
    private final @NonNull BiFunction<@NonNull ProfilingReportGroup, @NonNull Long, @Nullable SymbolProperties> symbolPropertiesLookup;

    public FunctionProvider(@NonNull ProfilingReportGroup profilingReportGroup,
            @NonNull BiFunction<@NonNull ProfilingReportGroup, @NonNull Long, @Nullable SymbolProperties> symbolPropertiesLookup) {
        this.profilingReportGroup = profilingReportGroup;
        this.symbolPropertiesLookup = symbolPropertiesLookup;
        this.cache = new HashMap<>();
    }

    @NonNull
    @Override
    public IFunction getFunction(long id) {
        // Repeated calls with the same id return the same instance, so identity comparisons
        // between results are stable.
        return cache.computeIfAbsent(id, this::createFunction);
    }

    private @NonNull IFunction createFunction(@NonNull Long id) {
        SymbolProperties symbolProperties = symbolPropertiesLookup.apply(profilingReportGroup, id);
        String symbolFormattedName = computeSymbolName(symbolProperties);
        // Null properties give a stack size of 0, which in turn makes hasUnknownStack report true.
        int stackSize = symbolProperties != null ? (int) symbolProperties.stackDepth : 0;
        // The anonymous class captures the properties, name and stack size. Name and stack size
        // are fixed at creation, while getSize and getImageFile read the captured properties on
        // every call.
        return new IFunction() {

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

            @Override
            public void extractFunctions(Collection<IFunction> collection) {
                // Contributes only itself, unlike the other extract methods, which leave the
                // collection untouched.
                collection.add(this);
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
                return FunctionProvider.isUnknown(symbolProperties);
            }

            public boolean isScript() {
                return false;
            }

            public boolean hasUnknownStack() {
                // True for unknown symbols or a zero stack depth. Null properties satisfy both
                // conditions.
                return isUnknown() || getStackSize() == 0;
            }

            public String getUnmangledName() {
                return null;
            }

            public @NonNull String getName() {
                return symbolFormattedName;
            }

            public String getMangledName() {
                return null;
            }

            public String getShortName() {
                return null;
            }

            public int getStackSize() {
                return stackSize;
            }

            public int getSize() {
                // Null properties give size 0. Otherwise symbolSize is narrowed to int by the
                // cast.
                return symbolProperties != null ? (int) symbolProperties.symbolSize : 0;
            }

            public @NonNull SourceFile getImageFile() {
                // The image name falls back to empty when either the properties or their imageName
                // are null.
                String imageName = symbolProperties != null
                        ? (symbolProperties.imageName != null ? symbolProperties.imageName : "")
                        : "";
                // Has no source directories or files, so the resulting SourceFile carries only the
                // image name.
                IImagesFile imageFile = new IImagesFile() {
                    @Override
                    public @NonNull List<@NonNull String> getUnadjustedSourceDirectories() {
                        return Collections.emptyList();
                    }

                    @Override
                    public @NonNull String getSourceDirectory(int index) {
                        return "";
                    }

                    @Override
                    public @NonNull List<@NonNull SourceFile> getFiles() {
                        return Collections.emptyList();
                    }

                    @Override
                    public String getLargestFileName() {
                        return "";
                    }
                };
                // Maps no lines: size 0, no inlining, and null for every function query.
                ISourcefileLineMap sourcefileLineMap = new ISourcefileLineMap() {
                    @Override
                    public void forEachIndexGetFunctionIndex(
                            @NonNull IFunctionIndexConsumer consumer) {
                        // nothing
                    }

                    @Override
                    public boolean isInlined(@NonNull SourceFile file, int line) {
                        return false;
                    }

                    @Override
                    public @Nullable IFunction getFunction(int index) {
                        return null;
                    }

                    @Override
                    public @Nullable IFunction getFunction(@NonNull SourceFile file, int line) {
                        return null;
                    }

                    @Override
                    public int indexOf(@NonNull SourceFile file, int line) {
                        return 0;
                    }

                    @Override
                    public int size() {
                        return 0;
                    }
                };
                // A new SourceFile is built on every call, so two calls return equal-looking but
                // distinct objects.
                return new SourceFile(imageFile, sourcefileLineMap, 0, imageName, 0, 0, 0, 0, 0);
            }

            public long getSection() {
                return 0;
            }

            @Override
            public int getLastSourceLine() {
                return 0;
            }

            @Override
            public int getLastInstructionIndex() {
                return 0;
            }

            public int getIndex() {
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

            @NonNull
            @Override
            public SourceFile getSourceFile() {
                // Source file and image file are the same thing here, and each call builds a fresh
                // object.
                return getImageFile();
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
            public int compareTo(IFunction other) {
                // Every pair of these functions compares as equal, so sorting by this comparison
                // imposes no order among them.
                return 0;
            }
        };
    }
}
