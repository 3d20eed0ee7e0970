package com.belbelio.streamline.deviceconn;

import java.io.IOException;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A shell on a device that runs one command at a time and hands back its exit status and output.
 */
public interface IBasicInteractiveShell
{
    /**
     * The exit status of a command.
     */
    public static final class ExitStatus
    {
        public final int code;

        public ExitStatus(int _code)
        {
            code = _code;
        }

        public boolean isSuccessful()
        {
            return code == 0;
        }

        @Override
        public String toString()
        {
            return Integer.toString(code);
        }
    }

    /**
     * The result of a command: its exit status and the lines it printed.
     */
    public static final class InteractiveCommandResult
    {
        public final @NonNull ExitStatus status;
        public final @NonNull List<@NonNull String> output;

        public InteractiveCommandResult(int _exitCode, @NonNull List<@NonNull String> _output)
        {
            status = new ExitStatus(_exitCode);
            output = _output;
        }

        @Override
        public String toString()
        {
            return "exit " + status + ": " + String.join("\n", output); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Runs a command and waits for it to end.
     */
    @NonNull
    InteractiveCommandResult runCommandAndGetOutput(@NonNull String _command, @NonNull String @NonNull... _args) throws IOException;
}
