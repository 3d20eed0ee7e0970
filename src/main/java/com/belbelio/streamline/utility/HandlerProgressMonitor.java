package com.belbelio.streamline.utility;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.common.analysis.IAnalysisHandler;
import com.belbelio.streamline.jni.common.IProgressMonitor;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings.WarningSeverity;
import com.belbelio.streamline.model.warnings.Warnings.WarningType;

/**
 * Passes the progress of one native task on to an analysis handler. When the calling thread has been
 * interrupted, the next progress report throws AsyncInterruptedException so that the native task
 * unwinds.
 */
public class HandlerProgressMonitor implements IProgressMonitor
{
    /**
     * Thrown from a progress callback to stop a task whose thread was interrupted.
     */
    public static class AsyncInterruptedException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public AsyncInterruptedException()
        {
            super("Interrupted"); //$NON-NLS-1$
        }
    }

    private final @NonNull IAnalysisHandler m_handler;
    private final @NonNull File m_apcDirectory;
    private @NonNull String m_label;

    public HandlerProgressMonitor(@NonNull IAnalysisHandler _handler, @NonNull File _apcDirectory, @NonNull String _name)
    {
        m_handler = _handler;
        m_apcDirectory = _apcDirectory;
        m_label = _name;
    }

    private void checkInterrupted()
    {
        if (Thread.currentThread().isInterrupted())
        {
            throw new AsyncInterruptedException();
        }
    }

    @Override
    public void done()
    {
        m_handler.progress(null, 100);
    }

    @Override
    public void updateLabel(@NonNull String _label)
    {
        checkInterrupted();
        m_label = _label;
    }

    @Override
    public void updatePercent(int _percent)
    {
        checkInterrupted();
        m_handler.progress(null, Math.max(0, Math.min(100, _percent)));
    }

    @Override
    public void warning(@NonNull String _warning)
    {
        m_handler.warning(new WarningItem(WarningType.SESSION_PROCESSOR, WarningSeverity.MEDIUM,
                m_apcDirectory.getName() + ": " + m_label, _warning)); //$NON-NLS-1$
    }
}
