package com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets;

import com.belbelio.streamline.vision.ViViewInterface;

/**
 * Interface for abstracting animations and tweening
 */
public interface GraphConfigSnippetPopupViewInterface extends ViViewInterface
{
    /**
     * Getter for the background opacity
     */
    double getBackgroundOpacity();

    /**
     * Setter for the background opacity
     */
    void setBackgroundOpacity(double value);
}
