/*
 * Parses the fixed perf.data header that follows the eight magic bytes: total size, attribute
 * record size, three sections and a 256-bit feature bitmap. validateMagicBytes picks the
 * HeaderType from the start of a stream, and the constructor then rejects big-endian types and
 * reads the rest from absolute offset 8. getFlagValue finds an optional feature's descriptor in a
 * table placed right after the data section, which holds one 16-byte descriptor per set bit in
 * ascending bit order. It then hands the input, positioned at that section, to the flag's parser.
 */
package com.belbelio.streamline.perf.data_file;

import com.belbelio.streamline.perf.InvalidPerfDataException;
import com.belbelio.utils.datainput.SeekableDataInput;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The perf_file_header at the start of a perf.data file: the attribute and data sections and the
 * bitmap of optional features, whose sections follow the data section in bit order.
 */
public final class Header {
    private static final int MAGIC_SIZE = 8;
    private static final int FEATURE_WORDS = 4;

    /**
     * Reads the first eight bytes of the stream; the header type they name, or null.
     */
    public static @Nullable HeaderType validateMagicBytes(@NonNull InputStream _is) throws IOException {
        // readNBytes stops early at the end of the stream, and Arrays.equals also compares
        // lengths, so a short read matches only a magic of that same length.
        byte[] magic = _is.readNBytes(MAGIC_SIZE);
        // The first type whose magic matches wins.
        for (HeaderType type : HeaderType.values()) {
            if (Arrays.equals(magic, type.getMagic())) {
                return type;
            }
        }
        return null;
    }

    private final @NonNull HeaderType type;
    private final long size;
    private final long attrSize;
    private final @NonNull FileSection attrs;
    private final @NonNull FileSection data;
    private final @NonNull FileSection eventTypes;
    private final long @NonNull [] features = new long[FEATURE_WORDS];

    public Header(@NonNull HeaderType _type, @NonNull SeekableDataInput _in) throws IOException, InvalidPerfDataException {
        // Checked before any read, so a rejected file consumes nothing from the input.
        if (_type.isBigEndian()) {
            throw new InvalidPerfDataException(InvalidPerfDataException.Reason.BIG_ENDIAN_NOT_SUPPORTED);
        }
        type = _type;
        // Seeks to an absolute position, so the input's current offset does not matter; the fields
        // end at byte 104 (8 + 8 + 8 + 3×16 + 4×8).
        _in.seek(MAGIC_SIZE);
        size = _in.readLong();
        attrSize = _in.readLong();
        attrs = new FileSection(_in);
        data = new FileSection(_in);
        eventTypes = new FileSection(_in);
        for (int i = 0; i < FEATURE_WORDS; i++) {
            features[i] = _in.readLong();
        }
    }

    public long getAttrSize() {
        return attrSize;
    }

    public @NonNull FileSection getAttrs() {
        return attrs;
    }

    public @NonNull FileSection getData() {
        return data;
    }

    public @NonNull HeaderType getType() {
        return type;
    }

    public boolean isFlagSet(@NonNull HeaderFlags<?> _flag) {
        return isBitSet(_flag.getBit());
    }

    /**
     * Parses the flag's section, or gives null when the file lacks that feature.
     */
    public <T> @Nullable T getFlagValue(@NonNull HeaderFlags<T> _flag, @NonNull SeekableDataInput _in) throws IOException {
        if (!isFlagSet(_flag)) {
            return null;
        }
        int index = 0;
        // Counts the set bits below the flag's bit, which gives its slot in the descriptor table.
        // With bits 1, 3 and 12 set and flag 12, index is 2.
        for (int bit = 0; bit < _flag.getBit(); bit++) {
            if (isBitSet(bit)) {
                index++;
            }
        }
        // For index 2 the descriptor is read at data.getEnd() + 32.
        _in.seek(data.getEnd() + 16L * index);
        FileSection section = new FileSection(_in);
        // Parsers expect the input at the start of their section.
        _in.seek(section.getOffset());
        return _flag.parse(_in, section);
    }

    private boolean isBitSet(int _bit) {
        // Bits 256 and above read as unset; bit 129 tests word 2 with mask 1L << 1.
        return _bit < FEATURE_WORDS * 64 && (features[_bit / 64] & (1L << (_bit % 64))) != 0;
    }

    @Override
    public boolean equals(Object _obj) {
        if (_obj instanceof Header) {
            Header that = (Header) _obj;
            return type == that.type && size == that.size && attrSize == that.attrSize && attrs.equals(that.attrs)
                    && data.equals(that.data) && eventTypes.equals(that.eventTypes)
                    && Arrays.equals(features, that.features);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Leaves out size, attrSize and eventTypes, which keeps it consistent with equals, since
        // equal headers still hash alike.
        return ((type.hashCode() * 31 + attrs.hashCode()) * 31 + data.hashCode()) * 31 + Arrays.hashCode(features);
    }

    @Override
    public String toString() {
        return String.format("Header [type=%s, size=%d, attrSize=%d, attrs=%s, data=%s]", type, size, attrSize, //$NON-NLS-1$
                attrs, data);
    }
}
