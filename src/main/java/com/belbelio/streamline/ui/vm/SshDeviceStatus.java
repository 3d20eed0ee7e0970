package com.belbelio.streamline.ui.vm;

/**
 * Whether an SSH target can take a capture.
 */
public enum SshDeviceStatus
{
    AVAILABLE,
    UNAVAILABLE_UNKNOWN,
    UNAVAILABLE_GATORD_PROCESS_FOUND,
    UNAVAILABLE_KILLABLE_GATORD_RUNNING,
    UNAVAILABLE_UNKILLABLE_GATORD_RUNNING,
    UNAVAILABLE_NON_GATORD_USING_PORT;
}
