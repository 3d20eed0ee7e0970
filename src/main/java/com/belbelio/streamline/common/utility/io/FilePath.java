package com.belbelio.streamline.common.utility.io;

import java.io.File;

/**
 * Path text operations: those of the toolkit's FilePath, and a few more the newer code uses.
 */
public final class FilePath
{
    /** The separator of paths kept inside a capture, whatever the platform. */
    public static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$

    private static final String INVALID_NAME_CHARACTERS = "/\\:*?\"<>|"; //$NON-NLS-1$

    private FilePath()
    {
    }

    public static boolean isFullPath(String _path)
    {
        return com.belbelio.eclipse.toolkit.utility.io.FilePath.isFullPath(_path);
    }

    public static String getFullPath(File _file)
    {
        return com.belbelio.eclipse.toolkit.utility.io.FilePath.getFullPath(_file);
    }

    public static String getFullPath(String _parent, String _path)
    {
        return com.belbelio.eclipse.toolkit.utility.io.FilePath.getFullPath(_parent, _path);
    }

    public static String getPathForPlatform(String _path)
    {
        return com.belbelio.eclipse.toolkit.utility.io.FilePath.getPathForPlatform(_path);
    }

    public static String getLeafName(String _path)
    {
        return com.belbelio.eclipse.toolkit.utility.io.FilePath.getLeafName(_path);
    }

    public static String getLeafName(String _path, boolean _withExtension)
    {
        return com.belbelio.eclipse.toolkit.utility.io.FilePath.getLeafName(_path, _withExtension);
    }

    public static String getParent(String _path)
    {
        return com.belbelio.eclipse.toolkit.utility.io.FilePath.getParent(_path);
    }

    public static String getParent(String _path, boolean _withSeparator)
    {
        return com.belbelio.eclipse.toolkit.utility.io.FilePath.getParent(_path, _withSeparator);
    }

    public static String enforceExtension(String _path, String _extension)
    {
        return com.belbelio.eclipse.toolkit.utility.io.FilePath.enforceExtension(_path, _extension);
    }

    /**
     * Gives _path the extension _extension (with its dot). With _replace, an extension the leaf
     * already has is replaced; otherwise _extension is appended unless already there.
     */
    public static String enforceExtension(String _path, String _extension, boolean _replace)
    {
        if (_path == null || !_replace)
        {
            return enforceExtension(_path, _extension);
        }
        final String extension = getExtension(_path);
        final String base = _path.substring(0, _path.length() - extension.length());
        return base + _extension;
    }

    /** The extension of the leaf of _path with its dot, e.g. ".apc", or "" when it has none. */
    public static String getExtension(String _path)
    {
        final String leaf = getLeafName(_path);
        if (leaf == null)
        {
            return ""; //$NON-NLS-1$
        }
        final int dot = leaf.lastIndexOf('.');
        return dot > 0 ? leaf.substring(dot) : ""; //$NON-NLS-1$
    }

    /**
     * A full path with "." and ".." parts resolved and repeated separators merged, keeping the
     * separator style of _path.
     */
    public static String normalizeFullPath(String _path)
    {
        if (_path == null)
        {
            return null;
        }
        final char separator = _path.indexOf('\\') >= 0 && _path.indexOf('/') < 0 ? '\\' : '/';
        String rest = _path;
        String prefix = ""; //$NON-NLS-1$
        if (rest.length() >= 2 && rest.charAt(1) == ':' && Character.isLetter(rest.charAt(0)))
        {
            prefix = rest.substring(0, 2);
            rest = rest.substring(2);
        }
        final boolean absolute = !rest.isEmpty() && (rest.charAt(0) == '/' || rest.charAt(0) == '\\');
        final java.util.ArrayList<String> kept = new java.util.ArrayList<>();
        for (String part : rest.split("[/\\\\]+")) //$NON-NLS-1$
        {
            if (part.isEmpty() || part.equals(".")) //$NON-NLS-1$
            {
                continue;
            }
            if (part.equals("..")) //$NON-NLS-1$
            {
                if (!kept.isEmpty() && !kept.get(kept.size() - 1).equals("..")) //$NON-NLS-1$
                {
                    kept.remove(kept.size() - 1);
                    continue;
                }
                if (absolute)
                {
                    continue;
                }
            }
            kept.add(part);
        }
        return prefix + (absolute ? String.valueOf(separator) : "") + String.join(String.valueOf(separator), kept); //$NON-NLS-1$
    }

    /** Whether _name can be the name of a file on any platform: not empty, no separators or reserved characters. */
    public static boolean isNameValidForFile(String _name)
    {
        if (_name == null || _name.trim().isEmpty() || _name.equals(".") || _name.equals("..")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return false;
        }
        for (int i = 0; i < _name.length(); i++)
        {
            final char c = _name.charAt(i);
            if (c < ' ' || INVALID_NAME_CHARACTERS.indexOf(c) >= 0)
            {
                return false;
            }
        }
        return !_name.endsWith(".") && !_name.endsWith(" "); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static File getFile(String _parent, String _path)
    {
        return com.belbelio.eclipse.toolkit.utility.io.FilePath.getFile(_parent, _path);
    }
}
