package com.belbelio.streamline.utility.io;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Helpers for image files.
 */
public final class ImageUtils
{
    private ImageUtils()
    {
    }

    /**
     * @return the file extension (with its dot) that fits the image data's format; ".png" when it is not
     *         recognised
     */
    public static @NonNull String getImageDataExtension(byte @Nullable [] _data)
    {
        return com.belbelio.eclipse.toolkit.utility.io.ImageUtils.getImageDataExtension(_data);
    }

    /**
     * @return the image loaded from the file, or null if the file cannot be read as an image
     */
    public static @Nullable Image load(@NonNull Display _display, @Nullable String _path)
    {
        return com.belbelio.eclipse.toolkit.utility.io.ImageUtils.load(_display, _path);
    }
}
