/*
 * Reports an error through an IStatus. Each overload builds an ERROR status for the plugin and
 * passes it to show(IStatus). With no workbench running, that prints the message and any stack
 * trace to standard error. Otherwise it opens an ErrorDialog on the workbench display thread,
 * either at once or through asyncExec.
 */
package com.belbelio.streamline.widget;

import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Tells the user of an error: in a dialog when the workbench runs, else on standard error.
 */
public final class Error
{
    private Error()
    {
    }

    public static void show(String _message)
    {
        show(new Status(IStatus.ERROR, StreamlinePlugin.PLUGIN_ID, _message));
    }

    public static void show(Throwable _throwable)
    {
        show(new Status(IStatus.ERROR, StreamlinePlugin.PLUGIN_ID, messageOf(_throwable), _throwable));
    }

    /**
     * @param _log also write the error to the log
     */
    public static void show(String _message, Throwable _throwable, boolean _log)
    {
        if (_log)
        {
            // The warning is logged on the caller's thread, before the dialog is scheduled.
            StreamlinePlugin.warning(_message, _throwable);
        }
        show(new Status(IStatus.ERROR, StreamlinePlugin.PLUGIN_ID, _message, _throwable));
    }

    public static void show(final IStatus _status)
    {
        if (!PlatformUI.isWorkbenchRunning())
        {
            System.err.println(_status.getMessage());
            if (_status.getException() != null)
            {
                _status.getException().printStackTrace();
            }
            return;
        }
        runOnUIThread(() -> ErrorDialog.openError(getShell(), null, null, _status));
    }

    private static String messageOf(Throwable _throwable)
    {
        String message = _throwable.getLocalizedMessage();
        // Falls back to the class name, so the status never gets a null message from a throwable
        // that has none.
        return message != null ? message : _throwable.getClass().getName();
    }

    private static Shell getShell()
    {
        Display display = Display.getCurrent();
        // Called inside the dialog task on the UI thread. Off that thread there is no current
        // display, and the null shell leaves the dialog without a parent.
        return display != null ? display.getActiveShell() : null;
    }

    private static void runOnUIThread(Runnable _runnable)
    {
        Display display = PlatformUI.getWorkbench().getDisplay();
        // On the UI thread the dialog opens before show returns. From any other thread show
        // returns at once and the dialog opens later.
        if (display.getThread() == Thread.currentThread())
        {
            _runnable.run();
        }
        else
        {
            display.asyncExec(_runnable);
        }
    }
}
