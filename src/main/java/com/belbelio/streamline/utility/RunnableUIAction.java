/*
 * A JFace Action with a label and optional image whose run calls the runnable given at
 * construction, directly on the thread that invokes run.
 */
package com.belbelio.streamline.utility;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * An action that runs a runnable.
 */
public class RunnableUIAction extends Action
{
    private final @NonNull Runnable m_runnable;

    public RunnableUIAction(@NonNull String _text, @Nullable ImageDescriptor _image, @NonNull Runnable _runnable)
    {
        super(_text, _image);
        m_runnable = _runnable;
    }

    @Override
    public void run()
    {
        m_runnable.run();
    }
}
