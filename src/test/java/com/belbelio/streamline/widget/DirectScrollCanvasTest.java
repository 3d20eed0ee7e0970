package com.belbelio.streamline.widget;

import static org.junit.Assert.assertEquals;

import com.belbelio.streamline.gcwrapper.GC;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * With content larger than the canvas both sliders show, and the page is only the part of the
 * canvas they leave uncovered, so the last rows and columns can be scrolled into view.
 */
public class DirectScrollCanvasTest
{
    @Test
    public void pageLeavesOutTheSliders()
    {
        Shell shell = new Shell(Display.getDefault());
        try
        {
            shell.setLayout(new FillLayout());
            DirectScrollCanvas canvas = new DirectScrollCanvas(shell)
            {
                @Override
                protected Point computeContentSize(int wHint, int hHint)
                {
                    return new Point(1000, 1000);
                }

                @Override
                protected void paintCanvas(GC gc)
                {
                }
            };
            shell.setSize(300, 300);
            shell.layout(true);
            assertEquals(canvas.getClientAreaExcludingSliders().height, canvas.getVerticalSlider().getThumb());
            assertEquals(canvas.getClientAreaExcludingSliders().width, canvas.getHorizontalSlider().getThumb());
        }
        finally
        {
            shell.dispose();
        }
    }
}
