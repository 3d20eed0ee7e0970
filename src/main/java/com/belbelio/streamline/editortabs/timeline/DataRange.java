/*
 * Tracks which slots and pixels of the scene's timeline are visible. updateScale sets the viewport
 * ratio: the drawable width (frame width minus handle width and right margin) over the full
 * timeline width in pixels, clamped at zero. updateStartAndEndValues turns that ratio and the
 * scroll bar selection, used as a fraction, into slot indices and pixel offsets. Changing the
 * right margin refreshes only the ratio, so updateStartAndEndValues must run afterwards.
 */
package com.belbelio.streamline.editortabs.timeline;

public class DataRange
{

    private static final int RIGHT_MARGIN_BUFFER_PX = 10;
    private int mRightPixelPx = 20;
    private int mStartIndex = -1;
    private int mEndIndex = -1;
    private long mStartPixel = -1;
    private long mEndPixel = -1;
    private double mViewPortRatio = 1.0;
    private TimelineScene mScene;

    public DataRange(TimelineScene scene)
    {
        mScene = scene;
        updateScale();
    }

    public void updateScale()
    {
        // Example: a 1010 px frame, no handle, the default 30 px margin and 200 slots of 5 px give
        // 980 / 1000 = 0.98.
        mViewPortRatio = (mScene.frame().size.width - mScene.getHandleWidth() - rightMarginPx()) / (mScene.getTimelineModelController().getSlotCount() * mScene.getSlotWidth());
        if (mViewPortRatio < 0.0) {
            mViewPortRatio = 0.0;
        }
    }

    public void updateStartAndEndValues()
    {
        int slotCount= mScene.getTimelineModelController().getSlotCount();
        int viewportSlots = (int) Math.ceil(mViewPortRatio * slotCount);
        mStartIndex = (int) Math.floor(mScene.getHScrollBar().getSelection()*slotCount);
        // The end index runs past the viewport by the slots that fit in the right margin; for
        // example, 30 px over 5 px slots adds 6.
        mEndIndex = mStartIndex + viewportSlots + (int)(rightMarginPx() / mScene.getSlotWidth());
        mStartPixel = (long) Math.floor(mScene.getHScrollBar().getSelection()*(slotCount * mScene.getSlotWidth()));
        mEndPixel = (long) Math.ceil(mStartPixel + mScene.frame().size.width - mScene.getHandleWidth()) + rightMarginPx();
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public int getEndIndex()
    {
        return mEndIndex;
    }

    public int midIndex() {
        return mStartIndex + ((mEndIndex - mStartIndex)/2);
    }

    public int length() {
        return mEndIndex - mStartIndex;
    }

    public long getStartPixel() {
        return mStartPixel;
    }

    public long getEndPixel() {
        return mEndPixel;
    }

    public double getViewPortRatio() {
        return mViewPortRatio;
    }

    public long viewPortPixelWidth() {
        return mEndPixel - mStartPixel;
    }

    public long viewPortSlotWidth() {
        return mEndIndex-mStartIndex;
    }

    public int rightMarginPx() {
        return getRightPixelPx() + RIGHT_MARGIN_BUFFER_PX;
    }

    public int getRightPixelPx()
    {
        return mRightPixelPx;
    }

    public void setRightPixelPx(int rightPixelPx)
    {
        mRightPixelPx = rightPixelPx;
        updateScale();
    }
}
