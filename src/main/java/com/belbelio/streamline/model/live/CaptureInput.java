/*
 * Editor input for the live view that carries only the TargetLauncher of the capture being shown.
 * It gives the live icon and the fixed name "Live", and offers no adapters, tooltip text or
 * persistence.
 */
package com.belbelio.streamline.model.live;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.databrowser.TargetLauncher;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * What the live editor is opened on: the launcher of the capture it shows.
 */
public class CaptureInput implements IEditorInput
{
    private final @NonNull TargetLauncher m_targetLauncher;

    public CaptureInput(final @NonNull TargetLauncher _targetLauncher)
    {
        m_targetLauncher = _targetLauncher;
    }

    public @NonNull TargetLauncher getTargetLauncher()
    {
        return m_targetLauncher;
    }

    @Override
    public ImageDescriptor getImageDescriptor()
    {
        return StreamlinePlugin.getImageDescriptor("LiveIcon.gif"); //$NON-NLS-1$
    }

    @Override
    public <T> T getAdapter(final Class<T> _adapter)
    {
        return null;
    }

    @Override
    public boolean exists()
    {
        // Returning false tells the workbench the input has nothing backing it on disk, so it is
        // not kept in the recently-opened editor list.
        return false;
    }

    @Override
    public String getName()
    {
        return "Live"; //$NON-NLS-1$
    }

    @Override
    public IPersistableElement getPersistable()
    {
        // With no persistable element the editor is not saved or restored across workbench
        // sessions.
        return null;
    }

    @Override
    public String getToolTipText()
    {
        return ""; //$NON-NLS-1$
    }
}
