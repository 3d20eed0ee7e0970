package com.belbelio.streamline.jni.apcdbgen;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * What the native library is asked to produce when it analyses a capture.
 *
 * @param forceClean rebuild the database even when one is already there
 * @param searchImagePaths where to look for the images, or null
 */
public record AnalysisOptions(boolean forceClean, boolean wantsBacktraceData, boolean wantsSPEData,
        boolean wantsCAMData, boolean processDebugInfo, @NonNull File @Nullable [] searchImagePaths)
{
    /**
     * The image search paths as path strings, or null when there are none.
     */
    public @NonNull String @Nullable [] convertSearchImagePaths()
    {
        final File[] paths = searchImagePaths;
        if (paths == null || paths.length == 0)
        {
            return null;
        }
        final String[] result = new String[paths.length];
        for (int i = 0; i < paths.length; ++i)
        {
            result[i] = paths[i].getAbsolutePath();
        }
        return result;
    }
}
