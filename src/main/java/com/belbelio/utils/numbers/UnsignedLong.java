/*
 * Wraps a long whose 64 bits are read as an unsigned value. Parsing accepts decimal, or
 * hexadecimal after 0x, up to 2^64-1, and multiplication wraps modulo 2^64. Ordering, printing and
 * conversion to BigInteger, float and double all use the unsigned reading, while intValue and
 * longValue hand back the raw bits.
 */
package com.belbelio.utils.numbers;

import java.math.BigInteger;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A 64-bit unsigned integer held in a long.
 */
public final class UnsignedLong extends Number implements Comparable<UnsignedLong>
{
    private static final long serialVersionUID = 1L;

    /**
     * Raw bits: values above Long.MAX_VALUE look negative here, so 2^64-1 is held as -1.
     */
    private final long m_value;

    private UnsignedLong(long _value)
    {
        m_value = _value;
    }

    /**
     * Parses a decimal string, or a hexadecimal one starting 0x.
     *
     * @throws NumberFormatException if the text is no unsigned 64-bit number
     */
    public static @NonNull UnsignedLong valueOf(@NonNull String _text)
    {
        final String text = _text.trim();
        // The prefix is cut off before parsing because parseUnsignedLong with radix 16 does not
        // accept "0x".
        if (text.startsWith("0x") || text.startsWith("0X")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return new UnsignedLong(Long.parseUnsignedLong(text.substring(2), 16));
        }
        return new UnsignedLong(Long.parseUnsignedLong(text));
    }

    public static @NonNull UnsignedLong valueOf(long _bits)
    {
        return new UnsignedLong(_bits);
    }

    /**
     * Compares two longs as unsigned values.
     */
    public static int compare(long _a, long _b)
    {
        return Long.compareUnsigned(_a, _b);
    }

    /**
     * @return this times the factor, modulo 2^64
     */
    public @NonNull UnsignedLong multiply(long _factor)
    {
        // Signed and unsigned multiplication give the same low 64 bits, so plain long arithmetic
        // wraps as unsigned; e.g. 2^63 times 2 gives 0.
        return new UnsignedLong(m_value * _factor);
    }

    @Override
    public int intValue()
    {
        // Keeps only the low 32 bits.
        return (int) m_value;
    }

    @Override
    public long longValue()
    {
        return m_value;
    }

    @Override
    public float floatValue()
    {
        return bigIntegerValue().floatValue();
    }

    @Override
    public double doubleValue()
    {
        return bigIntegerValue().doubleValue();
    }

    public @NonNull BigInteger bigIntegerValue()
    {
        // Goes through the unsigned decimal text so that bit 63 counts as 2^63 and not as a sign;
        // bits -1 give 18446744073709551615.
        return new BigInteger(Long.toUnsignedString(m_value));
    }

    @Override
    public int compareTo(UnsignedLong _other)
    {
        // Unsigned order: bits -1 sort after Long.MAX_VALUE.
        return compare(m_value, _other.m_value);
    }

    @Override
    public boolean equals(Object _other)
    {
        return _other instanceof UnsignedLong && ((UnsignedLong) _other).m_value == m_value;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(m_value);
    }

    @Override
    public String toString()
    {
        return Long.toUnsignedString(m_value);
    }
}
