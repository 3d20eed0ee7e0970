/*
 * Shows counters and their categories in an outline that supports dragging enabled counter rows,
 * highlighting one counter, and keeping a category header pinned at the top while its items
 * scroll. dragStart collects the draggable selected rows, builds a text drag image and stores the
 * rows in the drag source's local transfer, which dragSetData later hands over. paintCanvas
 * overlays the category of the top visible row at the top of the view, pushed up when the next row
 * is another category. overRowIndex repeats that placement for StickyHeader rows so that clicks on
 * the overlay hit the header. repaintSelectionInternal repaints that top strip when the selection
 * changes.
 */
package com.belbelio.streamline.counters.outline;

import com.belbelio.eclipse.toolkit.utility.io.LocalObjectTransfer;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.eclipse.toolkit.widget.CompositeUtils;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.eclipse.toolkit.widget.OriginGraphics;
import com.belbelio.eclipse.toolkit.widget.outline.Column;
import com.belbelio.eclipse.toolkit.widget.outline.Outline;
import com.belbelio.eclipse.toolkit.widget.outline.OutlineModel;
import com.belbelio.eclipse.toolkit.widget.outline.Row;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.counters.model.TargetCounter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * An outline control where categories and counters are presented as rows and category sub-items are indented.
 */
public class CountersOutline extends Outline
{
    /**
     * Pixel padding around the drag label text: 4 on the left and right, 2 on the top and bottom.
     */
    private static final int DRAG_V_MARGIN = 2, DRAG_H_MARGIN = 4;

    /**
     * Its single registered transfer is read back by getDragSourceTransfer, so the constructor
     * must set exactly one.
     */
    private DragSource mDragSource;

    /**
     * The row currently marked as highlighted, or null, kept so that the next setHighlighted call
     * can unmark it without searching.
     */
    private CounterRow mHighlighted;

    /**
     * Create an outline for counters.
     *
     * @param parent The associated parent
     * @param model The accompanying model
     */
    public CountersOutline(Composite parent, OutlineModel model)
    {
        super(parent, model, true);

        model.setShowOutline(false);

        setPermitDragSelect(false);
        setAllowColumnResize(false);
        setShowColumnLines(false);
        setColumnFill(true);

        // setup drag n drop
        mDragSource = new DragSource(this, DND.DROP_COPY);
        // Only Row objects are offered, and only as a copy, inside this process.
        mDragSource.setTransfer(new Transfer[] { LocalObjectTransfer.get(Row.class) });
        mDragSource.addDragListener(this);
    }

