package com.belbelio.streamline.ui.vm;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A package on an Android device and the activity to start it with.
 */
public interface IAndroidPackage
{
    @NonNull
    String getPackageName();

    @NonNull
    String getActivityName();

    @Nullable
    String getOverrideActivityName();

    boolean shouldOverrideActivityName();

    @Nullable
    String getActivityArguments();
}
