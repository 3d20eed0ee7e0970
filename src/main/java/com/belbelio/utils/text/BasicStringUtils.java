/*
 * Escapes text one char at a time for a double-quoted C or Java literal. Backslash, quote,
 * newline, carriage return and tab get their named escapes, other control chars and DEL get an
 * octal escape, and every other char, non-ASCII included, is copied as it is.
 */
package com.belbelio.utils.text;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * String helpers.
 */
public final class BasicStringUtils
{
    private BasicStringUtils()
    {
    }

    /**
     * Escapes the text for use inside a double-quoted C or Java string literal. Null gives "".
     */
    public static @NonNull String escapeString(@Nullable String _text)
    {
        if (_text == null)
        {
            return ""; //$NON-NLS-1$
        }
        // Eight chars of headroom for escapes; the builder grows if more are needed.
        final StringBuilder result = new StringBuilder(_text.length() + 8);
        for (int i = 0; i < _text.length(); i++)
        {
            final char c = _text.charAt(i);
            switch (c)
            {
            case '\\':
                result.append("\\\\"); //$NON-NLS-1$
                break;
            case '"':
                result.append("\\\""); //$NON-NLS-1$
                break;
            case '\n':
                result.append("\\n"); //$NON-NLS-1$
                break;
            case '\r':
                result.append("\\r"); //$NON-NLS-1$
                break;
            case '\t':
                result.append("\\t"); //$NON-NLS-1$
                break;
            default:
                if (c < 0x20 || c == 0x7f)
                {
                    // Always three octal digits, e.g. 0x1b gives \033 and DEL gives \177, so a
                    // digit that follows in the text is not read as part of the escape.
                    result.append(String.format("\\%03o", Integer.valueOf(c))); //$NON-NLS-1$
                }
                else
                {
                    result.append(c);
                }
                break;
            }
        }
        return result.toString();
    }
}
