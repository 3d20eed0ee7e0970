/*
 * The default ISshRunnerFactory: each create call builds a new SshCommandRunner for the target, so
 * the shared SINGLETON keeps no state, and the private constructor leaves it the only instance.
 */
package com.belbelio.streamline.utility;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.ssh.ISshCommandRunner;
import com.belbelio.streamline.deviceconn.ssh.InvalidCredentialException;
import com.belbelio.streamline.deviceconn.ssh.SshCommandRunner;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;

/**
 * Opens an SSH command runner to the target described by a launcher.
 */
public final class SshRunnerFactory implements ISshRunnerFactory
{
    public static final @NonNull SshRunnerFactory SINGLETON = new SshRunnerFactory();

    private SshRunnerFactory()
    {
    }

    @Override
    public @NonNull ISshCommandRunner create(@NonNull ISshTargetLauncher _target) throws IOException, InvalidCredentialException
    {
        // Exceptions thrown by the SshCommandRunner constructor reach the caller unchanged.
        return new SshCommandRunner(_target);
    }
}
