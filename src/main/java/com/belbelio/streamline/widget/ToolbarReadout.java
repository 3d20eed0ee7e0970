/*
 * Draws a read-only toolbar display: a lighter rounded panel with a shadow border, an optional
 * image at its left or right, and one line of text truncated to fit and aligned left, centre or
 * right. computeSize reserves the same insets that paintControl draws inside: 10 pixels of width
 * and 2 of height. setImage and setText only repaint, so a new size takes effect when the parent
 * lays out again.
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

public class ToolbarReadout extends Canvas implements PaintListener
{
    private static final int H_MARGIN = 4;
    private static final int CORNER_RADIUS = 8;

    private Image mImage;
    private int mImageAlignment;
    private String mText;
    private int mTextAlignment;
    /**
     * Minimum width reserved for the text in computeSize, whatever the text's own extent.
     */
    private int mDesiredMinimumTextWidth = 20;

    public ToolbarReadout(Composite parent, Image image, int imageAlignment, String text, int textAlignment, String tooltip)
    {
        super(parent, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);

        mImage = image;
        mImageAlignment = imageAlignment;
        mText = text;
        mTextAlignment = textAlignment;

        setToolTipText(tooltip);

        addPaintListener(this);
    }

    public ToolbarReadout(Composite parent, String text, int textAlignment, String tooltip)
    {
        // No image, so the image alignment passed here has no effect.
        this(parent, null, SWT.LEFT, text, textAlignment, tooltip);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        // Text extent, made at least one font line high and mDesiredMinimumTextWidth wide, plus 10
        // for the horizontal insets. An image adds its width plus H_MARGIN and may raise the
        // height, and 2 more pixels cover the vertical inset. For example, text measuring 50x15
        // with no image gives 60x17.
        FontInfo fontInfo = FontInfo.get(getFont());
        Point size = fontInfo.getExtent(mText);

        int height = fontInfo.getHeight();
        if (size.y < height)
            size.y = height;

        if (mDesiredMinimumTextWidth > size.x)
            size.x = mDesiredMinimumTextWidth;

        size.x += 10;

        if (mImage != null)
        {
            Rectangle bounds = mImage.getBounds();
            size.x += bounds.width + H_MARGIN;
            if (bounds.height > size.y)
                size.y = bounds.height;
        }

        size.y += 2;

        return size;
    }

    public Image getImage()
    {
        return mImage;
    }

    public String getText()
    {
        return mText;
    }

    @Override
    public void paintControl(PaintEvent event)
    {
        GC gc = new GC(event.gc);

        Rectangle clientArea = getClientArea();

        Color color = Colors.getWidgetBackground();
        gc.setBackground(color);
        // Fills the corners outside the rounded shape, which is needed because the canvas is
        // created with NO_BACKGROUND.
        gc.fillRectangle(clientArea);

        gc.setAntialias(SWT.ON);
        gc.setBackground(Colors.lighten(color, 50));
        gc.fillRoundRectangle(clientArea.x, clientArea.y, clientArea.width - 1, clientArea.height - 1, CORNER_RADIUS, CORNER_RADIUS);

        // Inner content area: inset by the 1-pixel border plus H_MARGIN on the left, 10 pixels
        // narrower overall, and 1 pixel in from the top and bottom.
        Rectangle bounds = new Rectangle(clientArea.x + 1 + H_MARGIN, clientArea.y + 1, clientArea.width - 10, clientArea.height - 2);

        if (mImage != null)
        {
            Rectangle imageBounds = mImage.getBounds();

            int y = bounds.y + (bounds.height - imageBounds.height) / 2;

            int size = imageBounds.width + H_MARGIN;

            // A right-aligned image sits at the inner right edge; any other alignment draws it at
            // the left and moves the text start past it.
            if (mImageAlignment == SWT.RIGHT)
            {
                gc.drawImage(mImage, bounds.x + bounds.width - imageBounds.width, y);
            }
            else
            {
                gc.drawImage(mImage, bounds.x, y);
                bounds.x += size;
            }

            // In both cases the text area loses the image width plus H_MARGIN.
            bounds.width -= size;
        }

        if (mText != null && !mText.isEmpty())
        {
            FontInfo info = FontInfo.get(getFont());
            // Fits the text into the remaining width before it is positioned.
            String text = TextDrawing.truncateString(getFont(), mText, bounds.width, SWT.RIGHT);

            int x;

            // Picks the anchor point matching the alignment, which is also passed to drawString;
            // unrecognised values fall back to left.
            switch (mTextAlignment)
            {
            case SWT.RIGHT: x = bounds.x + bounds.width; break;
            case SWT.CENTER: x = bounds.x + (bounds.width / 2); break;

            case SWT.LEFT:
            default: x = bounds.x; break;
            }

            gc.setForeground(Colors.getWidgetForeground());
            TextDrawing.drawString(gc, text, x, bounds.y + ((bounds.height - info.getHeight()) / 2), mTextAlignment);
        }

        // The border is drawn last so it lies over the image and text; antialiasing is then
        // switched off again.
        gc.setForeground(Colors.getWidgetNormalShadow());
        gc.drawRoundRectangle(clientArea.x, clientArea.y, clientArea.width - 1, clientArea.height - 1, CORNER_RADIUS, CORNER_RADIUS);
        gc.setAntialias(SWT.OFF);
    }

    public void setDesiredMinimumTextWidth(int minimum)
    {
        mDesiredMinimumTextWidth = minimum;
    }

    public void setImage(Image image, int alignment)
    {
        // Repaints only; computeSize reflects the new image on the next layout.
        mImage = image;
        mImageAlignment = alignment;

        redraw();
    }

    /**
     * Returns true and repaints only when the text differs, with null handled; the size is not
     * recomputed.
     */
    public boolean setText(String text)
    {
        // Check the text is changing
        if (mText == null ? text != null : !mText.equals(text))
        {
            mText = text;
            redraw();
            return true;
        }

        return false;
    }
}
