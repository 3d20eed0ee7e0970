package com.belbelio.streamline.jni.common;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Progress of one native task. The native library calls these methods while it works.
 */
public interface IProgressMonitor
{
    /** The task has ended. */
    void done();

    /** The current step of the task has changed. */
    void updateLabel(@NonNull String _label);

    /** The task is this far along, from 0 to 100. */
    void updatePercent(int _percent);

    /** The task met a problem it can carry on from. */
    void warning(@NonNull String _warning);
}
