package com.belbelio.streamline.jni.apcdbgen;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Properties describing a single symbol.
 */
public class SymbolProperties {
    /**
     * Unique ID of the parent symbol.
     */
    public long parentUid;
    /**
     * stack depth.
     */
    public long stackDepth;
    /**
     * Name of the current symbol.
     */
    public @Nullable String symbolName;
    /**
     * Inlined name of the current symbol; may be null, like symbolName and imageName, so check
     * before use.
     */
    public @Nullable String inlinedSymbolName;
    /**
     * The binary image containing the current symbol.
     */
    public @Nullable String imageName;
    /**
     * The size of the current symbol.
     */
    public long symbolSize;
}
