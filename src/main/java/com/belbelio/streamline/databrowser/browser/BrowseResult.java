package com.belbelio.streamline.databrowser.browser;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.common.xml.gatorConfig.GatorCurrentConfig;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.deviceconn.adb.utils.AdbDevice;

/**
 * A target a browser found. Two results are equal when they have the same address.
 */
public final class BrowseResult
{
    private final @NonNull TargetAddressString m_targetAddress;
    private final @Nullable String m_details;
    private final @NonNull String m_version;
    private final @Nullable String m_ipAddress;
    private final AdbDevice.@Nullable AdbDeviceState m_adbDeviceState;
    private final @Nullable GatorCurrentConfig m_gatorCurrentConfig;
    private final boolean m_gatorRunning;
    private final @NonNull ConnectionType m_connectionType;
    private @Nullable Integer m_configurationStreamlineVersion;
    private boolean m_maliGpuDetected;

    /**
     * @param _details what the target says of itself (name, model)
     * @param _version the daemon's protocol version, or "" when none runs
     * @param _ipAddress the address the answer came from, for network targets
     * @param _adbDeviceState the adb state, for adb devices
     * @param _gatorCurrentConfig how a running daemon was started, when known
     */
    public BrowseResult(@NonNull TargetAddressString _targetAddress, @Nullable String _details, @NonNull String _version,
            @Nullable String _ipAddress, AdbDevice.@Nullable AdbDeviceState _adbDeviceState, @Nullable GatorCurrentConfig _gatorCurrentConfig,
            boolean _gatorRunning, @NonNull ConnectionType _connectionType)
    {
        m_targetAddress = _targetAddress;
        m_details = _details;
        m_version = _version;
        m_ipAddress = _ipAddress;
        m_adbDeviceState = _adbDeviceState;
        m_gatorCurrentConfig = _gatorCurrentConfig;
        m_gatorRunning = _gatorRunning;
        m_connectionType = _connectionType;
    }

    /**
     * @return the same result for another address
     */
    public @NonNull BrowseResult withTargetAddress(@NonNull TargetAddressString _address)
    {
        BrowseResult result = new BrowseResult(_address, m_details, m_version, m_ipAddress, m_adbDeviceState, m_gatorCurrentConfig, m_gatorRunning,
                m_connectionType);
        result.m_configurationStreamlineVersion = m_configurationStreamlineVersion;
        result.m_maliGpuDetected = m_maliGpuDetected;
        return result;
    }

    public @NonNull TargetAddressString getTargetAddressString()
    {
        return m_targetAddress;
    }

    public @Nullable String getDetails()
    {
        return m_details;
    }

    public @NonNull String getVersion()
    {
        return m_version;
    }

    public @Nullable String getIpAddress()
    {
        return m_ipAddress;
    }

    public @NonNull Optional<AdbDevice.AdbDeviceState> getAdbDeviceState()
    {
        return Optional.ofNullable(m_adbDeviceState);
    }

    public @NonNull Optional<@NonNull GatorCurrentConfig> getGatorCurrentConfig()
    {
        return Optional.ofNullable(m_gatorCurrentConfig);
    }

    public boolean isGatorRunning()
    {
        return m_gatorRunning;
    }

    public @NonNull ConnectionType getConnectionType()
    {
        return m_connectionType;
    }

    /**
     * @return the version of this program that last configured the target, when known
     */
    public @Nullable Integer getConfigurationStreamlineVersion()
    {
        return m_configurationStreamlineVersion;
    }

    void setConfigurationStreamlineVersion(@Nullable Integer _version)
    {
        m_configurationStreamlineVersion = _version;
    }

    public boolean isMaliGpuDetected()
    {
        return m_maliGpuDetected;
    }

    void setMaliGpuDetected(boolean _detected)
    {
        m_maliGpuDetected = _detected;
    }

    @Override
    public boolean equals(Object _obj)
    {
        return _obj instanceof BrowseResult other && m_targetAddress.equals(other.m_targetAddress);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_targetAddress);
    }

    @Override
    public String toString()
    {
        return m_targetAddress.toString();
    }
}
