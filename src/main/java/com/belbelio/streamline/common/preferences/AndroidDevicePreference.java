package com.belbelio.streamline.common.preferences;

import org.eclipse.jface.preference.IPreferenceStore;


/**
 * Settings remembered for each Android device, keyed by its serial number.
 */
public final class AndroidDevicePreference
{
    private static final String PREFIX = "android_device."; //$NON-NLS-1$
    private static final String PROFILE_WITH_MALI_COUNTERS = ".profile_with_mali_counters"; //$NON-NLS-1$
    private static final String RESOLUTION_MODE = ".resolution_mode"; //$NON-NLS-1$

    private AndroidDevicePreference()
    {
    }

    /** Whether captures on the device add the Mali GPU counters; true until the user says otherwise. */
    public static boolean getProfileWithMaliCounters(String _serialNumber)
    {
        final String key = PREFIX + _serialNumber + PROFILE_WITH_MALI_COUNTERS;
        final IPreferenceStore store = PreferenceStores.get();
        return !store.contains(key) || store.getBoolean(key);
    }

    public static void setProfileWithMaliCounters(String _serialNumber, boolean _enabled)
    {
        PreferenceStores.get().setValue(PREFIX + _serialNumber + PROFILE_WITH_MALI_COUNTERS, _enabled);
        PreferenceStores.save();
    }

    /** Whether the user chose, for this device, to add the Mali GPU counters. */
    public static boolean isProfileWithMaliCountersAddedForDevice(String _serialNumber)
    {
        final String key = PREFIX + _serialNumber + PROFILE_WITH_MALI_COUNTERS;
        final IPreferenceStore store = PreferenceStores.get();
        return store.contains(key) && store.getBoolean(key);
    }

    /** The saved resolution mode of the device, or "" when none was saved. */
    public static String getResolutionMode(String _serialNumber)
    {
        return PreferenceStores.get().getString(PREFIX + _serialNumber + RESOLUTION_MODE);
    }

    public static void setResolutionMode(String _serialNumber, String _resolutionMode)
    {
        PreferenceStores.get().setValue(PREFIX + _serialNumber + RESOLUTION_MODE, _resolutionMode);
        PreferenceStores.save();
    }
}
