/*
 * Draws one row per map entry, sorting the items by descending value once in the constructor; that
 * order fixes each item's row for painting, hit testing and the context menu. Row height is
 * measured once from the font plus a gap above and below. One listener handles painting,
 * left-clicks passed to the click handler, and mouse moves that refresh the tool tip. Bars are
 * scaled against the given total, not against the largest value.
 */
package com.belbelio.eclipse.toolkit.widget.chart;

import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.contextmenu.IContextMenuSelectionResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A horizontal bar per item, largest first: the item's name, then a bar for its share of the
 * total and the share (or the raw value) after it. Clicking a bar tells the click handler.
 */
public class BarChart extends Canvas implements Listener, IContextMenuSelectionResolver
{
    private static final int MARGIN = 4;
    private static final int BAR_GAP = 3;

    /**
     * Keys of mData in descending value order; item i's row starts at MARGIN + i * mRowHeight.
     */
    private final List<Object> mItems = new ArrayList<Object>();
    private final HashMap<Object, Long> mData;
    private final long mTotal;
    private final String mTitle;
    private final String mToolTip;
    private boolean mDisplayRawValue;
    private boolean mDrawBorder = true;
    private BarChartClickHandler mClickHandler;
    private int mRowHeight;

    /**
     * @param _data each item's value
     * @param _total the value a full-width bar stands for
     * @param _title the chart's accessible name
     * @param _toolTip the tool tip shown where {@link #getToolTipForLocation(Point)} gives none
     */
    public BarChart(Composite _parent, HashMap<Object, Long> _data, long _total, String _title, String _toolTip)
    {
        super(_parent, SWT.DOUBLE_BUFFERED);
        mData = _data;
        mTotal = _total;
        mTitle = _title;
        mToolTip = _toolTip;
        // The item list is taken once, while values are read from the same map each time they are
        // shown.
        mItems.addAll(_data.keySet());
        Collections.sort(mItems, new Comparator<Object>()
        {
            @Override
            public int compare(Object _one, Object _two)
            {
                // The arguments are swapped to sort largest first; the sort is stable, so equal
                // values keep the key set's order.
                return Long.compare(mData.get(_two).longValue(), mData.get(_one).longValue());
            }
        });
        setBackground(Colors.getListBackground());
        // A temporary GC gives the font height: a 15-pixel line makes rows 15 + 2 * 3 = 21 pixels
        // high.
        GC gc = new GC(this);
        mRowHeight = gc.getFontMetrics().getHeight() + 2 * BAR_GAP;
        gc.dispose();
        addListener(SWT.Paint, this);
        addListener(SWT.MouseUp, this);
        addListener(SWT.MouseHover, this);
        addListener(SWT.MouseMove, this);
        getAccessible().addAccessibleListener(new AccessibleAdapter()
        {
            @Override
            public void getName(AccessibleEvent _event)
            {
                _event.result = mTitle;
            }
        });
    }

    public void setDisplayRawValue(boolean _displayRawValue)
    {
        mDisplayRawValue = _displayRawValue;
        redraw();
    }

    public void setDrawBorder(boolean _drawBorder)
    {
        mDrawBorder = _drawBorder;
        redraw();
    }

    public void setClickHandler(BarChartClickHandler _clickHandler)
    {
        mClickHandler = _clickHandler;
    }

    /**
     * @param _y a y position in the chart
     * @return the item whose bar is at _y, or null
     */
    public Object getItemAt(int _y)
    {
        // With rows 21 high, y = 30 gives (30 - 4) / 21 = 1, the second item. The _y < MARGIN test
        // is needed because integer division rounds toward zero, so y = 1 would otherwise map to
        // row 0.
        int index = (_y - MARGIN) / mRowHeight;
        if (_y < MARGIN || index >= mItems.size())
        {
            return null;
        }
        return mItems.get(index);
    }

    /**
     * @return the tool tip for the bar at _location, or null for the chart's own
     */
    public String getToolTipForLocation(Point _location)
    {
        // Always null here, so every location falls back to the constructor's tool tip unless a
        // subclass overrides this.
        return null;
    }

    /**
     * @return the text before _item's bar
     */
    protected String getItemName(Object _item)
    {
        return String.valueOf(_item);
    }

