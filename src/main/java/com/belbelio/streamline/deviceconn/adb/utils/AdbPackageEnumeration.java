package com.belbelio.streamline.deviceconn.adb.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;

/**
 * Finds the packages installed on a device and their launchable activities.
 */
public final class AdbPackageEnumeration
{
    private static final @NonNull String PACKAGE_PREFIX = "package:"; //$NON-NLS-1$

    private final @NonNull IAdbCommandRunner m_runner;
    private final @NonNull BooleanSupplier m_keepGoing;

    /**
     * @param _runner the device
     * @param _keepGoing asked between steps; false stops the enumeration
     */
    public AdbPackageEnumeration(@NonNull IAdbCommandRunner _runner, @NonNull BooleanSupplier _keepGoing)
    {
        m_runner = _runner;
        m_keepGoing = _keepGoing;
    }

    /**
     * @param _thirdPartyOnly true to leave out the system packages
     * @return the package names, sorted
     */
    public @NonNull List<@NonNull String> listPackageNames(boolean _thirdPartyOnly) throws IOException
    {
        InteractiveCommandResult result = _thirdPartyOnly ? m_runner.runCommandAndGetOutput("pm", "list", "packages", "-3") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                : m_runner.runCommandAndGetOutput("pm", "list", "packages"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (!result.status.isSuccessful())
        {
            throw new AdbCommandIOException("shell pm list packages", result); //$NON-NLS-1$
        }
        List<@NonNull String> names = new ArrayList<>();
        for (String line : result.output)
        {
            if (line.startsWith(PACKAGE_PREFIX))
            {
                names.add(line.substring(PACKAGE_PREFIX.length()).trim());
            }
        }
        names.sort(null);
        return names;
    }

    /**
     * Reads one package: whether it is debuggable ("run-as" works) and its launcher activities.
     *
     * @throws IOException when the package is not installed
     */
    public @NonNull AdbInstalledPackage discoverSinglePackage(@NonNull String _packageName) throws IOException
    {
        InteractiveCommandResult path = m_runner.runCommandAndGetOutput("pm", "path", _packageName); //$NON-NLS-1$ //$NON-NLS-2$
        if (!path.status.isSuccessful() || path.output.stream().noneMatch(l -> l.startsWith(PACKAGE_PREFIX)))
        {
            throw new IOException("Package not installed: " + _packageName); //$NON-NLS-1$
        }
        Set<@NonNull String> activities = new LinkedHashSet<>();
        boolean debuggable = false;
        if (m_keepGoing.getAsBoolean())
        {
            InteractiveCommandResult query = m_runner.runCommandAndGetOutput("cmd", "package", "query-activities", "--brief", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    "-a", "android.intent.action.MAIN", "-c", "android.intent.category.LAUNCHER", _packageName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            if (query.status.isSuccessful())
            {
                for (String line : query.output)
                {
                    // each activity is "package/class"; a class starting with '.' is relative to the package
                    String trimmed = line.trim();
                    int slash = trimmed.indexOf('/');
                    if (slash > 0 && trimmed.substring(0, slash).equals(_packageName))
                    {
                        String activity = trimmed.substring(slash + 1);
                        activities.add(activity.startsWith(".") ? _packageName + activity : activity); //$NON-NLS-1$
                    }
                }
            }
        }
        if (m_keepGoing.getAsBoolean())
        {
            debuggable = m_runner.runCommandAndGetOutput("run-as", _packageName, "true").status.isSuccessful(); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return new AdbInstalledPackage(_packageName, debuggable, activities);
    }
}
