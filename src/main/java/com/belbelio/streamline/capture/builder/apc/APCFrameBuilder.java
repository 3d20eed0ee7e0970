/*
 * Serialises one APC frame into a growing byte buffer, starting with the frame type as a packed
 * integer. Callers then append packed numbers, length-prefixed or NUL-terminated strings, raw
 * bytes, or values through the DataOutput view, which writes into the same buffer, so all writes
 * land in call order. getData copies out everything written so far.
 */
package com.belbelio.streamline.capture.builder.apc;

import com.belbelio.eclipse.toolkit.utility.io.Compression;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Builds one APC frame in memory: the packed frame type, then what the caller writes. Numbers are
 * packed; strings are a packed byte count then ISO-8859-15 bytes; C strings end with a NUL.
 */
public class APCFrameBuilder {
    /**
     * Used only by writeString; writeCString and writeUTF encode with UTF-8.
     */
    private static final @NonNull Charset STRING_CHARSET = Charset.forName("ISO-8859-15"); //$NON-NLS-1$

    private final @NonNull ByteArrayOutputStream m_buffer = new ByteArrayOutputStream();
    /**
     * A non-static inner class, so it writes straight into m_buffer rather than a buffer of its
     * own.
     */
    private final @NonNull DataOutput m_dataOutput = new LittleEndianOutput();

    public APCFrameBuilder(int _frameType) throws IOException {
        // Written first, so size and getData always include the packed frame type.
        writePacked32(_frameType);
    }

    /**
     * A view that writes fixed-size values little-endian into the frame.
     */
    public @NonNull DataOutput asDataOutput() {
        return m_dataOutput;
    }

    public byte @NonNull [] getData() {
        return m_buffer.toByteArray();
    }

    public int size() {
        return m_buffer.size();
    }

    public void write(byte @NonNull [] _bytes) {
        m_buffer.write(_bytes, 0, _bytes.length);
    }

    public void writeCString(@NonNull String _text) {
        write(_text.getBytes(StandardCharsets.UTF_8));
        // A single zero byte follows the UTF-8 bytes as the terminator.
        m_buffer.write(0);
    }

    public void writePacked32(int _value) throws IOException {
        Compression.packInt(_value, m_buffer);
    }

    public void writePacked64(long _value) throws IOException {
        Compression.packInt(_value, m_buffer);
    }

    public void writeString(@NonNull String _text) throws IOException {
        byte[] bytes = _text.getBytes(STRING_CHARSET);
        // The prefix counts encoded bytes; getBytes with a charset replaces characters it cannot
        // map, so each character gives one byte.
        writePacked32(bytes.length);
        write(bytes);
    }

    private final class LittleEndianOutput implements DataOutput {
        @Override
        public void write(int _b) {
            m_buffer.write(_b);
        }

        @Override
        public void write(byte[] _b) {
            m_buffer.write(_b, 0, _b.length);
        }

        @Override
        public void write(byte[] _b, int _off, int _len) {
            m_buffer.write(_b, _off, _len);
        }

        @Override
        public void writeBoolean(boolean _v) {
            m_buffer.write(_v ? 1 : 0);
        }

        @Override
        public void writeByte(int _v) {
            m_buffer.write(_v);
        }

        @Override
        public void writeShort(int _v) {
            // ByteArrayOutputStream keeps only the low eight bits of each write, so 0x1234 is
            // written as 0x34 then 0x12.
            m_buffer.write(_v);
            m_buffer.write(_v >> 8);
        }

        @Override
        public void writeChar(int _v) {
            writeShort(_v);
        }

        @Override
        public void writeInt(int _v) {
            for (int i = 0; i < 4; i++) {
                // Byte i holds bits 8i to 8i+7, so 0x01020304 becomes 04 03 02 01.
                m_buffer.write(_v >> (8 * i));
            }
        }

        @Override
        public void writeLong(long _v) {
            for (int i = 0; i < 8; i++) {
                m_buffer.write((int) (_v >> (8 * i)));
            }
        }

        @Override
        public void writeFloat(float _v) {
            writeInt(Float.floatToIntBits(_v));
        }

        @Override
        public void writeDouble(double _v) {
            writeLong(Double.doubleToLongBits(_v));
        }

        @Override
        public void writeBytes(String _s) {
            for (int i = 0; i < _s.length(); i++) {
                // Only the low byte of each char is kept, so characters above 0xFF lose their high
                // byte.
                m_buffer.write(_s.charAt(i));
            }
        }

        @Override
        public void writeChars(String _s) {
            for (int i = 0; i < _s.length(); i++) {
                writeChar(_s.charAt(i));
            }
        }

        @Override
        public void writeUTF(String _s) throws IOException {
            byte[] bytes = _s.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 0xFFFF) {
                throw new IOException("String too long"); //$NON-NLS-1$
            }
            // The length prefix is two bytes, high byte first, unlike the little-endian values
            // above; 300 bytes give 0x01 then 0x2C.
            m_buffer.write(bytes.length >> 8);
            m_buffer.write(bytes.length);
            write(bytes);
        }
    }
}
