package com.belbelio.streamline.common.xml.counters;

/**
 * An event chosen for capture.
 */
public interface IConfiguredEvent
{
    /** The offered event this one was chosen from. */
    IAvailableEvent getDerivedFrom();
}
