package com.belbelio.streamline.common.model;

/**
 * The owner of a {@link Scales}, told first when the zoom level changes so it can move its
 * positions to the new level.
 */
public interface IScaleChangeListener
{
    void adjustToNewScale(ZoomLevel _oldZoomLevel, ZoomLevel _newZoomLevel);
}
