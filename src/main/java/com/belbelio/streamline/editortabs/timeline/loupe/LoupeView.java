/*
 * Implements the loupe interface without any angle behaviour: setAngle ignores its argument and
 * getAngle always returns zero.
 */
package com.belbelio.streamline.editortabs.timeline.loupe;

import com.belbelio.streamline.vision.ViView;

/**
 * Concrete subclass of the Loupe
 */
public class LoupeView
    extends ViView
    implements LoupeViewInterface
{
    public LoupeView()
    {
        super();
    }

    @Override
    public void setAngle(double degree)
    {

    }

    @Override
    public double getAngle()
    {
        return 0;
    }
}
