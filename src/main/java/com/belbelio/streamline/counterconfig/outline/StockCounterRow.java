/*
 * Wraps a StockCounter as a row of the available events outline. The row is its own base row and
 * supplies the counter as its event data. Its sources are the unique source names of all the
 * counter's combinations, and every column shows the counter's display title.
 */
package com.belbelio.streamline.counterconfig.outline;

import com.belbelio.streamline.common.xml.counters.IAvailableEvent;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import java.util.Collection;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A counter of the available events outline.
 */
public class StockCounterRow extends BaseRow implements IAvailableEventsRow {
    private final @NonNull StockCounter mCounter;

    public StockCounterRow(@NonNull StockCounter counter) {
        mCounter = counter;
    }

    public @NonNull StockCounter getCounter() {
        return mCounter;
    }

    @Override
    public @NonNull BaseRow getBaseRow() {
        return this;
    }

    @Override
    public @NonNull IAvailableEvent getData() {
        return mCounter;
    }

    @Override
    public @NonNull Collection<@NonNull String> getSources() {
        // Names keep the order of the combination stream, and duplicates are not removed; a
        // counter with no combinations yields an empty list.
        return mCounter.getAllCombinations().map(StockCounter.Combination::getUniqueSourceName)
                .collect(Collectors.toList());
    }

    @Override
    public String getDataAsText(SimpleColumn column) {
        return mCounter.getDisplayTitle();
    }
}
