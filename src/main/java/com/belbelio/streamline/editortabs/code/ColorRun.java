package com.belbelio.streamline.editortabs.code;

import org.eclipse.swt.graphics.Color;

/**
 * A piece of a source line drawn in one colour: from the end of the previous run up to mUpTo.
 */
public final class ColorRun
{
    public final Color mColor;
    public final int mUpTo;

    public ColorRun(final Color _color, final int _upTo)
    {
        mColor = _color;
        mUpTo = _upTo;
    }
}
