/*
 * Builds an SSH command runner for a target launcher; creation can fail with IOException or
 * InvalidCredentialException, which callers must handle.
 */
package com.belbelio.streamline.utility;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.ssh.ISshCommandRunner;
import com.belbelio.streamline.deviceconn.ssh.InvalidCredentialException;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;

/**
 * Opens SSH connections to targets.
 */
public interface ISshRunnerFactory
{
    @NonNull
    ISshCommandRunner create(@NonNull ISshTargetLauncher _target) throws IOException, InvalidCredentialException;
}
