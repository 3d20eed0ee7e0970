/*
 * Reads the HEADER_PMU_MAPPINGS feature: an int count, then for each entry an int event type and a
 * header string, which are kept as immutable pairs.
 */
package com.belbelio.streamline.perf.data_file.header_flag_values;

import com.belbelio.streamline.perf.data_file.HeaderFlags;
import com.belbelio.utils.datainput.SeekableDataInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One entry of the HEADER_PMU_MAPPINGS feature: the event type number the kernel gave a PMU, and
 * its name.
 */
public final class PmuMapping {

    public static @NonNull List<@NonNull PmuMapping> readAll(@NonNull SeekableDataInput _in) throws IOException {
        // A count of 0 gives an empty list, and a negative count makes ArrayList throw
        // IllegalArgumentException.
        int count = _in.readInt();
        List<@NonNull PmuMapping> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Within each entry the type is read before the name.
            int type = _in.readInt();
            String name = HeaderFlags.readHeaderString(_in);
            result.add(new PmuMapping(type, name));
        }
        return result;
    }

    private final int type;
    private final @NonNull String name;

    public PmuMapping(int _type, @NonNull String _name) {
        type = _type;
        name = _name;
    }

    public @NonNull String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return String.format("PmuMapping [type=%d, name=%s]", type, name); //$NON-NLS-1$
    }
}
