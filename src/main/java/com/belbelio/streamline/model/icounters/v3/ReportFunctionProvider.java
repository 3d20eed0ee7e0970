/*
 * Resolves a global symbol uid from one profiling report group into an IFunction, caching what it
 * looks up or creates. A uid's symbol properties come from the supplied lookup function and are
 * kept per uid. Resolution tries the known function table keyed by image instance and symbol uid,
 * then the jitdump table picked by report group, then a placeholder per kernel symbol or per image
 * name, and finally the shared unknown function. All three caches are plain HashMaps filled during
 * calls, so one provider keeps state from one call to the next.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.GlobalSymbolUid;
import com.belbelio.streamline.jni.apcdbgen.ImageInstanceUid;
import com.belbelio.streamline.jni.apcdbgen.ProfilingReportGroup;
import com.belbelio.streamline.jni.apcdbgen.ReportSymbolProperties;
import com.belbelio.streamline.jni.apcdbgen.SymbolUid;
import com.belbelio.streamline.report.model.IFunction;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class ReportFunctionProvider implements IReportFunctionProvider
{
    /**
     * Map key pairing image name and symbol name, so each distinct kernel symbol gets its own
     * placeholder function; equality and hash both use the two fields.
     */
    private static final class KernelSymbolKey
    {
        private final @NonNull String image;
        private final @NonNull String symbol;

        private KernelSymbolKey(@NonNull String image, @NonNull String symbol)
        {
            this.image = image;
            this.symbol = symbol;
        }

        @Override
        public boolean equals(@Nullable Object obj)
        {
            if (obj == this)
            {
                return true;
            }
            if (!(obj instanceof KernelSymbolKey))
            {
                return false;
            }
            KernelSymbolKey other = (KernelSymbolKey) obj;
            return this.image.equals(other.image) && this.symbol.equals(other.symbol);
        }

        @Override
        public int hashCode()
        {
            return this.image.hashCode() * 31 + this.symbol.hashCode();
        }
    }

    private final @NonNull BiFunction<@NonNull ProfilingReportGroup, @NonNull GlobalSymbolUid, @Nullable ReportSymbolProperties> symbolPropertiesLookup;
    private final @NonNull ProfilingReportGroup profilingReportGroup;
    private final @NonNull InstructionCounterFunctionsV3 functions;
    /**
     * One placeholder per image name, shared by every unresolved non-kernel symbol of that image.
     */
    private final @NonNull Map<@NonNull String, @Nullable IFunction> unknownFunctions;
    private final @NonNull Map<@NonNull KernelSymbolKey, @Nullable IFunction> unknownKernelFunctions;
    /**
     * Lookup results per uid; HashMap.computeIfAbsent stores no entry when the lookup returns
     * null, so a uid without properties is looked up again on every call.
     */
    private final @NonNull Map<@NonNull GlobalSymbolUid, @Nullable ReportSymbolProperties> symbolPropertiesCache;

    public ReportFunctionProvider(@NonNull ProfilingReportGroup profilingReportGroup,
            @NonNull BiFunction<@NonNull ProfilingReportGroup, @NonNull GlobalSymbolUid, @Nullable ReportSymbolProperties> symbolPropertiesLookup,
            @NonNull InstructionCounterFunctionsV3 functions)
    {
        this.profilingReportGroup = profilingReportGroup;
        this.symbolPropertiesLookup = symbolPropertiesLookup;
        this.functions = functions;
        symbolPropertiesCache = new HashMap<>();
        unknownFunctions = new HashMap<>();
        unknownKernelFunctions = new HashMap<>();
    }

    @Override
    public @NonNull IFunction getReportFunction(@NonNull GlobalSymbolUid uid)
    {
        // A null result means the report holds no properties for this uid, which maps straight to
        // the shared unknown function.
        ReportSymbolProperties reportSymbol = symbolPropertiesCache.computeIfAbsent(uid, this::createProperties);
        if (reportSymbol == null)
        {
            return InstructionCounterFunctionsV3.UNKNOWN_FUNCTION;
        }
        // The function tables are searched only when both the image instance and the symbol uid
        // are known.
        if (reportSymbol.imageInstanceUid != ImageInstanceUid.UNKNOWN_IMAGE.underlyingId()
                && reportSymbol.symbolUid != SymbolUid.UNKNOWN_SYMBOL.underlyingId())
        {
            FunctionUniqueID functionUid = new FunctionUniqueID(reportSymbol.imageInstanceUid, reportSymbol.symbolUid);
            IFunction function = functions.getFunction(functionUid);

            if (function == null)
            {
                // Fall back to the jitdump functions of the matching report group
                if (profilingReportGroup.underlyingId() == 3) // SPE
                {
                    function = functions.getJitdumpSpeFunction(functionUid);
                }
                else
                {
                    function = functions.getJitdumpSamplesFunction(functionUid);
                }
            }
            if (function != null)
            {
                return function;
            }
        }
        // Reached when the ids are unknown or no table held a function; the image and symbol names
        // then pick a placeholder.
        String symbolName = reportSymbol.symbolName;
        String imageName = reportSymbol.imageName;

        IFunction function = null;

        if (imageName != null && !imageName.isEmpty() && symbolName != null && !symbolName.isEmpty()
                && reportSymbol.imageInstanceUid == ImageInstanceUid.KERNEL.underlyingId())
        {
            // The mapping lambda ignores its key and uses the captured reportSymbol, so the first
            // symbol seen for an image and name pair decides the placeholder's properties.
            function = unknownKernelFunctions.computeIfAbsent(new KernelSymbolKey(imageName, symbolName),
                    __ -> functions.createKernelSymbol(reportSymbol));
        }
        else if (imageName != null && !imageName.isEmpty())
        {
            function = unknownFunctions.computeIfAbsent(imageName, functions::createUnknownCode);
        }
        else
        {
            return InstructionCounterFunctionsV3.UNKNOWN_FUNCTION;
        }

        // Holds unless createKernelSymbol or createUnknownCode returned null, in which case
        // computeIfAbsent also returns null.
        assert function != null;
        return function;
    }

    /**
     * Binds this provider's report group, so the cache only ever holds results for that one group.
     */
    private @Nullable ReportSymbolProperties createProperties(@NonNull GlobalSymbolUid uid)
    {
        return symbolPropertiesLookup.apply(profilingReportGroup, uid);
    }
}
