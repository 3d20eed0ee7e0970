package com.belbelio.streamline.jni.elfdwarf;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Where an image says its separate debug information is: the file name in its .gnu_debuglink
 * section and the build id in its .note.gnu.build-id section, each null when absent.
 */
public final class SeparateDwarfInfo
{
    private final @Nullable String m_gnuDebugLinkInfo;
    private final @Nullable String m_buildId;

    SeparateDwarfInfo(@Nullable String _gnuDebugLinkInfo, @Nullable String _buildId)
    {
        m_gnuDebugLinkInfo = _gnuDebugLinkInfo;
        m_buildId = _buildId;
    }

    /** The debug file name the image links to, or null. */
    public @Nullable String getGnuDebugLinkInfo()
    {
        return m_gnuDebugLinkInfo;
    }

    /** The build id as lower-case hex, or null. */
    public @Nullable String getBuildId()
    {
        return m_buildId;
    }
}
