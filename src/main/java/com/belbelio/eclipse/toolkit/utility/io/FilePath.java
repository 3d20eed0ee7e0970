package com.belbelio.eclipse.toolkit.utility.io;

import java.io.File;

/**
 * Path string helpers. Paths may use either separator; getPathForPlatform converts to the local one.
 */
public final class FilePath
{
    private FilePath()
    {
    }

    private static int lastSeparator(String path)
    {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    private static String stripTrailingSeparators(String path)
    {
        String result = path;
        while (result.length() > 1 && (result.endsWith("/") || result.endsWith("\\")) //$NON-NLS-1$ //$NON-NLS-2$
                && !(result.length() == 3 && result.charAt(1) == ':'))
        {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * @return true for an absolute path: one starting with a separator or a drive letter and colon
     */
    public static boolean isFullPath(String path)
    {
        if (path == null || path.isEmpty())
        {
            return false;
        }
        final char first = path.charAt(0);
        if (first == '/' || first == '\\')
        {
            return true;
        }
        return path.length() >= 2 && path.charAt(1) == ':' && Character.isLetter(first);
    }

    /**
     * @return the absolute path of the file
     */
    public static String getFullPath(File file)
    {
        return file.getAbsolutePath();
    }

    /**
     * @return the path, made absolute against the parent (or the working directory when the parent is
     *         null); a null path gives the parent itself
     */
    public static String getFullPath(String parent, String path)
    {
        if (path == null || path.isEmpty())
        {
            return parent != null ? stripTrailingSeparators(parent) : new File("").getAbsolutePath(); //$NON-NLS-1$
        }
        if (isFullPath(path))
        {
            return path;
        }
        final String base = parent != null ? stripTrailingSeparators(parent) : new File("").getAbsolutePath(); //$NON-NLS-1$
        if (base.endsWith("/") || base.endsWith("\\")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return base + path;
        }
        return base + File.separatorChar + path;
    }

    /**
     * @return the path with the separators of the running platform
     */
    public static String getPathForPlatform(String path)
    {
        if (path == null)
        {
            return null;
        }
        return File.separatorChar == '/' ? path.replace('\\', '/') : path.replace('/', File.separatorChar);
    }

    /**
     * @return the last element of the path, with its extension
     */
    public static String getLeafName(String path)
    {
        return getLeafName(path, true);
    }

    /**
     * @return the last element of the path, with or without its extension
     */
    public static String getLeafName(String path, boolean withExtension)
    {
        if (path == null)
        {
            return null;
        }
        final String stripped = stripTrailingSeparators(path);
        String leaf = stripped.substring(lastSeparator(stripped) + 1);
        if (!withExtension)
        {
            final int dot = leaf.lastIndexOf('.');
            if (dot > 0)
            {
                leaf = leaf.substring(0, dot);
            }
        }
        return leaf;
    }

    /**
     * @return the path without its last element, or "" when it has only one element
     */
    public static String getParent(String path)
    {
        return getParent(path, false);
    }

    /**
     * @param withSeparator whether the result keeps the separator that ended it
     * @return the path without its last element, or "" when it has only one element
     */
    public static String getParent(String path, boolean withSeparator)
    {
        if (path == null)
        {
            return null;
        }
        final String stripped = stripTrailingSeparators(path);
        final int index = lastSeparator(stripped);
        if (index < 0)
        {
            return ""; //$NON-NLS-1$
        }
        if (index == 0 || (index == 2 && stripped.charAt(1) == ':'))
        {
            // the root keeps its separator
            return stripped.substring(0, index + 1);
        }
        return stripped.substring(0, withSeparator ? index + 1 : index);
    }

    /**
     * @return the path with the extension (given with its dot) added unless it already ends with it,
     *         in any case
     */
    public static String enforceExtension(String path, String extension)
    {
        return enforceExtension(path, extension, false);
    }

    /**
     * @param replace true to drop the path's own extension, if it has a different one, first
     * @return the path ending with the extension (given with its dot), compared in any case
     */
    public static String enforceExtension(String path, String extension, boolean replace)
    {
        if (path == null || path.toLowerCase().endsWith(extension.toLowerCase()))
        {
            return path;
        }
        if (replace)
        {
            final int dot = path.lastIndexOf('.');
            if (dot > lastSeparator(path) + 1)
            {
                return path.substring(0, dot) + extension;
            }
        }
        return path + extension;
    }

    /**
     * @return the file of the path within the parent
     */
    public static File getFile(String parent, String path)
    {
        return new File(getFullPath(parent, path));
    }
}
