/*
 * Brings device listing, package listing, adb path changes and gatord stopping behind one
 * interface for the target view. It shares scan activity and browsing errors as JavaFX properties.
 */
package com.belbelio.streamline.ui.vm;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.ui.part.lpv.ADBPathChangeOutcome;

/**
 * The Android devices and their packages, as the target view shows them.
 */
public interface IAndroidDeviceModel extends IGatorKiller
{
    void cancelPackageListing();

    void dispose();

    void canBrowseForDevices(boolean _canBrowse);

    /**
     * Takes a null path; ADBPathChangeOutcome.NULL_PATH is the outcome for an unset path.
     */
    @NonNull
    ADBPathChangeOutcome handleADBPathChange(@Nullable File _newPath);

    boolean isDevicePackageListingCached(@NonNull IAndroidTargetDevice _device);

    boolean isPackageInstalled(@NonNull String _deviceSerialNumber, @NonNull RunAsInfo _runAsInfo);

    void requestDevices(@NonNull Consumer<@NonNull List<@NonNull IAndroidTargetDevice>> _consumer);

    /**
     * Progress, cancellation and the finished list for _selectedDevice go to _consumer.
     */
    void requestPackageList(boolean _refresh, boolean _onlyDebuggable, @NonNull IAndroidTargetDevice _selectedDevice,
            IPackageDetector.@NonNull IPackageTaskProgressConsumer _consumer);

    @NonNull
    ReadOnlyBooleanProperty scanActiveProperty();

    @NonNull
    SimpleObjectProperty<@Nullable Exception> targetBrowserExceptionProperty();
}
