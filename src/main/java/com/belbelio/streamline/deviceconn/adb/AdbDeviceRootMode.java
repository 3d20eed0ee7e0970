package com.belbelio.streamline.deviceconn.adb;

/**
 * How root can be had on an Android device.
 */
public enum AdbDeviceRootMode
{
    /** No root. */
    NONE,
    /** The adb shell itself runs as root. */
    ROOT_SHELL,
    /** Commands become root through "su -c". */
    SU;
}
