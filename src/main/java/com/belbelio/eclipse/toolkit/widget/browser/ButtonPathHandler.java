package com.belbelio.eclipse.toolkit.widget.browser;

import org.eclipse.swt.widgets.Button;

/**
 * Supplies the path a browse button starts from and takes the path the user chose.
 */
public interface ButtonPathHandler
{
    /**
     * @return the file or folder the browser opens at, or null
     */
    String getButtonPath(Button _button);

    void setButtonPath(Button _button, String _path);
}
