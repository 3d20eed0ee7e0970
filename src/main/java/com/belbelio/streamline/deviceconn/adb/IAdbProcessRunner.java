package com.belbelio.streamline.deviceconn.adb;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;

/**
 * Runs the adb program on the host.
 */
public interface IAdbProcessRunner
{
    /**
     * @return the adb program
     */
    @NonNull
    File getAdbPath();

    /**
     * Runs adb with the arguments and waits for it to end.
     */
    @NonNull
    InteractiveCommandResult runAdb(@NonNull String @NonNull... _args) throws IOException;

    /**
     * Starts adb with the arguments and leaves it running.
     */
    @NonNull
    Process startAdb(@NonNull String @NonNull... _args) throws IOException;
}
