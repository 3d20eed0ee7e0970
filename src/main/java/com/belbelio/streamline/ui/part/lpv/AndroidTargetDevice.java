/*
 * Represents one ADB-connected device identified by its non-TCP target address, carrying its
 * status, description, root mode, Mali GPU flag and optional run-as details. Status and tooltip
 * are held in observable JavaFX properties. acceptChangesFrom refreshes a long-lived instance in
 * place from a newer detection of the same address. Identity, equality and hashing rest on the
 * target address alone.
 */
package com.belbelio.streamline.ui.part.lpv;

import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.deviceconn.adb.AdbDeviceRootMode;
import com.belbelio.streamline.ui.vm.IAndroidTargetDevice;
import com.belbelio.streamline.ui.vm.RunAsInfo;

import java.util.Optional;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;

import org.eclipse.jdt.annotation.NonNull;

public class AndroidTargetDevice implements IAndroidTargetDevice {
    /* package */ static final int PRIME_NUMBER = 31;

    private final @NonNull SimpleObjectProperty<@NonNull Status> status = new SimpleObjectProperty<>();
    /**
     * Set once from getTooltip at construction and afterwards copied from updates; it is not
     * recomputed when status changes.
     */
    private final @NonNull SimpleStringProperty tooltipProperty;
    private final @NonNull TargetAddressString targetAddress;

    private @NonNull AdbDeviceRootMode deviceRootMode;
    private @NonNull String description;
    private boolean isMaliGpuDetected;
    private @NonNull Optional<@NonNull RunAsInfo> runAsInfo;

    public AndroidTargetDevice(@NonNull Status status, @NonNull TargetAddressString targetAddress,
            @NonNull String description, @NonNull AdbDeviceRootMode deviceRootMode) {
        // Supplies no run-as details and no Mali GPU. With these arguments, a status of
        // AVAILABLE_GATORD_RUNNING_PACKAGE makes the tooltip lookup throw, because that lookup
        // reads the Optional.
        this(status, targetAddress, description, Optional.empty(), deviceRootMode, false);
    }

    public AndroidTargetDevice(@NonNull Status status, @NonNull TargetAddressString targetAddress,
            @NonNull String description,
            @NonNull Optional<@NonNull RunAsInfo> runAsInfo, @NonNull AdbDeviceRootMode deviceRootMode,
            boolean isMaliGpuDetected) {
        // Only ADB serial-style addresses are accepted; a TCP or invalid address raises
        // AssertionError before any field is set.
        if (targetAddress.isTcp()) {
            throw new AssertionError(
                    "A TCP target address was given in a context where an address for an ADB device was expected: "
                    + targetAddress);
        } else if (!targetAddress.isValid()) {
            throw new AssertionError("An invalid target address was given: '" + targetAddress + "'");
        }

        this.deviceRootMode = deviceRootMode;
        this.status.set(status);
        this.targetAddress = targetAddress;
        this.description = description;
        this.runAsInfo = runAsInfo;
        // Must come after status and runAsInfo are set, because getTooltip reads both.
        this.tooltipProperty = new SimpleStringProperty(getTooltip());
        this.isMaliGpuDetected = isMaliGpuDetected;
    }

    @Override
    public @NonNull String getDescription() {
        return description;
    }

    @Override
    public @NonNull Status getStatus() {
        return status.get();
    }

    /**
     * Typed as ObservableValue, so the returned type offers listening but no setter.
     */
    public @NonNull ObservableValue<@NonNull Status> statusProperty() {
        return status;
    }

    public @NonNull ObservableStringValue tooltipProperty() {
        return tooltipProperty;
    }

    @Override
    public @NonNull String getTargetAddress() {
        return targetAddress.toString();
    }

    @Override
    public @NonNull String getSerialNumber() {
        // Derived from the target address; AndroidDeviceModel keys its package cache and
        // command-runner lookups by this value.
        return targetAddress.getAndroidSerialNumber();
    }

    @Override
    public @NonNull String getTooltip() {

        switch (status.get()) {

        case AVAILABLE:
            return "The device is available for use";

        case AVAILABLE_GATORD_RUNNING_PACKAGE:
            // Optional.get throws NoSuchElementException when no run-as details are present, so
            // this status requires them.
            return String.format("Gatord is running as package %s", runAsInfo.get().getWaitProcessCommand());

        case AVAILABLE_BUT_OUTDATED_CONFIGURATION_XML: {
            // %n inserts the platform line separator, giving a two-line tooltip.
            final @NonNull String outdatedConfigurationMessage = String.format(
                    "%s%n%s", "The device has been configured with a different version of Streamline.",
                    "Re-configure the device with the current version.");

            return outdatedConfigurationMessage;
        }
        case UNAUTHORIZED:
            return "The device is unauthorized so cannot be used";

        case UNAVAILABLE_GATORD_RUNNING: {
            final @NonNull String message = String.format(
                    "%s%n%s", "Gatord is running on this device, but was not configured by Streamline.",
                    "Use the TCP(Advanced) option, or allow Streamline to stop it and assume control of the device.");

            return message;
        }
        case UNAVAILABLE_INVALID_VERSION_KILLABLE:
        case UNAVAILABLE_INVALID_VERSION_UNKILLABLE:
            return "The device is detected as using an incompatible version of gatord so cannot be used";

        case UNAVAILABLE_OTHER:
            return "The device is not supported";

        default:
            // Any status value not listed above raises AssertionError.
            throw new AssertionError(status);
        }
    }

    public void acceptChangesFrom(@NonNull IAndroidTargetDevice otherDevice) {
        // Updates are accepted only from a device with the same address string; anything else
        // raises AssertionError.
        if (!targetAddress.toString().equals(otherDevice.getTargetAddress())) {
            throw new AssertionError("update must not be for some other device, original: " + targetAddress
                    + " update: " + otherDevice.getTargetAddress());
        }
        this.deviceRootMode = otherDevice.getDeviceRootMode();
        this.runAsInfo = otherDevice.getRunAsInfo();
        this.description = otherDevice.getDescription();
        this.isMaliGpuDetected = otherDevice.isMaliGpuDetected();
        // Status is set before the tooltip, so status listeners fire while the tooltip still holds
        // the old text. The tooltip is then copied from the other device rather than recomputed.
        this.status.set(otherDevice.getStatus());
        this.tooltipProperty.set(otherDevice.getTooltip());
    }

    @Override
    public int hashCode() {
        // Uses only the target address, matching equals, so the mutable fields can change without
        // moving the device in hashed collections.
        return PRIME_NUMBER + targetAddress.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AndroidTargetDevice other = (AndroidTargetDevice) obj;

        if (!targetAddress.equals(other.targetAddress)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Leaves out run-as details and the Mali GPU flag. Status is printed through the property
        // object rather than as its bare value.
        return "AndroidTargetDevice [status=" + status + ", targetAddress=" + targetAddress + ", description="
                + description + ", deviceRootMode=" + deviceRootMode + "]";
    }

    @Override
    public @NonNull Optional<@NonNull RunAsInfo> getRunAsInfo() {
        return runAsInfo;
    }

    @Override
    public @NonNull AdbDeviceRootMode getDeviceRootMode() {
        return deviceRootMode;
    }

    @Override
    public boolean isMaliGpuDetected() {
        return isMaliGpuDetected;
    }
}
