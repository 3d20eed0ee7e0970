package com.belbelio.streamline.analysis.session;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

/**
 * Class responsible for reading the binary stream of bytes in a frame.
 */
public class ByteStreamer {
  
  private final String mPath;
  /**
   * This is the offset of the buffer's start within the frame source. It is used only to report
   * absolute positions.
   */
  private final long mBufPos;
  private final byte[] mBuffer;
  private String mFrameName;
  /**
   * This is the index of the next byte in mBuffer. It is not bounds-checked, so reading past the
   * end throws ArrayIndexOutOfBoundsException.
   */
  private int mPosition;

  /**
   * Class constructor.
   * @param path Frame path
   * @param bufPos Buffer position
   * @param buffer The buffer
   */
  public ByteStreamer(String path, long bufPos, byte[] buffer) {
    mPath = path;
    mBufPos = bufPos;
    mFrameName = null;
    mBuffer = buffer;
    mPosition = 0;
  }

  /**
   * Make and return a duplicate of the ByteStreamer. Will be exactly at the same position in the
   * frame.
   */
  public ByteStreamer duplicate() {
    // The copy shares the same byte array, and only its read position is independent.
    ByteStreamer bs = new ByteStreamer(mPath, mBufPos, mBuffer);
    bs.advance(mPosition);
    return bs;
  }

  /**
   * This provides the path and offset to the current position in the stream.
   */
  public String getStringPos() {
    // Reports the absolute position in hex. For example, bufPos 0x1000 plus position 0x20 gives
    // "1020".
    return MessageFormat.format(
        ByteStreamer_LS.STRING_POS,
        mPath,
        Long.toHexString(mBufPos + mPosition),
        mFrameName);
  }

  /**
   * Set the name on the Frame to frameName. Useful for error reporting.
   */
  public void setFrameName(String frameName) {
    mFrameName = frameName;
  }

  /**
   * Advance current position in stream by number of bytes indicated by n.
   */
  public void advance(int n) {
    mPosition += n;
  }

  /**
   * Return the array of bytes in this ByteStreamer.
   */
  public byte[] getBuffer() {
    return mBuffer;
  }

