package com.belbelio.streamline.editortabs.timeline.visualannotation;

import static org.junit.Assert.assertEquals;

import com.belbelio.streamline.vision.ViCanvas;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSceneSWT;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An image asked for while the quick look HUD is hidden is shown once the HUD is made visible.
 */
public class VisualAnnotationQuickLookHUDTest
{
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void firstImageStoredWhileHiddenIsLoadedWhenShown() throws Exception
    {
        final Display display = Display.getDefault();
        final Shell shell = new Shell(display);
        try
        {
            // A 64x48 picture; loading it resizes the HUD to the picture plus its 20 px insets.
            final File file = mFolder.newFile("first.png");
            final Image picture = new Image(display, 64, 48);
            final ImageLoader saver = new ImageLoader();
            saver.data = new ImageData[] { picture.getImageData() };
            saver.save(file.getPath(), SWT.IMAGE_PNG);
            picture.dispose();

            final ViCanvas canvas = new ViCanvas(shell, 400, 400, false);
            final ViSceneSWT scene = new ViSceneSWT(new ViRect(0, 0, 400, 400), canvas);
            // The fade-in is not under test; without a timer it is not played on this thread.
            scene.mTimer.dispose();
            final VisualAnnotationQuickLookHUD hud = new VisualAnnotationQuickLookHUD(scene.baseView(),
                    new ViRect(10.0, 10.0, 300.0, 300.0));

            hud.showImage(file.getPath(), 0);
            hud.setWillDraw(true);

            assertEquals(84.0, hud.getFrame().size.width, 0.0);
        }
        finally
        {
            shell.dispose();
        }
    }
}
