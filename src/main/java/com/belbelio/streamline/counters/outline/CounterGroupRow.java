/*
 * Outline row for a counter group, always enabled and created open and expandable. The constructor
 * adds one TargetCounterRow child for each counter in the group. Every column shows the group
 * name, numeric values read as zero, and edits are ignored. When unselected the row shows black
 * text on a fixed green background; when selected it defers to BaseRow colours.
 */
package com.belbelio.streamline.counters.outline;

import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.counterconfig.outline.BaseRow;
import com.belbelio.streamline.widget.outline.SimpleColumn;
import com.belbelio.streamline.counters.model.CounterGroup;
import com.belbelio.streamline.counters.model.TargetCounter;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.RGB;

public class CounterGroupRow extends BaseRow implements StickyHeader
{
    private CounterGroup mGroup;

    public CounterGroupRow(CounterGroup group)
    {
        setCanHaveChildren(true);
        setOpen(true);

        mGroup = group;

        // The children are built once here, one for each counter the group yields when iterated.
        for (TargetCounter counter : mGroup)
            addChild(new TargetCounterRow(counter));
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    public CounterGroup getCounterGroup()
    {
        return mGroup;
    }

    @Override
    public Color getForegroundTextColor(boolean selected, boolean active)
    {
        // Unselected group rows use black text so it stays readable on the green background set
        // below.
        if (selected)
            return super.getForegroundTextColor(selected, active);
        return Colors.getSystemBlack();
    }

    @Override
    public Color getBackgroundColor(Device device, boolean selected, boolean active)
    {
        return selected ? super.getBackgroundColor(device, selected, active) : Colors.COLORS.create(new RGB(128, 208,
                128));
    }

    @Override
    public long getDataAsLong(SimpleColumn column)
    {
        // Group rows carry no numeric value, so both numeric accessors return zero.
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
        // The group name is returned for every column.
        return mGroup.getName();
    }

    @Override
    public void setData(SimpleColumn column, Object data)
    {
        // no-op
    }
}
