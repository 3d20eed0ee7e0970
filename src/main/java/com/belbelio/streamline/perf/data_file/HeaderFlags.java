/*
 * Defines the optional perf.data header features this code can read, each as a bit number in the
 * header's feature bitmap paired with a parser for that feature's section. Header.getFlagValue
 * locates the section and calls parse with the input positioned at its start. The type parameter
 * fixes what the caller gets back, so no cast is needed. Instances exist only as the static
 * constants, and all() lists them in ascending bit order.
 */
package com.belbelio.streamline.perf.data_file;

import com.belbelio.streamline.perf.data_file.header_flag_values.CpuTopology;
import com.belbelio.streamline.perf.data_file.header_flag_values.EventDescription;
import com.belbelio.streamline.perf.data_file.header_flag_values.PmuMapping;
import com.belbelio.streamline.perf.data_file.header_flag_values.TracingData;
import com.belbelio.streamline.perf.io.StringIO;
import com.belbelio.utils.datainput.SeekableDataInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The optional header features a perf.data file may carry, each with its bit in the feature bitmap
 * and the parser of its section.
 *
 * @param <T> the type of the parsed section
 */
public final class HeaderFlags<T> {

    /**
     * Parses one feature section; the input is positioned at its start.
     */
    @FunctionalInterface
    interface SectionParser<T> {
        /**
         * The section lets a parser stop at its end; of the parsers here, only readMetaInfo uses
         * it.
         */
        T parse(@NonNull SeekableDataInput _in, @NonNull FileSection _section) throws IOException;
    }

    /**
     * Each bit must match the file's feature numbering, since Header counts the set bits below it
     * to find the descriptor; a wrong bit reads another feature's section.
     */
    public static final @NonNull HeaderFlags<TracingData> HEADER_TRACING_DATA = new HeaderFlags<>(1,
            (in, section) -> new TracingData(in));
    public static final @NonNull HeaderFlags<String> HEADER_HOSTNAME = new HeaderFlags<>(3,
            (in, section) -> readHeaderString(in));
    public static final @NonNull HeaderFlags<String> HEADER_ARCH = new HeaderFlags<>(6,
            (in, section) -> readHeaderString(in));
    public static final @NonNull HeaderFlags<List<@NonNull EventDescription>> HEADER_EVENT_DESC = new HeaderFlags<>(12,
            (in, section) -> EventDescription.readAll(in));
    public static final @NonNull HeaderFlags<CpuTopology> HEADER_CPU_TOPOLOGY = new HeaderFlags<>(13,
            (in, section) -> new CpuTopology(in));
    public static final @NonNull HeaderFlags<List<@NonNull PmuMapping>> HEADER_PMU_MAPPINGS = new HeaderFlags<>(16,
            (in, section) -> PmuMapping.readAll(in));
    /**
     * Bit 129 lies in the third 64-bit word of the bitmap, within the 256 bits Header reads.
     */
    public static final @NonNull HeaderFlags<Map<@NonNull String, @NonNull String>> HEADER_SIMPLEPERF_META_INFO = new HeaderFlags<>(
            129, HeaderFlags::readMetaInfo);

    /**
     * A perf_header_string: a 32-bit length, then that many bytes, NUL padded.
     */
    public static @NonNull String readHeaderString(@NonNull SeekableDataInput _in) throws IOException {
        // The 32-bit count comes first and is passed on as the fixed width, so the text may be
        // shorter than length once the NUL padding goes.
        int length = _in.readInt();
        return StringIO.readFixedString(_in, length);
    }

    /**
     * simpleperf's meta info: NUL-terminated key and value strings up to the end of the section.
     */
    private static @NonNull Map<@NonNull String, @NonNull String> readMetaInfo(@NonNull SeekableDataInput _in,
            @NonNull FileSection _section) throws IOException {
        Map<@NonNull String, @NonNull String> result = new HashMap<>();
        // The loop is bounded by the section end, because the format stores no pair count.
        while (_in.offset() < _section.getEnd()) {
            String key = StringIO.readCString(_in);
            // A key that ends exactly at the section end has no value and is dropped rather than
            // read past the section.
            if (_in.offset() >= _section.getEnd()) {
                break;
            }
            String value = StringIO.readCString(_in);
            // A repeated key keeps the last value read.
            result.put(key, value);
        }
        return result;
    }

    /**
     * Builds a new list on each call, in ascending bit order: 1, 3, 6, 12, 13, 16, 129.
     */
    static @NonNull List<@NonNull HeaderFlags<?>> all() {
        List<@NonNull HeaderFlags<?>> result = new ArrayList<>();
        result.add(HEADER_TRACING_DATA);
        result.add(HEADER_HOSTNAME);
        result.add(HEADER_ARCH);
        result.add(HEADER_EVENT_DESC);
        result.add(HEADER_CPU_TOPOLOGY);
        result.add(HEADER_PMU_MAPPINGS);
        result.add(HEADER_SIMPLEPERF_META_INFO);
        return result;
    }

    private final int bit;
    private final @NonNull SectionParser<T> parser;

    /**
     * Private, so the constants above are the only flags.
     */
    private HeaderFlags(int _bit, @NonNull SectionParser<T> _parser) {
        bit = _bit;
        parser = _parser;
    }

    public int getBit() {
        return bit;
    }

    /**
     * Package-private, so only code in this package, such as Header, runs a parser.
     */
    T parse(@NonNull SeekableDataInput _in, @NonNull FileSection _section) throws IOException {
        return parser.parse(_in, _section);
    }

    @Override
    public String toString() {
        return "HeaderFlags [bit=" + bit + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
