/*
 * Base for outline rows that each expose a single target counter.
 */
package com.belbelio.streamline.counters.outline;

import com.belbelio.streamline.counterconfig.outline.BaseRow;
import com.belbelio.streamline.counters.model.TargetCounter;

public abstract class CounterRow extends BaseRow
{
    public abstract TargetCounter getCounter();
}
