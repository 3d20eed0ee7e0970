/*
 * Reads and creates adb port forwards. enumerateForwards runs "adb forward --list" and turns each
 * three-word line into an AdbRedirect, splitting each end at its first colon into an
 * AdbRedirectType and an AdbRedirectValue. The two public forward overloads build tcp:PORT and
 * localabstract:NAME ends and pass them to one private method, which runs adb forward for a single
 * serial and throws on a failure status.
 */
package com.belbelio.streamline.deviceconn.adb.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;

/**
 * The port forwards of adb ("adb forward").
 */
public final class AdbRedirects
{
    /** The kind of one end of a forward. */
    public enum AdbRedirectType
    {
        TCP("tcp"), //$NON-NLS-1$
        LOCALABSTRACT("localabstract"), //$NON-NLS-1$
        LOCALRESERVED("localreserved"), //$NON-NLS-1$
        LOCALFILESYSTEM("localfilesystem"), //$NON-NLS-1$
        DEV("dev"), //$NON-NLS-1$
        JDWP("jdwp"), //$NON-NLS-1$
        /**
         * Catch-all for prefixes not listed above; an empty prefix also resolves here.
         */
        OTHER(""); //$NON-NLS-1$

        /**
         * The text before the colon in adb's notation, such as tcp in tcp:6100.
         */
        private final @NonNull String m_prefix;

        private AdbRedirectType(@NonNull String _prefix)
        {
            m_prefix = _prefix;
        }

        public @NonNull String getPrefix()
        {
            return m_prefix;
        }

        /**
         * Linear search over values(); any unknown prefix gives OTHER, so parsing never fails on a
         * kind not listed.
         */
        static @NonNull AdbRedirectType fromPrefix(@NonNull String _prefix)
        {
            for (AdbRedirectType type : values())
            {
                if (type.m_prefix.equals(_prefix))
                {
                    return type;
                }
            }
            return OTHER;
        }
    }

    /** The value of one end of a forward. */
    public static final class AdbRedirectValue
    {
        private final @NonNull String m_value;

        AdbRedirectValue(@NonNull String _value)
        {
            m_value = _value;
        }

        /**
         * The text after the first colon exactly as adb printed it, e.g. a port or a socket name.
         */
        public @NonNull String asString()
        {
            return m_value;
        }

        /**
         * @return the value as a port number, or -1 when it is none
         */
        public int asInt()
        {
            // Non-numeric values such as socket names, and numbers too large for an int, give -1
            // instead of throwing.
            try
            {
                return Integer.parseInt(m_value);
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
        }

        @Override
        public String toString()
        {
            return m_value;
        }
    }

    /** One forward: device serial, local end, remote end. */
    public static final class AdbRedirect
    {
        private final @NonNull String m_serialNumber;
        private final @NonNull AdbRedirectType m_localType;
        private final @NonNull AdbRedirectValue m_localValue;
        private final @NonNull AdbRedirectType m_remoteType;
        private final @NonNull AdbRedirectValue m_remoteValue;

        AdbRedirect(@NonNull String _serialNumber, @NonNull String _local, @NonNull String _remote)
        {
            m_serialNumber = _serialNumber;
            // Splits at the first colon only, so localfilesystem:/a:b keeps /a:b as its value; an
            // end with no colon becomes its own prefix with an empty value.
            int colon = _local.indexOf(':');
            m_localType = AdbRedirectType.fromPrefix(colon < 0 ? _local : _local.substring(0, colon));
            m_localValue = new AdbRedirectValue(colon < 0 ? "" : _local.substring(colon + 1)); //$NON-NLS-1$
            colon = _remote.indexOf(':');
            m_remoteType = AdbRedirectType.fromPrefix(colon < 0 ? _remote : _remote.substring(0, colon));
            m_remoteValue = new AdbRedirectValue(colon < 0 ? "" : _remote.substring(colon + 1)); //$NON-NLS-1$
        }

        public @NonNull String getSerialNumber()
        {
            return m_serialNumber;
        }

        public @NonNull AdbRedirectType getLocalType()
        {
            return m_localType;
        }

        public @NonNull AdbRedirectValue getLocalValue()
        {
            return m_localValue;
        }

        public @NonNull AdbRedirectType getRemoteType()
        {
            return m_remoteType;
        }

        public @NonNull AdbRedirectValue getRemoteValue()
        {
            return m_remoteValue;
        }
    }

    private AdbRedirects()
    {
    }

    /**
     * Reads "adb forward --list".
     */
    public static @NonNull List<@NonNull AdbRedirect> enumerateForwards(@NonNull IAdbProcessRunner _runner) throws IOException
    {
        // Not limited to one serial: this lists the forwards of every device, and each entry
        // carries its own serial.
        InteractiveCommandResult result = _runner.runAdb("forward", "--list"); //$NON-NLS-1$ //$NON-NLS-2$
        if (!result.status.isSuccessful())
        {
            throw new AdbCommandIOException("forward --list", result); //$NON-NLS-1$
        }
        List<@NonNull AdbRedirect> redirects = new ArrayList<>();
        for (String line : result.output)
        {
            // The expected form is SERIAL LOCAL REMOTE, e.g. SERIAL tcp:6100 localabstract:sock;
            // lines with any other number of words are skipped.
            String[] parts = line.trim().split("\\s+"); //$NON-NLS-1$
            if (parts.length == 3)
            {
                redirects.add(new AdbRedirect(parts[0], parts[1], parts[2]));
            }
        }
        return redirects;
    }

    /**
     * Forwards a local TCP port to a TCP port on the device.
     */
    public static void forward(@NonNull IAdbProcessRunner _runner, @NonNull String _serialNo, int _localPort, int _remotePort) throws IOException
    {
        // E.g. ports 6100 and 7100 give the ends tcp:6100 and tcp:7100.
        forward(_runner, _serialNo, "tcp:" + _localPort, "tcp:" + _remotePort); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Forwards a local TCP port to an abstract unix socket on the device.
     */
    public static void forward(@NonNull IAdbProcessRunner _runner, @NonNull String _serialNo, int _localPort, @NonNull String _socketName)
            throws IOException
    {
        forward(_runner, _serialNo, "tcp:" + _localPort, "localabstract:" + _socketName); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static void forward(@NonNull IAdbProcessRunner _runner, @NonNull String _serialNo, @NonNull String _local, @NonNull String _remote)
            throws IOException
    {
        // -s ties the forward to _serialNo; a failure status becomes an AdbCommandIOException
        // carrying adb's output.
        InteractiveCommandResult result = _runner.runAdb("-s", _serialNo, "forward", _local, _remote); //$NON-NLS-1$ //$NON-NLS-2$
        if (!result.status.isSuccessful())
        {
            throw new AdbCommandIOException("forward " + _local + " " + _remote, result); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
