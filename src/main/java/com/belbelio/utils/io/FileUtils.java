package com.belbelio.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Helpers for files.
 */
public final class FileUtils
{
    private static final byte[] ELF_MAGIC = { 0x7f, 'E', 'L', 'F' };
    private static final byte[] ZIP_MAGIC = { 'P', 'K', 3, 4 };

    private FileUtils()
    {
    }

    /**
     * @return the canonical form of the file, or its absolute form when that cannot be worked out
     */
    public static @NonNull File canonicalise(@NonNull File _file)
    {
        try
        {
            return _file.getCanonicalFile();
        }
        catch (IOException e)
        {
            return _file.getAbsoluteFile();
        }
    }

    /**
     * @return the path of the canonical form of the file
     */
    public static @NonNull String canonicalisePath(@NonNull File _file)
    {
        return canonicalise(_file).getPath();
    }

    /**
     * @return true if the file starts with the ELF magic number
     */
    public static boolean isElfFile(@NonNull File _file)
    {
        return startsWith(_file, ELF_MAGIC);
    }

    /**
     * @return true if the file starts with a zip local file header
     */
    public static boolean isZipFile(@NonNull File _file)
    {
        return startsWith(_file, ZIP_MAGIC);
    }

    private static boolean startsWith(@NonNull File _file, byte @NonNull [] _magic)
    {
        if (!_file.isFile())
        {
            return false;
        }
        try (InputStream in = new FileInputStream(_file))
        {
            final byte[] head = in.readNBytes(_magic.length);
            if (head.length != _magic.length)
            {
                return false;
            }
            for (int i = 0; i < _magic.length; i++)
            {
                if (head[i] != _magic[i])
                {
                    return false;
                }
            }
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
