/*
 * Keeps its own copy of the items in the given order, a BitSet of selected row indexes and an
 * anchor row, and draws them as fixed-height rows on a DirectScrollCanvas in virtual coordinates.
 * Mouse and key events all pass through handleInput, which either changes the selection through
 * select or forwards Delete/Backspace and Enter/double click to the ListDataHandler. select,
 * setData and setSelection each end in fireSelectionChanged, which rebuilds a structured selection
 * from the bits and hands it to the registered JFace listeners. Layout, painting and hit testing
 * share one row geometry: an optional one-pixel border line, then mItemHeight per row.
 */
package com.belbelio.eclipse.toolkit.widget.list;

import com.belbelio.eclipse.toolkit.widget.OriginGraphics;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.DirectScrollCanvas;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A scrolling list of items in the order given, each drawn as an image and a title, indented as
 * its handler says. Items are selected with the mouse and keyboard; Delete and Enter (or a double
 * click) are passed on to the handler.
 */
public class ItemList<T> extends DirectScrollCanvas implements ISelectionProvider
{
    /**
     * Pixels of padding above and below each row's content and before and after the 16-pixel image
     * column; computeContentSize, getTextX, paintCanvas and drawRow all add it, so they must
     * change together.
     */
    private static final int MARGIN = 2;

    private final ListDataHandler<T> mDataHandler;
    private final boolean mBorderDrawn;
    private final ListenerList mSelectionChangedListeners = new ListenerList();
    private final List<T> mData = new ArrayList<T>();
    /**
     * Bit i set means row i of mData is selected; getSelection stops at mData.size(), so only bits
     * of existing rows reach listeners.
     */
    private final BitSet mSelection = new BitSet();
    /**
     * Row a Shift range grows from, or -1 when there is none; select then treats Shift as a plain
     * click, and handleKey's caret becomes -1.
     */
    private int mAnchor = -1;
    private final int mItemHeight;

    /**
     * @param _borderDrawn whether the list draws a one-pixel border around itself
     */
    public ItemList(Composite _parent, ListDataHandler<T> _dataHandler, boolean _borderDrawn)
    {
        super(_parent, SWT.DOUBLE_BUFFERED);
        mDataHandler = _dataHandler;
        mBorderDrawn = _borderDrawn;
        setBackground(Colors.getListBackground());
        // A temporary GC measures the font once; e.g. a 15-pixel font gives max(16, 15) + 2 * 2 =
        // 20 pixels per row. Disposing it releases the native handle.
        org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(this);
        mItemHeight = Math.max(16, gc.getFontMetrics().getHeight()) + 2 * MARGIN;
        gc.dispose();
        // One listener sends every event type to handleInput; FocusIn and FocusOut fall to its
        // default branch and only repaint.
        Listener listener = new Listener()
        {
            @Override
            public void handleEvent(Event _event)
            {
                handleInput(_event);
            }
        };
        addListener(SWT.MouseDown, listener);
        addListener(SWT.MouseDoubleClick, listener);
        addListener(SWT.KeyDown, listener);
        addListener(SWT.FocusIn, listener);
        addListener(SWT.FocusOut, listener);
    }

    public ListDataHandler<T> getDataHandler()
    {
        return mDataHandler;
    }

    public boolean isBorderDrawn()
    {
        return mBorderDrawn;
    }

    public int getItemHeight()
    {
        return mItemHeight;
    }

    /**
     * Replaces the items; the selection is cleared.
     */
    public void setData(List<T> _data)
    {
        // The items are copied into mData, and the bits and anchor are cleared before the event
        // fires, so listeners see an empty selection and no old index survives.
        mData.clear();
        mData.addAll(_data);
        mSelection.clear();
        mAnchor = -1;
        contentChanged();
        fireSelectionChanged();
    }

    public void addData(T _data)
    {
        // Appending keeps existing indexes valid, so the selection is left as is and no selection
        // event fires.
        mData.add(_data);
        contentChanged();
    }

    /**
     * Takes the selected items out of the list.
     */
    public void removeSelection()
    {
        // With nothing selected nothing changes, and returning here avoids a needless reset and
        // event.
        if (mSelection.isEmpty())
        {
            return;
        }
        // Keeps the unselected items in their order and hands them to setData, which also clears
        // the selection and fires one event; e.g. A, B, C with B selected leaves A, C with nothing
        // selected.
        List<T> kept = new ArrayList<T>();
        for (int i = 0; i < mData.size(); i++)
        {
            if (!mSelection.get(i))
            {
                kept.add(mData.get(i));
            }
        }
        setData(kept);
    }

    private void contentChanged()
    {
        adjustSliders();
        redraw();
    }

