/*
 * Holds its own sorted copy of the items and draws them on a plain Canvas, scrolling by row
 * itself: mTop is the first visible row and is kept equal to the vertical scroll bar by scrollTo
 * and updateScrollBar. Every event comes to handleEvent, which paints, scrolls or turns mouse and
 * key input into select calls; select updates the selection bits, anchor and focus row, scrolls
 * the focus into view and notifies listeners. Typed characters build a lowercase prefix that
 * resets after LOOKUP_DELAY of silence and select the first row whose sort title starts with it.
 * Row indexes change whenever setData re-sorts.
 */
package com.belbelio.eclipse.toolkit.widget.list;

import com.belbelio.streamline.widget.Colors;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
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
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * A scrolling list of items, each drawn as an image and a title, kept sorted by the titles' sort
 * keys. Typing selects the first item whose sort key starts with the letters typed in quick
 * succession.
 */
public class KeyboardLookupList<T> extends Canvas implements ISelectionProvider, Listener
{
    private static final int MARGIN = 2;
    /**
     * Width reserved for the image column whether or not an item has an image, and the smallest
     * row content height.
     */
    private static final int IMAGE_SIZE = 16;
    /** Milliseconds between key strokes after which a new lookup starts. */
    private static final int LOOKUP_DELAY = 1000;

    private final KeyboardLookupListDataProvider<T> mDataProvider;
    /**
     * Orders the provider's sort titles; setData sorts rows by it.
     */
    private final Comparator<String> mComparator;
    private final ListenerList mSelectionChangedListeners = new ListenerList();
    /**
     * Replaced, not modified, by setData, so it is always the sorted copy of the last data given.
     */
    private List<T> mData = new ArrayList<T>();
    private final BitSet mSelection = new BitSet();
    /**
     * Row that Shift ranges start from; -1 when none.
     */
    private int mAnchor = -1;
    /**
     * Row last moved to: it gets the focus rectangle and is where arrow and page keys start; -1
     * when none.
     */
    private int mFocus = -1;
    /**
     * Index of the first visible row; scrollTo keeps it between 0 and size minus visible rows.
     */
    private int mTop;
    private int mRowHeight;
    /**
     * Letters typed so far for lookup, lowercased; mLastKeyTime holds the time of the last one.
     */
    private final StringBuilder mLookup = new StringBuilder();
    private long mLastKeyTime;

