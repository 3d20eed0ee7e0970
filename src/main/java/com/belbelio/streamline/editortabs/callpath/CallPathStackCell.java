/*
 * Draws call-path stack text in red when the row's call path has an unknown stack and the row is
 * not selected. A brighter red is used in the dark UI theme and a dark red otherwise. In every
 * other case the colour comes from TextCell.
 */
package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.IColumnCompareType;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.TextCell;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;

public class CallPathStackCell extends TextCell<EnumColumn<CallPathRowValue>> {

	public CallPathStackCell(int alignment,
			@NonNull IColumnCompareType<EnumColumn<CallPathRowValue>> compareType) {
		super(alignment, compareType);
	}

	@Override
	public Color getForegroundColor(Device device, boolean selected, boolean active, Row<EnumColumn<CallPathRowValue>> row,
			EnumColumn<CallPathRowValue> column) {
		// The cast assumes this cell is used only in tables whose rows are CallPathRow.
		CallPathRow cpRow = (CallPathRow) row;
		// Selected rows skip the red and use the default selection colour.
		if (!selected && cpRow.getModelObject().hasUnknownStack()) {
			return Colors.isDarkModeUI() ? Colors.getRed() : Colors.getDarkRed();
		}
		return super.getForegroundColor(device, selected, active, row, column);
	}
}
