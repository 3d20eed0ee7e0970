/*
 * Identifies a function by its image UID and symbol entry UID, held as a pair; equality compares
 * the pairs.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.utils.collections.Pair;

import org.eclipse.jdt.annotation.NonNull;

public class FunctionUniqueID {
    private final @NonNull Pair<@NonNull Long, @NonNull Long> uid;

    public FunctionUniqueID(long imageUid, long symbolEntryUid) {
        uid = new Pair<>(imageUid, symbolEntryUid);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof FunctionUniqueID)) {
            return false;
        }
        final FunctionUniqueID that = (FunctionUniqueID) obj;

        return uid.equals(that.uid);
    }

    @Override
    public int hashCode() {
        // Hashes only the low 32 bits of each UID, e.g. (1, 2) gives 1*31+2 = 33, and (0, 31)
        // collides with (1, 0) at 31.
        return uid.first.intValue() * 31 + uid.second.intValue();
    }

    @Override
    public String toString() {
        return String.format("{imageUid = %s, symbolEntryUid = %s}", uid.first, uid.second);
    }
}
