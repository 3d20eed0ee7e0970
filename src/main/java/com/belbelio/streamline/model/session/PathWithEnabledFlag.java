package com.belbelio.streamline.model.session;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A path the user listed (an image search path, a JIT dump file) and whether it is used.
 * Saved as &lt;tag path=".." enabled="yes|no"/&gt;; paths sort by their text.
 */
public final class PathWithEnabledFlag implements Comparable<PathWithEnabledFlag>
{
    private static final String ATTR_PATH = "path"; //$NON-NLS-1$
    private static final String ATTR_ENABLED = "enabled"; //$NON-NLS-1$

    private final @NonNull File m_file;
    private final boolean m_used;

    public PathWithEnabledFlag(final @NonNull File _file, final boolean _used)
    {
        m_file = _file;
        m_used = _used;
    }

    /**
     * A used path.
     */
    public PathWithEnabledFlag(final @NonNull File _file)
    {
        this(_file, true);
    }

    /**
     * Reads the element the parser is on.
     */
    public PathWithEnabledFlag(final @NonNull XMLParser _in) throws IOException
    {
        this(new File(_in.getAttribute(ATTR_PATH, "")), _in.isAttributeSet(ATTR_ENABLED, true)); //$NON-NLS-1$
        _in.skip();
    }

    public boolean isUsed()
    {
        return m_used;
    }

    public @NonNull File getFile()
    {
        return m_file;
    }

    public @NonNull String getPath()
    {
        return m_file.getPath();
    }

    /**
     * The file, a relative path taken as inside _baseDirectory.
     */
    public @NonNull File resolvePath(final @NonNull File _baseDirectory)
    {
        return m_file.isAbsolute() ? m_file : new File(_baseDirectory, m_file.getPath());
    }

    public void save(final @NonNull XMLGenerator _xml, final @NonNull String _tag) throws IOException
    {
        _xml.startEmptyTag(_tag);
        _xml.addAttribute(ATTR_PATH, getPath());
        _xml.addAttribute(ATTR_ENABLED, m_used);
    }

    @Override
    public int compareTo(final PathWithEnabledFlag _other)
    {
        final int result = getPath().compareTo(_other.getPath());
        return result != 0 ? result : Boolean.compare(m_used, _other.m_used);
    }

    @Override
    public boolean equals(final Object _other)
    {
        return _other instanceof PathWithEnabledFlag && compareTo((PathWithEnabledFlag) _other) == 0;
    }

    @Override
    public int hashCode()
    {
        return getPath().hashCode() * 2 + (m_used ? 1 : 0);
    }

    @Override
    public String toString()
    {
        return (m_used ? "+" : "-") + getPath(); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
