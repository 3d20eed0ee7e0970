package com.belbelio.streamline.perf.data_file;

import com.belbelio.utils.datainput.SeekableDataInput;
import com.belbelio.utils.datainput.SeekableInputStream;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The kinds of perf.data header, told apart by their first eight bytes.
 */
public enum HeaderType {
    /** "PERFILE2" written by a little-endian host */
    LITTLE_ENDIAN("PERFILE2", false), //$NON-NLS-1$
    /** "PERFILE2" written by a big-endian host, so its bytes are reversed */
    BIG_ENDIAN("2ELIFREP", true); //$NON-NLS-1$

    private final byte @NonNull [] magic;
    private final boolean bigEndian;

    private HeaderType(@NonNull String _magic, boolean _bigEndian) {
        magic = _magic.getBytes(StandardCharsets.US_ASCII);
        bigEndian = _bigEndian;
    }

    public byte @NonNull [] getMagic() {
        return magic.clone();
    }

    public boolean isBigEndian() {
        return bigEndian;
    }

    /**
     * A reader over the stream that decodes numbers in this header's byte order.
     */
    public @NonNull SeekableDataInput getEndianAppropriateDataInput(@NonNull SeekableInputStream _is) {
        return new SeekableDataInput(_is, bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }
}
