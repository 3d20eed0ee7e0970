/*
 * Builds a lookup from sample id to EventAttribute out of the attribute-to-ids map, and serves it
 * to record parsing through IIdToAttributeMap. When the file has exactly one attribute, that
 * attribute also answers null ids and ids that are not listed, so files whose records carry no id
 * still resolve.
 */
package com.belbelio.streamline.perf.misc;

import com.belbelio.streamline.perf.InvalidPerfDataException;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.perf.records.RecordBlob;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.TLongSet;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Sample id to event attribute, from the ids the attribute section lists.
 */
public class IdToAttributeMap implements RecordBlob.IIdToAttributeMap {
    private final @NonNull TLongObjectMap<@NonNull EventAttribute> byId = new TLongObjectHashMap<>();
    /**
     * Set only when there is exactly one attribute; with zero attributes or several it is null.
     */
    private final @Nullable EventAttribute onlyAttribute;

    /**
     * Throws DUPLICATE_IDS when one id is listed for two attributes.
     */
    public IdToAttributeMap(@NonNull Map<@NonNull EventAttribute, @NonNull TLongSet> _attributes)
            throws InvalidPerfDataException {
        for (Map.Entry<@NonNull EventAttribute, @NonNull TLongSet> entry : _attributes.entrySet()) {
            // Trove's put returns the value it replaced, so an id already mapped to an equal
            // attribute (equal by raw bytes) is allowed. The same id under two different
            // attributes fails the constructor.
            for (long id : entry.getValue().toArray()) {
                EventAttribute previous = byId.put(id, entry.getKey());
                if (previous != null && !previous.equals(entry.getKey())) {
                    throw new InvalidPerfDataException(InvalidPerfDataException.Reason.DUPLICATE_IDS);
                }
            }
        }
        // For example, a single attribute with an empty id set still answers every lookup.
        onlyAttribute = _attributes.size() == 1 ? _attributes.keySet().iterator().next() : null;
    }

    @Override
    public @NonNull EventAttribute getEventAttributeById(@Nullable Long _id) throws InvalidPerfDataException {
        EventAttribute result = findEventAttributeById(_id);
        // This covers a null or unknown id when there is no single attribute to fall back on.
        if (result == null) {
            throw new InvalidPerfDataException(InvalidPerfDataException.Reason.MISSING_ID);
        }
        return result;
    }

    @Override
    public @Nullable EventAttribute findEventAttributeById(@Nullable Long _id) {
        if (_id == null) {
            return onlyAttribute;
        }
        EventAttribute result = byId.get(_id.longValue());
        // With several attributes, an unlisted id gives null; with one attribute, it gives that
        // attribute.
        return result != null ? result : onlyAttribute;
    }
}
