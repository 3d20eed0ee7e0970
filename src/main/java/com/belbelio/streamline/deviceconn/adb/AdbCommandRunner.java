/*
 * Builds adb command lines for one device serial and runs them through an IAdbProcessRunner, which
 * callers can also reach through getProcessRunner. Each shell command goes through shellArguments,
 * which quotes the command and its arguments into one string and, in SU mode, wraps that string in
 * su -c; the result becomes the last word of "-s SERIAL shell COMMAND". Streamed output skips
 * runAdb: this class starts adb itself, so bytes reach a consumer unchanged. detectRootMode probes
 * the root mode once and caches it in m_rootMode, which isRootAs reads.
 */
package com.belbelio.streamline.deviceconn.adb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.deviceconn.IInteractiveCommand;
import com.belbelio.streamline.deviceconn.ProcessCommand;
import com.belbelio.streamline.deviceconn.adb.utils.AdbCommandIOException;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger.IByteConsumerFactory;

/**
 * Runs commands on one device with "adb -s SERIAL shell".
 */
public class AdbCommandRunner implements IAdbCommandRunner
{
    /**
     * Arguments made only of these characters pass to the device shell unquoted; any other
     * character, such as a space or a quote, forces quoting.
     */
    private static final @NonNull Pattern SAFE_ARGUMENT = Pattern.compile("[A-Za-z0-9_@%+=:,./-]+"); //$NON-NLS-1$

    private final @NonNull IAdbProcessRunner m_processRunner;
    private final @NonNull String m_serialNo;
    /**
     * Null until detectRootMode finishes its first probe; while it is null, isRootAs reports PLAIN
     * as not root.
     */
    private @Nullable AdbDeviceRootMode m_rootMode;

    public AdbCommandRunner(@NonNull IAdbProcessRunner _processRunner, @NonNull String _serialNo) throws IOException
    {
        m_processRunner = _processRunner;
        m_serialNo = _serialNo;
    }

