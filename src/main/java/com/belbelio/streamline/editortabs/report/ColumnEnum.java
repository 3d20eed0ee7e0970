/*
 * Declares what a report table asks of a column: text, numeric, raw, tooltip and image values for
 * a ReportRow, its header cell and tooltip, and its initial sort settings.
 */
package com.belbelio.streamline.editortabs.report;

import com.belbelio.eclipse.toolkit.widget.outline.Cell;
import com.belbelio.eclipse.toolkit.widget.outline.OutlineModel;

import org.eclipse.swt.graphics.Image;

public interface ColumnEnum<T>
{
    String getDataAsText(ReportRow<T> row_);

    long getDataAsLong(ReportRow<T> row_);

    double getDataAsDouble(ReportRow<T> row_);

    Object getData(ReportRow<T> row_);

    String getToolTip(ReportRow<T> row_);

    Image getImage(ReportRow<T> row_);

    String getToolTip(OutlineModel model_);

    Cell getCell(OutlineModel model_);

    int getInitialSortSequence();

    boolean isInitialSortAscending();

    boolean isPrimary();

    /**
     * Matches Enum.ordinal(), so an enum that implements this interface satisfies it without extra
     * code.
     */
    int ordinal();
}
