/*
 * Shows events in an outline with fixed, width-filling columns and no drag selection, and makes
 * its selected rows draggable. setDragStart first lets the base Outline accept or veto the drag.
 * It then keeps only the selected rows that isRowDraggable allows, draws a small label image
 * saying how many are dragged, and hands the rows to a LocalObjectTransfer. The event owns the
 * image from setDragStart until dragFinished, which disposes it before passing on to the base
 * class.
 */
package com.belbelio.streamline.counterconfig;

import com.belbelio.streamline.utility.io.LocalObjectTransfer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * An outline of events that can be dragged out: only the selected rows that the subclass allows
 * are handed over, with an image telling how many.
 */
public class BaseCountersOutline extends Outline<SimpleColumn> {
    private static final int DRAG_H_MARGIN = 4;
    private static final int DRAG_V_MARGIN = 2;

    public BaseCountersOutline(Composite parent, @NonNull OutlineModel<SimpleColumn> model, boolean border) {
        super(parent, model, border, true);
        setPermitDragSelect(false);
        setAllowColumnResize(false);
        setShowColumnLines(false);
        setColumnFill(true);
    }

    /**
     * Whether the row may be dragged out; all rows may unless a subclass says otherwise.
     */
    protected boolean isRowDraggable(Row<SimpleColumn> row) {
        // Subclasses override this to keep rows such as headers out of a drag; returning false
        // only drops that row from the payload.
        return true;
    }

    /**
     * Starts a drag of the draggable selected rows through transfer, or cancels it when there are
     * none.
     */
    public void setDragStart(@NonNull DragSourceEvent event, @NonNull LocalObjectTransfer<Row<SimpleColumn>> transfer) {
        // The base class may veto the drag by clearing event.doit, in which case no image or
        // payload is set up.
        dragStart(event);
        if (!event.doit) {
            return;
        }
        // Rows are collected in selection order, so the transfer array keeps that order.
        final List<Row<SimpleColumn>> rows = new ArrayList<>();
        for (Row<SimpleColumn> row : getModel().getSelectionAsList()) {
            if (isRowDraggable(row)) {
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            // When no selected row may be dragged, the drag is cancelled and dragFinished is still
            // called, so the base class sees an end for the start it was told about.
            event.doit = false;
            dragFinished(event);
            return;
        }
        final String message = rows.size() == 1 ? CountersMessages.SINGLE_DRAG
                : String.format(CountersMessages.MULTIPLE_DRAG_COUNT, rows.size());
        // A temporary GC on the control measures the text in the same font used to draw it, so the
        // image fits the text. Example: a 60x15 text gives a 68x19 image.
        final GC measure = new GC(this);
        measure.setFont(Fonts.getNormal());
        final Point size = measure.textExtent(message);
        measure.dispose();
        final int width = size.x + DRAG_H_MARGIN * 2;
        final int height = size.y + DRAG_V_MARGIN * 2;
        // The image is allocated for each drag and freed in dragFinished.
        final Image image = new Image(getDisplay(), width, height);
        final GC gc = new GC(image);
        gc.setFont(Fonts.getNormal());
        gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(0, 0, width, height);
        gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        // The border is drawn one pixel inside the width and height so that it stays within the
        // image.
        gc.drawRectangle(0, 0, width - 1, height - 1);
        gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
        gc.drawString(message, DRAG_H_MARGIN, DRAG_V_MARGIN, true);
        gc.dispose();
        event.image = image;
        // offsetX is half the text width; offsetY is -DRAG_V_MARGIN * 4, which is -8.
        event.offsetX = size.x / 2;
        event.offsetY = -DRAG_V_MARGIN * 4;
        @SuppressWarnings("unchecked")
        final Row<SimpleColumn>[] array = rows.toArray(new Row[rows.size()]);
        transfer.setTransferObjects(array);
    }

    @Override
    public void dragFinished(DragSourceEvent event) {
        // Nulling the field after disposal stops a later call from disposing the same image twice.
        if (event.image != null) {
            event.image.dispose();
            event.image = null;
        }
        super.dragFinished(event);
    }

    @Override
    public void setSelection(ISelection selection) {
        super.setSelection(selection);
    }
}
