package com.belbelio.streamline.editortabs.timeline.visualannotation;

/**
 * Interface for views whose images are loaded on demand.
 */
public interface VisualAnnotationViewInterface {
    /**
     * Checks whether the image should still be loaded.
     */
    boolean shouldLoad();

    /**
     * Called to load the image.
     */
    boolean load();

    /**
     * Called to forget the image.
     */
    void forget();
}
