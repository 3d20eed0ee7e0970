package com.belbelio.streamline.widget.outline;

import org.eclipse.swt.graphics.Point;

/**
 * A cell that wants the mouse. When a press or double click handler returns true it owns the
 * gesture: moves and the release go to it until the release or
 * {@link Outline#cellMouseHandlingFinished()}.
 *
 * @param <C> the column type
 */
public interface ICellMouseHandler<C extends Column<C>> extends ICell<C>
{
    boolean handleCellMouseDown(Outline<C> _outline, Point _where, int _stateMask, int _button, Row<C> _row, C _column);

    boolean handleCellMouseDoubleClick(Outline<C> _outline, Point _where, int _stateMask, int _button, Row<C> _row,
            C _column);

    void handleCellMouseMove(Outline<C> _outline, Point _where, int _stateMask);

    void handleCellMouseUp(Outline<C> _outline, Point _where, int _stateMask);
}
