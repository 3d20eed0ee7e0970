package com.belbelio.streamline.model.capture;

import java.util.EventListener;

/**
 * Told when the cross-section marker moves.
 */
public interface ICrossSectionMarkerListener extends EventListener
{
    void crossSectionMarkerChanged(CrossSectionMarker _crossSectionMarker);
}
