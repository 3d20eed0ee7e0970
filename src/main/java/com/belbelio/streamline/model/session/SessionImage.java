package com.belbelio.streamline.model.session;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An executable or library image whose symbols the analysis should read, as a session
 * lists it: &lt;image path=".." load_symbols="yes|no"/&gt;.
 */
public class SessionImage
{
    private static final String TAG_IMAGE = "image"; //$NON-NLS-1$
    private static final String ATTR_PATH = "path"; //$NON-NLS-1$
    private static final String ATTR_LOAD_SYMBOLS = "load_symbols"; //$NON-NLS-1$

    private @NonNull String m_path = ""; //$NON-NLS-1$
    private boolean m_loadSymbols = true;

    public SessionImage()
    {
    }

    public SessionImage(final @NonNull String _path, final boolean _loadSymbols)
    {
        m_path = _path;
        m_loadSymbols = _loadSymbols;
    }

    public SessionImage(final @NonNull SessionImage _other)
    {
        this(_other.m_path, _other.m_loadSymbols);
    }

    /**
     * Reads the &lt;image&gt; element the parser is on.
     */
    public SessionImage(final @NonNull XMLParser _in) throws IOException
    {
        m_path = _in.getAttribute(ATTR_PATH, ""); //$NON-NLS-1$
        m_loadSymbols = _in.isAttributeSet(ATTR_LOAD_SYMBOLS, true);
        _in.skip();
    }

    /**
     * The path as given or, with _absolute, made absolute.
     */
    public @NonNull String getPath(final boolean _absolute)
    {
        return _absolute ? new File(m_path).getAbsolutePath() : m_path;
    }

    public @NonNull String getPath()
    {
        return m_path;
    }

    public void setPath(final @Nullable String _path)
    {
        m_path = _path == null ? "" : _path; //$NON-NLS-1$
    }

    /**
     * The file name of the image.
     */
    public @NonNull String getImageName()
    {
        return new File(m_path).getName();
    }

    public boolean loadSymbols()
    {
        return m_loadSymbols;
    }

    public void setLoadSymbols(final boolean _loadSymbols)
    {
        m_loadSymbols = _loadSymbols;
    }

    /**
     * Why the image can not be used, or null when it can. Only images whose symbols are to
     * be read (with debug information enabled) must exist.
     */
    public @Nullable String checkValidity(final boolean _debugInfoEnabled)
    {
        if (m_path.trim().isEmpty())
        {
            return SessionImage_LS.MUST_SPECIFY_PATH;
        }
        if (!_debugInfoEnabled || !m_loadSymbols)
        {
            return null;
        }
        final File file = new File(m_path);
        if (!file.exists() || !file.canRead())
        {
            return SessionImage_LS.MUST_EXIST_AND_BE_READABLE;
        }
        if (!file.isFile())
        {
            return SessionImage_LS.MUST_BE_FILE;
        }
        return null;
    }

    public void save(final @NonNull XMLGenerator _xml) throws IOException
    {
        _xml.startEmptyTag(TAG_IMAGE);
        _xml.addAttribute(ATTR_PATH, m_path);
        _xml.addAttribute(ATTR_LOAD_SYMBOLS, m_loadSymbols);
    }

    @Override
    public String toString()
    {
        return m_path;
    }
}
