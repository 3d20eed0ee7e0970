/*
 * Lets callers draw through one object, whether it owns the SWT GC or borrows one from a paint
 * event, with an origin shift that can be moved at any time. Every drawing, clipping, font and
 * measuring call is passed straight to the wrapped GC; only setTranslate and dispose add
 * behaviour. setTranslate replaces the previous shift rather than adding to it, and applies it at
 * once, so later calls use the new origin. dispose acts by ownership: an owned GC is disposed,
 * while a borrowed one only has a non-zero shift cleared.
 */
package com.belbelio.streamline.gcwrapper;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.graphics.Transform;

/**
 * Wraps an SWT {@link org.eclipse.swt.graphics.GC} and adds a translation of the origin. The
 * translation is carried by an SWT {@link Transform} on the wrapped GC, so drawing, clipping and
 * patterns all work in the translated coordinates.
 */
public class GC
{
    /**
     * The SWT GC that every call goes to, fixed for the wrapper's lifetime.
     */
    private final org.eclipse.swt.graphics.GC m_gc;
    /**
     * True only when this wrapper created the GC and so must dispose it.
     */
    private final boolean m_owned;
    /**
     * Current origin shift in pixels, both zero when unshifted. applyTranslation reads these to
     * build the transform.
     */
    private int m_translateX;
    private int m_translateY;
    /**
     * Wraps a GC owned by someone else (for example a paint event's); {@link #dispose()} leaves it
     * alone.
     */
    public GC(org.eclipse.swt.graphics.GC _gc)
    {
        m_gc = _gc;
        m_owned = false;
    }

    /**
     * Creates a GC on the drawable; {@link #dispose()} disposes it.
     */
    public GC(Drawable _drawable)
    {
        m_gc = new org.eclipse.swt.graphics.GC(_drawable);
        m_owned = true;
    }

    private org.eclipse.swt.graphics.GC gc()
    {
        return m_gc;
    }

    /**
     * Pushes the stored shift onto the wrapped GC. A zero shift sets no transform at all
     * (identity) rather than a zero translation. For a shift of (10, 20), drawLine(0, 0, 5, 0)
     * then lands at device (10, 20) to (15, 20).
     */
    private void applyTranslation()
    {
        if (m_translateX == 0 && m_translateY == 0)
        {
            m_gc.setTransform(null);
        }
        else
        {
            // The Transform is a native resource. SWT's setTransform copies its matrix, so the
            // Transform is disposed straight after being set.
            Transform transform = new Transform(m_gc.getDevice());
            transform.translate(m_translateX, m_translateY);
            m_gc.setTransform(transform);
            transform.dispose();
        }
    }

    /**
     * Moves the origin: what is drawn at (x, y) lands at device (x + _dx, y + _dy).
     */
    public void setTranslate(int _dx, int _dy)
    {
        // The shift is absolute: setTranslate(5, 3) followed by setTranslate(2, 0) leaves (2, 0),
        // not (7, 3). setTranslate(0, 0) removes the shift.
        m_translateX = _dx;
        m_translateY = _dy;
        applyTranslation();
    }

    /**
     * The wrapped SWT GC, with the translation: its callers, with either flag, draw in the
     * translated coordinates.
     */
    public org.eclipse.swt.graphics.GC getRaw(boolean _translated)
    {
        return gc();
    }

    /**
     * Call once, when drawing ends. A borrowed GC is left undisposed for its owner. Only its
     * transform is reset, and only if a shift is set, so an unshifted borrowed GC is not touched.
     */
    public void dispose()
    {
        if (m_owned)
        {
            m_gc.dispose();
        }
        else if (m_translateX != 0 || m_translateY != 0)
        {
            // The borrowed GC is given back without the translation.
            m_gc.setTransform(null);
        }
    }

    /**
     * This is the same device used to create each translation Transform.
     */
    public Device getDevice()
    {
        return m_gc.getDevice();
    }

    public void setForeground(Color _color)
    {
        gc().setForeground(_color);
    }

    public Color getForeground()
    {
        return m_gc.getForeground();
    }

    public void setBackground(Color _color)
    {
        gc().setBackground(_color);
    }

    public void setBackgroundPattern(Pattern _pattern)
    {
        gc().setBackgroundPattern(_pattern);
    }

    public void setFont(Font _font)
    {
        gc().setFont(_font);
    }

    public Font getFont()
    {
        return m_gc.getFont();
    }

    public FontMetrics getFontMetrics()
    {
        return m_gc.getFontMetrics();
    }

