package com.belbelio.eclipse.toolkit.widget;

import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Animates a part's title image while it is busy, cycling through the busy images, and puts its
 * normal image back when it is not.
 */
public class BusyTabHelper implements Runnable
{
    /** Milliseconds between frames. */
    private static final int FRAME_DELAY = 100;

    private final SettableTitleImage mOwner;
    private final Image mNormalImage;
    private boolean mBusy;
    private boolean mDisposed;
    private int mFrame;

    public BusyTabHelper(SettableTitleImage _owner, Image _normalImage)
    {
        mOwner = _owner;
        mNormalImage = _normalImage;
    }

    /**
     * Starts or stops the animation; may be called from any thread.
     */
    public void showBusy(final boolean _busy)
    {
        Display display = Display.getDefault();
        display.asyncExec(() -> {
            if (mDisposed || mBusy == _busy)
            {
                return;
            }
            mBusy = _busy;
            if (_busy)
            {
                mFrame = 0;
                run();
            }
            else
            {
                mOwner.setTitleImage(mNormalImage);
            }
        });
    }

    /**
     * Shows the next frame and schedules the one after it.
     */
    @Override
    public void run()
    {
        if (mDisposed || !mBusy)
        {
            return;
        }
        int count = StreamlinePlugin.getBusyImageCount();
        if (count > 0)
        {
            mOwner.setTitleImage(StreamlinePlugin.getBusyImage(mFrame % count));
            mFrame++;
        }
        Display.getDefault().timerExec(FRAME_DELAY, this);
    }

    public void dispose()
    {
        mDisposed = true;
        mBusy = false;
    }
}
