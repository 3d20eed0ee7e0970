package com.belbelio.streamline.model.capture;

/**
 * What a zoom keeps in the middle: the cross-section marker or the view.
 */
public enum ZoomCentering
{
    CROSS_SECTION_MARKER,
    VIEW
}
