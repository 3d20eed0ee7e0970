package com.belbelio.streamline.editortabs.report;

import com.belbelio.streamline.widget.outline.ColumnStructureProperties;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.ICell;

import org.eclipse.swt.graphics.Image;

/**
 * Describes one column of a report outline over model objects of type T: its title, cell, values
 * and initial state. X is the data the title, tool tip and cell are made from.
 */
public interface IColumnEnum<T, X>
{
    ICell<EnumColumn<T>> getCell(X _data);

    String getHeader(X _data);

    String getToolTip(X _data);

    String getDataAsText(ReportRow<T> _row);

    long getDataAsLong(ReportRow<T> _row);

    double getDataAsDouble(ReportRow<T> _row);

    String getToolTip(ReportRow<T> _row);

    Image getImage(ReportRow<T> _row);

    /**
     * @return the column this one belongs under in the column hierarchy, or null
     */
    IColumnEnum<T, X> getHeirarchicalParentColumn();

    ColumnStructureProperties getColumnStructureProperties();

    boolean isComponentOfParent();

    boolean isHiddenFromExport();

    boolean isHiddenFromUi();

    boolean isPrimary();

    boolean isVisibleByDefault();

    /**
     * @return the column's initial place among the sorting columns, or -1
     */
    int getInitialSortSequence();

    boolean isInitialSortAscending();
}
