package com.belbelio.streamline.model.session;

import com.belbelio.streamline.common.report.model.ResolutionMode;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The settings a capture is analysed with: images and where to look for them, debug
 * information, call stack filtering and the timeline resolution.
 */
public interface IAnalysisInputSettings
{
    @NonNull List<@NonNull SessionImage> getImages();

    /**
     * The used image search paths, or null when searching for images is off.
     */
    @NonNull File @Nullable [] getImageSearchPaths();

    boolean isImageSearchingSupported();

    @NonNull Set<@NonNull PathWithEnabledFlag> getImageSearchPathsWithEnabledFlags();

    void setImageSearchPathsWithEnabledFlags(@NonNull Set<@NonNull PathWithEnabledFlag> _paths);

    @NonNull List<@NonNull PathWithEnabledFlag> getJitDumpFilePaths();

    void setJitDumpFilePaths(@NonNull List<@NonNull PathWithEnabledFlag> _paths);

    boolean isJitDumpProfilingSupported();

    void setImageSearchEnabled(boolean _enabled);

    boolean isParseDebugInfoEnabled();

    void setParseDebugInfoEnabled(boolean _parseDebugInfo);

    boolean isFilterCallStacksDataEnabled();

    void setFilterCallStacksData(boolean _filterCallStacksData);

    @NonNull ResolutionMode getResolutionMode();

    void setResolutionMode(@NonNull ResolutionMode _mode);

    /**
     * Writes the settings back where they came from.
     */
    void save() throws IOException;
}
