package com.belbelio.streamline.ui.vm;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser;

/**
 * A target reached over SSH, where gatord is copied to and started.
 */
public interface ISshTargetLauncher extends ITargetLauncher
{
    OpenSSHConfigParser.@NonNull SSHTargetConfig getSSHTargetConfig();

    int getGatorPortNumeric();

    @NonNull
    String getGatorPath();

    @NonNull
    String getCommandPath();

    @NonNull
    String getCommandUsername();

    @NonNull
    String getCommandWorkingDir();

    boolean isCommandStopOnExit();

    /**
     * @return true if the target came from the user's SSH configuration rather than from this program
     */
    boolean isFromDefaults();

    @Override
    default void accept(@NonNull IVisitor _visitor)
    {
        _visitor.visitSshTargetLauncher(this);
    }
}
