package com.belbelio.streamline.model.capture;

import java.util.EventListener;

/**
 * Told when the calipers move.
 */
public interface ICalipersListener extends EventListener
{
    void calipersChanged(Calipers _calipers);
}
