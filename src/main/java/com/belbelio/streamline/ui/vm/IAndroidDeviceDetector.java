/*
 * Finds Android devices through adb and hands device lists to consumers. It exposes scan activity
 * and the last browsing error as JavaFX properties, and it is disposable.
 */
package com.belbelio.streamline.ui.vm;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.ui.services.IDisposable;

import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;

/**
 * Watches adb for Android devices.
 */
public interface IAndroidDeviceDetector extends IDisposable
{
    /**
     * May return null, so callers must handle a serial number with no runner.
     */
    @Nullable
    IAdbCommandRunner getCommandRunnerForDevice(@NonNull String _serialNumber);

    /**
     * Returns a disposable handle tied to this request.
     */
    @NonNull
    IDisposable requestDevices(@NonNull Consumer<@NonNull List<@NonNull IAndroidTargetDevice>> _consumer);

    @NonNull
    ReadOnlyBooleanProperty scanActiveProperty();

    /**
     * A writable property, so the error can be set or cleared from outside.
     */
    @NonNull
    SimpleObjectProperty<@Nullable Exception> targetBrowserExceptionProperty();

    void resumeContinuousBrowsing();

    void pauseContinuousBrowsing();

    void setAdbProcessRunner(@Nullable IAdbProcessRunner _adbProcessRunner);
}
