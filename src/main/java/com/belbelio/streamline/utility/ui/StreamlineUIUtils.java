package com.belbelio.streamline.utility.ui;

import org.eclipse.swt.graphics.Image;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.StreamlineImages;

/**
 * Helpers for the application's images.
 */
public final class StreamlineUIUtils
{
    /** The size used when the blank annotation image is not available. */
    private static final int DEFAULT_ANNOTATION_SIZE = 32;

    private StreamlineUIUtils()
    {
    }

    private static Image getAnnotationBlankImage()
    {
        return StreamlinePlugin.getInstance() != null ? StreamlinePlugin.getImage(StreamlineImages.VISUAL_ANNOTATION_BLANK) : null;
    }

    /**
     * @return the width of the blank visual annotation image, the size of each annotation thumbnail
     */
    public static int getAnnotationBlankImageWidth()
    {
        final Image image = getAnnotationBlankImage();
        return image != null ? image.getBounds().width : DEFAULT_ANNOTATION_SIZE;
    }

    /**
     * @return the height of the blank visual annotation image
     */
    public static int getAnnotationBlankImageHeight()
    {
        final Image image = getAnnotationBlankImage();
        return image != null ? image.getBounds().height : DEFAULT_ANNOTATION_SIZE;
    }
}
