package com.belbelio.streamline.ui.vm;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A target reached over TCP where gatord already runs, with the command to start on it.
 */
public interface ITcpTargetLauncher extends ITargetLauncher
{
    @NonNull
    String getCommandPath();

    @NonNull
    String getCommandUsername();

    @NonNull
    String getCommandWorkingDir();

    boolean isCommandStopOnExit();

    @Override
    default void accept(@NonNull IVisitor _visitor)
    {
        _visitor.visitTcpTargetLauncher(this);
    }
}
