/*
 * Draws the single cell of the counter outline and handles clicks on it. getPreferredSize and
 * drawCell apply the same layout: a gutter for the target image, the row text, a small
 * down-pointing triangle when a target counter has alternatives, and, for category rows, the
 * available text right-aligned. drawCell stores the triangle's x position on the TargetCounterRow,
 * and handleClick reads it back, so the hit test follows the last paint.
 * hasOptionsAvailableToChange decides whether the triangle appears, and getOptionsMenu builds a
 * check menu of alternative options or counter sets. The two handlers swap the row's target
 * counter for an unused one, move the event-based sampling count across and resync the outline.
 */
package com.belbelio.streamline.counters.outline;

import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.utils.text.NumericStringComparator;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.eclipse.toolkit.widget.OriginGraphics;
import com.belbelio.eclipse.toolkit.widget.outline.Cell;
import com.belbelio.eclipse.toolkit.widget.outline.Column;
import com.belbelio.eclipse.toolkit.widget.outline.Outline;
import com.belbelio.eclipse.toolkit.widget.outline.OutlineModel;
import com.belbelio.eclipse.toolkit.widget.outline.Row;
import com.belbelio.streamline.counters.model.Category;
import com.belbelio.streamline.counters.model.CounterSet;
import com.belbelio.streamline.counters.model.Option;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.counters.model.TargetCounter;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class CounterCell implements Cell
{
    /**
     * Extra width reserved in the preferred size for the options triangle, which drawCell places 6
     * pixels past the text and spreads 4 pixels either side of its centre.
     */
    private static final int OPTIONS_WIDTH = 12;
    /**
     * Horizontal and vertical margins are each applied on both sides of the content box.
     */
    private static final int H_MARGIN = 2;
    private static final int V_MARGIN = 1;

    @Override
    public int compare(Column column, Row one, Row two)
    {
        // Rows are ordered by their text for the column, using the caseless string compare of
        // NumericStringComparator.
        return NumericStringComparator.caselessCompareStrings(one.getDataAsText(column), two.getDataAsText(column));
    }

    @Override
    public Point getPreferredSize(Row row, Column column)
    {
        // Passing nullOK true lets a row with no text start from a zero size instead of measuring
        // an empty string.
        String data = getData(row, column, true);
        Point size = data != null ? TextMeasurer.getExtent(Fonts.getNormal(), data) : new Point(0, 0);
        if (row instanceof CounterRow)
        {
            Rectangle bounds = StreamlinePlugin.getImage("Target.png").getBounds();
            // The image is drawn partly into the indent area, so the indent width is subtracted: a
            // 16-pixel image with a 16-pixel indent adds 16 + 2 - 16 + 2 = 4 pixels.
            size.x += bounds.width + H_MARGIN - row.getOwner().getIndentWidth() + H_MARGIN;
            // If we have an option, we have to add to the width
            if (row instanceof TargetCounterRow && hasOptionsAvailableToChange(((TargetCounterRow)row).getCounter()))
                size.x += OPTIONS_WIDTH;
            // Counter rows are at least as tall as the target image.
            if (size.y < bounds.height)
                size.y = bounds.height;
        }
        else if (row instanceof CategoryBaseRow)
            size.x += TextMeasurer.getExtent(Fonts.getSmall(), ((CategoryBaseRow)row).getAvailableText()).x + H_MARGIN;

        // Margins on both sides: for example, 40x14 text on a plain row gives a preferred size of
        // 44x16.
        size.x += H_MARGIN + H_MARGIN;
        size.y += V_MARGIN + V_MARGIN;

        return size;
    }

    @Override
    public void drawCell(OriginGraphics gc, Rectangle bounds, Row row, Column column, boolean selected, boolean active)
    {
        // Content box inset by the margins; x and cellWidth are narrowed further below as gutters
        // are consumed.
        int cellHeight = bounds.height - V_MARGIN - V_MARGIN;
        int x = bounds.x + H_MARGIN;
        int cellWidth = bounds.width - H_MARGIN - H_MARGIN;
        int y = bounds.y + V_MARGIN;

        if (row instanceof CounterRow)
        {
            if (((CounterRow)row).isHighlighted())
            {
                // Highlighted counter rows get a lighter yellow fill over the whole cell, and
                // getForegroundTextColor then treats them as unselected.
                gc.setBackground(Colors.COLORS.createLighter(Colors.getSystemYellow(), 75));
                gc.fillRectangle(bounds);
            }

            Image target = StreamlinePlugin.getImage("Target.png");
            Rectangle imgBounds = target.getBounds();
            OutlineModel owner = row.getOwner();

            if (row instanceof TargetCounterRow)
            {
                TargetCounterRow tcr = (TargetCounterRow)row;
                Object userRef = tcr.getOwner().getUserRef();
                // The target icon is drawn only when the owning model's user ref is Boolean.TRUE
                // and the row is an event-based sampling target; it sits left of x inside the
                // indent, vertically centred.
                if (userRef instanceof Boolean && ((Boolean)userRef).booleanValue())
                {
                    if (tcr.isEventBasedSamplingTarget())
                        gc.drawImage(target, x - owner.getIndentWidth(), bounds.y + (bounds.height - imgBounds.height) / 2);
                }
            }

            // Text is shifted by the same amount getPreferredSize adds for the image, keeping the
            // measured and drawn widths consistent.
            int tmp = imgBounds.width - owner.getIndentWidth() + H_MARGIN;
            x += tmp;
            cellWidth -= tmp;
        }

        Font savedFont = gc.getFont();
        // Co-category rows are set in italics; every other row uses the normal font.
        Font font = row instanceof CoCategoryRow ? Fonts.getStyledFont(Fonts.getNormal(), SWT.ITALIC)
                                                : Fonts.getNormal();
        gc.setFont(font);

        // nullOK is false here so drawString always receives a string, an empty one when the row
        // has no text.
        String text = getData(row, column, false);
        Point extent = gc.stringExtent(text);
        // Centres the text vertically within the content box.
        y += (cellHeight - extent.y) / 2;
        gc.setForeground(getForegroundTextColor(row, selected, active));
        gc.drawString(text, x, y, true);

        if (row instanceof TargetCounterRow)
        {
            TargetCounterRow tcr = (TargetCounterRow)row;
            if (hasOptionsAvailableToChange(tcr.getCounter()))
            {
                // Triangle centre sits 6 pixels after the text; storing it lets handleClick
                // hit-test the same spot.
                x += extent.x + 6;
                tcr.setPopupCenter(x);
                // Five lines shrinking from 9 pixels wide at centre-2 down to a single point at
                // centre+2 form the downward triangle.
                y = bounds.y + bounds.height / 2 - 2;
                for (int i = 0; i < 5; ++i)
                {
                    gc.drawLine(x + i - 4, y + i, x + 4 - i, y + i);
                }
            }
        }

        if (row instanceof CategoryBaseRow)
        {
            // Width left after the main text; the available text is drawn only if some remains,
            // truncated to fit it.
            cellWidth -= extent.x + H_MARGIN;
            if (cellWidth > 0)
            {
                font = Fonts.getSmall();
                gc.setFont(font);
                text = TextDrawing.truncateString(font, ((CategoryBaseRow)row).getAvailableText(), cellWidth,
                        131072);
                extent = TextMeasurer.getExtent(font, text);

                // Extra right-hand padding on Linux
                int extra = 0;
                if (Platform.isLinux())
                    extra += 16;
                // Right-aligns the small text against the cell edge, leaving the margin plus the
                // Linux padding.
                gc.drawString(text, bounds.x + bounds.width - (extent.x + H_MARGIN + extra),
                        bounds.y + (bounds.height - extent.y) / 2, true);
            }
        }
        // Restores the caller's font so later cells are not drawn with the small or italic font.
        gc.setFont(savedFont);
    }

    private Color getForegroundTextColor(Row row, boolean selected, boolean active)
    {
        // A highlighted row's text uses the unselected colour so it matches the yellow fill drawn
        // in drawCell.
        if (row instanceof CounterRow && ((CounterRow)row).isHighlighted())
            selected = false;
        // BaseRow subclasses choose their own colour; other rows use the system text colour, the
        // selected variant only when the row is both selected and active.
        if (row instanceof BaseRow)
            return ((BaseRow)row).getForegroundTextColor(selected, active);
        return Colors.getSystemText(selected && active);
    }

    /**
     * A null row yields the column's own text; a row with null text yields null or an empty string
     * depending on nullOK.
     */
    private String getData(Row row, Column column, boolean nullOK)
    {
        if (row != null)
        {
            String text = row.getDataAsText(column);
            return text == null ? (nullOK ? null : "") : text;
        }
        return column.toString();
    }

    @Override
    public String getToolTipText(Row row, Column column)
    {
        return null;
    }

    @Override
    public boolean handleClick(Outline outline, Point where, int stateMask, int button, Rectangle bounds, Row row,
            Column column)
    {
        // The options popup exists only in a ConfigurationsOutline and only for target counter
        // rows.
        if (outline instanceof ConfigurationsOutline && row instanceof TargetCounterRow)
        {
            TargetCounterRow tcr = (TargetCounterRow)row;
            if (hasOptionsAvailableToChange(tcr.getCounter()))
            {
                // Hit area is 17 pixels wide around the stored triangle centre and spans the full
                // row height; with a centre of 120 it covers x from 112 to 128.
                int space = 16;
                int x = tcr.getPopupCenter() - space / 2;
                Rectangle hitArea = new Rectangle(x, bounds.y, space + 1, bounds.height);
                if (hitArea.contains(where))
                {
                    final Menu menu = getOptionsMenu((ConfigurationsOutline)outline, tcr);
                    // No menu means there are fewer than two choices, so the click is left
                    // unhandled.
                    if (menu == null)
                        return false;
                    // The click point is in virtual coordinates and is converted to outline and
                    // then display coordinates to place the menu under the pointer.
                    menu.setLocation(outline.toDisplay(outline.fromVirtual(where)));
                    menu.addMenuListener(new MenuListener()
                    {
                        @Override
                        public void menuHidden(MenuEvent event)
                        {
                            // Disposal is queued on the UI thread and guarded against a menu
                            // already disposed, so each popup menu is freed after it closes.
                            UITask.callOnUIThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!menu.isDisposed())
                                    {
                                        menu.dispose();
                                    }
                                }
                            });
                        }

                        @Override
                        public void menuShown(MenuEvent event)
                        {
                        }
                    });
                    menu.setVisible(true);
                    // Returning true consumes the click so the outline does not also process it.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the same two tests as getOptionsMenu: first, another unused target counter with the
     * same name and a different option; failing that, another counter set for the same event that
     * is not fully used.
     */
    private boolean hasOptionsAvailableToChange(TargetCounter counter)
    {
        StockCounter derivedFrom = counter.getDerivedFrom();
        // Only counters derived from a normal stock counter offer alternatives.
        if (derivedFrom == null || !derivedFrom.isNormal())
            return false;

        Option option = counter.getOption();
        if (option != null)
        {
            for (TargetCounter tc : derivedFrom.getTargetCounters())
            {
                // Any unused target counter with a different option and the same counter name
                // gives a choice, matching what the selection handler requires.
                if (tc.isInUse() || tc.getOption() == option || !tc.getCounterName().equals(counter.getCounterName()))
                    continue;
                return true;
            }
        }

        // Reached when there is no option or no alternative option; this also needs the counter's
        // key to map to a counter set in the category.
        Category category = derivedFrom.getCategory();
        CounterSet set = category.getCounterSet(counter.getKey());
        if (set == null)
            return false;
        int event = counter.getEvent();
        for (TargetCounter tc : derivedFrom.getTargetCounters())
        {
            if (tc.isInUse() || tc.getEvent() != event)
                continue;
            CounterSet counterSet = category.getCounterSet(tc.getKey());
            // A set counts as a choice only if it differs from the current set and its used count
            // is below its size, so a full set is never offered.
            if (counterSet != null && !set.equals(counterSet) && category.getUsedCount(counterSet) < counterSet.size())
                return true;
        }

        return false;
    }

    /**
     * Returns null unless at least two entries would be listed, in which case handleClick leaves
     * the click unhandled.
     */
    private Menu getOptionsMenu(ConfigurationsOutline outline, TargetCounterRow row)
    {
        TargetCounter counter = row.getCounter();
        StockCounter derivedFrom = counter.getDerivedFrom();
        if (derivedFrom == null || !derivedFrom.isNormal())
            return null;

        Option option = counter.getOption();
        if (option != null)
        {
            // The set always holds the current option, so a list longer than one means at least
            // one unused alternative with the same counter name.
            HashSet<Option> set = new HashSet<Option>();
            set.add(option);
            for (TargetCounter tc : derivedFrom.getTargetCounters())
            {
                if (!tc.isInUse() && tc.getCounterName().equals(counter.getCounterName()))
                    set.add(tc.getOption());
            }
            ArrayList<Option> list = new ArrayList<Option>(set);
            Collections.sort(list);
            if (list.size() > 1)
            {
                Menu menu = new Menu(outline);
                for (Option one : list)
                {
                    MenuItem item = new MenuItem(menu, SWT.CHECK);
                    item.setText(one.getName() + " (" + one.getDescription() + ")");
                    // The current entry is shown checked and has no handler; choosing any other
                    // entry swaps the counter through its handler.
                    if (one == option)
                        item.setSelection(true);
                    else
                        item.addSelectionListener(new OptionMenuItemHandler(outline, row, one));
                    item.setEnabled(true);
                }

                return menu;
            }
        }

        // Falls through here when the option list had a single entry, so counter sets are the
        // second kind of choice.
        Category category = derivedFrom.getCategory();
        CounterSet set = category.getCounterSet(counter.getKey());
        if (set != null)
        {
            HashSet<CounterSet> sets = new HashSet<CounterSet>();
            sets.add(set);
            int event = counter.getEvent();

            for (TargetCounter tc : derivedFrom.getTargetCounters())
            {
                if (tc.isInUse() || tc.getEvent() != event)
                    continue;
                CounterSet counterSet = category.getCounterSet(tc.getKey());
                // Only counter sets that still have unused slots are offered, alongside the
                // current set.
                if (counterSet != null && category.getUsedCount(counterSet) < counterSet.size())
                    sets.add(counterSet);
            }

            ArrayList<CounterSet> list = new ArrayList<CounterSet>(sets);
            Collections.sort(list);
            if (list.size() > 1)
            {
                Menu menu = new Menu(outline);
                for (CounterSet one : list)
                {
                    MenuItem item = new MenuItem(menu, SWT.CHECK);
                    item.setText(one.getTitle());
                    if (one == set)
                        item.setSelection(true);
                    else
                        item.addSelectionListener(new CounterSetMenuItemHandler(outline, row, one));
                    item.setEnabled(true);
                }

                return menu;
            }
        }

        return null;
    }

    /**
     * Swaps the row to the first unused target counter with the chosen option and the same counter
     * name.
     */
    private static class OptionMenuItemHandler implements SelectionListener
    {
        private ConfigurationsOutline mOutline;
        private TargetCounterRow mRow;
        private Option mOption;

        OptionMenuItemHandler(ConfigurationsOutline outline, TargetCounterRow row, Option option)
        {
            mOutline = outline;
            mRow = row;
            mOption = option;
        }

        @Override
        public void widgetSelected(SelectionEvent event)
        {
            TargetCounter counter = mRow.getCounter();
            StockCounter derivedFrom = counter.getDerivedFrom();
            String name = counter.getCounterName();

            for (TargetCounter tc : derivedFrom.getTargetCounters())
            {
                if (tc.isInUse() || tc.getOption() != mOption || !tc.getCounterName().equals(name))
                    continue;

                // The event-based sampling count is read before being zeroed, then moved to the
                // new counter, while the old counter is marked unused.
                int ebs = counter.getEventBasedSamplingCount();
                counter.setEventBasedSamplingCount(0);
                counter.setInUse(false);

                mRow.setCounter(tc);
                tc.setInUse(true);
                tc.setEventBasedSamplingCount(ebs);

                // Resync refreshes the outline; the break ensures only one counter is swapped in
                // per selection.
                mOutline.resync();
                break;
            }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent event)
        {
        }
    }

    /**
     * Swaps the row to the first unused target counter with the same event whose key maps to the
     * chosen set, skipping counter names already in use in the outline.
     */
    private static class CounterSetMenuItemHandler implements SelectionListener
    {
        private ConfigurationsOutline mOutline;
        private TargetCounterRow mRow;
        private CounterSet mCounterSet;

        CounterSetMenuItemHandler(ConfigurationsOutline outline, TargetCounterRow row, CounterSet counterSet)
        {
            mOutline = outline;
            mRow = row;
            mCounterSet = counterSet;
        }

        @Override
        public void widgetSelected(SelectionEvent event)
        {
            // Names already in use come from the outline so the swap never duplicates a counter
            // name.
            HashSet<String> namesInUse = mOutline.getNamesInUse();
            TargetCounter counter = mRow.getCounter();
            int ce = counter.getEvent();
            StockCounter derivedFrom = counter.getDerivedFrom();
            Category category = derivedFrom.getCategory();

            for (TargetCounter tc : derivedFrom.getTargetCounters())
            {
                if (tc.isInUse() || tc.getEvent() != ce || category.getCounterSet(tc.getKey()) != mCounterSet
                        || namesInUse.contains(tc.getCounterName()))
                    continue;

                // Same hand-over as the option handler: the count moves to the new counter, the
                // old one is freed, and the outline is resynced once.
                int ebs = counter.getEventBasedSamplingCount();
                counter.setEventBasedSamplingCount(0);
                counter.setInUse(false);

                mRow.setCounter(tc);
                tc.setInUse(true);
                tc.setEventBasedSamplingCount(ebs);

                mOutline.resync();
                break;
            }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent event)
        {
        }
    }
}
