package com.belbelio.streamline.deviceconn.adb.utils;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A device as "adb devices" lists it.
 */
public final class AdbDevice
{
    /** The state adb reports. */
    public enum AdbDeviceState
    {
        /** "device": ready for use. */
        AVAILABLE,
        /** "unauthorized": the device has not accepted this host. */
        UNAUTHORIZED,
        /** Any other state (offline, bootloader, recovery...). */
        NOT_SUPPORTED;

        public static @NonNull AdbDeviceState fromAdb(@NonNull String _state)
        {
            switch (_state)
            {
                case "device": //$NON-NLS-1$
                    return AVAILABLE;
                case "unauthorized": //$NON-NLS-1$
                    return UNAUTHORIZED;
                default:
                    return NOT_SUPPORTED;
            }
        }
    }

    private final @NonNull String m_serialNo;
    private final @NonNull AdbDeviceState m_state;
    private final @NonNull String m_details;

    public AdbDevice(@NonNull String _serialNo, @NonNull AdbDeviceState _state, @NonNull String _details)
    {
        m_serialNo = _serialNo;
        m_state = _state;
        m_details = _details;
    }

    public @NonNull String getSerialNo()
    {
        return m_serialNo;
    }

    public @NonNull AdbDeviceState getState()
    {
        return m_state;
    }

    /**
     * @return the rest of the "adb devices -l" line (model, product...)
     */
    public @NonNull String getDetails()
    {
        return m_details;
    }

    @Override
    public boolean equals(Object _obj)
    {
        return _obj instanceof AdbDevice other && m_serialNo.equals(other.m_serialNo) && m_state == other.m_state;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_serialNo, m_state);
    }

    @Override
    public String toString()
    {
        return m_serialNo;
    }
}
