package com.belbelio.streamline.utility.io;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.common.utility.io.IProgressProvider;
import com.belbelio.streamline.common.utility.io.IProgressTracker;

/**
 * Shows the progress of a task with steps on an Eclipse progress monitor: each step's progress
 * provider measures the step, and cancelling the monitor (or interrupting the thread) makes update()
 * throw InterruptedException.
 */
public class ProgressTracker implements IProgressTracker
{
    /** Units of work the monitor is given for each step. */
    private static final int STEP_WORK = 1000;

    private final @NonNull IProgressMonitor m_monitor;
    private @Nullable IProgressProvider m_provider;
    private int m_worked;

    public ProgressTracker()
    {
        this("", new NullProgressMonitor()); //$NON-NLS-1$
    }

    public ProgressTracker(@NonNull String _title, @NonNull IProgressMonitor _monitor)
    {
        m_monitor = _monitor;
        m_monitor.beginTask(_title, IProgressMonitor.UNKNOWN);
    }

    @Override
    public void setTaskTitle(String _title)
    {
        m_monitor.setTaskName(_title != null ? _title : ""); //$NON-NLS-1$
    }

    @Override
    public void setSubTaskTitle(String _title)
    {
        m_monitor.subTask(_title != null ? _title : ""); //$NON-NLS-1$
    }

    @Override
    public void setProgressProvider(IProgressProvider _provider)
    {
        m_provider = _provider;
        m_worked = 0;
    }

    @Override
    public void update() throws InterruptedException
    {
        if (m_monitor.isCanceled() || Thread.interrupted())
        {
            throw new InterruptedException();
        }
        final IProgressProvider provider = m_provider;
        if (provider != null && provider.getTotalLength() > 0)
        {
            final int worked = (int) Math.min(STEP_WORK, provider.getCurrentProgress() * STEP_WORK / provider.getTotalLength());
            if (worked > m_worked)
            {
                m_monitor.worked(worked - m_worked);
                m_worked = worked;
            }
        }
    }

    @Override
    public void finish()
    {
        m_monitor.done();
    }
}
