package com.belbelio.streamline.ui.vm;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A chosen target, ready to configure or capture from.
 */
public interface ITargetLauncher extends ITargetDevice
{
    /** Visits the kind of target. */
    public interface IVisitor
    {
        void visitAndroidTargetLauncher(@NonNull IAndroidTargetLauncher _targetLauncher);

        void visitTcpTargetLauncher(@NonNull ITcpTargetLauncher _targetLauncher);

        void visitSshTargetLauncher(@NonNull ISshTargetLauncher _targetLauncher);
    }

    void accept(@NonNull IVisitor _visitor);
}
