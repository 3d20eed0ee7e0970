/*
 * Checks that ItemList grows a keyboard selection from its anchor. With "d" selected among five
 * rows, two Shift+Up presses must leave "b" through "d" selected. A throwaway shell on the default
 * display hosts the list and is disposed afterwards.
 */
package com.belbelio.eclipse.toolkit.widget.list;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Keyboard selection: Shift with an arrow key extends the range from the anchor, one row a press.
 */
public class ItemListTest
{
    @Test
    public void shiftUpKeepsGrowingTheSelection()
    {
        Shell shell = new Shell(Display.getDefault());
        try
        {
            // Minimal handler: each row's title is the string itself, with no image and no indent,
            // and delete and open requests are ignored.
            ItemList<String> list = new ItemList<String>(shell, new ListDataHandler<String>()
            {
                @Override
                public Image getImage(String _data)
                {
                    return null;
                }

                @Override
                public String getTitle(String _data)
                {
                    return _data;
                }

                @Override
                public int getIndent(String _data)
                {
                    return 0;
                }

                @Override
                public void deleteSelectionRequested()
                {
                }

                @Override
                public void openSelectionRequested()
                {
                }
            }, false);
            list.setData(Arrays.asList("a", "b", "c", "d", "e"));
            // "d", at index 3, is the row the range grows from.
            list.setSelection(new StructuredSelection("d"));
            for (int i = 0; i < 2; i++)
            {
                // A fresh event for each press, sent straight to the list's listeners, so no real
                // keyboard focus is needed.
                Event event = new Event();
                event.keyCode = SWT.ARROW_UP;
                event.stateMask = SWT.SHIFT;
                list.notifyListeners(SWT.KeyDown, event);
            }
            // Each press moves one row, d to c and then c to b, and the range still reaches back
            // to the anchor, giving b, c, d in list order.
            assertEquals(Arrays.asList("b", "c", "d"), list.getSelection().toList());
        }
        finally
        {
            // Disposed in finally, so a failed assertion does not leave the shell open.
            shell.dispose();
        }
    }
}