    /**
     * Only enabled CounterRows can be dragged, so category rows never can; StockCounterRow follows
     * its counter's enabled flag and TargetCounterRow is always enabled.
     */
    protected boolean isRowDraggable(Row row)
    {
        return row instanceof CounterRow && ((CounterRow) row).isEnabled();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void dragStart(DragSourceEvent event)
    {
        super.dragStart(event);
        // The superclass may already have vetoed the drag, in which case nothing is prepared.
        if (event.doit) {
            // only allow draggables
            List<Row> rows = new ArrayList<Row>();
            for (Row row : getModel().getSelectionAsList())
                if (isRowDraggable(row))
                    rows.add(row);

            final int count = rows.size();
            if (count > 0) {
                // One row uses the fixed single-row message, while several rows format the count
                // into the multi-row message.
                final String msg = count == 1 ? CountersOutline_LS.SINGLE_DRAG : String.format(CountersOutline_LS.MULTIPLE_DRAG_COUNT, count);
                final Point size = TextMeasurer.getExtent(Fonts.getNormal(), msg);
                // The image is the text extent plus the margins on each side: for example, a 60x15
                // text gives a 68x19 image.
                event.image = new Image(getDisplay(), size.x + DRAG_H_MARGIN * 2, size.y + DRAG_V_MARGIN * 2);
                GC gc = new GC(event.image);
                gc.setBackground(Colors.getSystemWhite());
                gc.fillRectangle(0, 0, size.x + DRAG_H_MARGIN * 2, size.y + DRAG_V_MARGIN * 2);
                gc.setForeground(Colors.getSystemDarkGray());
                // drawRectangle covers width+1 by height+1 pixels, hence the -1, so the border
                // ends at 67,18 in the example.
                gc.drawRectangle(0, 0, size.x + DRAG_H_MARGIN * 2 - 1, size.y + DRAG_V_MARGIN * 2 - 1);
                gc.setForeground(Colors.getSystemBlack());
                gc.drawString(msg, DRAG_H_MARGIN, DRAG_V_MARGIN, true);
                gc.dispose();
                // Places the cursor above the label, centred on its text: for example, 30 pixels
                // from the left and 8 pixels above the top.
                event.offsetX = size.x / 2;
                event.offsetY = -DRAG_V_MARGIN * 4;
                // The filtered rows are stored here so that dragSetData can return them when the
                // drop target asks for the data.
                getDragSourceTransfer().setTransferObjects(rows.toArray(new Row[rows.size()]));
            }
            else {
                // cancel drag
                event.doit = false;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private LocalObjectTransfer<Row> getDragSourceTransfer()
    {
        // Index 0 is the LocalObjectTransfer registered in the constructor.
        return (LocalObjectTransfer<Row>) mDragSource.getTransfer()[0];
    }

    @SuppressWarnings("unchecked")
    @Override
    public void dragSetData(DragSourceEvent event)
    {
        LocalObjectTransfer<Row> transfer = getDragSourceTransfer();
        // Requests for any other data type are refused with doit = false.
        if (transfer.isSupportedType(event.dataType)) {
            event.data = transfer.getTransferObjects();
            event.doit = true;
        }
        else {
            event.doit = false;
        }
    }

    @Override
    protected void handleKeyDown(Event event)
    {
        super.handleKeyDown(event);
        // An Escape that the outline did not consume is passed up as an escape traversal of the
        // shell, so the enclosing window can react to it.
        if (event.doit && event.keyCode == SWT.ESC)
            getShell().traverse(SWT.TRAVERSE_ESCAPE);
    }

    @Override
    protected void drawMore(GC gc, boolean up, int amt)
    {
        // no "more" indicators are drawn
    }

    /**
     * Set the active (highlighted) counter
     *
     * @param counter The counter or <code>null</code> to clear
     */
    public void setHighlighted(TargetCounter counter)
    {
        if (counter != null) {
            StockCounter derivedFrom = counter.getDerivedFrom();
            if (derivedFrom != null)
                counter = derivedFrom;
        }
        // Acts only on a change: a highlighted row with a different counter (compared by
        // identity), or no highlighted row and a non-null counter. Repeating the same counter does
        // nothing.
        if (mHighlighted != null ? mHighlighted.getCounter() != counter : counter != null) {
            if (mHighlighted != null) {
                mHighlighted.setHighlighted(false);
                redrawRow(mHighlighted);
                mHighlighted = null;
            }

            // Finds the first CounterRow holding this exact counter by a linear scan; if none
            // matches, nothing stays highlighted.
            if (counter != null) {
                OutlineModel model = getModel();
                for (Row row : model.getRows())
                    if (row instanceof CounterRow) {
                        CounterRow cwrow = (CounterRow) row;
                        if (cwrow.getCounter() == counter) {
                            mHighlighted = cwrow;
                            mHighlighted.setHighlighted(true);
                            redrawRow(mHighlighted);
                            break;
                        }
                    }
            }
        }
    }

    /**
     * Size the view to be within bounds.
     */
    public void sizeToFit()
    {
        // Columns are sized before the scroll bars are adjusted to the resulting content.
        sizeColumnsToFit();
        adjustScrollBarsForContent();
    }

    @Override
    @SuppressWarnings("null")
    protected void paintCanvas(OriginGraphics gc)
    {
        super.paintCanvas(gc);

        // The view's top-left corner in virtual coordinates, so index is the top visible row.
        Point panelZeroPt = toVirtual(new Point(0, 0));
        int index = super.overRowIndex(panelZeroPt.y);
        OutlineModel model = getModel();
        if (index >= 0) {
            Row row = model.getRowAtIndex(index);
            // Taken from the top row before index may move to its parent category.
            int upcomingRowIndex = index + 1;

            // When an item row is on top, its parent category becomes the header to pin.
            if (!(row instanceof CategoryRow)) {
                row = row.getParent();
                if (row instanceof CategoryRow)
                    index = model.getIndexOfRow(row);
            }

            if (row instanceof CategoryRow) {
                // an upcoming category row pushes the header up
                if (upcomingRowIndex < model.getRowCount()) {
                    final Row upcomingRow = model.getRowAtIndex(upcomingRowIndex);
                    if (upcomingRow instanceof CategoryRow) {
                        Rectangle cellBounds = getCellBounds(upcomingRow, model.getColumnAtIndex(0));
                        // Moves the header so that it sits one row height plus the divider above
                        // the incoming category. For example, a category at y=110 with height 20
                        // puts the header at 89, partly scrolled off.
                        panelZeroPt.y = cellBounds.y - (cellBounds.height + 1);
                    }
                }

                // show header row
                overdraw(gc, row, index, panelZeroPt);
            }
        }
    }

    @Override
    protected Rectangle repaintSelectionInternal()
    {
        Rectangle bounds = getClientArea();
        // The pinned header's colours depend on the selection and focus, so the top strip is
        // repainted as well; the +1 covers the divider drawn under it.
        redraw(bounds.x, bounds.y, bounds.width, getModel().getRowHeight() + 1, false);
        return super.repaintSelectionInternal();
    }

    @Override
    public Color getRowDividerColor(int rowIndex)
    {
        OutlineModel model = getModel();
        // The last row has no successor, so it always keeps the default divider.
        if (rowIndex < model.getRowCount() - 1) {
            Row row = model.getRowAtIndex(rowIndex);
            // Between two consecutive CoCategoryRows the divider takes the first row's background
            // colour, which hides the line.
            if (row instanceof CoCategoryRow && model.getRowAtIndex(rowIndex + 1) instanceof CoCategoryRow)
                return row.getBackgroundColor(null, false, false);
        }
        return super.getRowDividerColor(rowIndex);
    }

    private void overdraw(OriginGraphics gc, Row row, int index, Point panelZeroPt)
    {
        OutlineModel model = getModel();

        // get category drawing parameters
        boolean rowSelected = model.isRowSelected(row);
        boolean active = CompositeUtils.isFocus(this);
        Column column = model.getColumnAtIndex(0);
        Rectangle bounds = getCellBounds(row, column);
        // The cell is filled across its full width and then drawn shifted by the indent, keeping
        // the row's indented look.
        int indent = model.getIndentWidth(row, column);
        bounds.x = panelZeroPt.x;
        bounds.y = panelZeroPt.y;

        // draw category
        gc.setBackground(getBackground(index, rowSelected, active));
        gc.fillRectangle(bounds);
        bounds.x += indent;
        bounds.width -= indent;
        column.drawRowCell(gc, bounds, row, rowSelected, active);
        bounds.x -= indent;
        bounds.width += indent;
        gc.setForeground(getRowDividerColor(index));
        // Dividers are drawn just above and just below the header so that it stands apart from the
        // rows scrolling under it.
        gc.drawLine(bounds.x, bounds.y - 1, bounds.width, bounds.y - 1);
        gc.drawLine(bounds.x, bounds.y + bounds.height, bounds.width, bounds.y + bounds.height);
    }

    @Override
    public int overRowIndex(int y)
    {
        Point panelZeroPt = toVirtual(new Point(0, 0));
        int index = super.overRowIndex(panelZeroPt.y);
        OutlineModel model = getModel();
        if (index >= 0) {
            Row row = model.getRowAtIndex(index);
            int upcomingRowIndex = index + 1;

            // Uses the same placement as paintCanvas, so hit-testing matches where the header
            // appears.
            if (!(row instanceof StickyHeader)) {
                row = row.getParent();
                if (row instanceof StickyHeader)
                    index = model.getIndexOfRow(row);
            }

            if (row instanceof StickyHeader) {
                Column column = model.getColumnAtIndex(0);
                if (upcomingRowIndex < model.getRowCount()) {
                    final Row upcomingRow = model.getRowAtIndex(upcomingRowIndex);
                    if (upcomingRow instanceof StickyHeader) {
                        Rectangle cellBounds = getCellBounds(upcomingRow, column);
                        panelZeroPt.y = cellBounds.y - (cellBounds.height + 1);
                    }
                }

                Rectangle cellBounds = getCellBounds(row, column);
                // A y inside the header's band returns the header's index rather than the row
                // underneath.
                if (y >= panelZeroPt.y && y < (panelZeroPt.y + cellBounds.height))
                    return index;
            }
        }

        // Outside the pinned header, or when there is none, the normal row lookup applies.
        return super.overRowIndex(y);
    }
}
