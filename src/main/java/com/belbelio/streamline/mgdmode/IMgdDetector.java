package com.belbelio.streamline.mgdmode;

import java.io.File;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Finds the graphics analyzer: its version on the host, and its daemon on the target.
 */
public interface IMgdDetector
{
    /**
     * What the target's daemon answered.
     */
    public static final class DaemonDetectionResult
    {
        private static final @NonNull Pattern VERSION = Pattern.compile("^[A-Z][0-9]+$"); //$NON-NLS-1$

        private final @Nullable String m_version;
        private final boolean m_timedOut;

        /** The daemon gave its version. */
        public DaemonDetectionResult(@NonNull String _version)
        {
            m_version = _version;
            m_timedOut = false;
        }

        /**
         * @param _timedOut true when something took the connection but did not answer in time
         */
        public DaemonDetectionResult(boolean _timedOut)
        {
            m_version = null;
            m_timedOut = _timedOut;
        }

        public @Nullable String getVersion()
        {
            return m_version;
        }

        public boolean isTimedOut()
        {
            return m_timedOut;
        }

        /**
         * @return true when the answer is a version: a letter and digits
         */
        public boolean isValid()
        {
            String version = m_version;
            return version != null && VERSION.matcher(version).matches();
        }
    }

    /**
     * The installed graphics analyzer and its version.
     */
    public static final class HostDetectionResult
    {
        public final @NonNull File mgdExePath;
        public final int major;
        public final int minor;
        public final int update;
        /** The build (date) part of the version, when there is one. */
        public final @Nullable String date;

        public HostDetectionResult(@NonNull File _mgdExePath, int _major, int _minor, int _update, @Nullable String _date)
        {
            mgdExePath = _mgdExePath;
            major = _major;
            minor = _minor;
            update = _update;
            date = _date;
        }

        @Override
        public String toString()
        {
            StringBuilder text = new StringBuilder().append(major);
            if (minor >= 0)
            {
                text.append('.').append(minor);
            }
            if (update >= 0)
            {
                text.append('.').append(update);
            }
            return text.toString();
        }
    }

    @Nullable
    HostDetectionResult getHostVersion(@NonNull File _mgdExeFile);

    /**
     * @return a connection to the graphics analyzer running on the host, or null when none runs
     */
    @Nullable
    IMgdServer getMgdServer();

    @NonNull
    DaemonDetectionResult getRunningDaemonVersion(@NonNull String _targetDeviceIpAddress);

    boolean isDaemonProcessRunning();
}
