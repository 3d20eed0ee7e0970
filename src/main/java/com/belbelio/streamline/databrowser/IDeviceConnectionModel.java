package com.belbelio.streamline.databrowser;

import java.util.List;

import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.ObservableList;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.ui.vm.IAndroidTargetDevice;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.ui.vm.ITargetLauncher;

/**
 * What the target view does with a chosen target: configure its counters, capture from it, and the
 * per-device settings.
 */
public interface IDeviceConnectionModel
{
    /**
     * @return true while a capture or a counter configuration uses a target
     */
    @NonNull
    ObservableBooleanValue hasActiveConnectionProperty();

    void addCaptureStateProxy(@NonNull ICaptureProxy _captureProxy);

    void removeCaptureStateProxy(@NonNull ICaptureProxy _captureProxy);

    /** Opens the capture options dialog on the default session. */
    void showAdvancedSettings();

    boolean isAdvancedConfigModePreferred();

    void setAdvancedConfigModePreference(boolean _useAdvanced);

    void showCounterConfiguration(@NonNull ITargetLauncher _activeTarget);

    void showStartCapture(@NonNull ITargetLauncher _activeTarget);

    void setProfileWithMaliCounters(@NonNull IAndroidTargetDevice _selectedDevice, boolean _checkedState);

    boolean getProfileWithMaliCounters(@NonNull IAndroidTargetDevice _selectedDevice);

    boolean isProfileWithMaliCountersAddedForDevice(@NonNull IAndroidTargetDevice _selectedDevice);

    void setResolutionMode(@NonNull IAndroidTargetDevice _selectedDevice, @NonNull ResolutionMode _resolutionMode);

    @NonNull
    ResolutionMode getResolutionMode(@NonNull IAndroidTargetDevice _selectedDevice);

    void setApplicationArgumentsHistory(@NonNull List<@NonNull String> _history);

    void setApplicationArgumentsHistoryRefreshCallback(@NonNull Runnable _refreshCallback);

    @NonNull
    List<@NonNull String> getApplicationArgumentsHistory();

    void showSSHConfiguration(ObservableList<@NonNull ISshTargetLauncher> _detectedDevices, ISshTargetLauncher _sshTarget);
}
