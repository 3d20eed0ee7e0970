/*
 * Creates one HandlerProgressMonitor per named native task, all sharing one analysis handler and
 * capture directory; the name becomes the monitor's first label, which its warnings prefix with
 * the directory's name.
 */
package com.belbelio.streamline.utility;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.common.analysis.IAnalysisHandler;
import com.belbelio.streamline.jni.common.IProgressMonitor;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;

/**
 * Makes, for each native task working on a capture, a monitor that reports to the analysis handler.
 */
public class HandlerProgressMonitorFactory implements IProgressMonitorFactory
{
    private final @NonNull IAnalysisHandler m_handler;
    private final @NonNull File m_apcDirectory;

    public HandlerProgressMonitorFactory(@NonNull IAnalysisHandler _handler, @NonNull File _apcDirectory)
    {
        m_handler = _handler;
        m_apcDirectory = _apcDirectory;
    }

    @Override
    public @NonNull IProgressMonitor create(@NonNull String _name)
    {
        // Each call returns a fresh monitor, so a label change made by one task never reaches
        // another.
        return new HandlerProgressMonitor(m_handler, m_apcDirectory, _name);
    }
}
