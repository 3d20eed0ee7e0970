/*
 * Immutable value object for a capture's protocol type, raw protocol and product versions, and
 * product tag. The raw integers are wrapped in a GatorProtocolVersion whenever one is requested.
 * The human-readable version joins the product version's text with the tag. Equality and hashing
 * both use all four fields, so instances behave consistently as map keys or set members.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.common.model.ProtocolType;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Who made a capture and in which version: captured.xml's type, protocol, product and product_tag.
 */
public final class ProtocolInfo {
    private final @NonNull ProtocolType m_type;
    private final int m_rawProtocolVersion;
    private final int m_rawProductVersion;
    private final @NonNull String m_productTag;

    public ProtocolInfo(@NonNull ProtocolType _type, int _rawProtocolVersion, int _rawProductVersion,
            @NonNull String _productTag) {
        m_type = _type;
        m_rawProtocolVersion = _rawProtocolVersion;
        m_rawProductVersion = _rawProductVersion;
        m_productTag = _productTag;
    }

    public @NonNull ProtocolType getType() {
        return m_type;
    }

    public int getRawProtocolVersion() {
        return m_rawProtocolVersion;
    }

    public int getRawProductVersion() {
        return m_rawProductVersion;
    }

    public @NonNull String getProductTag() {
        return m_productTag;
    }

    /**
     * A new wrapper is built from the raw value on each call; nothing is cached.
     */
    public @NonNull GatorProtocolVersion getGatorProtocolVersion() {
        return new GatorProtocolVersion(m_rawProtocolVersion);
    }

    public @NonNull GatorProtocolVersion getGatorProductVersion() {
        return new GatorProtocolVersion(m_rawProductVersion);
    }

    /**
     * The product version as people read it, with its tag when there is one.
     */
    public @NonNull String getHumanReadableVersion() {
        String version = getGatorProductVersion().toHumanReadableString();
        // An empty tag yields the version text alone; any other tag is appended after one space.
        return m_productTag.isEmpty() ? version : version + " " + m_productTag; //$NON-NLS-1$
    }

    @Override
    public boolean equals(Object _obj) {
        if (_obj instanceof ProtocolInfo) {
            ProtocolInfo that = (ProtocolInfo) _obj;
            // The type is compared with ==, the tag with equals, and all four fields must match.
            return m_type == that.m_type && m_rawProtocolVersion == that.m_rawProtocolVersion
                    && m_rawProductVersion == that.m_rawProductVersion && m_productTag.equals(that.m_productTag);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances get equal hashes.
        return Objects.hash(m_type, m_rawProtocolVersion, m_rawProductVersion, m_productTag);
    }

    @Override
    public String toString() {
        return "ProtocolInfo [type=" + m_type + ", protocol=" + m_rawProtocolVersion + ", product=" //$NON-NLS-1$ //$NON-NLS-2$
                + m_rawProductVersion + ", tag=" + m_productTag + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
