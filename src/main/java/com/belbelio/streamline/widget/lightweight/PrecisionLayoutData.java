package com.belbelio.streamline.widget.lightweight;

/**
 * How a {@link PrecisionLayout} treats one child: whether it fills its cell, whether its column
 * and row take spare space, and size hints and minimums (-1 for none).
 */
public class PrecisionLayoutData
{
    private boolean mFillHorizontal;
    private boolean mFillVertical;
    private boolean mGrabHorizontal;
    private boolean mGrabVertical;
    private int mWidthHint = -1;
    private int mHeightHint = -1;
    private int mMinimumWidth = -1;
    private int mMinimumHeight = -1;

    /** Makes the child fill its cell in both directions. */
    public PrecisionLayoutData setFill()
    {
        mFillHorizontal = true;
        mFillVertical = true;
        return this;
    }

    /** Lets the child's column and row take spare space. */
    public PrecisionLayoutData setGrabSpace(boolean _grab)
    {
        mGrabHorizontal = _grab;
        mGrabVertical = _grab;
        return this;
    }

    public PrecisionLayoutData setGrabHorizontalSpace(boolean _grab)
    {
        mGrabHorizontal = _grab;
        return this;
    }

    public PrecisionLayoutData setGrabVerticalSpace(boolean _grab)
    {
        mGrabVertical = _grab;
        return this;
    }

    public int getWidthHint()
    {
        return mWidthHint;
    }

    public PrecisionLayoutData setWidthHint(int _width)
    {
        mWidthHint = _width;
        return this;
    }

    public PrecisionLayoutData setMinimumWidth(int _width)
    {
        mMinimumWidth = _width;
        return this;
    }

    public PrecisionLayoutData setMinimumHeight(int _height)
    {
        mMinimumHeight = _height;
        return this;
    }

    boolean isFillHorizontal()
    {
        return mFillHorizontal;
    }

    boolean isFillVertical()
    {
        return mFillVertical;
    }

    boolean isGrabHorizontal()
    {
        return mGrabHorizontal;
    }

    boolean isGrabVertical()
    {
        return mGrabVertical;
    }

    int getHeightHint()
    {
        return mHeightHint;
    }

    int getMinimumWidth()
    {
        return mMinimumWidth;
    }

    int getMinimumHeight()
    {
        return mMinimumHeight;
    }
}
