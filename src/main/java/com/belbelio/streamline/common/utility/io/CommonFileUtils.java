/*
 * Offers file operations to the rest of the program. Most methods simply forward to the toolkit's
 * FileUtils. findExecutableOnPath is the only one with its own logic: it walks the folders in the
 * PATH environment variable and returns the first matching executable file, or null.
 */
package com.belbelio.streamline.common.utility.io;

import java.io.File;
import java.io.IOException;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;

/**
 * File operations: those of the toolkit's FileUtils, and the search of the executable path.
 */
public final class CommonFileUtils
{
    private CommonFileUtils()
    {
    }

    public static void ignoredClose(AutoCloseable _closeable)
    {
        FileUtils.ignoredClose(_closeable);
    }

    public static File getFile(File _file)
    {
        return FileUtils.getFile(_file);
    }

    public static File getFile(String _path)
    {
        return FileUtils.getFile(_path);
    }

    public static boolean exists(File _file)
    {
        return FileUtils.exists(_file);
    }

    public static boolean exists(String _path)
    {
        return FileUtils.exists(_path);
    }

    public static long getModifiedTime(File _file)
    {
        return FileUtils.getModifiedTime(_file);
    }

    public static long getModifiedTime(String _path)
    {
        return FileUtils.getModifiedTime(_path);
    }

    public static void makeDirectory(File _directory) throws IOException
    {
        FileUtils.makeDirectory(_directory);
    }

    public static void makeDirectory(String _path) throws IOException
    {
        FileUtils.makeDirectory(_path);
    }

    public static File makeDirectory(File _parent, String _child) throws IOException
    {
        return FileUtils.makeDirectory(_parent, _child);
    }

    public static File makeDirectory(String _parent, String _child) throws IOException
    {
        return FileUtils.makeDirectory(_parent, _child);
    }

    public static void copyFile(File _source, File _destination) throws IOException, InterruptedException
    {
        FileUtils.copyFile(_source, _destination);
    }

    /**
     * The first file called _name (or, on Windows, _name with an extension of PATHEXT) in a folder
     * of the PATH environment variable that can be executed, or null.
     */
    public static File findExecutableOnPath(String _name)
    {
        final String path = System.getenv("PATH"); //$NON-NLS-1$
        if (path == null)
        {
            return null;
        }
        // The platform is told apart by its file separator; a backslash is taken to mean Windows.
        final boolean windows = File.separatorChar == '\\';
        final String[] extensions;
        if (windows)
        {
            final String pathext = System.getenv("PATHEXT"); //$NON-NLS-1$
            // The leading empty entry makes the bare name come first. With PATHEXT ".COM;.EXE" and
            // name "tool", each folder is tried for "tool", then "tool.com", then "tool.exe". If
            // PATHEXT is unset, the fallback list is used.
            extensions = ("" + File.pathSeparator + (pathext != null ? pathext : ".EXE;.BAT;.CMD")).split(File.pathSeparator); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            extensions = new String[] { "" }; //$NON-NLS-1$
        }
        // Folders are tried in PATH order, and all extensions are tried within a folder before the
        // next folder, so an earlier folder wins; empty entries such as those from ";;" are
        // skipped.
        for (String directory : path.split(File.pathSeparator))
        {
            if (directory.isEmpty())
            {
                continue;
            }
            for (String extension : extensions)
            {
                // Extensions are lowercased before being appended to _name.
                final File candidate = new File(directory, _name + extension.toLowerCase());
                // isFile rules out a folder with the matching name, and canExecute rules out files
                // that cannot be run.
                if (candidate.isFile() && candidate.canExecute())
                {
                    return candidate;
                }
            }
        }
        return null;
    }
}
