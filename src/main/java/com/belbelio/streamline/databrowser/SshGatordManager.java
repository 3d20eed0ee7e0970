/*
 * Runs gatord on a Linux target over an SSH runner as a pair of progress runnables. The installer
 * asks the target for its machine type and maps it to a daemon folder name. It then uploads a host
 * copy of gatord if one is found, or otherwise requires an executable already at the target path;
 * it starts that with the given arguments, waits for its ready line and runs the configurer. The
 * uninstaller stops gatord by path, closes the started command and deletes the file only if the
 * installer uploaded it. The two runnables share that command and path through AtomicReferences
 * created anew on each getGatordInstallUninstall call.
 */
package com.belbelio.streamline.databrowser;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.operation.IRunnableWithProgress;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.IInteractiveCommand;
import com.belbelio.streamline.deviceconn.ssh.ISshCommandRunner;
import com.belbelio.streamline.model.session.GpuTimelineLayerDriver;

/**
 * Copies gatord to a Linux target over SSH, starts it and takes it away again.
 */
public class SshGatordManager implements IGatordManager
{
    private final @NonNull ISshCommandRunner m_runner;
    private final @NonNull GpuTimelineLayerDriver m_gpuTimelineLayerDriver;
    /**
     * Remote path of gatord: the upload destination, the program started and the pattern pkill
     * matches.
     */
    private final @NonNull String m_gatorPath;

    public SshGatordManager(@NonNull ISshCommandRunner _runner, @NonNull GpuTimelineLayerDriver _gpuTimelineLayerDriver, @NonNull String _gatorPath)
    {
        m_runner = _runner;
        m_gpuTimelineLayerDriver = _gpuTimelineLayerDriver;
        m_gatorPath = _gatorPath;
    }

