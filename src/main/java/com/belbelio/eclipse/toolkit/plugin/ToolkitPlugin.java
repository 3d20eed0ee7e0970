package com.belbelio.eclipse.toolkit.plugin;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Cursor;

import com.belbelio.streamline.application.StreamlinePlugin;

/**
 * Shared resources of the user interface toolkit: cursors, the busy animation, images and helper
 * programs. They are those of the application's plug-in.
 */
public final class ToolkitPlugin
{
    private ToolkitPlugin()
    {
    }

    /**
     * @return the cursor shown over something that can be dragged
     */
    public static Cursor getOpenHandCursor()
    {
        return StreamlinePlugin.getOpenHandCursor();
    }

    /**
     * @return the cursor shown while dragging
     */
    public static Cursor getClosedHandCursor()
    {
        return StreamlinePlugin.getClosedHandCursor();
    }

    /**
     * @return the number of frames in the busy animation
     */
    public static int getBusyImageCount()
    {
        return StreamlinePlugin.getBusyImageCount();
    }

    /**
     * @return the helper program of that name in the installation's bin folder
     */
    public static File getExecutable(String name)
    {
        return StreamlinePlugin.getExecutable(name);
    }

    /**
     * @return the descriptor of the registered image with that file name, or null
     */
    public static ImageDescriptor getImageDescriptor(String fileName)
    {
        return StreamlinePlugin.getImageDescriptor(fileName);
    }
}
