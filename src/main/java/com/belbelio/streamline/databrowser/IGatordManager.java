package com.belbelio.streamline.databrowser;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Deploys gatord to one kind of device.
 */
public interface IGatordManager
{
    /**
     * Sets the counters up on the target once gatord is ready.
     */
    public interface IConfigurer
    {
        void configureTarget(@NonNull IProgressMonitor _monitor) throws IOException, InterruptedException;
    }

    /**
     * @param _configurer run once gatord is ready
     * @param _gatordArgs the arguments gatord is started with
     */
    @NonNull
    IGatordInstallUninstall getGatordInstallUninstall(@NonNull IConfigurer _configurer, @NonNull String @NonNull... _gatordArgs);
}