    /**
     * Maps "uname -m" to the folder names of the bundled daemons.
     */
    private static @NonNull String archFolder(@NonNull String _machine)
    {
        // Examples: "aarch64" gives "arm64", "amd64" gives "x86_64" and "armv7l" gives "arm";
        // anything else, such as "riscv64" or an empty string, is returned unchanged.
        switch (_machine)
        {
            case "aarch64": //$NON-NLS-1$
            case "arm64": //$NON-NLS-1$
                return "arm64"; //$NON-NLS-1$
            case "x86_64": //$NON-NLS-1$
            case "amd64": //$NON-NLS-1$
                return "x86_64"; //$NON-NLS-1$
            default:
                return _machine.startsWith("arm") ? "arm" : _machine; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * The host's gatord for a Linux target: bin/linux/ARCH/gatord of the install, the system property
     * streamline.gatord.linux.ARCH or the environment variable STREAMLINE_GATORD_LINUX_ARCH.
     */
    private static @Nullable File findLocalGatord(@NonNull String _arch)
    {
        // Lookup order is the install folder, then the system property, then the environment
        // variable; the first that names an existing regular file wins, otherwise null.
        File bundled = new File(new File(new File(new File(CommonPlugin.getInstallDir(), "bin"), "linux"), _arch), "gatord"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (bundled.isFile())
        {
            return bundled;
        }
        String property = System.getProperty("streamline.gatord.linux." + _arch); //$NON-NLS-1$
        if (property != null && new File(property).isFile())
        {
            return new File(property);
        }
        // The whole name is upper-cased, so arch "arm64" reads STREAMLINE_GATORD_LINUX_ARM64.
        String env = System.getenv(("STREAMLINE_GATORD_LINUX_" + _arch).toUpperCase()); //$NON-NLS-1$
        if (env != null && new File(env).isFile())
        {
            return new File(env);
        }
        return null;
    }

    @Override
    public @NonNull IGatordInstallUninstall getGatordInstallUninstall(@NonNull IConfigurer _configurer, @NonNull String @NonNull... _gatordArgs)
    {
        // running holds the started command and pushed holds the uploaded path; the uninstaller's
        // getAndSet(null) means a second run finds nothing left to close or delete.
        final AtomicReference<@Nullable IInteractiveCommand> running = new AtomicReference<>();
        final AtomicReference<@Nullable String> pushed = new AtomicReference<>();
        return new IGatordInstallUninstall()
        {
            @Override
            public @NonNull IRunnableWithProgress getInstaller()
            {
                return monitor -> {
                    // Four equal units, for detecting, transferring, starting and configuring;
                    // each split(1) claims one.
                    SubMonitor subMonitor = SubMonitor.convert(monitor, 4);
                    try
                    {
                        subMonitor.subTask("Detecting target architecture"); //$NON-NLS-1$
                        InteractiveCommandResult uname = m_runner.runCommandAndGetOutput("uname", "-m"); //$NON-NLS-1$ //$NON-NLS-2$
                        // Only the first output line is used, trimmed; no output gives an empty
                        // name, which archFolder returns unchanged.
                        String arch = archFolder(uname.output.isEmpty() ? "" : uname.output.get(0).trim()); //$NON-NLS-1$
                        subMonitor.split(1);

                        subMonitor.subTask("Transferring gatord to target"); //$NON-NLS-1$
                        File local = findLocalGatord(arch);
                        if (local != null)
                        {
                            m_runner.upload(local, m_gatorPath);
                            // Recorded before chmod so the uninstaller deletes the uploaded file
                            // even if chmod or a later step throws.
                            pushed.set(m_gatorPath);
                            m_runner.runCommandAndGetOutput("chmod", "755", m_gatorPath); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        else if (!m_runner.runCommandAndGetOutput("test", "-x", m_gatorPath).status.isSuccessful()) //$NON-NLS-1$ //$NON-NLS-2$
                        {
                            // With no host copy, an executable must already be at m_gatorPath,
                            // checked with test -x; the message names the detected arch.
                            throw new IOException("No gatord for " + arch + " on the host, nor at " + m_gatorPath + " on the target"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        }
                        subMonitor.split(1);

                        subMonitor.subTask("Starting gatord"); //$NON-NLS-1$
                        IInteractiveCommand command = m_runner.startCommand(m_gatorPath, _gatordArgs);
                        // Stored right after starting, so the uninstaller can close the command
                        // even if waiting for readiness fails.
                        running.set(command);
                        try
                        {
                            // Blocks until an output line matches "Gator ready"; an EOFException
                            // means the output ended first, and the output collected so far goes
                            // into the IOException message.
                            command.waitForLineMatching(false, Pattern.compile("Gator ready"), true); //$NON-NLS-1$
                        }
                        catch (EOFException e)
                        {
                            throw new IOException("Error starting gatord\n" + String.join("\n", command.getOutputSoFar())); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        subMonitor.split(1);
                        // The layer driver setting has no effect on this path beyond a logged
                        // warning.
                        if (m_gpuTimelineLayerDriver == GpuTimelineLayerDriver.ENABLE || m_gpuTimelineLayerDriver == GpuTimelineLayerDriver.FORCE)
                        {
                            StreamlinePlugin.warning("The GPU timeline layer is only installed on Android targets"); //$NON-NLS-1$
                        }
                        // The configurer runs last, on the fourth unit, once gatord has reported
                        // ready.
                        _configurer.configureTarget(subMonitor.split(1));
                    }
                    catch (IOException e)
                    {
                        // IRunnableWithProgress.run may throw only InvocationTargetException or
                        // InterruptedException, so an IOException is wrapped and the caller gets
                        // it as the cause.
                        throw new InvocationTargetException(e);
                    }
                };
            }

            @Override
            public @NonNull IRunnableWithProgress getUninstaller()
            {
                return monitor -> {
                    // Two units: stopping and removing.
                    SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
                    subMonitor.subTask("Removing gatord from target"); //$NON-NLS-1$
                    IInteractiveCommand command = running.getAndSet(null);
                    try
                    {
                        // stopped first: closing its channel waits until it has ended
                        m_runner.runCommandAndGetOutput("pkill", "-f", m_gatorPath); //$NON-NLS-1$ //$NON-NLS-2$
                        if (command != null)
                        {
                            // Without a started command only pkill runs; pkill -f matches against
                            // the full command line, so any process whose command line contains
                            // m_gatorPath is signalled.
                            command.close();
                        }
                    }
                    catch (IOException e)
                    {
                        // A failure to stop is only logged, and removal still goes ahead.
                        StreamlinePlugin.warning("Failed to stop gatord", e); //$NON-NLS-1$
                    }
                    subMonitor.worked(1);
                    // Only a path the installer uploaded is deleted; a gatord that was already on
                    // the target is left in place.
                    String path = pushed.getAndSet(null);
                    if (path != null)
                    {
                        try
                        {
                            // rm -f also succeeds when the file is already gone, so a failure
                            // status means it could not be removed; that and an IOException are
                            // both only logged.
                            if (!m_runner.runCommandAndGetOutput("rm", "-f", path).status.isSuccessful()) //$NON-NLS-1$ //$NON-NLS-2$
                            {
                                StreamlinePlugin.warning("Failed to remove gatord"); //$NON-NLS-1$
                            }
                        }
                        catch (IOException e)
                        {
                            StreamlinePlugin.warning("Failed to remove gatord", e); //$NON-NLS-1$
                        }
                    }
                    subMonitor.worked(1);
                };
            }
        };
    }
}
