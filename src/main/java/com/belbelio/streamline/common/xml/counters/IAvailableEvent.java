package com.belbelio.streamline.common.xml.counters;

/**
 * An event the target offers for capture, as listed in events.xml.
 */
public interface IAvailableEvent
{
}
