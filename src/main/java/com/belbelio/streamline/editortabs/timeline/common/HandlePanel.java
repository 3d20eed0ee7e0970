package com.belbelio.streamline.editortabs.timeline.common;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.process.ITimelineRowProvider;
import com.belbelio.streamline.model.process.TimelineRowType;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.utility.ui.StreamlineUIConstants;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.DragTracker;
import com.belbelio.streamline.widget.lightweight.IBlockLayout;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * One row of a tree of timeline rows (processes, threads, annotation groups, activity map tracks):
 * its handle in the handle area (disclosure, icon, title), the block that draws the row's data to
 * the right of it, and, below, the handles of its children while it is open. A click on the handle
 * selects the row; a drag moves it among its siblings.
 *
 * @param <R> the row model
 */
public abstract class HandlePanel<R> extends Block implements IBlockLayout
{
    /** The height of one row. */
    public static final int ROW_HEIGHT = FontInfo.get(Fonts.getNormal()).getHeight() + 4;
    private static final int H_MARGIN = 3;
    /** Width of the annotation marker at the right of the handle. */
    private static final int MARKER_WIDTH = 4;
    /** A press moves this far before the row is dragged. */
    private static final int DRAG_THRESHOLD = 3;

    private final @NonNull BaseTimelineContent mContent;
    /** The indent of the disclosure control, in pixels. */
    protected final int mIndent;
    /** The selection the rows of this tree share. */
    protected final @NonNull IRowSelection mSelection;
    private final int mRowHeight;
    private @Nullable DragTracker mTracker;
    private @Nullable Point mDownPoint;

    protected HandlePanel(final @NonNull BaseTimelineContent _content, final int _indent, final @NonNull IRowSelection _selection, final int _rowHeight)
    {
        mContent = _content;
        mIndent = _indent;
        mSelection = _selection;
        mRowHeight = _rowHeight;
    }

    /** The height of this row, without its children. */
    protected int getRowHeight()
    {
        return mRowHeight;
    }

    public final @NonNull BaseTimelineContent getContent()
    {
        return mContent;
    }

    public abstract int getRowUID();

    protected abstract @NonNull String getTitle();

    public abstract @NonNull List<@NonNull R> getRowChildren();

    protected abstract boolean isRowOpen();

    public abstract void setRowOpenness(boolean _open);

    protected abstract HandlePanel<R> constructChildPanel(R _row);

    protected abstract boolean passesFilter(R _row);

    /** The rows among which this one can be moved; the move is written back into this list. */
    protected abstract List<R> getRowSiblings();

    /** The tracker of a drag that moves this row, or null when rows cannot be moved. */
    protected abstract @Nullable DragTracker createMoveTracker(Point _where);

    protected abstract void showHandlePanelContextMenu(Point _locationInDisplayCoords);

    protected abstract @Nullable Image getIconImage();

    protected abstract Color getForegroundColor();

    /** The tool tip of the annotation marker, or null. */
    protected abstract String getResizeGripToolTipText();

    protected abstract boolean shouldShowAnnotationMarkerForRow();

    /** The panel holding the whole tree, laid out again when rows open or close. */
    protected abstract Block getTopmostContainerBlock();

    /** Places the block that draws this row's data. */
    protected abstract void setRelatedControlBounds(int _x, int _y, int _width, int _height);

    /** True for a process or thread row with annotations among its children. */
    protected static boolean shouldShowAnnotationMarker(final @NonNull ITimelineRowProvider _row)
    {
        for (final ITimelineRowProvider child : _row.getChildren())
        {
            if ((child.getRowType() == TimelineRowType.GROUP) || (child.getRowType() == TimelineRowType.ANNOTATION))
            {
                return true;
            }
        }
        return false;
    }

    public final boolean isOpen()
    {
        return isRowOpen();
    }

    /**
     * Opens or closes the row: the handles of its children (those that pass the filter) are
     * added or removed.
     */
    public final void setOpen(final boolean _open)
    {
        setOpen(_open, true);
    }

