package com.belbelio.streamline.report.model;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The images and source files a report refers to.
 */
public interface IImagesAndSourcesLocator
{
    @NonNull
    List<@NonNull ISourceFile> getFiles();

    @Nullable
    ISourceFile getFile(int _index);

    String getLargestFileName();

    @NonNull
    String getSourceDirectory(int _index);

    /**
     * @return the directories of the source files as recorded, before path substitutions
     */
    @NonNull
    List<@NonNull String> getUnadjustedSourceDirectories();
}