    @Override
    protected Point computeContentSize(int _wHint, int _hHint)
    {
        // Width is the widest row's right end; e.g. border on, indent 10, title 50 wide gives 2 +
        // 1 + 10 + 16 + 2 + 50 + 2 = 83. Height adds 2 pixels for the border's top and bottom
        // lines. Both hints are ignored.
        int width = 0;
        org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(this);
        for (T data : mData)
        {
            width = Math.max(width, getTextX(data) + gc.textExtent(mDataHandler.getTitle(data)).x + MARGIN);
        }
        gc.dispose();
        return new Point(width, mData.size() * mItemHeight + (mBorderDrawn ? 2 : 0));
    }

    /**
     * @return the pixels _data's row is indented by
     */
    protected int getIndent(T _data)
    {
        // Protected so a subclass can change indentation; by default the handler decides.
        return mDataHandler.getIndent(_data);
    }

    private int getTextX(T _data)
    {
        // Must match where drawRow puts the title (the x paintCanvas passes, plus 16 + MARGIN), or
        // the measured width and the drawn text disagree.
        return MARGIN + (mBorderDrawn ? 1 : 0) + getIndent(_data) + 16 + MARGIN;
    }

    @Override
    protected void paintCanvas(GC _gc)
    {
        // Wraps the raw SWT GC in an OriginGraphics at origin 0, 0; the OriginGraphics overload,
        // which subclasses can override, does the drawing.
        paintCanvas(new OriginGraphics(_gc.getRaw(true), 0, 0));
    }

    /**
     * Paints the visible rows, in virtual coordinates.
     */
    protected void paintCanvas(OriginGraphics _gc)
    {
        // The whole visible area is cleared first, since rows only fill a background when
        // selected.
        Rectangle bounds = toVirtual(getClientArea());
        _gc.setBackground(Colors.getListBackground());
        _gc.fillRectangle(bounds);
        int top = mBorderDrawn ? 1 : 0;
        // First row that can show; e.g. visible top 45, border on, rows of 20 gives (45 - 1) / 20
        // = 2, so rows 0 and 1 are skipped. The result is never below 0.
        int first = Math.max(0, (bounds.y - top) / mItemHeight);
        int textHeight = _gc.getFontMetrics().getHeight();
        for (int i = first; i < mData.size(); i++)
        {
            int y = top + i * mItemHeight;
            // Stops once a row's top lies below the visible area, so painting cost follows the
            // window, not the item count.
            if (y > bounds.y + bounds.height)
            {
                break;
            }
            T data = mData.get(i);
            boolean selected = mSelection.get(i);
            if (selected)
            {
                _gc.setBackground(Colors.getListSelection());
                _gc.fillRectangle(bounds.x, y, bounds.width, mItemHeight);
            }
            drawRow(_gc, MARGIN + (mBorderDrawn ? 1 : 0) + getIndent(data), y, data, textHeight, selected);
        }
        // The border is drawn after the rows so no selected row paints over it.
        if (mBorderDrawn)
        {
            Rectangle area = toVirtual(getClientArea());
            _gc.setForeground(Colors.getDivider());
            _gc.drawWithinRectangle(area);
        }
    }

    /**
     * Draws _data's image at _x and its title after it.
     *
     * @param _y the top of the row
     */
    protected void drawRow(OriginGraphics _gc, int _x, int _y, T _data, int _textHeight, boolean _rowSelected)
    {
        Image image = mDataHandler.getImage(_data);
        if (image != null)
        {
            Rectangle imageBounds = image.getBounds();
            // Centres the image in the row; e.g. row 20 and image 16 puts it 2 pixels below the
            // row top.
            _gc.drawImage(image, _x, _y + (mItemHeight - imageBounds.height) / 2);
        }
        _gc.setForeground(_rowSelected ? Colors.getListSelectionText() : Colors.getListForeground());
        // The title starts 16 + MARGIN after _x whether or not an image was drawn, so titles line
        // up; it is centred vertically by the font height passed in.
        _gc.drawString(mDataHandler.getTitle(_data), _x + 16 + MARGIN, _y + (mItemHeight - _textHeight) / 2, true);
    }

    private int indexAt(int _y)
    {
        // Turns a widget y into virtual space, drops the border line and divides by the row
        // height; anything outside 0 to size - 1 gives -1, which callers treat as empty space.
        int index = (toVirtual(new Point(0, _y)).y - (mBorderDrawn ? 1 : 0)) / mItemHeight;
        return index >= 0 && index < mData.size() ? index : -1;
    }

    private void handleInput(Event _event)
    {
        switch (_event.type)
        {
            case SWT.MouseDown:
            {
                // A click on empty space clears the selection. A button other than 1 on an already
                // selected row leaves the selection intact; otherwise MOD1 toggles the row and
                // Shift extends from the anchor.
                int index = indexAt(_event.y);
                if (index < 0)
                {
                    select(-1, false, false);
                }
                else if (_event.button == 1 || !mSelection.get(index))
                {
                    select(index, (_event.stateMask & SWT.MOD1) != 0, (_event.stateMask & SWT.SHIFT) != 0);
                }
                break;
            }
            case SWT.MouseDoubleClick:
                // Only a left double click on a row asks the handler to open; the preceding
                // MouseDown has already selected that row.
                if (_event.button == 1 && indexAt(_event.y) >= 0)
                {
                    mDataHandler.openSelectionRequested();
                }
                break;
            case SWT.KeyDown:
                handleKey(_event);
                break;
            default:
                redraw();
                break;
        }
    }

