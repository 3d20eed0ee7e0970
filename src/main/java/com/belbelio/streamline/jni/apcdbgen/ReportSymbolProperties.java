/*
 * Mutable holder for a symbol's IDs and names. The IDs start as the unknown-symbol and
 * unknown-image IDs, and the names start as null until assigned.
 */
package com.belbelio.streamline.jni.apcdbgen;

import org.eclipse.jdt.annotation.Nullable;

public class ReportSymbolProperties {

    public long symbolUid = SymbolUid.UNKNOWN_SYMBOL.underlyingId();
    public long imageInstanceUid = ImageInstanceUid.UNKNOWN_IMAGE.underlyingId();
    public @Nullable String symbolName;
    public @Nullable String imageName;

}
