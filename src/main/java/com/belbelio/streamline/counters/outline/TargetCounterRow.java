/*
 * Wraps a replaceable TargetCounter as a read-only outline row shown as its title and qualified
 * name, always enabled, with numeric values of 0. The event-based sampling calls forward to the
 * counter. A new count is dropped when sampling is unsupported, and the row is a sampling target
 * only when sampling is supported and its count is above zero.
 */
package com.belbelio.streamline.counters.outline;

import com.belbelio.streamline.counters.model.TargetCounter;
import com.belbelio.streamline.widget.outline.SimpleColumn;

public class TargetCounterRow extends CounterRow
{
    private TargetCounter mCounter;
    /**
     * Set and returned unchanged; it is 0 until setPopupCenter is called.
     */
    private int mPopupCenter;

    public TargetCounterRow(TargetCounter counter)
    {
        mCounter = counter;
    }

    @Override
    public boolean isEnabled()
    {
        // target counters are always enabled
        return true;
    }

    @Override
    public TargetCounter getCounter()
    {
        return mCounter;
    }

    /**
     * Replaces the wrapped counter in place, so the row's text and sampling state follow the new
     * counter.
     */
    public void setCounter(TargetCounter counter)
    {
        mCounter = counter;
    }

    public boolean supportsEventBasedSampling()
    {
        return mCounter.supportsEventBasedSampling();
    }

    public int getEventBasedSamplingCount()
    {
        return mCounter.getEventBasedSamplingCount();
    }

    public void setEventBasedSamplingCount(int count)
    {
        if (supportsEventBasedSampling())
            mCounter.setEventBasedSamplingCount(count);
    }

    public boolean isEventBasedSamplingTarget()
    {
        return supportsEventBasedSampling() && getEventBasedSamplingCount() > 0;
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
        return mCounter.getTitle() + ": " + mCounter.getQualifiedName();
    }

    @Override
    public void setData(SimpleColumn column, Object data)
    {
        // row data is not editable
    }

    public int getPopupCenter()
    {
        return mPopupCenter;
    }

    public void setPopupCenter(int popupCenter)
    {
        mPopupCenter = popupCenter;
    }
}
