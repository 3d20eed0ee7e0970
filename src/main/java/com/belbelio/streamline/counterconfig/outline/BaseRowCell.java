/*
 * Left-aligned text cell, sorted as text, that takes its text colour from the row when the row is
 * a BaseRow, so disabled rows draw grey and a focused selected row uses the selection text colour;
 * any other row keeps the cell's default colour.
 */
package com.belbelio.streamline.counterconfig.outline;

import com.belbelio.streamline.widget.outline.IColumnCompareType;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.SimpleColumn;
import com.belbelio.streamline.widget.outline.TextCell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;

/**
 * Draws the text of counter rows in their own colour, so disabled rows show grey.
 */
public class BaseRowCell extends TextCell<SimpleColumn> {
    public BaseRowCell() {
        super(SWT.LEFT, IColumnCompareType.<SimpleColumn> TEXT());
    }

    @Override
    public Color getForegroundColor(Device device, boolean selected, boolean active, Row<SimpleColumn> row,
            SimpleColumn column) {
        // A null row fails instanceof and also falls through to the default colour.
        if (row instanceof BaseRow) {
            return ((BaseRow) row).getForegroundTextColor(selected, active);
        }
        return super.getForegroundColor(device, selected, active, row, column);
    }
}
