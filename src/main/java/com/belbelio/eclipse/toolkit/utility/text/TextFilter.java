package com.belbelio.eclipse.toolkit.utility.text;

import org.eclipse.swt.graphics.GC;

import com.belbelio.utils.text.BasicTextFilter;
import com.belbelio.utils.text.SWTLabelFilter;

/**
 * Prepares text for display in SWT widgets.
 */
public final class TextFilter
{
    private TextFilter()
    {
    }

    /**
     * @return true if the text is null or holds only white space
     */
    public static boolean isEmpty(String text)
    {
        return BasicTextFilter.isEmpty(text);
    }

    /**
     * Doubles each '&' so that SWT shows it in a tool tip.
     */
    public static String filterForToolTip(String text)
    {
        return SWTLabelFilter.filterForToolTip(text);
    }

    /**
     * Doubles each '&' so that SWT shows it in a menu item rather than taking it as a mnemonic.
     */
    public static String filterForMenu(String text)
    {
        return SWTLabelFilter.filterForMenuOrLabel(text);
    }

    /**
     * Makes an action's text into a tool tip: drops the accelerator after a tab and the mnemonic
     * markers, then doubles each remaining '&'.
     */
    public static String filterForActionTooltip(String text)
    {
        if (text == null)
        {
            return null;
        }
        String result = text;
        final int tab = result.indexOf('\t');
        if (tab >= 0)
        {
            result = result.substring(0, tab);
        }
        final StringBuilder buffer = new StringBuilder(result.length());
        for (int i = 0; i < result.length(); i++)
        {
            final char c = result.charAt(i);
            if (c == '&')
            {
                if (i + 1 < result.length() && result.charAt(i + 1) == '&')
                {
                    buffer.append('&');
                    i++;
                }
                continue;
            }
            buffer.append(c);
        }
        return filterForToolTip(buffer.toString());
    }

    /**
     * Inserts line breaks so that no line is longer than the given number of characters, breaking at
     * spaces where possible.
     */
    public static String wrap(String text, int columns)
    {
        return BasicTextFilter.wrap(text, columns);
    }

    /**
     * Inserts line breaks so that each line fits within the width in pixels in the GC's font, breaking
     * after spaces, tabs and slashes. A token wider than the width gets a line of its own.
     */
    public static String wrap(String text, int width, GC gc)
    {
        return com.belbelio.streamline.utility.text.TextFilter.wrap(text, width, new com.belbelio.streamline.gcwrapper.GC(gc));
    }
}
