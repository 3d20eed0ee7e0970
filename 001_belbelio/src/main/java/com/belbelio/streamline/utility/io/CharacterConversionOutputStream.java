package com.belbelio.streamline.utility.io;

import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Replaces one character by another in a UTF-8 byte stream of text.
 */
public class CharacterConversionOutputStream extends com.belbelio.eclipse.toolkit.utility.io.CharacterConversionOutputStream
{
    public CharacterConversionOutputStream(@NonNull OutputStream _out, char _from, char _to)
    {
        super(_out, _from, _to);
    }
}
