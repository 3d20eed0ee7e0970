package com.belbelio.eclipse.toolkit.widget;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws on an SWT GC in document coordinates: the document point at the origin lands at the
 * GC's (0, 0), so (x, y) is drawn at (x - originX, y - originY).
 */
public class OriginGraphics
{
    private final GC mGC;
    private final int mOriginX;
    private final int mOriginY;

    public OriginGraphics(GC _gc, int _originX, int _originY)
    {
        mGC = _gc;
        mOriginX = _originX;
        mOriginY = _originY;
    }

    /**
     * @return the GC drawn on, in device coordinates
     */
    public GC getGC()
    {
        return mGC;
    }

    /**
     * @return the clipping area in document coordinates
     */
    public Rectangle getClipping()
    {
        Rectangle clip = mGC.getClipping();
        clip.x += mOriginX;
        clip.y += mOriginY;
        return clip;
    }

    public void setForeground(Color _color)
    {
        mGC.setForeground(_color);
    }

    public void setBackground(Color _color)
    {
        mGC.setBackground(_color);
    }

    public void setFont(Font _font)
    {
        mGC.setFont(_font);
    }

    public Font getFont()
    {
        return mGC.getFont();
    }

    public FontMetrics getFontMetrics()
    {
        return mGC.getFontMetrics();
    }

    public void setLineWidth(int _width)
    {
        mGC.setLineWidth(_width);
    }

    public Point stringExtent(String _string)
    {
        return mGC.stringExtent(_string);
    }

    public void drawLine(int _x1, int _y1, int _x2, int _y2)
    {
        mGC.drawLine(_x1 - mOriginX, _y1 - mOriginY, _x2 - mOriginX, _y2 - mOriginY);
    }

    public void drawArc(int _x, int _y, int _width, int _height, int _startAngle, int _arcAngle)
    {
        mGC.drawArc(_x - mOriginX, _y - mOriginY, _width, _height, _startAngle, _arcAngle);
    }

    public void drawImage(Image _image, int _x, int _y)
    {
        mGC.drawImage(_image, _x - mOriginX, _y - mOriginY);
    }

    public void drawString(String _string, int _x, int _y, boolean _isTransparent)
    {
        mGC.drawString(_string, _x - mOriginX, _y - mOriginY, _isTransparent);
    }

    public void fillRectangle(int _x, int _y, int _width, int _height)
    {
        mGC.fillRectangle(_x - mOriginX, _y - mOriginY, _width, _height);
    }

    public void fillRectangle(Rectangle _rect)
    {
        fillRectangle(_rect.x, _rect.y, _rect.width, _rect.height);
    }

    /**
     * Draws the outline of a rectangle so that it stays within the given area: its right and
     * bottom edges are the area's last pixel column and row.
     */
    public void drawWithinRectangle(int _x, int _y, int _width, int _height)
    {
        mGC.drawRectangle(_x - mOriginX, _y - mOriginY, _width - 1, _height - 1);
    }

    public void drawWithinRectangle(Rectangle _rect)
    {
        drawWithinRectangle(_rect.x, _rect.y, _rect.width, _rect.height);
    }
}
