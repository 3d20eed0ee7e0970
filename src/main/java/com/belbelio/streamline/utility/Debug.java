package com.belbelio.streamline.utility;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Debugging switches, read from system properties or, failing that, environment variables.
 */
public final class Debug
{
    private Debug()
    {
    }

    /**
     * @return the setting's value: the system property of that name, else the environment variable,
     *         else null
     */
    public static @Nullable String getSetting(@NonNull String _name)
    {
        final String property = System.getProperty(_name);
        return property != null ? property : System.getenv(_name);
    }

    /**
     * @return true if the setting is present and not "0", "false" or "no"
     */
    public static boolean isFlagSet(@NonNull String _name)
    {
        final String value = getSetting(_name);
        if (value == null)
        {
            return false;
        }
        final String trimmed = value.trim();
        return !("0".equals(trimmed) || "false".equalsIgnoreCase(trimmed) || "no".equalsIgnoreCase(trimmed)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
