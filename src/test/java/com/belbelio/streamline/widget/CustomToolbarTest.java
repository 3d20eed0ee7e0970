/*
 * Lays out two labels in a CustomToolbar on a new shell and checks the preferred width. It must
 * equal the left margin, each control's preferred width, the gap set on the first control, and the
 * right margin.
 */
package com.belbelio.streamline.widget;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The preferred width of a toolbar counts its controls, the gaps between them and the margins.
 */
public class CustomToolbarTest
{
    @Test
    public void preferredWidthOfOneRowCountsItsControls()
    {
        Shell shell = new Shell(Display.getDefault());
        try
        {
            CustomToolbar toolbar = new CustomToolbar(shell, false);
            // The 5-pixel gap is set on the first label only, so it is counted once, between the
            // two controls: margins + 40 + 5 + 60.
            new Label(toolbar, SWT.NONE).setLayoutData(new CustomToolbar.LayoutData().setPreferredWidth(40).setGap(5));
            new Label(toolbar, SWT.NONE).setLayoutData(new CustomToolbar.LayoutData().setPreferredWidth(60));
            assertEquals(CustomToolbar.DEFAULT_H_MARGIN + 40 + 5 + 60 + CustomToolbar.DEFAULT_H_MARGIN,
                    toolbar.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        }
        finally
        {
            // Disposing the shell in finally releases it and the toolbar even when the assertion
            // fails.
            shell.dispose();
        }
    }
}
