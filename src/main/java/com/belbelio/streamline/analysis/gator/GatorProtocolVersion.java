package com.belbelio.streamline.analysis.gator;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A version number the capture daemon reports. Release versions read MAJOR * 100 + MINOR * 10 +
 * PATCH (900 is 9.0.0); numbers from 100000 up are development builds. Protocol numbers from 1000
 * to below 100000 belong to the encoding where protocol and product are numbered apart; below that
 * the protocol number is the product version.
 */
public final class GatorProtocolVersion implements Comparable<GatorProtocolVersion> {
    private static final int DEV_BUILD_START = 100000;
    private static final int SPLIT_PROTOCOL_START = 1000;
    private static final int MIN_LEGACY_PROTOCOL = 8;
    private static final int MIN_PRODUCT_VERSION = 640;
    private static final int EXIT_OK_VERSION = 700;
    private static final @NonNull GatorProtocolVersion MIN_SPLIT_PROTOCOL = new GatorProtocolVersion(SPLIT_PROTOCOL_START);
    private static final @NonNull GatorProtocolVersion MAX_SPLIT_PROTOCOL = new GatorProtocolVersion(SPLIT_PROTOCOL_START);

    public static @NonNull GatorProtocolVersion getMaxSupportedSplitProtocolVersion() {
        return MAX_SPLIT_PROTOCOL;
    }

    public static @NonNull GatorProtocolVersion getMinSupportedSplitProtocolVersion() {
        return MIN_SPLIT_PROTOCOL;
    }

    private final int m_versionNumber;

    public GatorProtocolVersion(int _versionNumber) {
        m_versionNumber = _versionNumber;
    }

    public int getVersionNumber() {
        return m_versionNumber;
    }

    public boolean isDevBuild() {
        return m_versionNumber >= DEV_BUILD_START;
    }

    public boolean isValidEncoding() {
        return m_versionNumber > 0;
    }

    public boolean isProtocolAndProductVersionDistinct() {
        return m_versionNumber >= SPLIT_PROTOCOL_START && !isDevBuild();
    }

    /**
     * Whether a capture with this protocol number can be read.
     */
    public boolean isCompatibleProtocolVersion() {
        if (isProtocolAndProductVersionDistinct()) {
            return compareTo(MIN_SPLIT_PROTOCOL) >= 0 && compareTo(MAX_SPLIT_PROTOCOL) <= 0;
        }
        return m_versionNumber >= MIN_LEGACY_PROTOCOL
                && m_versionNumber <= GatorProtocolVersionConstants.CURRENT_RELEASED_VERSION.getVersionNumber();
    }

    /**
     * Whether a capture made by this product version can be read.
     */
    public boolean isCompatibleProductVersion() {
        return isValidEncoding() && !isDevBuild() && m_versionNumber >= MIN_PRODUCT_VERSION
                && m_versionNumber <= GatorProtocolVersionConstants.CURRENT_RELEASED_VERSION.getVersionNumber();
    }

    public boolean isCurrentProtocolVersion() {
        return equals(GatorProtocolVersionConstants.CURRENT_RELEASED_VERSION);
    }

    /**
     * Whether the daemon understands being told to exit once a capture ends.
     */
    public boolean supportsExitOk() {
        return isDevBuild() || m_versionNumber >= EXIT_OK_VERSION;
    }

    /**
     * Compares the major and minor parts only; development builds compare whole.
     */
    public int compareMajorMinor(@NonNull GatorProtocolVersion _other) {
        if (isDevBuild() || _other.isDevBuild()) {
            return compareTo(_other);
        }
        return Integer.compare(m_versionNumber / 10, _other.m_versionNumber / 10);
    }

    /**
     * "9.0.0" for release numbers, "dev build N" for development builds.
     */
    public @NonNull String toHumanReadableString() {
        if (isDevBuild() || isProtocolAndProductVersionDistinct() || m_versionNumber < 100) {
            return isDevBuild() ? "dev build " + m_versionNumber : Integer.toString(m_versionNumber); //$NON-NLS-1$
        }
        return (m_versionNumber / 100) + "." + (m_versionNumber / 10 % 10) + "." + (m_versionNumber % 10); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public int compareTo(GatorProtocolVersion _other) {
        return Integer.compare(m_versionNumber, _other.m_versionNumber);
    }

    @Override
    public boolean equals(Object _obj) {
        return _obj instanceof GatorProtocolVersion && ((GatorProtocolVersion) _obj).m_versionNumber == m_versionNumber;
    }

    @Override
    public int hashCode() {
        return m_versionNumber;
    }

    @Override
    public String toString() {
        return Integer.toString(m_versionNumber);
    }
}
