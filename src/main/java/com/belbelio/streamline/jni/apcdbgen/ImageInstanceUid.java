/*
 * Typed wrapper for a long image instance id with value equality. fromLong maps 0, 1 and 2 to the
 * shared UNKNOWN_IMAGE, KERNEL and JITDUMP constants, so fromLong(2) returns JITDUMP itself, while
 * any other value such as 7 gets a new object.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

public class ImageInstanceUid {
    public static final @NonNull ImageInstanceUid UNKNOWN_IMAGE = new ImageInstanceUid(0L);
    public static final @NonNull ImageInstanceUid KERNEL = new ImageInstanceUid(0x1L);
    public static final @NonNull ImageInstanceUid JITDUMP = new ImageInstanceUid(0x2L);

    /**
     * Because the constants are returned by identity, == works for them but not for other ids;
     * equals works for all ids.
     */
    public static @NonNull ImageInstanceUid fromLong(final long value) {
        if (value == UNKNOWN_IMAGE.mUid) {
            return UNKNOWN_IMAGE;
        } else if (value == KERNEL.mUid) {
            return KERNEL;
        } else if (value == JITDUMP.mUid) {
            return JITDUMP;
        } else {
            return new ImageInstanceUid(value);
        }
    }

    private final long mUid;

    private ImageInstanceUid(final long uid) {
        mUid = uid;
    }

    public long underlyingId() {
        return mUid;
    }

    @Override
    public int hashCode() {
        // Hash and equality use only mUid, so the type can key maps such as the outer map in
        // InstructionCounterValues.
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
        ImageInstanceUid other = (ImageInstanceUid) obj;
        return mUid == other.mUid;
    }
}
