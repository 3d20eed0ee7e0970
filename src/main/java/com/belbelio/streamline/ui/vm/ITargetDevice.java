package com.belbelio.streamline.ui.vm;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A device a capture can be taken from.
 */
public interface ITargetDevice
{
    /**
     * @return the target address string of the device
     */
    @NonNull
    String getTargetAddress();
}
