/*
 * Value wrapper for a symbol ID. Equality and hashing use only the long. ID 0 always returns the
 * shared UNKNOWN_SYMBOL instance, and any other ID gets a new object, so general comparisons must
 * use equals.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

public class SymbolUid {

    public static final @NonNull SymbolUid UNKNOWN_SYMBOL = new SymbolUid(0L);

    private final long mUid;

    public static @NonNull SymbolUid fromLong(long uid) {
        // Only 0 is cached. For example, fromLong(5) called twice gives two distinct but equal
        // objects.
        if (uid == UNKNOWN_SYMBOL.mUid) {
            return UNKNOWN_SYMBOL;
        } else {
            return new SymbolUid(uid);
        }
    }

    private SymbolUid(long uid) {
        mUid = uid;
    }

    public long underlyingId() {
        return mUid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mUid);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SymbolUid other = (SymbolUid) obj;
        return mUid == other.mUid;
    }
}
