/*
 * Collects, in call order, a mixed sequence of symbol entries and region entries for images, plus
 * a separate instruction-to-source-line map. Callers add entries one at a time and read the
 * results back. The entry list keeps symbols and regions interleaved exactly as added, and
 * consumers tell them apart with isSymbol rather than by type checks. Instruction-line data goes
 * to a separate InstructionLineMap, not into the entry list.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public class RegionsList {

    /**
     * Common type for both kinds of list element. isSymbol returns true only for SymbolEntry and
     * false only for RegionEntry.
     */
    public interface IImageComponent {
        boolean isSymbol();
    }

    public static record SymbolEntry(long imageUid, long symbolEntryUid, long symbolAddress) implements IImageComponent {
        @Override
        public boolean isSymbol() {
            return true;
        }
    }

    public static record RegionEntry(long imageUid, long symbolEntryUid, long absoluteRegionBaseIndex, long numberOfSlots, long regionBaseAddress,
            long instructionSize, boolean isArm64, boolean isArm32, boolean isThumb, long opcodeFileOffset) implements IImageComponent {
        @Override
        public boolean isSymbol() {
            return false;
        }
    }

    /**
     * Holds both entry kinds in insertion order. Any ordering a reader relies on, such as a symbol
     * before its regions, comes only from the order of the add calls.
     */
    private final List<@NonNull IImageComponent> regionsList;
    private final @NonNull InstructionLineMap instructionLineMap;

    public RegionsList() {
        regionsList = new ArrayList<>();
        instructionLineMap = new InstructionLineMap();
    }

    public void addSymbolEntry(long imageUid, long symbolEntryUid, long symbolAddress) {
        regionsList.add(new SymbolEntry(imageUid, symbolEntryUid, symbolAddress));
    }

    public void addRegionEntry(long imageUid, long symbolEntryUid, long absoluteRegionBaseIndex, long numberOfSlots, long regionBaseAddress,
            long instructionSize, boolean isArm64, boolean isArm32, boolean isThumb, long opcodeFileOffset) {
        regionsList.add(new RegionEntry(imageUid, symbolEntryUid, absoluteRegionBaseIndex, numberOfSlots, regionBaseAddress, instructionSize,
                isArm64, isArm32, isThumb, opcodeFileOffset));
    }

    /**
     * Delegates to the InstructionLineMap without touching regionsList, so these entries never
     * appear in getEntriesList.
     */
    public void addInstructionToLineEntry(long imageUid, long symbolEntryUid, boolean isThumb, long address, long sourceFileUid, long sourceLine,
            long lineIndex) {
        instructionLineMap.addEntry(imageUid, symbolEntryUid, isThumb, address, sourceFileUid, sourceLine, lineIndex);
    }

    public @NonNull IImageComponent[] getEntriesList() {
        // Returns a new array copied from the list in insertion order. Later adds do not change an
        // array already returned.
        return regionsList.toArray(new IImageComponent[0]);
    }

    public @NonNull Map<@NonNull Long, @NonNull Map<@NonNull Long, InstructionLineMap.@NonNull SourceLineInfo>> getInstructionLineMap() {
        return instructionLineMap.getMap();
    }
}