    /**
     * Alpha runs from 0 to 255 and applies to later drawing until it is set again.
     */
    public void setAlpha(int _alpha)
    {
        gc().setAlpha(_alpha);
    }

    /**
     * _antialias takes SWT.DEFAULT, SWT.ON or SWT.OFF.
     */
    public void setAntialias(int _antialias)
    {
        gc().setAntialias(_antialias);
    }

    public int getAntialias()
    {
        return m_gc.getAntialias();
    }

    public void setTextAntialias(int _antialias)
    {
        gc().setTextAntialias(_antialias);
    }

    public int getTextAntialias()
    {
        return m_gc.getTextAntialias();
    }

    public void setLineWidth(int _width)
    {
        gc().setLineWidth(_width);
    }

    public void setClipping(Rectangle _rect)
    {
        gc().setClipping(_rect);
    }

    public void setClipping(int _x, int _y, int _width, int _height)
    {
        gc().setClipping(_x, _y, _width, _height);
    }

    public void setClipping(Region _region)
    {
        gc().setClipping(_region);
    }

    public Rectangle getClipping()
    {
        return gc().getClipping();
    }

    public void getClipping(Region _region)
    {
        gc().getClipping(_region);
    }

    /**
     * Extents are sizes, so a pure translation leaves them unchanged.
     */
    public Point stringExtent(String _string)
    {
        return m_gc.stringExtent(_string);
    }

    public Point textExtent(String _string)
    {
        return m_gc.textExtent(_string);
    }

    public Point textExtent(String _string, int _flags)
    {
        return m_gc.textExtent(_string, _flags);
    }

    public void drawLine(int _x1, int _y1, int _x2, int _y2)
    {
        gc().drawLine(_x1, _y1, _x2, _y2);
    }

    public void drawRectangle(int _x, int _y, int _width, int _height)
    {
        gc().drawRectangle(_x, _y, _width, _height);
    }

    public void drawRectangle(Rectangle _rect)
    {
        gc().drawRectangle(_rect);
    }

    public void fillRectangle(int _x, int _y, int _width, int _height)
    {
        gc().fillRectangle(_x, _y, _width, _height);
    }

    public void fillRectangle(Rectangle _rect)
    {
        gc().fillRectangle(_rect);
    }

    public void fillGradientRectangle(int _x, int _y, int _width, int _height, boolean _vertical)
    {
        gc().fillGradientRectangle(_x, _y, _width, _height, _vertical);
    }

    public void drawRoundRectangle(int _x, int _y, int _width, int _height, int _arcWidth, int _arcHeight)
    {
        gc().drawRoundRectangle(_x, _y, _width, _height, _arcWidth, _arcHeight);
    }

    public void fillRoundRectangle(int _x, int _y, int _width, int _height, int _arcWidth, int _arcHeight)
    {
        gc().fillRoundRectangle(_x, _y, _width, _height, _arcWidth, _arcHeight);
    }

    public void drawOval(int _x, int _y, int _width, int _height)
    {
        gc().drawOval(_x, _y, _width, _height);
    }

    public void fillOval(int _x, int _y, int _width, int _height)
    {
        gc().fillOval(_x, _y, _width, _height);
    }

    public void drawPolygon(int[] _points)
    {
        gc().drawPolygon(_points);
    }

    public void fillPolygon(int[] _points)
    {
        gc().fillPolygon(_points);
    }

    public void drawPolyline(int[] _points)
    {
        gc().drawPolyline(_points);
    }

    public void drawImage(Image _image, int _x, int _y)
    {
        gc().drawImage(_image, _x, _y);
    }

    public void drawImage(Image _image, int _srcX, int _srcY, int _srcWidth, int _srcHeight, int _destX, int _destY,
            int _destWidth, int _destHeight)
    {
        gc().drawImage(_image, _srcX, _srcY, _srcWidth, _srcHeight, _destX, _destY, _destWidth, _destHeight);
    }

    /**
     * As in SWT, (x, y) is the top-left of the text's box, shifted by the current translation.
     */
    public void drawString(String _string, int _x, int _y)
    {
        gc().drawString(_string, _x, _y);
    }

    public void drawString(String _string, int _x, int _y, boolean _isTransparent)
    {
        gc().drawString(_string, _x, _y, _isTransparent);
    }

    /**
     * _flags are SWT drawing flags, such as SWT.DRAW_TRANSPARENT or SWT.DRAW_DELIMITER, passed
     * through unchanged.
     */
    public void drawText(String _string, int _x, int _y, int _flags)
    {
        gc().drawText(_string, _x, _y, _flags);
    }
}
