/*
 * Presents a StockCounter as a read-only outline row. Its text is the counter's display title, its
 * numeric values are always 0, setData ignores edits, and the row is enabled (and so draggable in
 * CountersOutline) only while the counter is enabled.
 */
package com.belbelio.streamline.counters.outline;

import com.belbelio.streamline.widget.outline.SimpleColumn;
import com.belbelio.streamline.counters.model.StockCounter;

public class StockCounterRow extends CounterRow
{
    private StockCounter mCounter;

    public StockCounterRow(StockCounter counter)
    {
        mCounter = counter;
    }

    @Override
    public boolean isEnabled()
    {
        return mCounter.isEnabled();
    }

    @Override
    public StockCounter getCounter()
    {
        return mCounter;
    }

    @Override
    public long getDataAsLong(SimpleColumn column)
    {
        return 0;
    }

    @Override
    public double getDataAsDouble(SimpleColumn column)
    {
        return 0;
    }

    @Override
    public String getDataAsText(SimpleColumn column)
    {
        return mCounter.getDisplayTitle();
    }

    @Override
    public void setData(SimpleColumn column, Object data)
    {
        // row data is not editable
    }
}
