/*
 * Accumulates symbol records in call order and hands them back as an array. Each addSymbol call
 * builds one immutable SymbolRecord, and getSymbolsList copies all records added so far.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class SymbolsList {

    /**
     * mapSize is only the initial capacity. The list grows past it and starts empty regardless.
     */
    public SymbolsList(int mapSize) {
        symbolsList = new ArrayList<>(mapSize);
    }

    public void addSymbol(long imageUid, long symbolEntryUid, @NonNull String symbolName, long sourceFileUid, long address,
            @Nullable String unmangledName, int firstSourceLine, int lastSourceLine, int symbolSize, int stackSize) {
        symbolsList
                .add(new SymbolRecord(imageUid, symbolEntryUid, symbolName, sourceFileUid, address, unmangledName, firstSourceLine, lastSourceLine, symbolSize, stackSize));
    }

    public @NonNull SymbolRecord[] getSymbolsList() {
        // Returns a new array in insertion order, unaffected by later addSymbol calls.
        return symbolsList.toArray(new SymbolRecord[0]);
    }

    public static record SymbolRecord(long imageUid, long symbolEntryUid, @NonNull String symbolName, long sourceFileUid, long address,
            @Nullable String unmangledName, int firstSourceLine, int lastSourceLine, int symbolSize, int stackSize) {
    }

    /**
     * Declared after the constructor but final, so it is assigned exactly once there.
     */
    private final List<@NonNull SymbolRecord> symbolsList;

}
