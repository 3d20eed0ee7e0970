package com.belbelio.streamline.application.preferences;

import java.io.File;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The application settings that capture and device code read.
 */
public interface IPreferences
{
    /**
     * The adb set in the preferences, else the one found on the system; null when there is none.
     */
    @Nullable File getAdbPathOrDefault();
}
