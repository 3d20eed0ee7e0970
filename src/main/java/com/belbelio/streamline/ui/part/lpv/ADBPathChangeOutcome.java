package com.belbelio.streamline.ui.part.lpv;

/**
 * What became of a change of the adb path.
 */
public enum ADBPathChangeOutcome
{
    /** The new adb can be run. */
    SUCCESS,
    /** No adb path is set. */
    NULL_PATH,
    /** The new adb could not be run. */
    FAILURE;
}