    private String getValueText(Object _item)
    {
        long value = mData.get(_item).longValue();
        if (mDisplayRawValue)
        {
            return NumberUtils.format(value);
        }
        // The share is in percent, e.g. 30 of 120 gives 25; a total of zero or less shows 0
        // instead of dividing by zero.
        return NumberUtils.formatPercentage(mTotal > 0 ? value * 100d / mTotal : 0);
    }

    @Override
    public Point computeSize(int _wHint, int _hHint, boolean _changed)
    {
        // The height fits every row plus the top and bottom margins, e.g. 5 rows of 21 give 5 * 21
        // + 8 = 113.
        int height = _hHint != SWT.DEFAULT ? _hHint : mItems.size() * mRowHeight + 2 * MARGIN;
        int width = _wHint;
        if (width == SWT.DEFAULT)
        {
            GC gc = new GC(this);
            // The width is at least 200 pixels, widened to twice the widest name plus margins so
            // about half is left for bars and values.
            width = 200;
            for (Object item : mItems)
            {
                width = Math.max(width, gc.textExtent(getItemName(item)).x * 2 + 2 * MARGIN);
            }
            gc.dispose();
        }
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
            case SWT.MouseUp:
                if (_event.button == 1 && mClickHandler != null)
                {
                    Object item = getItemAt(_event.y);
                    if (item != null)
                    {
                        mClickHandler.handleBarChartClick(this, item);
                    }
                }
                break;
            case SWT.MouseHover:
            case SWT.MouseMove:
                String toolTip = getToolTipForLocation(new Point(_event.x, _event.y));
                String text = toolTip != null ? toolTip : mToolTip;
                // The null-safe comparison resets the tool tip only when its text changes, not on
                // every mouse move.
                if (text == null ? getToolTipText() != null : !text.equals(getToolTipText()))
                {
                    setToolTipText(text);
                }
                break;
            default:
                break;
        }
    }

    private void paint(GC _gc)
    {
        Rectangle area = getClientArea();
        _gc.setBackground(getBackground());
        _gc.fillRectangle(area);
        int nameWidth = 0;
        int valueWidth = 0;
        for (Object item : mItems)
        {
            nameWidth = Math.max(nameWidth, _gc.textExtent(getItemName(item)).x);
            valueWidth = Math.max(valueWidth, _gc.textExtent(getValueText(item)).x);
        }
        // Names get at most half the width; longer ones are clipped when drawn.
        nameWidth = Math.min(nameWidth, area.width / 2);
        int barX = MARGIN + nameWidth + MARGIN;
        // This is the room for the longest bar after the name column, the widest value text and
        // the margins; it is never negative.
        int barSpace = Math.max(0, area.width - barX - valueWidth - 2 * MARGIN);
        int y = MARGIN;
        _gc.setForeground(Colors.getListForeground());
        for (Object item : mItems)
        {
            _gc.setClipping(MARGIN, y, nameWidth, mRowHeight);
            _gc.drawString(getItemName(item), MARGIN, y + BAR_GAP, true);
            // Clipping is reset so the bar and value are not cut to the name column.
            _gc.setClipping((Rectangle) null);
            long value = mData.get(item).longValue();
            // E.g. 30 of a 120 total in 200 pixels of barSpace gives a 50-pixel bar.
            int width = mTotal > 0 ? (int) Math.round(barSpace * (double) value / mTotal) : 0;
            _gc.setBackground(Colors.getListSelection());
            _gc.fillRectangle(barX, y + BAR_GAP, width, mRowHeight - 2 * BAR_GAP);
            _gc.drawString(getValueText(item), barX + width + MARGIN, y + BAR_GAP, true);
            y += mRowHeight;
        }
        if (mDrawBorder)
        {
            _gc.setForeground(Colors.getDivider());
            // Subtracting one keeps the right and bottom edges inside the client area.
            _gc.drawRectangle(0, 0, area.width - 1, area.height - 1);
        }
    }

    /**
     * The context menu acts on what the click handler makes of the item under the mouse.
     */
    @Override
    public ISelection getSelection(Control _control, Point _where)
    {
        // Only the y position matters, so any x within a row picks that row's item.
        Object item = getItemAt(_where.y);
        if (item == null || mClickHandler == null)
        {
            return StructuredSelection.EMPTY;
        }
        Object resolved = mClickHandler.resolveChartObjectToContextMenuObject(item);
        return resolved == null ? StructuredSelection.EMPTY : new StructuredSelection(resolved);
    }
}
