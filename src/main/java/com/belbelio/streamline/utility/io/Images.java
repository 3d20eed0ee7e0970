package com.belbelio.streamline.utility.io;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.PlatformUI;

/**
 * Image registration and the workbench's shared images.
 */
public final class Images
{
    private Images()
    {
    }

    /**
     * Registers, for every public static String constant of the class, the image file it names in the
     * plug-in's icons folder, under the file name as key.
     */
    public static void registerImages(@NonNull Class<?> _constants, @NonNull ImageRegistry _registry, @NonNull String _pluginId)
    {
        com.belbelio.eclipse.toolkit.plugin.Images.registerImages(_constants, _registry, _pluginId);
    }

    /**
     * @return the descriptor of one of the workbench's shared images (an ISharedImages name), or the
     *         missing image descriptor
     */
    public static @NonNull ImageDescriptor getEclipseSharedImageDescriptor(@NonNull String _name)
    {
        final ImageDescriptor descriptor = PlatformUI.isWorkbenchRunning()
                ? PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(_name)
                : null;
        return descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor();
    }
}
