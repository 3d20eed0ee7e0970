package com.belbelio.streamline.databrowser;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Puts gatord on a device and starts it, and takes it away again.
 */
public interface IGatordInstallUninstall
{
    @NonNull
    IRunnableWithProgress getInstaller();

    @NonNull
    IRunnableWithProgress getUninstaller();
}
