package com.belbelio.streamline.common.utility;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Facts about the user interface the program runs in, if any.
 */
public final class WorkspaceUtils
{
    private WorkspaceUtils()
    {
    }

    /**
     * True when the program runs without a user interface (the command line): no workbench runs
     * and the calling thread owns no display.
     */
    public static boolean isHeadless()
    {
        return !PlatformUI.isWorkbenchRunning() && Display.getCurrent() == null;
    }

    /** The modifier for commands: Command on macOS, Ctrl elsewhere. */
    public static int getCommandKey()
    {
        return SWT.MOD1;
    }

    /** The shell to parent dialogs on: the active workbench window's, else the display's active one. */
    public static Shell getShell()
    {
        if (PlatformUI.isWorkbenchRunning())
        {
            final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (window != null)
            {
                return window.getShell();
            }
            final IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
            if (windows.length > 0)
            {
                return windows[0].getShell();
            }
        }
        final Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
        return display.getActiveShell();
    }
}
