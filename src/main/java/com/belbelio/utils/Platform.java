package com.belbelio.utils;

import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The operating system the program runs on.
 */
public enum Platform
{
    WINDOWS(".exe", ".bat"), //$NON-NLS-1$ //$NON-NLS-2$
    MACINTOSH("", ".sh"), //$NON-NLS-1$ //$NON-NLS-2$
    LINUX("", ".sh"); //$NON-NLS-1$ //$NON-NLS-2$

    private static final @NonNull Platform CURRENT = detect();

    private final @NonNull String m_executableExtension;
    private final @NonNull String m_batchExtension;

    private Platform(@NonNull String _executableExtension, @NonNull String _batchExtension)
    {
        m_executableExtension = _executableExtension;
        m_batchExtension = _batchExtension;
    }

    private static @NonNull Platform detect()
    {
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT); //$NON-NLS-1$ //$NON-NLS-2$
        if (os.startsWith("windows")) //$NON-NLS-1$
        {
            return WINDOWS;
        }
        if (os.startsWith("mac")) //$NON-NLS-1$
        {
            return MACINTOSH;
        }
        return LINUX;
    }

    /**
     * @return the extension of native executables, including the dot ("" where there is none)
     */
    public @NonNull String getExecutableExtension()
    {
        return m_executableExtension;
    }

    /**
     * @return the extension of script files, including the dot
     */
    public @NonNull String getBatchExtension()
    {
        return m_batchExtension;
    }

    public static @NonNull Platform getPlatform()
    {
        return CURRENT;
    }

    public static boolean isWindows()
    {
        return CURRENT == WINDOWS;
    }

    public static boolean isMacintosh()
    {
        return CURRENT == MACINTOSH;
    }

    public static boolean isLinux()
    {
        return CURRENT == LINUX;
    }
}
