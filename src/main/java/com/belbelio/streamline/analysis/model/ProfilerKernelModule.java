/*
 * Turns per-VM lists of kernel symbols into a lookup from VM UID to module name to
 * ProfilerKernelModule, whose address map holds the function symbols found at each address.
 * buildKernelSymbolLookup keeps only function symbols, groups them by module and sorts each group.
 * It then numbers symbols that share a name in two passes: the first gives each symbol its ordinal
 * with the total still unknown, and the second replaces it with a copy that holds the final count
 * before adding it to the module.
 */
package com.belbelio.streamline.analysis.model;

import com.belbelio.streamline.analysis.session.AddressMap64;

import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public final class ProfilerKernelModule {

    /**
     * Name used for kernel global symbols that aren't associated with any module
     */
    public static final @NonNull String VMLINUX_MODULE_NAME = "";

    /**
     * One function symbol of a module: indexByName is its 0-based ordinal among the module's
     * symbols with the same name, and totalNumIndexes is how many share that name, or negative
     * while the count is not yet known.
     */
    public static final class ProfilerKernelModuleSymbol {
        public final @NonNull String name;
        public final int indexByName;
        public final int totalNumIndexes;
        public final long address;

        public ProfilerKernelModuleSymbol(@NonNull String name, int indexByName, int totalNumIndexes, long address) {
            assert indexByName >= 0;
            // A negative total marks a provisional symbol that fix completes; otherwise the
            // ordinal must be below the total.
            assert indexByName < totalNumIndexes || totalNumIndexes < 0;

            this.name = name;
            this.indexByName = indexByName;
            this.totalNumIndexes = totalNumIndexes;
            this.address = address;
        }

        /**
         * Equal only when all four fields match, with the name compared by content; hashCode mixes
         * the same four fields, so equal symbols hash alike.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ProfilerKernelModuleSymbol) {
                ProfilerKernelModuleSymbol that = (ProfilerKernelModuleSymbol) obj;
                if (this.indexByName != that.indexByName) {
                    return false;
                } else if (this.totalNumIndexes != that.totalNumIndexes) {
                    return false;
                } else if (this.address != that.address) {
                    return false;
                } else if (!this.name.contentEquals(that.name)) {
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = name.hashCode();
            result = 31 * result + indexByName;
            result = 31 * 31 * result + totalNumIndexes;
            return 31 * result + Long.hashCode(address);
        }

        @Override
        public String toString() {
            return String.format("ProfilerKernelModuleSymbol [name=%s, indexByName=%d/%d, address=0x%016x]", name,
                    indexByName, totalNumIndexes, address);
        }

        /**
         * The assertion allows this only on a provisional symbol, so a symbol that already has its
         * total is never renumbered.
         */
        protected final @NonNull ProfilerKernelModuleSymbol fix(int totalNumIndexes) {
            assert this.totalNumIndexes < 0;
            return new ProfilerKernelModuleSymbol(name, indexByName, totalNumIndexes, address);
        }
    }

    /**
     * A VM UID whose symbols include no t, T, w or W entries gets no entry in the result, and a
     * module appears only if it has at least one such symbol.
     */
    public static @NonNull TLongObjectMap<Map<@NonNull String, @NonNull ProfilerKernelModule>> buildKernelSymbolLookup(
            @NonNull TLongObjectMap<List<@NonNull KernelSymbol>> kernelSymbols) {
        @NonNull
        TLongObjectMap<Map<@NonNull String, @NonNull ProfilerKernelModule>> result = new TLongObjectHashMap<>();
        TLongObjectIterator<List<@NonNull KernelSymbol>> it = kernelSymbols.iterator();
        while (it.hasNext()) {
            it.advance();
            long vmUID = it.key();
            List<@NonNull KernelSymbol> symbols = it.value();
            // partition symbols by module
            Map<@NonNull String, @NonNull List<@NonNull KernelSymbol>> symbolsByModule = new HashMap<>();

            for (KernelSymbol symbol : symbols) {
                if (symbol.type != 't' && symbol.type != 'T' && symbol.type != 'w' && symbol.type != 'W') {
                    // We only care about functions here.
                    continue;
                }

                @NonNull
                List<@NonNull KernelSymbol> moduleSymbols = symbolsByModule.computeIfAbsent(symbol.module,
                        moduleName -> new ArrayList<>());
                moduleSymbols.add(symbol);
            }
            if (symbolsByModule.isEmpty()) {
                // no data stored
                continue;
            }

            @NonNull
            Map<@NonNull String, @NonNull ProfilerKernelModule> mappedModules = new HashMap<>();
            result.put(vmUID, mappedModules);

            for (Map.Entry<@NonNull String, @NonNull List<@NonNull KernelSymbol>> entry : symbolsByModule.entrySet()) {
                @NonNull
                String module = entry.getKey();
                @NonNull
                List<@NonNull KernelSymbol> moduleSymbols = entry.getValue();
                assert !moduleSymbols.isEmpty();
                @NonNull
                TObjectIntMap<String> indexesByName = new TObjectIntHashMap<>(10, 0.5f, 0);
                // Sorting first makes the ordinals, and the order within each address list, follow
                // KernelSymbol's natural ordering rather than the input order.
                moduleSymbols.sort(Comparator.naturalOrder());
                @NonNull
                ProfilerKernelModule mappedModule = new ProfilerKernelModule(module);
                mappedModules.put(module, mappedModule);
                @NonNull
                List<@NonNull ProfilerKernelModuleSymbol> tempSymbols = new ArrayList<>();
                for (KernelSymbol symbol : moduleSymbols) {
                    // Example: three symbols named foo get ordinals 0, 1 and 2, leaving 2 stored
                    // for foo.
                    int indexByName = indexesByName.adjustOrPutValue(symbol.symbol, 1, 0);
                    tempSymbols.add(new ProfilerKernelModuleSymbol(symbol.symbol, indexByName, -1, symbol.address));
                }

                // By now the map holds each name's highest ordinal, so adding 1 gives the count:
                // each foo gets total 3, and a name that occurs once gets total 1.
                tempSymbols.stream()
                        .map(tempSymbol -> tempSymbol.fix(indexesByName.get(tempSymbol.name) + 1))
                        .forEach(mappedModule::add);
            }
        }
        return result;
    }

    public final @NonNull String name;
    public final @NonNull
    AddressMap64<@NonNull List<@NonNull ProfilerKernelModuleSymbol>> symbols;

    public ProfilerKernelModule(@NonNull String name) {
        this.name = name;
        this.symbols = new AddressMap64<>();
    }

    @Override
    public String toString() {
        return String.format("ProfilerKernelModule [name=%s]", name);
    }

    protected void add(@NonNull ProfilerKernelModuleSymbol symbol) {
        @NonNull
        List<@NonNull ProfilerKernelModuleSymbol> list = symbols.computeIfAbsent(symbol.address, address -> new ArrayList<>());
        list.add(symbol);
    }
}
