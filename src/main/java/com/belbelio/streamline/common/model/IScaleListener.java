package com.belbelio.streamline.common.model;

/**
 * Told after the current zoom level of a {@link Scales} changed.
 */
public interface IScaleListener
{
    void scaleChanged(Scales _scales);
}
