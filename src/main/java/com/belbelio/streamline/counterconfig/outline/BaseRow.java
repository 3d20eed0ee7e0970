package com.belbelio.streamline.counterconfig.outline;

import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;

/**
 * A row of the counter outlines that can be greyed out when its event cannot be used, and
 * highlighted when it matches the event the user points at elsewhere.
 */
public abstract class BaseRow extends Row<SimpleColumn> {
    private boolean mEnabled = true;
    private boolean mHighlighted = false;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isHighlighted() {
        return mHighlighted;
    }

    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
    }

    /**
     * The text colour: grey when disabled, the selection text colour on a focused selected row,
     * else the list foreground.
     */
    public Color getForegroundTextColor(boolean selected, boolean active) {
        if (!mEnabled) {
            return Colors.getGray();
        }
        return Colors.getText(selected && active);
    }

    @Override
    public Color getBackgroundColor(Device device, boolean selected, boolean active) {
        if (mHighlighted && !selected) {
            return Colors.getInstructionHighlight();
        }
        return super.getBackgroundColor(device, selected, active);
    }

    @Override
    public long getDataAsLong(SimpleColumn column) {
        return 0;
    }

    @Override
    public double getDataAsDouble(SimpleColumn column) {
        return 0;
    }

    @Override
    public void setData(SimpleColumn column, Object data) {
        // Read only
    }
}
