package com.belbelio.util;

/**
 * The operating system the program runs on.
 */
public final class Platform
{
    private Platform()
    {
    }

    /**
     * @return true on macOS
     */
    public static boolean isMac()
    {
        return com.belbelio.utils.Platform.isMacintosh();
    }
}
