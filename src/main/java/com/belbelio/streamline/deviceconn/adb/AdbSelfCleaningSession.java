/*
 * Copies executables into /data/local/tmp/ with adb push, marks them executable, and returns
 * handles that start them in the session's wrap mode. Each pushed path goes onto a stack guarded
 * by its own lock, so getNumberOfCleanUpActions and cleanUp see the same paths. cleanUp removes
 * the paths newest first with rm -f and reports failures to the warning callback instead of
 * throwing.
 */
package com.belbelio.streamline.deviceconn.adb;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BiConsumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.IInteractiveCommand;
import com.belbelio.streamline.deviceconn.lib.ISelfCleaningSession;

/**
 * Pushes programs to /data/local/tmp on an Android device and removes them on clean up.
 */
public class AdbSelfCleaningSession implements ISelfCleaningSession
{
    /**
     * Ends with a slash because names are appended directly, e.g. tool gives /data/local/tmp/tool.
     */
    private static final @NonNull String REMOTE_DIR = "/data/local/tmp/"; //$NON-NLS-1$

    private final @NonNull IAdbCommandRunner m_runner;
    private final IAdbCommandRunner.@NonNull WrapMode m_wrapMode;
    private final @NonNull BiConsumer<@NonNull String, @Nullable Throwable> m_warning;
    private final @NonNull Deque<@NonNull String> m_pushed = new ArrayDeque<>();

    public AdbSelfCleaningSession(@NonNull IAdbCommandRunner _runner, IAdbCommandRunner.@NonNull WrapMode _wrapMode,
            @NonNull BiConsumer<@NonNull String, @Nullable Throwable> _warning)
    {
        m_runner = _runner;
        m_wrapMode = _wrapMode;
        m_warning = _warning;
    }

    @Override
    public @NonNull IRemoteExecutable pushExecutable(@NonNull File _file, @NonNull String _name) throws IOException, CommandFailedException
    {
        final String remote = REMOTE_DIR + _name;
        m_runner.adbPush(_file, remote);
        synchronized (m_pushed)
        {
            // Recorded right after the push and before chmod, so cleanUp still removes a file
            // whose chmod fails.
            m_pushed.push(remote);
        }
        // chmod runs in PLAIN mode, while runExe and rm use m_wrapMode.
        InteractiveCommandResult chmod = m_runner.runCommandAndGetOutput("chmod", "755", remote); //$NON-NLS-1$ //$NON-NLS-2$
        if (!chmod.status.isSuccessful())
        {
            throw new CommandFailedException("chmod 755 " + remote + ": " + String.join("\n", chmod.output)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return new IRemoteExecutable()
        {
            @Override
            public @NonNull String getRemotePath()
            {
                return remote;
            }

            @Override
            public @NonNull IInteractiveCommand runExe(@NonNull String @NonNull... _args) throws IOException
            {
                return m_runner.startCommand(m_wrapMode, remote, _args);
            }
        };
    }

    @Override
    public int getNumberOfCleanUpActions()
    {
        synchronized (m_pushed)
        {
            return m_pushed.size();
        }
    }

    @Override
    public void cleanUp(@NonNull Runnable _afterEachAction)
    {
        // Takes one path at a time under the lock and releases the lock before rm, so other
        // threads are not blocked during removal; the loop ends when the stack is empty.
        while (true)
        {
            String remote;
            synchronized (m_pushed)
            {
                remote = m_pushed.poll();
            }
            if (remote == null)
            {
                return;
            }
            try
            {
                InteractiveCommandResult rm = m_runner.runCommandAndGetOutput(m_wrapMode, "rm", "-f", remote); //$NON-NLS-1$ //$NON-NLS-2$
                if (!rm.status.isSuccessful())
                {
                    m_warning.accept("Failed to remove " + remote + ": " + String.join("\n", rm.output), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
            catch (IOException e)
            {
                m_warning.accept("Failed to remove " + remote, e); //$NON-NLS-1$
            }
            // Runs after each path whether or not its removal worked, so a caller counting calls
            // against getNumberOfCleanUpActions reaches the total.
            _afterEachAction.run();
        }
    }
}
