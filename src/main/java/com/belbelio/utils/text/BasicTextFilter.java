package com.belbelio.utils.text;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Text helpers that need no display.
 */
public final class BasicTextFilter
{
    private BasicTextFilter()
    {
    }

    /**
     * @return true if the text is null or holds only white space
     */
    public static boolean isEmpty(@Nullable String _text)
    {
        return _text == null || _text.trim().isEmpty();
    }

    /**
     * Inserts line breaks so that no line is longer than _columns characters, breaking at spaces where
     * possible. Existing line breaks are kept. Null gives null.
     */
    public static @Nullable String wrap(@Nullable String _text, int _columns)
    {
        if (_text == null)
        {
            return null;
        }
        final StringBuilder result = new StringBuilder(_text.length() + 16);
        final String[] lines = _text.split("\n", -1); //$NON-NLS-1$
        for (int l = 0; l < lines.length; l++)
        {
            if (l > 0)
            {
                result.append('\n');
            }
            String line = lines[l];
            while (line.length() > _columns)
            {
                int breakAt = line.lastIndexOf(' ', _columns);
                if (breakAt <= 0)
                {
                    breakAt = line.indexOf(' ', _columns);
                }
                if (breakAt <= 0)
                {
                    break;
                }
                result.append(line, 0, breakAt).append('\n');
                line = line.substring(breakAt + 1);
            }
            result.append(line);
        }
        return result.toString();
    }
}
