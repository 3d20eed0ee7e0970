package com.belbelio.streamline.editortabs.timeline.loupe;

import com.belbelio.streamline.vision.ViView;

/**
 * Loupe contents are rendered on a regular ViView
 */
public class LoupeContentsView
    extends ViView
{

    /**
     * Adds no behaviour of its own. Contents use plain ViView drawing.
     */
    public LoupeContentsView()
    {
        super();
    }
}
