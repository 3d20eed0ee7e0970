package com.belbelio.streamline.editortabs.timeline.loupe;

import com.belbelio.streamline.vision.ViViewInterface;

/**
 * Interface defines the methods a Loupe Class should implement in order to point a graph
 */
public interface LoupeViewInterface extends ViViewInterface
{
    /**
     * Points the loupe towards a graph by its angle
     * @param degrees the angle
     */
    void setAngle( double degrees );

    /**
     * Returns the angle currently set on the loupe
     * @return degrees
     */
    double getAngle( );
}
