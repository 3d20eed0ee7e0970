/*
 * Immutable record of a source file's ID, owning image ID, path and a time point, all fixed at
 * construction.
 */
package com.belbelio.streamline.jni.apcdbgen;

import org.eclipse.jdt.annotation.NonNull;

public class SourceFileProperties {

    public final long sourceFileUid;
    public final long imageUid;
    public final @NonNull String path;
    public final long timePoint;

    public SourceFileProperties(long sourceFileUid, long imageUid, @NonNull String path, long timePoint) {
        this.sourceFileUid = sourceFileUid;
        this.imageUid = imageUid;
        this.path = path;
        this.timePoint = timePoint;
    }

}
