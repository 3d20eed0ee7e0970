/*
 * Collector filled through addImage that maps an image id to its path and time point;
 * ApcReport.getElfImageFiles passes it to native code and returns its map.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.HashMap;

import org.eclipse.jdt.annotation.NonNull;

public class ImageFilePropertiesMap {
    private @NonNull HashMap<@NonNull Long, @NonNull ImageFileProperties> propertiesMap;

    public ImageFilePropertiesMap() {
        propertiesMap = new HashMap<>();
    }

    /**
     * A second call with the same id replaces the first entry.
     */
    public void addImage(long imageId, @NonNull String path, long timePoint) {
        propertiesMap.put(imageId, new ImageFileProperties(path, timePoint));
    }

    /**
     * Returns the live map, not a copy.
     */
    public @NonNull HashMap<@NonNull Long, @NonNull ImageFileProperties> getImagePropertiesMap() {
        return propertiesMap;
    }
}
