/*
 * Immutable pair of an image path and a time point, stored per image id by ImageFilePropertiesMap.
 */
package com.belbelio.streamline.jni.apcdbgen;

import org.eclipse.jdt.annotation.NonNull;

public class ImageFileProperties {

    public final @NonNull String path;
    public final long timePoint;

    public ImageFileProperties(@NonNull String path, long timePoint) {
        this.path = path;
        this.timePoint = timePoint;
    }
}
