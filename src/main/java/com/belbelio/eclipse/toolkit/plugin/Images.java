package com.belbelio.eclipse.toolkit.plugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Fills an image registry from a class of image file name constants.
 */
public final class Images
{
    /** The folder of the plug-in that holds its images. */
    private static final String ICONS_FOLDER = "icons/"; //$NON-NLS-1$

    private Images()
    {
    }

    /**
     * Registers, for every public static String constant of the class, the image file it names in the
     * plug-in's icons folder, under the file name as key. Files the plug-in lacks are left out.
     */
    public static void registerImages(Class<?> constants, ImageRegistry registry, String pluginId)
    {
        for (Field field : constants.getFields())
        {
            final int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || field.getType() != String.class)
            {
                continue;
            }
            try
            {
                final String fileName = (String) field.get(null);
                if (fileName == null || registry.getDescriptor(fileName) != null)
                {
                    continue;
                }
                final ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, ICONS_FOLDER + fileName);
                if (descriptor != null)
                {
                    registry.put(fileName, descriptor);
                }
            }
            catch (IllegalAccessException e)
            {
                // not readable: skipped
            }
        }
    }
}
