/*
 * Looks up images and image descriptors by key in the running workbench's shared image registry.
 */
package com.belbelio.eclipse.toolkit.widget;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * The workbench's shared images, by the names of {@link org.eclipse.ui.ISharedImages}.
 */
public final class Images
{
    private Images()
    {
    }

    public static Image getEclipseSharedImage(String _name)
    {
        // The workbench owns images returned here, so callers must not dispose them.
        return PlatformUI.getWorkbench().getSharedImages().getImage(_name);
    }

    public static ImageDescriptor getEclipseSharedImageDescriptor(String _name)
    {
        return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(_name);
    }
}
