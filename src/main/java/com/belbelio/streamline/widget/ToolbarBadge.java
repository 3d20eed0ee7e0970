/*
 * Draws a badge with a vertical gradient background from the given colour to a darker shade, an
 * image, and optional text in white with a one-pixel black outline. computeSize and paintControl
 * both use MARGIN, so the image, gap and text that one measures match what the other draws.
 * setText repaints only when the text actually changes.
 */
package com.belbelio.streamline.widget;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.utility.text.TextDrawing;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ToolbarBadge extends Canvas implements PaintListener
{
    private static final int MARGIN = 3;

    private Color mColor;
    private Image mImage;
    private String mText;

    public ToolbarBadge(Composite parent, Color color, Image image)
    {
        super(parent, SWT.DOUBLE_BUFFERED);

        setFont(Fonts.getNormalStandout());

        addPaintListener(this);

        mColor = color;
        mImage = image;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        // Width is the image plus a margin on each side; height is the hint, or without one equals
        // that width, so a 16-pixel image with no text and no hint gives 22x22.
        Rectangle bounds = mImage.getBounds();

        int width = MARGIN + bounds.width + MARGIN;
        int height = hHint != SWT.DEFAULT ? hHint : width;

        if (mText != null)
        {
            FontInfo info = FontInfo.get(getFont());

            Point extent = info.getExtent(mText);

            // Text adds its width and one more margin, and raises the height if it is taller.
            width += extent.x + MARGIN;
            if (extent.y > height)
                height = extent.y;
        }

        return new Point(width, height);
    }

    public Image getImage()
    {
        return mImage;
    }

    @Override
    public void paintControl(PaintEvent event)
    {
        GC gc = new GC(event.gc);

        Rectangle bounds = getClientArea();
        paintBackground(gc, bounds);

        Rectangle imgBounds = mImage.getBounds();

        if (mText != null)
        {
            FontInfo info = FontInfo.get(getFont());

            int x = bounds.x + MARGIN + imgBounds.width + MARGIN;
            // Centres one line of the font vertically.
            int y = bounds.y + (bounds.height - info.getHeight()) / 2;

            // Draws the text in black at the eight surrounding one-pixel offsets, then in white on
            // top, giving it a black outline.
            gc.setForeground(Colors.getBlack());
            TextDrawing.drawString(gc, mText, x - 1, y - 1, SWT.LEFT);
            TextDrawing.drawString(gc, mText, x - 1, y, SWT.LEFT);
            TextDrawing.drawString(gc, mText, x - 1, y + 1, SWT.LEFT);
            TextDrawing.drawString(gc, mText, x, y - 1, SWT.LEFT);
            TextDrawing.drawString(gc, mText, x, y + 1, SWT.LEFT);
            TextDrawing.drawString(gc, mText, x + 1, y + 1, SWT.LEFT);
            TextDrawing.drawString(gc, mText, x + 1, y, SWT.LEFT);
            TextDrawing.drawString(gc, mText, x + 1, y - 1, SWT.LEFT);
            gc.setForeground(Colors.getWhite());
            TextDrawing.drawString(gc, mText, x, y, SWT.LEFT);
        }

        int y = bounds.y + (bounds.height - imgBounds.height) / 2;
        // With text, the image sits at the left margin ahead of the text; without text it is
        // centred horizontally.
        gc.drawImage(mImage, mText != null ? bounds.x + MARGIN : bounds.x + (bounds.width - imgBounds.width) / 2, y);
    }

    public boolean setText(String text)
    {
        // Null-safe comparison; returns true and repaints only on a change, and the redraw does
        // not resize the control.
        if (mText == null ? text != null : !mText.equals(text))
        {
            mText = text;
            redraw();
            return true;
        }

        return false;
    }

    /**
     * Gradient runs top to bottom from the base colour to that colour darkened by 20; subclasses
     * may override this method.
     */
    protected void paintBackground(GC gc, Rectangle bounds)
    {
        gc.setForeground(mColor);
        gc.setBackground(Colors.darken(mColor, 20));
        gc.fillGradientRectangle(bounds.x, bounds.y, bounds.width, bounds.height, true);
    }
}
