/*
 * Tracks whether each SSH target can take a capture, as SshDeviceStatus values, and, through
 * IGatorKiller, can stop gatord on a device; dispose ends its use.
 */
package com.belbelio.streamline.ui.vm;

import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The SSH targets and whether each can take a capture.
 */
public interface ISshDeviceModel extends IGatorKiller
{
    void dispose();

    @NonNull
    ObservableValue<SshDeviceStatus> getStatusPropertyFor(@NonNull ISshTargetLauncher _target);

    /**
     * Takes the target list, the selected-target property and a way to run work on the UI thread,
     * and returns a status property.
     */
    @NonNull
    ObjectProperty<@NonNull SshDeviceStatus> startCheckingDeviceStatuses(@NonNull ObservableList<@NonNull ISshTargetLauncher> _availableDevices,
            @NonNull ObjectProperty<@Nullable ISshTargetLauncher> _selectedDevice, @NonNull Consumer<@NonNull Runnable> _runOnUIThread);
}