    /**
     * Quotes an argument for the device's shell.
     */
    private static @NonNull String quote(@NonNull String _argument)
    {
        // A safe argument goes through as it is, e.g. /data/local/tmp/x stays unchanged.
        if (SAFE_ARGUMENT.matcher(_argument).matches())
        {
            return _argument;
        }
        // Wraps the argument in single quotes and turns each inner quote into '\'' (close, escaped
        // quote, reopen), so it's becomes 'it'\''s' and the shell sees one word.
        return "'" + _argument.replace("'", "'\\''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Joins the quoted command and arguments with single spaces into one shell line. For SU the
     * whole line is quoted again as one argument to su, e.g. id -u becomes su -c 'id -u'.
     */
    private @NonNull String @NonNull [] shellArguments(@NonNull WrapMode _wrapMode, @NonNull String _command, @NonNull String @NonNull [] _args)
    {
        StringBuilder line = new StringBuilder(quote(_command));
        for (String arg : _args)
        {
            line.append(' ').append(quote(arg));
        }
        String command = line.toString();
        if (_wrapMode == WrapMode.SU)
        {
            command = "su -c " + quote(command); //$NON-NLS-1$
        }
        // runCommandAndGetOutputAsStream relies on this order, because it replaces "shell" at
        // index 2.
        return new String[] { "-s", m_serialNo, "shell", command }; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public @NonNull String getSerialNo()
    {
        return m_serialNo;
    }

    @Override
    public @NonNull IAdbProcessRunner getProcessRunner()
    {
        return m_processRunner;
    }

    /**
     * Synchronized so that concurrent callers wait for a single probe instead of each running id
     * -u; once the mode is set, it is returned without touching the device.
     */
    @Override
    public synchronized @NonNull AdbDeviceRootMode detectRootMode() throws IOException
    {
        AdbDeviceRootMode mode = m_rootMode;
        if (mode == null)
        {
            // Tries the plain shell first, then su -c, so a shell that already runs as uid 0 gives
            // ROOT_SHELL even where su would also work; NONE only when both probes fail, and an
            // IOException from a probe leaves nothing cached.
            if (isUidZero(runCommandAndGetOutput(WrapMode.PLAIN, "id", "-u"))) //$NON-NLS-1$ //$NON-NLS-2$
            {
                mode = AdbDeviceRootMode.ROOT_SHELL;
            }
            else if (isUidZero(runCommandAndGetOutput(WrapMode.SU, "id", "-u"))) //$NON-NLS-1$ //$NON-NLS-2$
            {
                mode = AdbDeviceRootMode.SU;
            }
            else
            {
                mode = AdbDeviceRootMode.NONE;
            }
            m_rootMode = mode;
        }
        return mode;
    }

    /**
     * Root only when the command succeeded and its first output line, trimmed, is exactly "0";
     * empty output counts as not root.
     */
    private static boolean isUidZero(@NonNull InteractiveCommandResult _result)
    {
        return _result.status.isSuccessful() && _result.output.size() > 0 && _result.output.get(0).trim().equals("0"); //$NON-NLS-1$
    }

    /**
     * SU returns true without probing; PLAIN is root only once detectRootMode has found
     * ROOT_SHELL.
     */
    @Override
    public boolean isRootAs(@NonNull WrapMode _wrapMode)
    {
        if (_wrapMode == WrapMode.SU)
        {
            return true;
        }
        return m_rootMode == AdbDeviceRootMode.ROOT_SHELL;
    }

    @Override
    public @NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull String _command, @NonNull String @NonNull... _args) throws IOException
    {
        return runCommandAndGetOutput(WrapMode.PLAIN, _command, _args);
    }

    @Override
    public @NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull WrapMode _wrapMode, @NonNull String _command,
            @NonNull String @NonNull... _args) throws IOException
    {
        return m_processRunner.runAdb(shellArguments(_wrapMode, _command, _args));
    }

    @Override
    public @NonNull InteractiveCommandResult runCommandAndGetOutputAsStream(@NonNull WrapMode _wrapMode, @NonNull IByteConsumerFactory _consumer,
            @NonNull String _command, @NonNull String @NonNull [] _args) throws IOException
    {
        // A mutable copy, so that index 2 can be swapped and the adb path put in front; this
        // method starts the process itself, so it must add the path that startAdb would add.
        List<String> args = new ArrayList<>(Arrays.asList(shellArguments(_wrapMode, _command, _args)));
        // exec-out keeps binary output as it is; adb's own errors go to the console, not into it
        args.set(2, "exec-out"); //$NON-NLS-1$
        args.add(0, m_processRunner.getAdbPath().getAbsolutePath());
        // The error stream goes to the host console, so it cannot mix with the bytes the consumer
        // reads.
        Process process = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Closing stdin at once tells the remote command that no input will come.
        process.getOutputStream().close();
        try (InputStream in = process.getInputStream())
        {
            // Reads all output into the consumer before waitFor, so the process does not stall on
            // a full pipe.
            AbstractAsyncByteReaderLineReaderAndLogger.pump(in, _consumer.create());
            // The output list is empty because every byte went to the consumer; only the exit
            // status is reported.
            return new InteractiveCommandResult(process.waitFor(), Collections.emptyList());
        }
        catch (InterruptedException e)
        {
            // On interrupt the process is killed and the interrupt flag is set again before the
            // exception is rethrown as an IOException.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        catch (IOException e)
        {
            process.destroy();
            throw e;
        }
    }

    @Override
    public @NonNull InteractiveCommandResult runCommandAndGetOutputAsStream(@NonNull IByteConsumerFactory _consumer, @NonNull String _command,
            @NonNull String @NonNull [] _args) throws IOException
    {
        return runCommandAndGetOutputAsStream(WrapMode.PLAIN, _consumer, _command, _args);
    }

    /**
     * Returns at once with the running adb process wrapped in a ProcessCommand; the caller handles
     * its streams and lifetime.
     */
    @Override
    public @NonNull IInteractiveCommand startCommand(@NonNull WrapMode _wrapMode, @NonNull String _command, @NonNull String @NonNull... _args)
            throws IOException
    {
        Process process = m_processRunner.startAdb(shellArguments(_wrapMode, _command, _args));
        return new ProcessCommand(process);
    }

    @Override
    public @NonNull File adbPull(boolean _sync, @NonNull File _local, @NonNull String _remote) throws IOException
    {
        List<String> args = new ArrayList<>(Arrays.asList("-s", m_serialNo, "pull")); //$NON-NLS-1$ //$NON-NLS-2$
        if (_sync)
        {
            args.add("-a"); //$NON-NLS-1$
        }
        args.add(_remote);
        args.add(_local.getAbsolutePath());
        InteractiveCommandResult result = m_processRunner.runAdb(args.toArray(new String[args.size()]));
        if (!result.status.isSuccessful())
        {
            throw new AdbCommandIOException("pull " + _remote, result); //$NON-NLS-1$
        }
        // When the local target is a directory, adb writes the file inside it under the remote
        // name, so pulling /sdcard/a.txt into /tmp returns /tmp/a.txt.
        if (_local.isDirectory())
        {
            return new File(_local, new File(_remote).getName());
        }
        return _local;
    }

    @Override
    public void adbPush(@NonNull File _local, @NonNull String _remote) throws IOException
    {
        InteractiveCommandResult result = m_processRunner.runAdb("-s", m_serialNo, "push", _local.getAbsolutePath(), _remote); //$NON-NLS-1$ //$NON-NLS-2$
        if (!result.status.isSuccessful())
        {
            throw new AdbCommandIOException("push " + _local, result); //$NON-NLS-1$
        }
    }

    @Override
    public String toString()
    {
        return m_serialNo;
    }
}
