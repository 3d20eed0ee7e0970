package com.belbelio.streamline.editortabs.report.warnings;

import com.belbelio.streamline.vision.ViCanvas;
import com.belbelio.streamline.vision.ViDirector;
import com.belbelio.streamline.vision.ViRect;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The pop-up that lists the analysis warnings under a tab's warning badge. There is one window,
 * made on first use and kept; Escape closes it.
 */
public final class WarningsWindow
{
    private static final int WIDTH = 420;
    private static final int MAX_HEIGHT = 600;

    private static WarningsWindow sInstance;

    private final Shell mShell;
    private final WarningsScene mScene;

    /**
     * @return the window on _display, made when there is none
     */
    public static WarningsWindow instance(Display _display)
    {
        if (sInstance == null || sInstance.mShell.isDisposed() || sInstance.mShell.getDisplay() != _display)
        {
            sInstance = new WarningsWindow(_display);
        }
        return sInstance;
    }

    private WarningsWindow(Display _display)
    {
        mShell = new Shell(_display, SWT.ON_TOP | SWT.NO_TRIM | SWT.TOOL);
        mShell.setLayout(new FillLayout());
        mShell.setSize(WIDTH, 100);
        ViCanvas canvas = new ViCanvas(mShell, false);
        mScene = new WarningsScene(new ViRect(0.0, 0.0, WIDTH, 100.0), canvas);
        ViDirector.getInstance().loadSceneIntoCanvas(mScene, canvas, false);
        mShell.addListener(SWT.Traverse, _event -> {
            if (_event.detail == SWT.TRAVERSE_ESCAPE)
            {
                close();
            }
        });
    }

    public WarningsScene getScene()
    {
        return mScene;
    }

    public boolean isVisible()
    {
        return !mShell.isDisposed() && mShell.isVisible();
    }

    /**
     * Puts the window's top left corner at the display point, kept on the screen.
     */
    public void setPosition(int _x, int _y)
    {
        Rectangle screen = mShell.getDisplay().getClientArea();
        int x = Math.max(screen.x, Math.min(_x, screen.x + screen.width - WIDTH));
        mShell.setLocation(x, Math.max(screen.y, _y));
    }

    /**
     * Shows the window, as tall as the loaded warnings need.
     */
    public void open()
    {
        int height = (int) Math.min(MAX_HEIGHT, Math.ceil(mScene.getPreferredHeight()));
        mShell.setSize(WIDTH, Math.max(1, height));
        mShell.setVisible(true);
        mShell.setActive();
    }

    public void close()
    {
        if (!mShell.isDisposed())
        {
            mShell.setVisible(false);
        }
    }
}
