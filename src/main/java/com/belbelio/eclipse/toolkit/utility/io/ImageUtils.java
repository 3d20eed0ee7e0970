package com.belbelio.eclipse.toolkit.utility.io;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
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
     * @return the file extension (with its dot) that fits the image data's format, judged from its
     *         first bytes; ".png" when the format is not recognised
     */
    public static String getImageDataExtension(byte[] data)
    {
        if (data != null)
        {
            if (data.length >= 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff)
            {
                return ".jpg"; //$NON-NLS-1$
            }
            if (data.length >= 4 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8')
            {
                return ".gif"; //$NON-NLS-1$
            }
            if (data.length >= 2 && data[0] == 'B' && data[1] == 'M')
            {
                return ".bmp"; //$NON-NLS-1$
            }
            if (data.length >= 4 && ((data[0] == 'I' && data[1] == 'I' && data[2] == 42 && data[3] == 0)
                    || (data[0] == 'M' && data[1] == 'M' && data[2] == 0 && data[3] == 42)))
            {
                return ".tif"; //$NON-NLS-1$
            }
            if (data.length >= 4 && data[0] == 0 && data[1] == 0 && data[2] == 1 && data[3] == 0)
            {
                return ".ico"; //$NON-NLS-1$
            }
        }
        return ".png"; //$NON-NLS-1$
    }

    /**
     * @return the image loaded from the file, or null if the file cannot be read as an image
     */
    public static Image load(Display display, String path)
    {
        if (path == null)
        {
            return null;
        }
        try
        {
            return new Image(display, new ImageData(path));
        }
        catch (SWTException | IllegalArgumentException e)
        {
            return null;
        }
    }
}
