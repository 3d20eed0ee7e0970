package com.belbelio.eclipse.toolkit.widget.browser;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Browse buttons that open a file dialog and hand the chosen path to a {@link ButtonPathHandler}.
 */
public final class FileSystemButton
{
    private FileSystemButton()
    {
    }

    /**
     * Creates a button that browses for a file.
     *
     * @param _save ask for a file to save to; else for an existing file to open
     */
    public static Button createFileOnly(Composite _parent, String _toolTip, final ButtonPathHandler _handler,
            final boolean _save)
    {
        final Button button = new Button(_parent, SWT.PUSH);
        button.setText("..."); //$NON-NLS-1$
        button.setToolTipText(_toolTip);
        button.addListener(SWT.Selection, _event -> {
            FileDialog dialog = new FileDialog(button.getShell(), _save ? SWT.SAVE : SWT.OPEN);
            String path = _handler.getButtonPath(button);
            if (path != null && !path.isEmpty())
            {
                File file = new File(path);
                if (file.isDirectory())
                {
                    dialog.setFilterPath(file.getPath());
                }
                else
                {
                    if (file.getParent() != null)
                    {
                        dialog.setFilterPath(file.getParent());
                    }
                    dialog.setFileName(file.getName());
                }
            }
            String chosen = dialog.open();
            if (chosen != null)
            {
                _handler.setButtonPath(button, chosen);
            }
        });
        return button;
    }
}
