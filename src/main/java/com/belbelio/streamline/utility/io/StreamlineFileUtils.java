package com.belbelio.streamline.utility.io;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;

/**
 * File operations of the program.
 */
public final class StreamlineFileUtils
{
    private StreamlineFileUtils()
    {
    }

    /**
     * Deletes the file or directory (with its contents) on a background thread. The path is first
     * renamed aside, when possible, so that a new file of the same name can be made at once.
     */
    public static void deleteAsynchronously(@NonNull File _path)
    {
        if (!_path.exists())
        {
            return;
        }
        File target = _path;
        final File parent = _path.getAbsoluteFile().getParentFile();
        if (parent != null && _path.exists())
        {
            final File aside = new File(parent, "." + _path.getName() + ".deleting-" + System.nanoTime()); //$NON-NLS-1$ //$NON-NLS-2$
            if (_path.renameTo(aside))
            {
                target = aside;
            }
        }
        final File toDelete = target;
        final Thread thread = new Thread(() ->
        {
            if (toDelete.isDirectory())
            {
                FileUtils.deleteDirectory(toDelete);
            }
            else
            {
                toDelete.delete();
            }
        }, "Delete " + _path.getName()); //$NON-NLS-1$
        thread.setDaemon(false);
        thread.start();
    }
}
