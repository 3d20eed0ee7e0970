/*
 * Toolbar action that asks the code tab's source panel for its recent functions and, if there are
 * any, pops up a menu of their names at the mouse pointer, in the order the panel returns them.
 * Choosing an item sets that function as the tab's selection. Only the most recently built menu is
 * kept in mMenu.
 */
package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Toolbar action of the code tab: a menu of the functions shown recently, newest first; choosing
 * one shows its code again.
 */
public class RecentFunctionsAction extends Action
{
    private final CodeTab mOwner;

    private Menu mMenu;

    public RecentFunctionsAction(final CodeTab _owner)
    {
        super(RecentFunctionsAction_LS.TITLE, StreamlinePlugin.getImageDescriptor("Function.png")); //$NON-NLS-1$
        setToolTipText(RecentFunctionsAction_LS.TITLE);
        mOwner = _owner;
    }

    @Override
    public void run()
    {
        final ReferencedSymbol[] functions = mOwner.getSourcePanel().getRecentFunctions();
        // With no recent functions no menu is built and an earlier one is left as it was.
        if (functions.length == 0)
        {
            return;
        }
        // The previous menu is disposed before a new one is built, so repeated clicks do not pile
        // up menus.
        if (mMenu != null && !mMenu.isDisposed())
        {
            mMenu.dispose();
        }
        final Menu menu = new Menu(mOwner.getShell(), SWT.POP_UP);
        mMenu = menu;
        for (final ReferencedSymbol function : functions)
        {
            final MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText(function.symbol.getName());
            item.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(final SelectionEvent _event)
                {
                    // Each listener captures its own function, so the item selects the function it
                    // names.
                    mOwner.setSelection(new StructuredSelection(function));
                }
            });
        }
        // The menu opens at the current mouse pointer.
        menu.setLocation(Display.getCurrent().getCursorLocation());
        menu.setVisible(true);
    }
}
