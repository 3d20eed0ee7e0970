package com.belbelio.streamline.utility.target;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.databrowser.TargetAddressString;

/**
 * What credentials are kept against: an Android serial number or a host name (the port is left out,
 * as one log-in serves every port of a host).
 */
public final class CredentialsAddress implements Comparable<CredentialsAddress>
{
    /** True for an Android device. */
    public final boolean android;
    /** The serial number of an Android device, else the host name. */
    public final @NonNull String address;

    public CredentialsAddress(@NonNull TargetAddressString _address)
    {
        android = _address.isAndroid();
        address = android ? _address.getAndroidSerialNumber() : _address.isTcp() ? _address.getHostname() : _address.toString();
    }

    /**
     * @return the address as a target address string ("adb:SERIAL" or the host name)
     */
    public @NonNull TargetAddressString asTargetAddressString()
    {
        return android ? TargetAddressString.makeAndroid(address, false) : TargetAddressString.makeTcp(address);
    }

    /**
     * Android devices after hosts, each sorted by name.
     */
    @Override
    public int compareTo(CredentialsAddress _other)
    {
        int result = Boolean.compare(android, _other.android);
        return result != 0 ? result : address.compareTo(_other.address);
    }

    @Override
    public boolean equals(Object _obj)
    {
        return _obj instanceof CredentialsAddress other && android == other.android && address.equals(other.address);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(Boolean.valueOf(android), address);
    }

    @Override
    public String toString()
    {
        return address;
    }
}
