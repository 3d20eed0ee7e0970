/*
 * Describes an Android device seen through adb: its serial number, display description and
 * tooltip, a Status value, root mode, a GPU detection flag and optional run-as information, on top
 * of the target address from ITargetDevice.
 */
package com.belbelio.streamline.ui.vm;

import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.adb.AdbDeviceRootMode;

/**
 * An Android device found through adb.
 */
public interface IAndroidTargetDevice extends ITargetDevice
{
    /** Whether the device can be used. */
    public enum Status
    {
        AVAILABLE,
        AVAILABLE_GATORD_RUNNING_PACKAGE,
        AVAILABLE_BUT_OUTDATED_CONFIGURATION_XML,
        UNAUTHORIZED,
        UNAVAILABLE_GATORD_RUNNING,
        UNAVAILABLE_INVALID_VERSION_KILLABLE,
        UNAVAILABLE_INVALID_VERSION_UNKILLABLE,
        UNAVAILABLE_OTHER;
    }

    @NonNull
    String getSerialNumber();

    @NonNull
    String getDescription();

    @NonNull
    Status getStatus();

    @NonNull
    String getTooltip();

    /**
     * Empty when there is no run-as information; AndroidPackageUtility.isPackageInstalled treats
     * the wait process command of a present value as the package name to ask pm path about.
     */
    @NonNull
    Optional<@NonNull RunAsInfo> getRunAsInfo();

    @NonNull
    AdbDeviceRootMode getDeviceRootMode();

    boolean isMaliGpuDetected();
}
