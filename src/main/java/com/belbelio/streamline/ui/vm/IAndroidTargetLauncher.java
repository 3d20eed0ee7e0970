/*
 * An Android device chosen for capture, named by serial number, with its root mode and the
 * debuggable package to launch; accept sends visitors to visitAndroidTargetLauncher.
 */
package com.belbelio.streamline.ui.vm;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.adb.AdbDeviceRootMode;

/**
 * An Android device with the debuggable package to profile.
 */
public interface IAndroidTargetLauncher extends ITargetLauncher
{
    @NonNull
    String getDeviceSerialNumber();

    @NonNull
    AdbDeviceRootMode getDeviceRootMode();

    @NonNull
    IAndroidPackage getDebuggablePackage();

    @Override
    default void accept(@NonNull IVisitor _visitor)
    {
        _visitor.visitAndroidTargetLauncher(this);
    }
}
