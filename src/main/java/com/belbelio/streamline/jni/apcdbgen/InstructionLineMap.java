/*
 * Maps an instruction slot uid, then an instruction address, to the source position recorded for
 * that address. Each entry keeps the original file uid and line, the inlined file uid and line,
 * and the isInlined flag as given to addEntry.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public class InstructionLineMap {
    public record SourceLineInfo(
            boolean isInlined,
            long originalSourceFileUid,
            long originalLineNumber,
            long inlinedSourceFileUid,
            long inlinedLineNumber) {
    }

    private @NonNull Map<@NonNull Long, @NonNull Map<@NonNull Long, @NonNull SourceLineInfo> > instructionLineMap;

    public InstructionLineMap() {
        instructionLineMap = new HashMap<>();
    }

    public void addEntry(long instructionSlotUid,
                         long instructionAddress,
                         boolean isInlined,
                         long originalSourceFileUid,
                         long originalLineNumber,
                         long inlinedSourceFileUid,
                         long inlinedLineNumber) {
        // Creates the inner map the first time a slot uid is seen; later entries for that slot go
        // into the same map.
        var info = instructionLineMap.get(instructionSlotUid);
        if(info == null) {
            info = new HashMap<>();
            instructionLineMap.put(instructionSlotUid, info);
        }
        // A repeated address within the same slot replaces the earlier SourceLineInfo.
        info.put(instructionAddress, new SourceLineInfo(isInlined,
                originalSourceFileUid,
                originalLineNumber,
                inlinedSourceFileUid,
                inlinedLineNumber));

    }

    /**
     * Returns the live nested maps, not copies.
     */
    public @NonNull Map<@NonNull Long, @NonNull Map<@NonNull Long, @NonNull SourceLineInfo> > getMap() {
        return instructionLineMap;
    }
}
