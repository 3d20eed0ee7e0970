package com.belbelio.streamline.counters.outline;

/**
 * A row that will be shown through sticky positioning.
 */
public interface StickyHeader
{
    // marker interface
}
