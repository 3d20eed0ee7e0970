/*
 * Typed wrapper for a long symbol id with value equality. fromLong returns the shared UNKNOWN
 * instance for 0 and a new object for any other value, so compare with equals, not ==: two
 * fromLong(5) results are equal but distinct objects.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

public class GlobalSymbolUid {
    public static final @NonNull GlobalSymbolUid UNKNOWN = new GlobalSymbolUid(0L);

    public static @NonNull GlobalSymbolUid fromLong(final long value) {
        if (value == UNKNOWN.mUid) {
            return UNKNOWN;
        } else {
            return new GlobalSymbolUid(value);
        }
    }

    private final long mUid;

    private GlobalSymbolUid(final long uid) {
        mUid = uid;
    }

    public long underlyingId() {
        return mUid;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only mUid, so instances work as map keys, as in
        // CallStackNode.
        return Objects.hash(mUid);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GlobalSymbolUid other = (GlobalSymbolUid) obj;
        return mUid == other.mUid;
    }
}
