package com.belbelio.streamline.report.model;

import org.eclipse.jdt.annotation.Nullable;

/**
 * What the report knows of one virtual machine of the capture.
 */
public interface IVirtualMachineBasicProperties
{
    @Nullable
    String getVmName();

    long getVmStartTimestamp();

    long getVmEndTimestamp();
}
