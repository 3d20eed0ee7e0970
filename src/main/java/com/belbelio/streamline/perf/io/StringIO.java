package com.belbelio.streamline.perf.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Reads the strings of a perf.data file.
 */
public final class StringIO {

    private StringIO() {
    }

    /**
     * Reads bytes up to and including a NUL; the NUL is not part of the result.
     */
    public static @NonNull String readCString(@NonNull DataInput _in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte b = _in.readByte(); b != 0; b = _in.readByte()) {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Reads exactly _length bytes; the text ends at the first NUL, if any.
     */
    public static @NonNull String readFixedString(@NonNull DataInput _in, int _length) throws IOException {
        byte[] bytes = new byte[_length];
        _in.readFully(bytes);
        int end = 0;
        while (end < _length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }
}
