package com.belbelio.streamline.model.session;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Whether the GPU timeline layer driver is installed on an Android target: when needed
 * (AUTO), never, when possible, or even where it is not known to work (FORCE).
 */
public enum GpuTimelineLayerDriver
{
    AUTO,
    DISABLE,
    ENABLE,
    FORCE;

    public static final GpuTimelineLayerDriver DEFAULT = AUTO;

    /**
     * Reads a session's value: "yes" is ENABLE, "no" DISABLE, "auto" AUTO, a constant's
     * name that constant; anything else DEFAULT.
     */
    public static GpuTimelineLayerDriver get(final @Nullable String _value)
    {
        if ("yes".equalsIgnoreCase(_value)) //$NON-NLS-1$
        {
            return ENABLE;
        }
        if ("no".equalsIgnoreCase(_value)) //$NON-NLS-1$
        {
            return DISABLE;
        }
        for (final GpuTimelineLayerDriver driver : values())
        {
            if (driver.name().equalsIgnoreCase(_value))
            {
                return driver;
            }
        }
        return DEFAULT;
    }
}
