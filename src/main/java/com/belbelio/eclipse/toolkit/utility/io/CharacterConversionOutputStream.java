/*
 * Copies a byte stream, replacing each UTF-8 encoding of one character with the UTF-8 encoding of
 * another. Bytes that could start or continue a match are held back, and mMatched counts them,
 * until the match completes and the replacement is written, or fails and the held bytes go out
 * unchanged. flush and close write any held bytes first, and the array write sends every byte
 * through the single-byte path.
 */
package com.belbelio.eclipse.toolkit.utility.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Replaces one character by another in a UTF-8 byte stream of text.
 */
public class CharacterConversionOutputStream extends FilterOutputStream
{
    private final byte[] mFromUtf8;
    private final byte[] mTo;
    /** bytes of a possible UTF-8 match held back */
    private int mMatched;

    public CharacterConversionOutputStream(OutputStream out, char from, char to)
    {
        super(out);
        mFromUtf8 = String.valueOf(from).getBytes(StandardCharsets.UTF_8);
        mTo = String.valueOf(to).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void write(int b) throws IOException
    {
        b &= 0xff;
        // Compares the incoming byte with the next byte the match expects.
        if (b == (mFromUtf8[mMatched] & 0xff))
        {
            mMatched++;
            if (mMatched == mFromUtf8.length)
            {
                mMatched = 0;
                out.write(mTo);
            }
            return;
        }
        flushMatched();
        // After a failed partial match, the current byte may start a new match, so it is retried;
        // mMatched is now 0, so the retry recurses only once.
        if (b == (mFromUtf8[0] & 0xff))
        {
            write(b);
        }
        else
        {
            out.write(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        for (int i = 0; i < len; i++)
        {
            // The byte is sign-extended to int here and masked back at the start of write(int).
            write(b[off + i]);
        }
    }

    private void flushMatched() throws IOException
    {
        if (mMatched > 0)
        {
            out.write(mFromUtf8, 0, mMatched);
            mMatched = 0;
        }
    }

    @Override
    public void flush() throws IOException
    {
        flushMatched();
        super.flush();
    }

    @Override
    public void close() throws IOException
    {
        flushMatched();
        super.close();
    }
}
