package com.belbelio.streamline.editortabs.timeline.common.heatmap;

/**
 * Told when the annotation filter of the timeline changed.
 */
public interface IAnnotationFilterListener
{
    void annotationFilterChanged();
}
