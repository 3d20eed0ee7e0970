package com.belbelio.streamline.utility;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;

/**
 * Makes the runners that drive adb: one process runner per adb program, one command runner per
 * device.
 */
public interface IAdbRunnerFactory
{
    @NonNull
    IAdbProcessRunner create(@NonNull File _adbPath) throws IOException;

    @NonNull
    IAdbCommandRunner create(@NonNull IAdbProcessRunner _adbProcessRunner, @NonNull String _serialNo) throws IOException;

    /**
     * @return the process runner for the adb program when the target is an Android one and an adb path
     *         is known, else null
     */
    default @Nullable IAdbProcessRunner tryCreate(@Nullable File _adbPath, boolean _isAndroid) throws IOException
    {
        return _isAndroid && _adbPath != null ? create(_adbPath) : null;
    }
}
