/*
 * Starts the adb program at a fixed path with the given arguments. startAdb returns the running
 * Process, and runAdb waits for it and collects its merged output lines. isValidAdb checks a
 * candidate path by running "version" and looking for adb's banner on the first line. readLines
 * serves both checks and runs, reading the merged stream to its end as UTF-8.
 */
package com.belbelio.streamline.deviceconn.adb;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;

/**
 * Runs the adb program at a given path.
 */
public class AdbProcessRunner implements IAdbProcessRunner
{
    private final @NonNull File m_adb;

    public AdbProcessRunner(@NonNull File _adb)
    {
        m_adb = _adb;
    }

    /**
     * @return true if the program at the path answers "version" as adb does
     */
    public static boolean isValidAdb(@NonNull String _path)
    {
        try
        {
            // Stderr is merged into stdout, so the banner is found whichever stream carries it and
            // readLines drains a single stream.
            Process process = new ProcessBuilder(_path, "version").redirectErrorStream(true).start(); //$NON-NLS-1$
            List<String> lines = readLines(process);
            // readLines returns only at end of output, so the ten-second limit applies to the exit
            // that follows; a process still running then is destroyed and rejected.
            if (!process.waitFor(10, TimeUnit.SECONDS))
            {
                process.destroy();
                return false;
            }
            // Valid only with exit code 0 and a first line that starts with the banner; empty
            // output fails.
            return process.exitValue() == 0 && !lines.isEmpty() && lines.get(0).startsWith("Android Debug Bridge"); //$NON-NLS-1$
        }
        catch (IOException e)
        {
            // Any failure to start or read the program means the path is not taken as adb.
            return false;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static @NonNull List<@NonNull String> readLines(@NonNull Process _process) throws IOException
    {
        List<@NonNull String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(_process.getInputStream(), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                lines.add(line);
            }
        }
        return lines;
    }

    @Override
    public @NonNull File getAdbPath()
    {
        return m_adb;
    }

    @Override
    public @NonNull InteractiveCommandResult runAdb(@NonNull String @NonNull... _args) throws IOException
    {
        Process process = startAdb(_args);
        // Closes stdin so adb gets end of input instead of waiting on it.
        process.getOutputStream().close();
        // Reads all output before waitFor, so adb does not block on a full pipe while this thread
        // waits for it to exit.
        List<@NonNull String> lines = readLines(process);
        try
        {
            return new InteractiveCommandResult(process.waitFor(), lines);
        }
        catch (InterruptedException e)
        {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    @Override
    public @NonNull Process startAdb(@NonNull String @NonNull... _args) throws IOException
    {
        List<String> command = new ArrayList<>();
        command.add(m_adb.getAbsolutePath());
        command.addAll(Arrays.asList(_args));
        // Stderr is merged into stdout, so result lines, and the AdbCommandIOException messages
        // built from them, include adb's error text.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Override
    public String toString()
    {
        return m_adb.getPath();
    }
}
