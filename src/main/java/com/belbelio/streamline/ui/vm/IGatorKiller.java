package com.belbelio.streamline.ui.vm;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Stops a gatord that runs on a device.
 */
public interface IGatorKiller
{
    /**
     * @return true if gatord was asked to exit
     */
    boolean doKillGatordOnDevice(@NonNull ITargetDevice _device);
}
