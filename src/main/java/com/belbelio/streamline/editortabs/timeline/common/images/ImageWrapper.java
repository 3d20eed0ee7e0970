/*
 * Shows one file. setImageFile loads the file into an SWT Image and disposes the one it replaces.
 * paintSelf writes the file name at the top left and draws the image below it, centred and shrunk
 * to fit but never enlarged. The block owns the Image and disposes it when it is replaced or when
 * the block is removed from its parent.
 */
package com.belbelio.streamline.editortabs.timeline.common.images;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.lightweight.Block;

import java.io.File;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The images detail panel: the visual annotation image chosen in a chart, scaled down to fit and
 * centred, with its file name.
 */
public class ImageWrapper extends Block
{
    private static final int MARGIN = 4;

    private @Nullable File mFile;
    private @Nullable Image mImage;

    public ImageWrapper()
    {
        setBackgroundColor(Colors.getWidgetBackground());
    }

    /** Shows the image of a file; null shows none. */
    public void setImageFile(final @Nullable File _file)
    {
        // The field is cleared before the old image is disposed, so it never holds a disposed
        // image.
        final Image old = mImage;
        mImage = null;
        mFile = _file;
        if (old != null)
        {
            old.dispose();
        }
        // A null path, a missing file or a directory leaves no image; any non-null file still has
        // its name painted.
        if ((_file != null) && _file.isFile())
        {
            try
            {
                // The SWT Image constructor throws SWTException for data it cannot load, which the
                // catch below absorbs.
                mImage = new Image(getDisplay(), _file.getPath());
            }
            catch (SWTException exception)
            {
                // Not an image SWT can read: only the file name is shown.
            }
        }
        repaint();
    }

    @Override
    protected void wasRemoved(final Block _parent)
    {
        super.wasRemoved(_parent);
        // Removal releases the native image, and the field is cleared so a later paint draws none.
        final Image image = mImage;
        mImage = null;
        if (image != null)
        {
            image.dispose();
        }
    }

    @Override
    protected void paintSelf(final GC _gc)
    {
        final Rectangle bounds = getLocalBounds();
        _gc.setBackground(Colors.getWidgetBackground());
        _gc.fillRectangle(bounds);
        final File file = mFile;
        if (file == null)
        {
            return;
        }
        _gc.setFont(Fonts.getNormal());
        _gc.setForeground(Colors.getWidgetForeground());
        final int textHeight = _gc.stringExtent(file.getName()).y;
        TextDrawing.drawString(_gc, file.getName(), bounds.x + MARGIN, bounds.y + MARGIN, SWT.LEFT);

        final Image image = mImage;
        if (image != null)
        {
            final Rectangle imageBounds = image.getBounds();
            // Both kept at least 1; the height leaves room for the text plus a margin above it,
            // between it and the image, and below the image.
            final int width = Math.max(1, bounds.width - 2 * MARGIN);
            final int height = Math.max(1, bounds.height - 3 * MARGIN - textHeight);
            // With a 200x100 area and a 400x100 image, scale is min(1, 0.5, 1.0) = 0.5, drawn
            // 200x50; a 50x50 image keeps scale 1.
            final double scale = Math.min(1.0, Math.min((double) width / imageBounds.width, (double) height / imageBounds.height));
            final int w = (int) (imageBounds.width * scale);
            final int h = (int) (imageBounds.height * scale);
            final int x = bounds.x + (bounds.width - w) / 2;
            // Starts below the name and two margins, then centres the image in the height left.
            final int y = bounds.y + 2 * MARGIN + textHeight + (height - h) / 2;
            _gc.drawImage(image, 0, 0, imageBounds.width, imageBounds.height, x, y, w, h);
        }
    }
}