    public KeyboardLookupList(Composite _parent, ArrayList<T> _data, KeyboardLookupListDataProvider<T> _dataProvider,
            Comparator<String> _comparator)
    {
        // NO_BACKGROUND is paired with paint filling the whole client area itself.
        super(_parent, SWT.V_SCROLL | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
        mDataProvider = _dataProvider;
        mComparator = _comparator;
        setBackground(Colors.getListBackground());
        // Row height is the taller of the image and the font line plus MARGIN above and below,
        // e.g. max(16, 15) + 4 = 20.
        GC gc = new GC(this);
        mRowHeight = Math.max(IMAGE_SIZE, gc.getFontMetrics().getHeight()) + 2 * MARGIN;
        gc.dispose();
        addListener(SWT.Paint, this);
        addListener(SWT.MouseDown, this);
        addListener(SWT.KeyDown, this);
        addListener(SWT.Resize, this);
        addListener(SWT.MouseVerticalWheel, this);
        addListener(SWT.FocusIn, this);
        addListener(SWT.FocusOut, this);
        // Scroll bar drags arrive here too, told apart by the SWT.Selection event type.
        getVerticalBar().addListener(SWT.Selection, this);
        // Runs last, after the row height and listeners are set, so the first sort and scroll bar
        // setup can use them.
        setData(_data);
    }

    /**
     * Replaces the items. Items that stay in the list stay selected.
     */
    public void setData(ArrayList<T> _data)
    {
        // Selected items are gathered from the old rows before the data is replaced, then found
        // again by equals in the new sorted order; the first match becomes focus and anchor. E.g.
        // old selection {B}, new data C, B, A sorts to A, B, C and selects row 1.
        Set<T> selected = new HashSet<T>(getSelectedItems());
        mData = new ArrayList<T>(_data);
        // Collections.sort is stable, so items with equal sort keys keep the order they were given
        // in.
        Collections.sort(mData, new Comparator<T>()
        {
            @Override
            public int compare(T _one, T _two)
            {
                return mComparator.compare(mDataProvider.getDataTitle(_one, true), mDataProvider.getDataTitle(_two, true));
            }
        });
        mSelection.clear();
        mAnchor = -1;
        mFocus = -1;
        for (int i = 0; i < mData.size(); i++)
        {
            if (selected.contains(mData.get(i)))
            {
                mSelection.set(i);
                if (mFocus < 0)
                {
                    mFocus = mAnchor = i;
                }
            }
        }
        // The row count may have changed, so the scroll bar is rebuilt and mTop reclamped.
        updateScrollBar();
        redraw();
        fireSelectionChanged();
    }

    public void selectAll()
    {
        // Anchor and focus stay as they were; an empty list fires nothing.
        if (!mData.isEmpty())
        {
            mSelection.set(0, mData.size());
            redraw();
            fireSelectionChanged();
        }
    }

    @Override
    public Point computeSize(int _wHint, int _hHint, boolean _changed)
    {
        // Default width is the provider's widest title (asked with a null item) plus the image and
        // four margins plus the scroll bar; default height fits every row but at least one, e.g. 0
        // items gives one row height.
        int width = _wHint;
        if (width == SWT.DEFAULT)
        {
            GC gc = new GC(this);
            width = gc.textExtent(mDataProvider.getDataTitle(null, false)).x + IMAGE_SIZE + 4 * MARGIN;
            gc.dispose();
            width += getVerticalBar().getSize().x;
        }
        int height = _hHint == SWT.DEFAULT ? Math.max(1, mData.size()) * mRowHeight : _hHint;
        return new Point(width, height);
    }

    @Override
    public void handleEvent(Event _event)
    {
        switch (_event.type)
        {
            case SWT.Paint:
                paint(_event.gc);
                break;
            case SWT.Resize:
                updateScrollBar();
                break;
            case SWT.Selection:
                // A scroll bar drag sets the top row directly; the bar's range already keeps it in
                // bounds.
                mTop = getVerticalBar().getSelection();
                redraw();
                break;
            case SWT.MouseVerticalWheel:
                // Wheel counts become whole rows; scrollTo clamps the result.
                scrollTo(mTop - _event.count);
                break;
            case SWT.MouseDown:
                // The row is mTop plus whole rows down from the top. A button other than 1 on a
                // selected row keeps the selection, and a click below the last row changes
                // nothing.
                if (_event.button == 1 || !mSelection.get(mTop + _event.y / mRowHeight))
                {
                    int index = mTop + _event.y / mRowHeight;
                    if (index < mData.size())
                    {
                        select(index, (_event.stateMask & SWT.MOD1) != 0, (_event.stateMask & SWT.SHIFT) != 0);
                    }
                }
                break;
            case SWT.KeyDown:
                handleKeyDown(_event);
                break;
            case SWT.FocusIn:
            case SWT.FocusOut:
                // Repaints so the focus rectangle appears or disappears.
                redraw();
                break;
            default:
                break;
        }
    }

    private void handleKeyDown(Event _event)
    {
        // One row less than a screen, so a page move keeps one row in view; e.g. 10 visible rows
        // gives 9, and at least 1.
        int page = Math.max(1, getVisibleRowCount() - 1);
        boolean shift = (_event.stateMask & SWT.SHIFT) != 0;
        // With no focus row, arithmetic starts from 0, and Up or Down selects row 0.
        int focus = Math.max(mFocus, 0);
        switch (_event.keyCode)
        {
            case SWT.ARROW_UP:
                moveTo(mFocus < 0 ? 0 : focus - 1, shift);
                return;
            case SWT.ARROW_DOWN:
                moveTo(mFocus < 0 ? 0 : focus + 1, shift);
                return;
            case SWT.PAGE_UP:
                moveTo(focus - page, shift);
                return;
            case SWT.PAGE_DOWN:
                moveTo(focus + page, shift);
                return;
            case SWT.HOME:
                moveTo(0, shift);
                return;
            case SWT.END:
                moveTo(mData.size() - 1, shift);
                return;
            default:
                break;
        }
        // Navigation keys have returned already; control characters and MOD1 or Alt combinations
        // are not typed letters.
        if (_event.character >= ' ' && (_event.stateMask & (SWT.MOD1 | SWT.ALT)) == 0)
        {
            long now = System.currentTimeMillis();
            // More than a second since the last letter starts a new prefix; e.g. "b" then "a"
            // within a second looks for "ba", while a pause before "c" looks for "c".
            if (now - mLastKeyTime > LOOKUP_DELAY)
            {
                mLookup.setLength(0);
            }
            mLastKeyTime = now;
            mLookup.append(Character.toLowerCase(_event.character));
            String prefix = mLookup.toString();
            for (int i = 0; i < mData.size(); i++)
            {
                // Rows are in sort order, so the first match is the first in the list; no match
                // leaves the selection alone but keeps the prefix.
                if (mDataProvider.getDataTitle(mData.get(i), true).toLowerCase().startsWith(prefix))
                {
                    select(i, false, false);
                    break;
                }
            }
        }
    }

    private void moveTo(int _index, boolean _extend)
    {
        if (!mData.isEmpty())
        {
            // Clamps to an existing row; e.g. 5 rows, focus 3 and Page Down by 9 gives 12, clamped
            // to 4. An empty list does nothing.
            select(Math.max(0, Math.min(mData.size() - 1, _index)), false, _extend);
        }
    }

    private void select(int _index, boolean _toggle, boolean _extend)
    {
        // Shift with an anchor replaces the selection by the inclusive range and keeps the anchor;
        // MOD1 flips one row and moves the anchor; otherwise one row is selected. Focus moves to
        // _index in every case.
        if (_extend && mAnchor >= 0)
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
        mFocus = _index;
        showIndex(_index);
        redraw();
        fireSelectionChanged();
    }

    private int getVisibleRowCount()
    {
        // Counts whole rows only, at least 1; e.g. height 95 with rows of 20 gives 4.
        return Math.max(1, getClientArea().height / mRowHeight);
    }

    private void showIndex(int _index)
    {
        // Scrolls only when the row is out of view: above puts it at the top, below puts it at the
        // bottom, e.g. mTop 0, 4 visible, row 6 gives scrollTo(3).
        if (_index < mTop)
        {
            scrollTo(_index);
        }
        else if (_index >= mTop + getVisibleRowCount())
        {
            scrollTo(_index - getVisibleRowCount() + 1);
        }
    }

    private void scrollTo(int _top)
    {
        // Min before max: the top can reach size minus visible rows so the last page is full, and
        // with fewer rows than fit the negative bound becomes 0.
        mTop = Math.max(0, Math.min(_top, mData.size() - getVisibleRowCount()));
        getVerticalBar().setSelection(mTop);
        redraw();
    }

    private void updateScrollBar()
    {
        ScrollBar bar = getVerticalBar();
        int visible = getVisibleRowCount();
        // Selection mTop, minimum 0, maximum the row count (at least 1), thumb the visible rows
        // but not above that maximum, step 1 row and page one row less than a screen; scrollTo
        // then reclamps mTop for the new size.
        bar.setValues(mTop, 0, Math.max(mData.size(), 1), Math.min(visible, Math.max(mData.size(), 1)), 1, Math.max(1, visible - 1));
        scrollTo(mTop);
    }

    private void paint(GC _gc)
    {
        // The whole area is filled first, since the widget is created with NO_BACKGROUND.
        Rectangle area = getClientArea();
        _gc.setBackground(Colors.getListBackground());
        _gc.fillRectangle(area);
        boolean focus = isFocusControl();
        int y = 0;
        for (int i = mTop; i < mData.size() && y < area.height; i++, y += mRowHeight)
        {
            T item = mData.get(i);
            // Both branches set both colours, so one row's colours never carry into the next.
            if (mSelection.get(i))
            {
                _gc.setBackground(Colors.getListSelection());
                _gc.setForeground(Colors.getListSelectionText());
                _gc.fillRectangle(0, y, area.width, mRowHeight);
            }
            else
            {
                _gc.setBackground(Colors.getListBackground());
                _gc.setForeground(Colors.getListForeground());
            }
            int x = MARGIN;
            Image image = mDataProvider.getDataImage(item);
            if (image != null)
            {
                Rectangle bounds = image.getBounds();
                _gc.drawImage(image, x, y + (mRowHeight - bounds.height) / 2);
            }
            // The title column starts after IMAGE_SIZE even without an image, so titles line up.
            x += IMAGE_SIZE + MARGIN;
            String title = mDataProvider.getDataTitle(item, false);
            _gc.drawString(title, x, y + (mRowHeight - _gc.textExtent(title).y) / 2, true);
            // The focus rectangle is drawn only while the widget has keyboard focus.
            if (focus && i == mFocus)
            {
                _gc.setForeground(Colors.getListForeground());
                _gc.drawFocus(0, y, area.width, mRowHeight);
            }
        }
    }

    private List<T> getSelectedItems()
    {
        List<T> items = new ArrayList<T>();
        // Stops at mData.size(), so only bits of existing rows give items, in row order.
        for (int i = mSelection.nextSetBit(0); i >= 0 && i < mData.size(); i = mSelection.nextSetBit(i + 1))
        {
            items.add(mData.get(i));
        }
        return items;
    }

    private void fireSelectionChanged()
    {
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
    public ISelection getSelection()
    {
        return new StructuredSelection(getSelectedItems());
    }

    /**
     * Selects the items of the given structured selection that are in the list and scrolls the
     * first into view. Listeners are not told, as the change came from outside.
     */
    @Override
    public void setSelection(ISelection _selection)
    {
        // Items are matched through a HashSet, by equals and hashCode; the first match becomes
        // focus and anchor, and a selection that is not structured just clears.
        mSelection.clear();
        mAnchor = -1;
        mFocus = -1;
        if (_selection instanceof IStructuredSelection)
        {
            Set<Object> wanted = new HashSet<Object>(((IStructuredSelection) _selection).toList());
            for (int i = 0; i < mData.size(); i++)
            {
                if (wanted.contains(mData.get(i)))
                {
                    mSelection.set(i);
                    if (mFocus < 0)
                    {
                        mFocus = mAnchor = i;
                    }
                }
            }
        }
        if (mFocus >= 0)
        {
            showIndex(mFocus);
        }
        redraw();
    }
}
