package com.belbelio.streamline.jni.common;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Makes a progress monitor for each task the native library starts.
 */
public interface IProgressMonitorFactory
{
    @NonNull
    IProgressMonitor create(@NonNull String _name);
}
