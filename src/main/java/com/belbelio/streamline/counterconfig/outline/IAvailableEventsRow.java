package com.belbelio.streamline.counterconfig.outline;

import com.belbelio.streamline.common.xml.counters.IAvailableEvent;

import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A row of the available events outline that stands for one event the target offers.
 */
public interface IAvailableEventsRow {
    /** The row itself, as drawn. */
    @NonNull
    BaseRow getBaseRow();

    /** The event of the row. */
    @NonNull
    IAvailableEvent getData();

    /** The names of the sources the event is captured as. */
    @NonNull
    Collection<@NonNull String> getSources();
}
