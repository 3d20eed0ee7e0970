package com.belbelio.streamline.widget.lightweight.outline;

import org.eclipse.swt.graphics.Point;

/**
 * A cell that wants the mouse. When a press or double click handler returns true it owns the
 * gesture: moves and the release go to it until the release or until it says it is done.
 */
public interface IBlockCellMouseHandler extends IBlockCell
{
    boolean handleCellMouseDown(BlockOutline _outline, Point _where, int _stateMask, int _button, BlockRow _row,
            BlockColumn _column);

    boolean handleCellMouseDoubleClick(BlockOutline _outline, Point _where, int _stateMask, int _button, BlockRow _row,
            BlockColumn _column);

    /**
     * @return false when the handler is done with the gesture
     */
    boolean handleCellMouseMove(BlockOutline _outline, Point _where, int _stateMask);

    void handleCellMouseUp(BlockOutline _outline, Point _where, int _stateMask);
}
