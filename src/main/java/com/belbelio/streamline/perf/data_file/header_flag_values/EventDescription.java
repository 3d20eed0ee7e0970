/*
 * Reads the HEADER_EVENT_DESC feature as a list of entries. readAll reads the entry count and the
 * attribute size once, and each entry then reads an attribute of that many bytes, an int id count,
 * the name string, and that many long ids. The id count comes before the name, so the
 * constructor's reads must keep that order.
 */
package com.belbelio.streamline.perf.data_file.header_flag_values;

import com.belbelio.streamline.perf.data_file.HeaderFlags;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.utils.datainput.SeekableDataInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One entry of the HEADER_EVENT_DESC feature: an event attribute, the name perf gave it and its
 * ids.
 */
public final class EventDescription {

    /**
     * Reads the count, the size of one attribute, then each description.
     */
    public static @NonNull List<@NonNull EventDescription> readAll(@NonNull SeekableDataInput _in) throws IOException {
        int count = _in.readInt();
        // One attribute size covers every entry; EventAttribute reads exactly that many bytes for
        // each.
        int attrSize = _in.readInt();
        List<@NonNull EventDescription> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new EventDescription(_in, attrSize));
        }
        return result;
    }

    private final @NonNull EventAttribute attr;
    private final @NonNull String name;
    private final long @NonNull [] ids;

    private EventDescription(@NonNull SeekableDataInput _in, int _attrSize) throws IOException {
        attr = new EventAttribute(_in, _attrSize);
        // The id count is read here, ahead of the name, and used only after it; moving this read
        // would misalign the name and the ids.
        int numIds = _in.readInt();
        name = HeaderFlags.readHeaderString(_in);
        ids = new long[numIds];
        for (int i = 0; i < numIds; i++) {
            ids[i] = _in.readLong();
        }
    }

    public @NonNull EventAttribute getAttr() {
        return attr;
    }

    public @NonNull String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Prints only how many ids there are, not the ids themselves.
        return String.format("EventDescription [name=%s, attr=%s, ids=%d]", name, attr, ids.length); //$NON-NLS-1$
    }
}
