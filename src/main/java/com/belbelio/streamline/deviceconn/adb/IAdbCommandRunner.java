package com.belbelio.streamline.deviceconn.adb;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.streamline.deviceconn.IInteractiveCommand;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger.IByteConsumerFactory;

/**
 * Runs commands on one Android device through adb.
 */
public interface IAdbCommandRunner extends IBasicInteractiveShell
{
    /** How a command is wrapped on the device. */
    public enum WrapMode
    {
        /** As is. */
        PLAIN,
        /** Through "su -c". */
        SU;
    }

    /**
     * @return the wrap mode that gives root in the root mode, or null when there is none
     */
    static IAdbCommandRunner.@Nullable WrapMode rootWrapMode(@NonNull AdbDeviceRootMode _rootMode)
    {
        switch (_rootMode)
        {
            case ROOT_SHELL:
                return WrapMode.PLAIN;
            case SU:
                return WrapMode.SU;
            default:
                return null;
        }
    }

    /**
     * @return the wrap mode that gives root, or PLAIN
     */
    static IAdbCommandRunner.@NonNull WrapMode rootWrapModeOrDefault(@NonNull AdbDeviceRootMode _rootMode)
    {
        WrapMode mode = rootWrapMode(_rootMode);
        return mode != null ? mode : WrapMode.PLAIN;
    }

    static @NonNull AdbDeviceRootMode detectRootMode(@NonNull IAdbCommandRunner _runner) throws IOException
    {
        return _runner.detectRootMode();
    }

    @NonNull
    String getSerialNo();

    @NonNull
    IAdbProcessRunner getProcessRunner();

    /**
     * Finds out (once) how root can be had on the device.
     */
    @NonNull
    AdbDeviceRootMode detectRootMode() throws IOException;

    /**
     * @return true if commands run in the wrap mode run as root
     */
    boolean isRootAs(@NonNull WrapMode _wrapMode);

    @NonNull
    InteractiveCommandResult runCommandAndGetOutput(@NonNull WrapMode _wrapMode, @NonNull String _command, @NonNull String @NonNull... _args)
            throws IOException;

    /**
     * Runs a command whose standard output goes to a byte consumer, not into the result.
     */
    @NonNull
    InteractiveCommandResult runCommandAndGetOutputAsStream(@NonNull WrapMode _wrapMode, @NonNull IByteConsumerFactory _consumer,
            @NonNull String _command, @NonNull String @NonNull [] _args) throws IOException;

    @NonNull
    InteractiveCommandResult runCommandAndGetOutputAsStream(@NonNull IByteConsumerFactory _consumer, @NonNull String _command,
            @NonNull String @NonNull [] _args) throws IOException;

    /**
     * Starts a command and leaves it running.
     */
    @NonNull
    IInteractiveCommand startCommand(@NonNull WrapMode _wrapMode, @NonNull String _command, @NonNull String @NonNull... _args) throws IOException;

    /**
     * Copies a file from the device.
     *
     * @param _sync true to pull only when newer ("adb pull -a" keeps the time stamp)
     * @return the local file written
     */
    @NonNull
    File adbPull(boolean _sync, @NonNull File _local, @NonNull String _remote) throws IOException;

    /**
     * Copies a file to the device.
     */
    void adbPush(@NonNull File _local, @NonNull String _remote) throws IOException;
}
