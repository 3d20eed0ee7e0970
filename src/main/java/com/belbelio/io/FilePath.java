package com.belbelio.io;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Path string helpers.
 */
public final class FilePath
{
    private FilePath()
    {
    }

    /**
     * @return the path without its last element (either separator counts), or null when there is no
     *         parent
     */
    public static @Nullable String getParent(@Nullable String _path)
    {
        if (_path == null)
        {
            return null;
        }
        String path = _path;
        while (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\"))) //$NON-NLS-1$ //$NON-NLS-2$
        {
            path = path.substring(0, path.length() - 1);
        }
        final int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (index < 0)
        {
            return null;
        }
        if (index == 0)
        {
            return path.length() == 1 ? null : path.substring(0, 1);
        }
        if (index == 2 && path.charAt(1) == ':')
        {
            // keep the separator of a Windows drive root, e.g. C:\
            return path.substring(0, 3);
        }
        return path.substring(0, index);
    }
}
