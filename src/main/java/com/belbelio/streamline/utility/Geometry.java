package com.belbelio.streamline.utility;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Rectangle arithmetic.
 */
public final class Geometry
{
    private Geometry()
    {
    }

    /**
     * @return the overlap of the rectangle and the one given by x, y, width and height (empty, with
     *         zero size, if they do not overlap)
     */
    public static @NonNull Rectangle intersect(@NonNull Rectangle _rectangle, long _x, long _y, long _width, long _height)
    {
        // clamp to the int range SWT works in
        final long x = Math.max(Integer.MIN_VALUE / 2, Math.min(Integer.MAX_VALUE / 2, _x));
        final long y = Math.max(Integer.MIN_VALUE / 2, Math.min(Integer.MAX_VALUE / 2, _y));
        final long width = Math.max(0, Math.min(Integer.MAX_VALUE / 2, _width));
        final long height = Math.max(0, Math.min(Integer.MAX_VALUE / 2, _height));
        return _rectangle.intersection(new Rectangle((int) x, (int) y, (int) width, (int) height));
    }

    /**
     * @return the smallest rectangle holding both; a null rectangle counts as nothing
     */
    public static @Nullable Rectangle union(@Nullable Rectangle _a, @Nullable Rectangle _b)
    {
        if (_a == null)
        {
            return _b;
        }
        if (_b == null)
        {
            return _a;
        }
        return _a.union(_b);
    }
}
