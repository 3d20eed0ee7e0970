/*
 * Splash handler that paints a bundled image centred on the Eclipse splash shell; the nested Ds
 * subclass supplies the image path.
 */
package com.belbelio.streamline.application;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.splash.EclipseSplashHandler;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class StreamlineSplashHandler extends EclipseSplashHandler
{
    public static final class Ds extends StreamlineSplashHandler
    {
        private static final @NonNull String SPLASH_PATH_DS = "images/branding/streamline-splash-ds-455x297.png";

        public Ds()
        {
            super(SPLASH_PATH_DS);
        }
    }

    /**
     * Created in init and released in dispose, because SWT images hold native resources.
     */
    private Image image;
    private final @NonNull String splashPath;

    protected StreamlineSplashHandler(@NonNull String _splashPath)
    {
        splashPath = _splashPath;
    }

    @Override
    public void dispose()
    {
        super.dispose();
        if (image != null)
            image.dispose();
    }

    /**
     * The offsets are computed once and reused on each repaint. A 400-pixel-wide image on a
     * 455-pixel shell gives x = (455 - 400) / 2 = 27.
     */
    @Override
    public void init(Shell _splash)
    {
        super.init(_splash);
        final ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.belbelio.streamline", //
                splashPath);

        // When the plug-in has no image at the path, no paint listener is added and only the base
        // handler's splash shows.
        image = descriptor != null ? descriptor.createImage() : null;
        if (image != null)
        {
            final int xposition = (_splash.getSize().x - image.getImageData().width) / 2;
            final int yposition = (_splash.getSize().y - image.getImageData().height) / 2;
            getContent().addPaintListener(new PaintListener() {
                @Override
                public void paintControl(PaintEvent e)
                {
                    e.gc.drawImage(image, xposition, yposition);
                }
            });
        }
    }
}
