package com.belbelio.eclipse.toolkit.utility.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public final class FileUtils
{
    private FileUtils()
    {
    }

    /**
     * Closes the item, ignoring null and any failure.
     */
    public static void ignoredClose(AutoCloseable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (Exception e)
            {
                // ignored by design
            }
        }
    }

    /**
     * Closes the item, ignoring null and any failure.
     */
    public static void ignoredClose(Closeable closeable)
    {
        ignoredClose((AutoCloseable) closeable);
    }

    /**
     * @return a buffered stream reading the file
     */
    public static InputStream openFile(File file) throws FileNotFoundException
    {
        return new BufferedInputStream(new FileInputStream(getFile(file)));
    }

    /**
     * @return the file; when it does not exist but its folder holds a file whose name differs only in
     *         case, that file
     */
    public static File getFile(File file)
    {
        if (file.exists())
        {
            return file;
        }
        final File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
        {
            final String[] names = parent.list();
            if (names != null)
            {
                for (String name : names)
                {
                    if (name.equalsIgnoreCase(file.getName()))
                    {
                        return new File(parent, name);
                    }
                }
            }
        }
        return file;
    }

    /**
     * @see #getFile(File)
     */
    public static File getFile(String path)
    {
        return getFile(new File(path));
    }

    /**
     * @return true if the file exists, allowing for a difference in the case of its name
     */
    public static boolean exists(File file)
    {
        return getFile(file).exists();
    }

    /**
     * @see #exists(File)
     */
    public static boolean exists(String path)
    {
        return exists(new File(path));
    }

    /**
     * @return the time the file was last modified, in milliseconds since the epoch (0 if unknown)
     */
    public static long getModifiedTime(File file)
    {
        return getFile(file).lastModified();
    }

    /**
     * @see #getModifiedTime(File)
     */
    public static long getModifiedTime(String path)
    {
        return getModifiedTime(new File(path));
    }

    /**
     * Creates the directory and any missing parents.
     *
     * @throws IOException if the directory does not exist afterwards
     */
    public static void makeDirectory(File directory) throws IOException
    {
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
        {
            throw new IOException("Unable to create directory " + directory.getAbsolutePath()); //$NON-NLS-1$
        }
    }

    /**
     * @see #makeDirectory(File)
     */
    public static void makeDirectory(String path) throws IOException
    {
        makeDirectory(new File(path));
    }

    /**
     * Creates the directory beneath the parent, and any missing directories on the way.
     *
     * @return the directory
     */
    public static File makeDirectory(File parent, String child) throws IOException
    {
        final File directory = new File(parent, child);
        makeDirectory(directory);
        return directory;
    }

    /**
     * @see #makeDirectory(File, String)
     */
    public static File makeDirectory(String parent, String child) throws IOException
    {
        return makeDirectory(new File(parent), child);
    }

    /**
     * Deletes the directory and everything in it. Symbolic links are removed, not followed.
     *
     * @return true if nothing is left at the path
     */
    public static boolean deleteDirectory(File directory)
    {
        if (!Files.isSymbolicLink(directory.toPath()))
        {
            final File[] children = directory.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    if (child.isDirectory() && !Files.isSymbolicLink(child.toPath()))
                    {
                        deleteDirectory(child);
                    }
                    else
                    {
                        child.delete();
                    }
                }
            }
        }
        return directory.delete() || !directory.exists();
    }

    /**
     * @see #deleteDirectory(File)
     */
    public static boolean deleteDirectory(String path)
    {
        return deleteDirectory(new File(path));
    }

    /**
     * Copies the file, replacing the destination, and keeps its modification time.
     */
    public static void copyFile(File source, File destination) throws IOException
    {
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
    }
}
