package com.belbelio.streamline.editortabs.timeline.visualannotation;

import static org.junit.Assert.assertEquals;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import java.lang.reflect.Field;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * A bubble whose width is not a multiple of the 10 px tiles keeps its right cap whole.
 */
public class VisualAnnotationTextViewTest
{
    private static class RootView extends ViView
    {
    }

    @Test
    public void rightCapIsNotOverpaintedByMiddleTile() throws Exception
    {
        final Display display = Display.getDefault();
        // The bubble's atlas: left cap red, middle green, right cap blue, arrow black.
        final Image atlas = new Image(display, 40, 23);
        final GC atlasGC = new GC(atlas);
        final int[] colours = { SWT.COLOR_RED, SWT.COLOR_GREEN, SWT.COLOR_BLUE, SWT.COLOR_BLACK };
        for (int i = 0; i < colours.length; i++)
        {
            atlasGC.setBackground(display.getSystemColor(colours[i]));
            atlasGC.fillRectangle(i * 10, 0, 10, 23);
        }
        atlasGC.dispose();

        final Field instance = StreamlinePlugin.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        final Object previous = instance.get(null);
        instance.set(null, new StreamlinePlugin()
        {
            @Override
            protected void initializeImageRegistry(ImageRegistry _registry)
            {
                _registry.put("VisualAnnotationTextBubble.png", atlas); //$NON-NLS-1$
            }
        });
        final Image canvas = new Image(display, 44, 23);
        try
        {
            final RootView root = new RootView();
            root.init(new ViRect(0, 0, 100, 30));
            final VisualAnnotationTextView bubble = new VisualAnnotationTextView(root, new ViRect(0, 0, 44, 23));
            // An empty text draws no glyphs over the sprites; the frame then gives a 44 px bubble.
            bubble.set(19, ""); //$NON-NLS-1$
            bubble.setFrame(new ViRect(0, 0, 44, 23));

            final GC gc = new GC(canvas);
            bubble.draw(gc, bubble.getBounds());
            gc.dispose();

            // The right cap covers x 34 to 43.
            final RGB pixel = canvas.getImageData().palette.getRGB(canvas.getImageData().getPixel(36, 11));
            assertEquals(new RGB(0, 0, 255), pixel);
        }
        finally
        {
            instance.set(null, previous);
            canvas.dispose();
            atlas.dispose();
        }
    }
}
