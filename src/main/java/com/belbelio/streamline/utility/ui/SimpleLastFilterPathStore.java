package com.belbelio.streamline.utility.ui;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Keeps the last filter path in memory, starting at the user's home folder.
 */
public class SimpleLastFilterPathStore implements ILastFilterPathStore
{
    private @NonNull File m_lastFilterPath = new File(System.getProperty("user.home", ".")); //$NON-NLS-1$ //$NON-NLS-2$

    @Override
    public synchronized @NonNull File getLastFilterPath()
    {
        return m_lastFilterPath;
    }

    @Override
    public synchronized void setLastFilterPath(@NonNull File _path)
    {
        m_lastFilterPath = _path;
    }
}
