package com.belbelio.streamline.performanceadvisor.io;

import java.nio.file.Path;

/**
 * Path handling that differs by platform. A program started from a macOS application bundle runs
 * in the bundle, not where the user started it; the launcher then passes the user's directory in
 * the system property "user.cwd", and relative paths are taken from there.
 */
public final class PlatformUtils {

    private static final String USER_CWD = "user.cwd"; //$NON-NLS-1$

    private PlatformUtils() {
    }

    private static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** The directory relative paths are taken from. */
    public static Path getCwd() {
        String cwd = System.getProperty(USER_CWD);
        if (cwd == null || cwd.isEmpty()) {
            cwd = System.getProperty("user.dir"); //$NON-NLS-1$
        }
        return Path.of(cwd);
    }

    /**
     * On macOS, a relative path resolved against the user's directory; elsewhere, and for
     * absolute paths, the path as given.
     */
    public static Path adjustPathForMacWorkingDirectory(Path _path) {
        if (_path.isAbsolute() || !isMac() || System.getProperty(USER_CWD) == null) {
            return _path;
        }
        return getCwd().resolve(_path);
    }
}
