/*
 * Holds one Android application found on a device: a fixed package name, activity name and
 * debuggable status. It also carries launch settings that can be set later: an override activity,
 * a flag saying whether to use it, and optional activity arguments. Equality and hashing depend
 * only on the three fixed fields.
 */
package com.belbelio.streamline.ui.part.lpv;

import com.belbelio.streamline.ui.vm.IAndroidPackage;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class AndroidPackage implements IAndroidPackage {
    private final @NonNull String packageName;
    private @NonNull String activityName;
    /**
     * Empty string until setOverrideActivity is called.
     */
    private @NonNull String overrideActivityName;
    private final @NonNull Status packageStatus;
    /**
     * Null until setActivityArguments is called; toString leaves it out while null.
     */
    private @Nullable String activityArgs;
    private boolean shouldOverride;

    public AndroidPackage(@NonNull String packageName, @NonNull String activityName, @NonNull Status packageStatus) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.packageStatus = packageStatus;
        this.overrideActivityName = "";
    }

    public @NonNull Status getStatus() {
        return packageStatus;
    }

    @Override
    public @NonNull String getPackageName() {
        return packageName;
    }

    @Override
    public @NonNull String getActivityName() {
        return activityName;
    }

    @Override
    public @Nullable String getOverrideActivityName() {
        return overrideActivityName;
    }

    public void setOverrideActivity(@NonNull String overrideActivityName, boolean shouldOverride) {
        this.overrideActivityName = overrideActivityName;
        this.shouldOverride = shouldOverride;
    }

    @Override
    public boolean shouldOverrideActivityName() {
        return shouldOverride;
    }

    public void setActivityArguments(@NonNull String activityArgs) {
        this.activityArgs = activityArgs;
    }

    @Override
    public @Nullable String getActivityArguments() {
        return activityArgs;
    }

    /**
     * Any status other than the two handled ones raises AssertionError.
     */
    public @NonNull String getTooltip() {
        switch (packageStatus) {
        case DEBUGGABLE:
            return "This android application is debuggable";

        case NON_DEBUGGABLE:
            return "This android application is not debuggable";

        default:
            throw new AssertionError(packageStatus);
        }
    }

    @Override
    public int hashCode() {
        // Covers the same three fields as equals, so equal packages hash alike. Override and
        // argument settings are excluded, so changing them keeps a package's place in hashed
        // collections.
        final int prime = 31;
        int result = 1;
        result = prime * result + activityName.hashCode();
        result = prime * result + packageName.hashCode();
        result = prime * result + packageStatus.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, which agrees with the class being final.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AndroidPackage other = (AndroidPackage) obj;

        if (!activityName.equals(other.activityName)) {
            return false;
        }

        if (!packageName.equals(other.packageName)) {
            return false;
        }

        if (packageStatus != other.packageStatus) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        final String activityArgsMsg = (activityArgs == null) ? "" : (", activityArgs=" + activityArgs);
        return "AndroidPackage [packageName=" + packageName + ", activityName=" + activityName + activityArgsMsg
               + ", packageStatus=" + packageStatus + "]";
    }
}