  /**
   * Returns if there are bytes remaining to be read from the current location in the stream. If
   * the current location is already at the end of the stream, then return false.
   */
  public boolean canRead() {
    if (mPosition < mBuffer.length) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Read a byte unsigned at current stream position without advancing the stream location.
   */
  public int peek() {
    // Masking maps bytes 0x80 to 0xFF to 128 to 255 rather than to negative values.
    return mBuffer[mPosition] & 0xff;
  }

  /**
   * Read a byte unsigned at current stream position, then advance stream location by one.
   */
  public int read() {
    return readByte() & 0xff;
  }

  /**
   * Read a byte from current stream position, then advance stream location by one.
   */
  public byte readByte() {
    return mBuffer[mPosition++];
  }

  /**
   * readPackedInt uses readPackedLong and casts the output to an int. Therefore, there is a
   * possibility for loss of precision.
   */
  public int readPackedInt() {
    // Keeps only the low 32 bits of the decoded value.
    return (int) readPackedLong();
  }

  /**
   * Read a compressed long from the stream and advance the stream location.
   */
  public long readPackedLong() {
    long l = 0;
    long shift = 0;
    // Starting with 0x80 set forces at least one byte to be read.
    byte b = (byte) -1;
    while ((b & 0x80) != 0) {
      b = readByte();
      // Groups of seven bits arrive low-order first, and the 0x80 bit of each byte means another
      // byte follows.
      l |= (long) (b & 0x7f) << shift;
      shift += 7;
    }
    // Sign-extends when bit 0x40 of the last byte is set. The guard is needed because ~0L << 64
    // would shift by zero and set every bit. For example, the single byte 0x7F decodes to -1.
    if (shift < 64 && (b & 0x40) != 0) {
      l |= ~0L << shift;
    }
    return l;
  }

  /**
   * Read a string from the stream and advance the stream location. The length of the string is
   * indicated by a leading packed int.
   */
  public String readString() {
    // A zero or negative length yields "" without consuming any bytes.
    return readString(readPackedInt());
  }

  /**
   * Read an unsigned compressed integer from the stream.
   *
   */
  public int readPackedUInt() {
    // This is unsigned and at most five bytes long, with no sign extension. The fifth byte adds
    // only its low four bits (4 × 7 + 4 = 32). For example, 0xE5 0x8E 0x26 decodes to 624485.
    byte ch = readByte();
    int i = ch & 0x7f;
    if ((ch & 0x80) != 0) {
      ch = readByte();
      i |= (ch & 0x7f) << 7;
      if ((ch & 0x80) != 0) {
        ch = readByte();
        i |= (ch & 0x7f) << 14;
        if ((ch & 0x80) != 0) {
          ch = readByte();
          i |= (ch & 0x7f) << 21;
          if ((ch & 0x80) != 0) {
            ch = readByte();
            i |= (ch & 0xf) << 28;
          }
        }
      }
    }
    return i;
  }

  /**
   * Reads unsigned packed long from buffer and advances stream position.
   */
  public long readPackedULong() {
    // This is at most ten bytes long: nine bytes supply 63 bits and a tenth supplies bit 63 only.
    byte ch = readByte();
    long l = ((long) ch) & 0x7f;
    if ((ch & 0x80) != 0) {
      ch = readByte();
      l |= (((long) ch) & 0x7f) << 7;
      if ((ch & 0x80) != 0) {
        ch = readByte();
        l |= (((long) ch) & 0x7f) << 14;
        if ((ch & 0x80) != 0) {
          ch = readByte();
          l |= (((long) ch) & 0x7f) << 21;
          if ((ch & 0x80) != 0) {
            ch = readByte();
            l |= (((long) ch) & 0x7f) << 28;
            if ((ch & 0x80) != 0) {
              ch = readByte();
              l |= (((long) ch) & 0x7f) << 35;
              if ((ch & 0x80) != 0) {
                ch = readByte();
                l |= (((long) ch) & 0x7f) << 42;
                if ((ch & 0x80) != 0) {
                  ch = readByte();
                  l |= (((long) ch) & 0x7f) << 49;
                  if ((ch & 0x80) != 0) {
                    ch = readByte();
                    l |= (((long) ch) & 0x7f) << 56;
                    if ((ch & 0x80) != 0) {
                      // Only the lowest bit of the tenth byte is used.
                      ch = readByte();
                      l |= ((long) ch & 1) << 63;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return l;
  }

  /**
   * Reads a packed 64-bit value of at most nine bytes; the ninth byte supplies the top eight bits.
   */
  public long readPackedInt64() {
    byte ch = readByte();
    long l = ((long) ch) & 0x7f;
    if ((ch & 0x80) != 0) {
      ch = readByte();
      l |= (((long) ch) & 0x7f) << 7;
      if ((ch & 0x80) != 0) {
        ch = readByte();
        l |= (((long) ch) & 0x7f) << 14;
        if ((ch & 0x80) != 0) {
          ch = readByte();
          l |= (((long) ch) & 0x7f) << 21;
          if ((ch & 0x80) != 0) {
            ch = readByte();
            l |= (((long) ch) & 0x7f) << 28;
            if ((ch & 0x80) != 0) {
              ch = readByte();
              l |= (((long) ch) & 0x7f) << 35;
              if ((ch & 0x80) != 0) {
                ch = readByte();
                l |= (((long) ch) & 0x7f) << 42;
                if ((ch & 0x80) != 0) {
                  ch = readByte();
                  l |= (((long) ch) & 0x7f) << 49;
                  if ((ch & 0x80) != 0) {
                    // The ninth byte's 0x80 bit is data here, not a continuation flag, so this
                    // format and readPackedULong differ for values of 2^56 and above.
                    ch = readByte();
                    l |= (((long) ch) & 0xff) << 56;
                  }
                }
              }
            }
          }
        }
      }
    }
    return l;
  }

  /**
   * Read a string whose length is given by a leading unsigned compressed integer.
   */
  public String readUString() {
    return readString(readPackedUInt());
  }

  /**
   * Private helper function for getting a string.
   */
  private String readString(int len) {
    // Zero or negative lengths return "" and leave the position unchanged.
    if (len <= 0) return ""; //NON-NLS-1$
    String s;
    try {
      // A single-byte charset maps len bytes to len characters, which keeps the position advance
      // exact.
      s = new String(mBuffer, mPosition, len, "ISO-8859-15"); //NON-NLS-1$
    } catch (UnsupportedEncodingException e) {
      s = null;
    }
    // The position advances even when s is null.
    mPosition += len;
    return s;
  }

  /**
   * Read a byte array from the stream.
   */
  public void readBytes(byte[] dest, int destPos, int length) {
    // If arraycopy throws, the position is left unchanged.
    System.arraycopy(mBuffer, mPosition, dest, destPos, length);
    mPosition += length;
  }
}