    /**
     * As {@link #setOpen(boolean)}; with _layout false the tree is not laid out again, for when
     * many rows change at once.
     */
    public final void setOpen(final boolean _open, final boolean _layout)
    {
        if (_open == isRowOpen())
        {
            return;
        }
        setRowOpenness(_open);
        for (final Block child : getChildren())
        {
            if (child instanceof HandlePanel)
            {
                remove(child);
            }
        }
        if (_open)
        {
            for (final R row : getRowChildren())
            {
                if (passesFilter(row))
                {
                    add(constructChildPanel(row));
                }
            }
        }
        final Block container = getTopmostContainerBlock();
        if (_layout && (container != null))
        {
            container.layout();
            container.repaint();
        }
    }

    /** Calls _action for the row of each child handle, depth first. */
    public final void forEachChildRecursive(final @NonNull Consumer<R> _action)
    {
        for (final R row : getRowChildren())
        {
            _action.accept(row);
        }
        for (final Block child : getChildren())
        {
            if (child instanceof HandlePanel)
            {
                @SuppressWarnings("unchecked")
                final HandlePanel<R> panel = (HandlePanel<R>) child;
                panel.forEachChildRecursive(_action);
            }
        }
    }

    private int handleWidth()
    {
        return mContent.getHandleAreaWidth();
    }

    /** True over the part of the handle a click selects the row in. */
    protected final boolean isOverSelectionArea(final Point _where)
    {
        return (_where.x >= 0) && (_where.x < handleWidth()) && (_where.y >= 0) && (_where.y < getRowHeight());
    }

    private boolean hasChildren()
    {
        return !getRowChildren().isEmpty();
    }

    private Rectangle getDisclosureBounds()
    {
        final Rectangle image = StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS;
        return new Rectangle(H_MARGIN + mIndent, (getRowHeight() - image.height) / 2, image.width, image.height);
    }

    private boolean isOverDisclosure(final Point _where)
    {
        final Rectangle bounds = getDisclosureBounds();
        bounds.x -= 2;
        bounds.y = 0;
        bounds.width += 4;
        bounds.height = getRowHeight();
        return hasChildren() && bounds.contains(_where);
    }

    private boolean isOverMarker(final Point _where)
    {
        final int width = handleWidth();
        return (_where.y < getRowHeight()) && (_where.x >= width - MARKER_WIDTH - 1) && (_where.x < width);
    }

    /** Scrolls the tree so that y (of this panel) stays in view while a row is dragged. */
    protected final void setupAutoScroll(final int _y)
    {
        scrollIntoView(0, Math.max(0, _y - getRowHeight()), 1, 2 * getRowHeight());
    }

    /**
     * The handle area width this row and its open children need to show their titles whole.
     */
    public final int getPreferredWidth()
    {
        int width = H_MARGIN + mIndent + StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.width + H_MARGIN;
        final Image icon = getIconImage();
        if (icon != null)
        {
            width += icon.getBounds().width + H_MARGIN;
        }
        width += FontInfo.get(Fonts.getNormal()).getWidth(getTitle()) + 2 * H_MARGIN + MARKER_WIDTH + 1;
        for (final Block child : getChildren())
        {
            if (child instanceof HandlePanel)
            {
                width = Math.max(width, ((HandlePanel<?>) child).getPreferredWidth());
            }
        }
        return width;
    }

    // ---- layout ------------------------------------------------------------

    @Override
    public Point getPreferredSize(final Block _target, final int _widthHint, final int _heightHint)
    {
        int height = getRowHeight();
        for (final Block child : getChildren())
        {
            if ((child instanceof HandlePanel) && child.isVisible())
            {
                height += child.getPreferredSize(_widthHint, SWT.DEFAULT).y;
            }
        }
        return new Point(Math.max(_widthHint, handleWidth()), height);
    }

    @Override
    public Point getMinimumSize(final Block _target, final int _widthHint, final int _heightHint)
    {
        return getPreferredSize(_target, _widthHint, _heightHint);
    }

    @Override
    public void layout(final Block _target)
    {
        final Rectangle bounds = getLocalBounds();
        final int handleWidth = handleWidth();
        setRelatedControlBounds(bounds.x + handleWidth, bounds.y, Math.max(0, bounds.width - handleWidth), getRowHeight());
        int y = bounds.y + getRowHeight();
        for (final Block child : getChildren())
        {
            if ((child instanceof HandlePanel) && child.isVisible())
            {
                final int height = child.getPreferredSize(bounds.width, SWT.DEFAULT).y;
                child.setBounds(bounds.x, y, bounds.width, height);
                y += height;
            }
        }
    }

