/*
 * Holds one process's visual annotations together with its id, its title and the image and
 * thumbnail directories the filenames are resolved against. All fields are final and set in the
 * constructor, and the getters return them as stored. Ordering of the list is left to the caller:
 * VisualAnnotations sorts it before constructing.
 */
package com.belbelio.streamline.model.annotation;

import com.belbelio.streamline.report.model.uids.AbstractPerVmId;

import java.io.File;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The visual annotations of one process, sorted by time.
 */
public final class VisualAnnotationData
{
    private final AbstractPerVmId.@NonNull PerVmNonUniquePid m_id;
    private final @NonNull String m_title;
    private final @NonNull List<@NonNull VisualAnnotation> m_annotations;
    private final @NonNull File m_imagesDir;
    private final @NonNull File m_thumbnailDir;

    public VisualAnnotationData(final AbstractPerVmId.@NonNull PerVmNonUniquePid _id, final @NonNull String _title,
            final @NonNull List<@NonNull VisualAnnotation> _annotations, final @NonNull File _imagesDir,
            final @NonNull File _thumbnailDir)
    {
        m_id = _id;
        m_title = _title;
        // The list is kept without a copy, so changes to the caller's list show through
        // getAnnotations.
        m_annotations = _annotations;
        m_imagesDir = _imagesDir;
        m_thumbnailDir = _thumbnailDir;
    }

    /**
     * The process the images came from.
     */
    public AbstractPerVmId.@NonNull PerVmNonUniquePid getID()
    {
        return m_id;
    }

    public @NonNull String getTitle()
    {
        return m_title;
    }

    public @NonNull List<@NonNull VisualAnnotation> getAnnotations()
    {
        return m_annotations;
    }

    public @NonNull File getImagesDir()
    {
        // VisualAnnotations passes the same images directory to every process of a report.
        return m_imagesDir;
    }

    public @NonNull File getThumbnailDir()
    {
        return m_thumbnailDir;
    }
}
