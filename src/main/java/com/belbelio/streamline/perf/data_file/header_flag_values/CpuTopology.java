/*
 * Holds the HEADER_CPU_TOPOLOGY feature as two string lists read back to back from the stream: the
 * sibling core groups, then the sibling thread groups. Each list is an int count followed by that
 * many header strings. parseCores turns one such group string into a set of cpu numbers. equals
 * and hashCode use both lists, so two topologies read from the same bytes compare equal.
 */
package com.belbelio.streamline.perf.data_file.header_flag_values;

import com.belbelio.streamline.perf.data_file.HeaderFlags;
import com.belbelio.utils.datainput.SeekableDataInput;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The HEADER_CPU_TOPOLOGY feature: the lists of sibling cores, one string such as "0-3" per group,
 * then the sibling threads.
 */
public final class CpuTopology {

    /**
     * Parses a kernel cpu list such as "0-3,6,8-9".
     */
    public static @NonNull TIntSet parseCores(@NonNull String _cores) {
        TIntSet result = new TIntHashSet();
        // The whole string is trimmed and split on commas, and empty parts are skipped, so "" or a
        // trailing comma adds nothing. For example, "0-3,6" yields {0,1,2,3,6}. Text that is not a
        // number makes Integer.parseInt throw NumberFormatException.
        for (String part : _cores.trim().split(",")) { //$NON-NLS-1$
            if (part.isEmpty()) {
                continue;
            }
            int dash = part.indexOf('-');
            if (dash < 0) {
                result.add(Integer.parseInt(part.trim()));
            } else {
                int first = Integer.parseInt(part.substring(0, dash).trim());
                int last = Integer.parseInt(part.substring(dash + 1).trim());
                for (int core = first; core <= last; core++) {
                    result.add(core);
                }
            }
        }
        return result;
    }

    private final @NonNull List<@NonNull String> cores;
    private final @NonNull List<@NonNull String> threads;

    public CpuTopology(@NonNull SeekableDataInput _in) throws IOException {
        // The core groups must be read before the thread groups, because that is their order in
        // the file.
        cores = readStrings(_in);
        threads = readStrings(_in);
    }

    private static @NonNull List<@NonNull String> readStrings(@NonNull SeekableDataInput _in) throws IOException {
        // A count of 0 gives an empty list, and a negative count makes the ArrayList constructor
        // throw IllegalArgumentException.
        int count = _in.readInt();
        List<@NonNull String> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(HeaderFlags.readHeaderString(_in));
        }
        return result;
    }

    public @NonNull List<@NonNull String> getCores() {
        // Returns a read-only view; threads has no getter and appears only in equals, hashCode and
        // toString.
        return Collections.unmodifiableList(cores);
    }

    @Override
    public boolean equals(Object _obj) {
        if (_obj instanceof CpuTopology) {
            CpuTopology that = (CpuTopology) _obj;
            return cores.equals(that.cores) && threads.equals(that.threads);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return cores.hashCode() * 31 + threads.hashCode();
    }

    @Override
    public String toString() {
        return String.format("CpuTopology [cores=%s, threads=%s]", cores, threads); //$NON-NLS-1$
    }
}