    // ---- painting ----------------------------------------------------------

    @Override
    protected void paintSelf(final GC _gc)
    {
        final int width = handleWidth();
        final boolean selected = mSelection.isRowSelected(getRowUID());
        _gc.setBackground(selected ? Colors.getSelection(true) : Colors.getListBackground());
        _gc.fillRectangle(0, 0, width, getRowHeight());

        int x = H_MARGIN + mIndent;
        if (hasChildren())
        {
            final Rectangle disclosure = getDisclosureBounds();
            final int midY = disclosure.y + disclosure.height / 2;
            _gc.setBackground(selected ? Colors.getText(true) : Colors.getDarkGray());
            if (isRowOpen())
            {
                _gc.fillPolygon(new int[] { disclosure.x, disclosure.y + 2, disclosure.x + disclosure.width, disclosure.y + 2,
                        disclosure.x + disclosure.width / 2, disclosure.y + disclosure.height - 1 });
            }
            else
            {
                _gc.fillPolygon(new int[] { disclosure.x + 2, disclosure.y, disclosure.x + disclosure.width - 1, midY, disclosure.x + 2,
                        disclosure.y + disclosure.height });
            }
        }
        x += StreamlineUIConstants.DISCLOSURE_IMAGE_BOUNDS.width + H_MARGIN;

        final Image icon = getIconImage();
        if (icon != null)
        {
            final Rectangle iconBounds = icon.getBounds();
            _gc.drawImage(icon, x, (getRowHeight() - iconBounds.height) / 2);
            x += iconBounds.width + H_MARGIN;
        }

        _gc.setFont(Fonts.getNormal());
        _gc.setForeground(selected ? Colors.getText(true) : getForegroundColor());
        final int textWidth = Math.max(0, width - x - MARKER_WIDTH - 2 * H_MARGIN);
        TextDrawing.drawString(_gc, getTitle(), x, 0, textWidth, getRowHeight(), SWT.LEFT, SWT.CENTER);

        if (shouldShowAnnotationMarkerForRow())
        {
            _gc.setBackground(Colors.getBlue());
            _gc.fillRectangle(width - MARKER_WIDTH - 1, 2, MARKER_WIDTH, getRowHeight() - 4);
        }

        _gc.setForeground(Colors.getSystemGray());
        _gc.drawLine(0, getRowHeight() - 1, width - 1, getRowHeight() - 1);
        _gc.drawLine(width - 1, 0, width - 1, getRowHeight() - 1);
    }

    @Override
    public String getToolTip(final Point _where)
    {
        return isOverMarker(_where) ? getResizeGripToolTipText() : (isOverSelectionArea(_where) ? getTitle() : super.getToolTip(_where));
    }

    // ---- mouse -------------------------------------------------------------

    @Override
    protected void mouseDown(final Point _where, final int _button, final int _stateMask, final int _count)
    {
        if (_button == 3)
        {
            if (isOverSelectionArea(_where))
            {
                showHandlePanelContextMenu(toDisplay(_where));
            }
            return;
        }
        if (_button != 1)
        {
            return;
        }
        if (isOverDisclosure(_where))
        {
            setOpen(!isOpen());
            return;
        }
        if (isOverSelectionArea(_where))
        {
            mDownPoint = _where;
            mTracker = createMoveTracker(_where);
            if (mTracker != null)
            {
                mTracker.mouseDown(_where, _button, _stateMask, _count);
            }
            else
            {
                mSelection.selectRow(getRowUID(), _stateMask);
            }
        }
    }

    @Override
    protected void mouseDrag(final Point _where, final int _stateMask)
    {
        final DragTracker tracker = mTracker;
        final Point down = mDownPoint;
        if ((tracker != null) && (down != null)
                && ((Math.abs(_where.y - down.y) >= DRAG_THRESHOLD) || (Math.abs(_where.x - down.x) >= DRAG_THRESHOLD)))
        {
            tracker.mouseDrag(_where, _stateMask);
        }
    }

    @Override
    protected void mouseUp(final Point _where, final int _button, final int _stateMask, final int _count)
    {
        final DragTracker tracker = mTracker;
        mTracker = null;
        mDownPoint = null;
        if (tracker != null)
        {
            tracker.mouseUp(_where, _button, _stateMask, _count);
        }
    }
}
