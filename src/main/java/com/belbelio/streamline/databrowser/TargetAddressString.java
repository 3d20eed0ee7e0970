package com.belbelio.streamline.databrowser;

import com.belbelio.streamline.authentication.TargetAuthentication;
import com.belbelio.utils.NullChecking;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Capture the information that can be stored in a SelectedTarget.targetAddress field.
 */
public class TargetAddressString implements Comparable<TargetAddressString> {
    /** The prefix for adb over TCP socket connections. */
    private static final @NonNull String ADB_TCP_PREFIX = "adb+tcp:";
    /** The prefix for adb over UDS socket connections. */
    private static final @NonNull String ADB_UDS_PREFIX = "adb:";
    /** The pattern to read a host and port number from a target address. */
    private static final @NonNull Pattern TCP_PORT_PATTERN = Pattern.compile("(.+):(\\d{1,5})");
    /** The pattern for a simple IPv6 address. No host name resolution is done and zones are not supported. */
    private static final @NonNull Pattern IPV6_PATTERN = Pattern.compile("^(?!.*:::.*)" + // Disallow 3 consecutive
                                                                                       // colons
            "(?!.*::.*::)" + // Disallow two sections delimited with ::
            "(?=.*::.*|.*:.*:.*:.*:.*:.*:.*:.*)" + // assert colon count
            "(?<![:.\\w])(?:[a-fA-F0-9]{0,4}:){1,7}[a-fA-F0-9]{1,4}(?![:.\\w])$"); // constrain to inet6 char space

