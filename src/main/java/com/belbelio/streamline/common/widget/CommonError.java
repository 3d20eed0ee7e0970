package com.belbelio.streamline.common.widget;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;

import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.common.utility.WorkspaceUtils;

/**
 * Shows an error to the user, or logs it when there is no user interface.
 */
public final class CommonError
{
    private CommonError()
    {
    }

    /** Shows _throwable in an error dialog on the UI thread; without one, logs it for _plugin. */
    public static void show(Plugin _plugin, String _pluginId, Throwable _throwable)
    {
        final String message = _throwable.getMessage() != null ? _throwable.getMessage() : _throwable.toString();
        final IStatus status = new Status(IStatus.ERROR, _pluginId, message, _throwable);
        final boolean shown = !WorkspaceUtils.isHeadless() && Task.callOnUIThread(
                () -> ErrorDialog.openError(WorkspaceUtils.getShell(), null, null, status));
        if (!shown)
        {
            StdLog.error(_plugin, message, _throwable);
        }
    }
}
