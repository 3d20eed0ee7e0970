package com.belbelio.streamline.common.model.topology;

/**
 * Names one processing element: a device of some type, numbered within its virtual machine.
 * Obtain instances from a {@link ProcessingElementReferenceSet}.
 */
public final class ProcessingElementReference
{
    public final DeviceType deviceType;
    /** The virtual machine the device belongs to; 0 for the host. */
    public final long vmUID;
    /** The number of the device among the devices of its type in the virtual machine. */
    public final int deviceNumber;

    ProcessingElementReference(DeviceType _deviceType, long _vmUID, int _deviceNumber)
    {
        deviceType = _deviceType;
        vmUID = _vmUID;
        deviceNumber = _deviceNumber;
    }

    @Override
    public boolean equals(Object _other)
    {
        if (!(_other instanceof ProcessingElementReference))
        {
            return false;
        }
        final ProcessingElementReference other = (ProcessingElementReference) _other;
        return vmUID == other.vmUID && deviceNumber == other.deviceNumber && deviceType.equals(other.deviceType);
    }

    @Override
    public int hashCode()
    {
        return (deviceType.hashCode() * 31 + Long.hashCode(vmUID)) * 31 + deviceNumber;
    }

    @Override
    public String toString()
    {
        return deviceType + "#" + deviceNumber + "@" + vmUID; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