    /**
     * Check if the given address is an IPv6 address.
     *
     * @param address The network address to check.
     * @return Return true if this is an IPv6 address.
     */
    public static boolean isIPv6(@NonNull String address) {
        // An empty string is rejected before matching, so "" is never reported as IPv6.
        if (!address.isEmpty()) {
            final Pattern ip6Pattern = IPV6_PATTERN;
            final Matcher matcher = ip6Pattern.matcher(address);
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create an Android target address string for an Android device.
     *
     * @param deviceSerial The Android device serial number.
     * @param preferTcp True if the connection should use TCP and not UDS.
     * @return The target address string.
     */
    public static @NonNull TargetAddressString makeAndroid(@NonNull String deviceSerial, boolean preferTcp) {
        // makeAndroid("abc", true) gives "adb+tcp:abc" and makeAndroid("abc", false) gives
        // "adb:abc". The constructor parses these back to ANDROID_TCP and ANDROID_UDS.
        final String prefix = preferTcp ? ADB_TCP_PREFIX : ADB_UDS_PREFIX;
        final String result = prefix + deviceSerial;
        return new TargetAddressString(result);
    }

    /**
     * Create a TCP address and parse any TCP port sections.
     *
     * @param tcpAddress The TCP address to parse.
     * @return The target address string.
     */
    public static @NonNull TargetAddressString makeTcp(@NonNull String tcpAddress) {
        return new TargetAddressString(tcpAddress);
    }

    /** The target type. */
    private static enum Type {
        ANDROID_TCP, ANDROID_UDS, NONE, TCP,
    };

    /** The target type. */
    private final @NonNull Type type;

    /** The hostname/local address, only present for a TCP type. */
    private final @Nullable String hostname;

    /**
     * The optional TCP port number, only present for a TCP local address if a port is specified. May be null if the target is not TCP or no port is
     * specified in {@link #originalAddress}.
     */
    private final @Nullable Integer port;

    /** The Android device serial number. */
    private final @Nullable String deviceSerial;

    /** The original address and port used to construct this object. */
    private final @NonNull String originalAddress;

    /** An optional label to produce the {@link #toString} value. If null the toString produces the formatted {@link #originalAddress}. */
    private @Nullable String label;

    /**
     * Create an empty target address empty string.
     */
    public TargetAddressString() {
        // This yields type NONE with an empty original address, so it equals new
        // TargetAddressString("") and new TargetAddressString("   ").
        this(null);
    }

    /**
     * Create a target address.
     *
     * @param address The target address.
     */
    public TargetAddressString(@Nullable String address) {
        if (address == null) {
            this.type = Type.NONE;
            this.originalAddress = "";
            this.hostname = null;
            this.port = null;
            this.deviceSerial = null;
        }
        else {
            // Trimming first means " host:80 " and "host:80" keep the same originalAddress, and a
            // NONE address built from either equals the other.
            address = address.trim();
            this.originalAddress = address;
            // The adb prefixes are matched case-sensitively, unlike the "tcp:" prefix below.
            // "adb+tcp:" does not start with "adb:", so the order of these two checks does not
            // matter.
            if (address.startsWith(ADB_UDS_PREFIX)) {
                final String serial = address.substring(ADB_UDS_PREFIX.length()).trim();
                // A bare prefix such as "adb:" becomes NONE but keeps "adb:" as originalAddress,
                // so it is not equal to an empty address even though both print as "".
                if (serial.isEmpty()) {
                    this.deviceSerial = null;
                    this.type = Type.NONE;
                }
                else {
                    this.type = Type.ANDROID_UDS;
                    this.deviceSerial = serial;
                }
                this.hostname = null;
                this.port = null;
            }
            else if (address.startsWith(ADB_TCP_PREFIX)) {
                final String serial = address.substring(ADB_TCP_PREFIX.length()).trim();
                if (serial.isEmpty()) {
                    this.deviceSerial = null;
                    this.type = Type.NONE;
                }
                else {
                    this.type = Type.ANDROID_TCP;
                    this.deviceSerial = serial;
                }
                this.hostname = null;
                this.port = null;
            }
            else {
                String hostname;
                // The "tcp:" prefix is matched ignoring case, so "TCP:host" and "host" parse to
                // the same hostname.
                if (address.toLowerCase().startsWith("tcp:")) {
                    // 4 is the length of "tcp:".
                    hostname = address.substring(4).trim();
                }
                else {
                    hostname = address;
                }

                Integer tcpPort;
                final Matcher tcpPortMatcher = TCP_PORT_PATTERN.matcher(hostname);
                // The IPv6 test must run before the port match, because "fe80::1" would otherwise
                // split into host "fe80:" and port 1.
                if (isIPv6(hostname)) {
                    // Assume the IPv6 address does not include a port.
                    this.type = Type.TCP;
                    this.hostname = hostname;
                    this.port = null;
                }
                else if (tcpPortMatcher.matches() && Integer.parseInt(tcpPortMatcher.group(2)) <= 65535) {
                    // The greedy host group splits at the last colon, so "host:8080" gives host
                    // "host" and port 8080.
                    this.type = Type.TCP;
                    this.hostname = tcpPortMatcher.group(1);
                    tcpPort = Integer.valueOf(tcpPortMatcher.group(2));
                    this.port = tcpPort;
                }
                else if (hostname.isEmpty() || hostname.contains(":")) {
                    // This is reached for "" or a bare "tcp:", and for a port that is no number
                    // up to 65535, such as "host:99999999999" or "host:port", which isValid refuses.
                    this.type = Type.NONE;
                    this.hostname = null;
                    this.port = null;
                }
                else {
                    this.type = Type.TCP;
                    this.hostname = hostname;
                    this.port = null;
                }
                this.deviceSerial = null;
            }
        }
    }

    /**
     * Ordering uses toString, so a label set through setLabel changes the sort position while
     * equals and hashCode ignore it.
     */
    @Override
    public int compareTo(TargetAddressString o) {
        return this.toString().compareTo(o.toString());
    }

    /**
     * Connectable addresses compare by parsed fields, so "tcp:host:80" equals "host:80". NONE
     * addresses compare by trimmed original text. The label never takes part.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TargetAddressString) {
            final TargetAddressString that = (TargetAddressString)obj;
            if (this.type != that.type) {
                // The type is different.
                return false;
            }
            else if (this.type == Type.NONE) {
                // The type is not connectable so just compare the trimmed address.
                return this.originalAddress.contentEquals(that.originalAddress);
            }
            else if (!NullChecking.equalsNullable(this.hostname, that.hostname)
                    || !NullChecking.equalsNullable(this.port, that.port)
                    || !NullChecking.equalsNullable(this.deviceSerial, that.deviceSerial)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Get the serial number for an Android device.
     *
     * @return The serial number.
     * @throws AssertionError if this is not an Android target connection.
     */
    public @NonNull String getAndroidSerialNumber() {
        switch (this.type) {
            case ANDROID_TCP:
            case ANDROID_UDS:
                return NullChecking.neverNull(this.deviceSerial);
            default:
                throw new AssertionError(originalAddress);
        }
    }

    /**
     * Get the hostname for a TCP connection.
     *
     * @return The TCP host name.
     * @throws AssertionError if this is not a TCP connection.
     */
    public @NonNull String getHostname() {
        switch (this.type) {
            case TCP:
                return NullChecking.neverNull(this.hostname);
            default:
                throw new AssertionError(originalAddress);
        }
    }

    /** The TCP address information. */
    public TargetAuthentication.@Nullable Address getTcpAddressOrDefault(@NonNull String defaultHostname, final int defaultPort) {
        switch (this.type) {
            case TCP:
            case NONE: {
                // For NONE both values come from the defaults. For TCP only a missing port is
                // defaulted.
                final String hostname0 = NullChecking.neverNullOr(hostname, defaultHostname);
                final Integer port0 = NullChecking.neverNullOr(port, Integer.valueOf(defaultPort));
                // This can only be true for NONE with an empty defaultHostname, because the
                // constructor never stores an empty TCP hostname.
                if (hostname0.isEmpty()) {
                    return null;
                }
                return new TargetAuthentication.Address(hostname0, port0);
            }
            default:
                throw new AssertionError(originalAddress);
        }
    }

    /**
     * This mirrors equals. NONE hashes the original text, and other types hash the same fields
     * equals compares.
     */
    @Override
    public int hashCode() {
        if (this.type == Type.NONE) {
            // The type is NONE so use just the trimmed address
            return originalAddress.hashCode();
        }
        else {
            return ((((this.type.hashCode() * 31) + NullChecking.hashNullable(this.hostname)) * 31) + NullChecking
                    .hashNullable(this.port)) * 31 + NullChecking.hashNullable(this.deviceSerial);
        }
    }

    /**
     * Check if this connection address refers to an Android target.
     *
     * @return {@code true} if it refers to an Android target.
     */
    public boolean isAndroid() {
        return isAndroidOverTcp() || isAndroidOverUds();
    }

    /**
     * Check if this connection address refers to an Android target over TCP.
     *
     * @return {@code true} if it refers to an Android target over TCP.
     */
    public boolean isAndroidOverTcp() {
        return this.type == Type.ANDROID_TCP;
    }

    /**
     * Check if this connection address refers to an Android target over UDS.
     *
     * @return {@code true} if it refers to an Android target over UDS.
     */
    public boolean isAndroidOverUds() {
        return this.type == Type.ANDROID_UDS;
    }

    /**
     * Check if this TCP address is definitely a loopback address.
     *
     * @return {@code true} if it is a definite loopback address.
     */
    public boolean isDefinitelyLoopback() {
        switch (this.type) {
            case ANDROID_TCP:
            case ANDROID_UDS:
            case NONE:
                return false;
            case TCP: {
                // The constructor always sets a non-empty hostname for TCP.
                final String hostname0 = this.hostname;
                assert hostname0 != null;
                try {
                    // A host name may need a name lookup here, so this call can block.
                    final InetAddress resolvedHostname = InetAddress.getByName(hostname0);
                    return resolvedHostname.isLoopbackAddress();
                }
                catch (UnknownHostException e1) {
                    // A name that cannot be resolved is treated as not loopback rather than
                    // failing.
                    return false;
                }
            }
            default:
                throw new AssertionError(this.originalAddress);
        }
    }

    /**
     * Check if this connection address refers to a TCP target.
     *
     * @return {@code true} if it refers to a TCP target.
     */
    public boolean isTcp() {
        return this.type == Type.TCP;
    }

    /**
     * Check if this address is valid based on its type.
     *
     * @return {@code true} if it is valid.
     */
    public boolean isValid() {
        final String deviceSerial0 = this.deviceSerial;
        final String hostname0 = this.hostname;
        switch (this.type) {
            case ANDROID_TCP:
            case ANDROID_UDS:
                // The constructor stores only trimmed, non-empty serials, so this is true for
                // every Android address it builds.
                return deviceSerial0 != null && !deviceSerial0.isBlank();
            case NONE:
                return false;
            case TCP:
                return hostname0 != null && !hostname0.isBlank();
            default:
                throw new AssertionError(type);
        }
    }

    /**
     * Set the optional label used to format the string.
     *
     * @param label The formatted label.
     */
    public void setLabel(@NonNull String label) {
        this.label = label;
    }

    @Override
    public @NonNull String toString() {
        // A non-blank label overrides every formatted form below.
        final String label0 = this.label;
        if (label0 != null && !label0.isBlank()) {
            // A label exists and is not blank.
            return label0;
        }

        switch (this.type) {
            case ANDROID_TCP: {
                final String serial = NullChecking.neverNull(this.deviceSerial);
                return ADB_TCP_PREFIX + serial;
            }
            case ANDROID_UDS: {
                final String serial = NullChecking.neverNull(this.deviceSerial);
                return ADB_UDS_PREFIX + serial;
            }
            case NONE:
                return "";
            case TCP: {
                // The text is rebuilt from the parsed parts, so "tcp:host:80" prints as "host:80".
                // An IPv6 host prints without brackets.
                final String hostname0 = NullChecking.neverNull(this.hostname);
                final Integer port0 = this.port;
                if (port0 == null) {
                    // If there is no port return just the host name.
                    return hostname0;
                }
                else {
                    return hostname0 + ":" + port0;
                }
            }
            default:
                throw new AssertionError(type);
        }
    }

    /**
     * The port number either from the port or the specified default.
     *
     * @param defaultPort The default port number if {@link #port} is not set.
     * @return The port number, either the parsed port number or the default.
     */
    public int getPortOrDefault(int defaultPort) {
        // The port is present only for TCP addresses that named one. Every other case returns the
        // default.
        final Integer defaultPort0 = this.port;
        if (defaultPort0 != null) {
            return defaultPort0;
        }
        return defaultPort;
    }

    /**
     * Get the optional TCP port number.
     *
     * @return The port number or {@code null} if one was not defined.
     * @see #getPortOrDefault(int)
     */
    public @Nullable Integer getPort() {
        return this.port;
    }
}
