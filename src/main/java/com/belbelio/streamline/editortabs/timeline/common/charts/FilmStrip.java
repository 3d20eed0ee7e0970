package com.belbelio.streamline.editortabs.timeline.common.charts;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A thumbnail of a visual annotation drawn in a chart: the image file and where it is drawn.
 */
public class FilmStrip
{
    private final @NonNull File mFile;
    private final @NonNull Rectangle mBounds;

    public FilmStrip(final @NonNull File _file, final @NonNull Rectangle _bounds)
    {
        mFile = _file;
        mBounds = _bounds;
    }

    public @NonNull File getFile()
    {
        return mFile;
    }

    public @NonNull Rectangle getBounds()
    {
        return mBounds;
    }
}
