package com.belbelio.streamline.editortabs.timeline.loupe;

import com.belbelio.streamline.vision.ViRect;

/**
 * Placement data used to animate and position the loupe
 */
public class LoupeCollisionData
{
    /** quadrant where to place */
    public int quadrant;

    /** angle to quadrant */
    public double angle;

    /** animation direction */
    public int direction;

    /** containing screen */
    public ViRect screen;

    /**
     * Placement rectangle of the magnifier. Stored as given, like screen, so later changes to the
     * passed ViRect show through here.
     */
    public ViRect magnifierRect;

    /** collision expected */
    public boolean collision;

    public boolean animate;

    /**
     * Only copies the arguments into the public fields. Nothing is checked or cloned.
     */
    public LoupeCollisionData(int inQuadrant, double inAngle, int inDir, ViRect inScreen, ViRect inMagnifierRect, boolean inCollision, boolean inAnimate)
    {
        quadrant = inQuadrant;
        angle = inAngle;
        direction = inDir;
        screen = inScreen;
        magnifierRect = inMagnifierRect;
        collision = inCollision;
        animate = inAnimate;
    }
}
