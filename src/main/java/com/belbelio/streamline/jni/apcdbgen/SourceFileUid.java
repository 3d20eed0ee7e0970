/*
 * Value wrapper for a source-file ID. Equality and hashing use only the long, so it can serve as a
 * map key. ID 0 always maps to the shared NO_SOURCE_FILE instance, and every other ID gets a new
 * object.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

public class SourceFileUid {

    public static final @NonNull SourceFileUid NO_SOURCE_FILE = new SourceFileUid(0L);

    private final long mUid;

    public static @NonNull SourceFileUid fromLong(long uid) {
        // Reuses the constant for 0, so == against NO_SOURCE_FILE holds for it. Other IDs still
        // need equals.
        if (uid == NO_SOURCE_FILE.mUid) {
            return NO_SOURCE_FILE;
        } else {
            return new SourceFileUid(uid);
        }
    }

    private SourceFileUid(long uid) {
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
        SourceFileUid other = (SourceFileUid) obj;
        return mUid == other.mUid;
    }

}
