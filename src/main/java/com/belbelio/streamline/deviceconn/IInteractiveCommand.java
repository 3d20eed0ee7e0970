package com.belbelio.streamline.deviceconn;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A command still running on a device, whose output lines can be waited for.
 */
public interface IInteractiveCommand extends Closeable
{
    /**
     * Waits for an output line that matches the pattern.
     *
     * @param _fromStdErr true to watch the error output instead of the standard output
     * @param _pattern the pattern the line must match (find)
     * @param _logOutput true to pass every line read to the log
     * @return the matching line
     * @throws EOFException when the output ends first
     */
    @NonNull
    String waitForLineMatching(boolean _fromStdErr, @NonNull Pattern _pattern, boolean _logOutput) throws IOException;

    /**
     * @return the lines read so far from both outputs
     */
    @NonNull
    List<@NonNull String> getOutputSoFar();

    /**
     * @return true while the command runs
     */
    boolean isRunning();
}