    private void handleKey(Event _event)
    {
        boolean shift = (_event.stateMask & SWT.SHIFT) != 0;
        // Without an anchor the caret is -1, so Up gives max(0, -2) = 0 and Down gives min(size -
        // 1, 0) = 0. Without Shift it is the anchor. With Shift it is the selection's far end: the
        // first selected row if above the anchor, else the last; e.g. anchor 5, rows 5 to 8
        // selected, Shift+Down gives caret 8 and selects 5 to 9.
        int caret = mAnchor < 0 ? -1 : (shift ? (mSelection.nextSetBit(0) < mAnchor ? mSelection.nextSetBit(0) : mSelection.length() - 1) : mAnchor);
        switch (_event.keyCode)
        {
            // The list does not remove anything itself; the handler decides, and may call
            // removeSelection.
            case SWT.DEL:
            case SWT.BS:
                mDataHandler.deleteSelectionRequested();
                break;
            case SWT.CR:
            case SWT.KEYPAD_CR:
                mDataHandler.openSelectionRequested();
                break;
            case SWT.ARROW_UP:
                // Each movement key checks for an empty list so select is never given row 0 or
                // size - 1 of a list without rows.
                if (!mData.isEmpty())
                {
                    select(Math.max(0, caret - 1), false, shift);
                }
                break;
            case SWT.ARROW_DOWN:
                if (!mData.isEmpty())
                {
                    select(Math.min(mData.size() - 1, caret + 1), false, shift);
                }
                break;
            case SWT.HOME:
                if (!mData.isEmpty())
                {
                    select(0, false, shift);
                }
                break;
            case SWT.END:
                if (!mData.isEmpty())
                {
                    select(mData.size() - 1, false, shift);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A negative index clears everything. Extend with an anchor replaces the selection by the
     * inclusive range and keeps the anchor, e.g. anchor 2 and index 5 sets bits 2 to 5 via set(2,
     * 6). Toggle flips one row and moves the anchor there; otherwise that row alone is selected
     * and becomes the anchor.
     */
    private void select(int _index, boolean _toggle, boolean _extend)
    {
        if (_index < 0)
        {
            mSelection.clear();
            mAnchor = -1;
        }
        else if (_extend && mAnchor >= 0)
        {
            mSelection.clear();
            mSelection.set(Math.min(mAnchor, _index), Math.max(mAnchor, _index) + 1);
        }
        else if (_toggle)
        {
            mSelection.flip(_index);
            mAnchor = _index;
        }
        else
        {
            mSelection.clear();
            mSelection.set(_index);
            mAnchor = _index;
        }
        if (_index >= 0)
        {
            // Scrolls the row's band into view; the rectangle is 1 pixel wide because only its
            // vertical position matters.
            scrollRectIntoView(new Rectangle(0, (mBorderDrawn ? 1 : 0) + _index * mItemHeight, 1, mItemHeight), true);
        }
        redraw();
        fireSelectionChanged();
    }

    private void fireSelectionChanged()
    {
        // Each listener gets the same event carrying a fresh snapshot of the selected items.
        SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
        for (Object listener : mSelectionChangedListeners.getListeners())
        {
            ((ISelectionChangedListener) listener).selectionChanged(event);
        }
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener _listener)
    {
        mSelectionChangedListeners.add(_listener);
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener _listener)
    {
        mSelectionChangedListeners.remove(_listener);
    }

    @Override
    public IStructuredSelection getSelection()
    {
        List<T> selected = new ArrayList<T>();
        // Walks the set bits in ascending order, so items come back in list order; with no bits
        // set the selection is empty.
        for (int i = mSelection.nextSetBit(0); i >= 0 && i < mData.size(); i = mSelection.nextSetBit(i + 1))
        {
            selected.add(mData.get(i));
        }
        return new StructuredSelection(selected);
    }

    /**
     * Selects the listed items that are in the list; listeners are told.
     */
    @Override
    public void setSelection(ISelection _selection)
    {
        // Items are matched through a HashSet, so by equals and hashCode; the first matching row
        // becomes the anchor, and a selection that is not structured just clears. Unlike select,
        // this does not scroll.
        mSelection.clear();
        mAnchor = -1;
        if (_selection instanceof IStructuredSelection)
        {
            Set<Object> wanted = new HashSet<Object>(((IStructuredSelection) _selection).toList());
            for (int i = 0; i < mData.size(); i++)
            {
                if (wanted.contains(mData.get(i)))
                {
                    mSelection.set(i);
                    if (mAnchor < 0)
                    {
                        mAnchor = i;
                    }
                }
            }
        }
        redraw();
        fireSelectionChanged();
    }
}
