/*
 * Adds one cascade per measure to the context menu of the functions outline, but only when exactly
 * one function row is selected and it has associated call paths. The measures are fetched from the
 * supplier each time the menu is prepared. A private copy of the function's call paths is
 * re-sorted in place for each measure before its cascade is built. Each call-path item keeps its
 * CallPathRowValue as item data, and handleCommand passes that value to the call-path tab of the
 * enclosing FunctionTab's editor.
 */
package com.belbelio.streamline.editortabs.function;

import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.PercentAndLong;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.widget.WidgetUtils;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.contextmenu.IContextMenuContributor;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.OutlineModel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Context menu of the functions table: for the one selected function, its top call paths by each
 * of the given measures; choosing one shows it in the call paths tab.
 */
public class FunctionContributor implements IContextMenuContributor
{
    /**
     * One measure the call paths are listed by: its menu title and the value of each call path.
     * Call paths sort largest first.
     */
    public interface IFunctionContributorSortProperties extends Comparator<@NonNull CallPathRowValue>
    {
        @Nullable
        PercentAndLong getMetric(@NonNull CallPathNode _callPathNode);

        @NonNull
        String getName();

        /**
         * Sorts descending: for values 5 and 9, Long.compare(9, 5) is 1, so the path with 9 comes
         * first. A null metric counts as Long.MIN_VALUE, so paths without the measure sort last.
         * Ties fall back to the row values' own ordering, which keeps the order stable between
         * menu openings.
         */
        @Override
        default int compare(final CallPathRowValue _one, final CallPathRowValue _two)
        {
            final PercentAndLong one = getMetric(_one.getCallPathNode());
            final PercentAndLong two = getMetric(_two.getCallPathNode());
            final long v1 = (one != null) ? one.value() : Long.MIN_VALUE;
            final long v2 = (two != null) ? two.value() : Long.MIN_VALUE;
            final int result = Long.compare(v2, v1);
            return (result != 0) ? result : _one.compareTo(_two);
        }
    }

    /**
     * Command id of every call-path item, and the prefix of each cascade's menu id; handleCommand
     * acts only on this id.
     */
    private static final String CMD = "FunctionCallPathLink"; //$NON-NLS-1$
    /**
     * Most paths listed per cascade before the rest are folded into one remainder line.
     */
    private static final int MAX = 10;

    /**
     * Read on every prepareMenu, so the measures offered can change between menu openings.
     */
    private final @NonNull Supplier<@NonNull List<@NonNull IFunctionContributorSortProperties>> mSortPropertiesSupplier;

    public FunctionContributor(final @NonNull Supplier<@NonNull List<@NonNull IFunctionContributorSortProperties>> _sortPropertiesSupplier)
    {
        mSortPropertiesSupplier = _sortPropertiesSupplier;
    }

    /**
     * Builds the count followed by its percentage in parentheses; the remainder line uses the same
     * form for its sums.
     */
    private static String formatPercent(final double _percent, final long _count)
    {
        return NumberUtils.prettyFormat(_count) + " (" + NumberUtils.formatPercentage(_percent, false) + ')'; //$NON-NLS-1$
    }

    @Override
    public int getPriority()
    {
        return 0;
    }

    @Override
    public void prepareMenu(final ContextMenu _menu)
    {
        // Menus opened on any control other than an outline get nothing from this contributor.
        final Control control = _menu.getClickControl();
        if (!(control instanceof Outline))
        {
            return;
        }
        // The cast assumes the outline is the functions table, and the next cast assumes its rows
        // are FunctionRows.
        @SuppressWarnings("unchecked")
        final OutlineModel<EnumColumn<FunctionRowValue>> model = ((Outline<EnumColumn<FunctionRowValue>>) control).getModel();
        if (model.getSelectionCount() != 1)
        {
            return;
        }
        final FunctionRowValue function = ((FunctionRow) model.getFirstSelectedRow()).getModelObject();
        // A copy, because createMenuFor sorts the list in place and the function's own list must
        // keep its order.
        final List<@NonNull CallPathRowValue> callPaths = new ArrayList<>(function.getAssociatedCallPaths());
        final List<@NonNull IFunctionContributorSortProperties> sorters = mSortPropertiesSupplier.get();
        // With no call paths or no measures, no separator or cascades are added.
        if (callPaths.isEmpty() || sorters.isEmpty())
        {
            return;
        }
        _menu.createConditionalSeparator();
        for (final IFunctionContributorSortProperties sorter : sorters)
        {
            createMenuFor(_menu, callPaths, sorter);
        }
    }

    /**
     * One cascade per measure: up to MAX call paths, the others summed on one line.
     */
    private void createMenuFor(final ContextMenu _menu, final List<@NonNull CallPathRowValue> _callPaths,
            final IFunctionContributorSortProperties _sorter)
    {
        // Each measure sorts the shared list again, so the order left by the previous cascade does
        // not matter.
        Collections.sort(_callPaths, _sorter);
        final String menuID = CMD + _sorter.getName();
        _menu.createCascadeMenu(_sorter.getName(), menuID, true);
        long remainderValue = 0;
        double remainderPercent = 0;
        int count = 0;
        int remainderCount = 0;
        for (final CallPathRowValue callPath : _callPaths)
        {
            final PercentAndLong metric = _sorter.getMetric(callPath.getCallPathNode());
            // Paths without this measure are neither listed nor counted, and they are not added to
            // the remainder.
            if (metric == null)
            {
                continue;
            }
            count++;
            // Exactly MAX + 1 call paths are all listed; a remainder line is only worth it for two or more.
            if ((count <= MAX) || (_callPaths.size() == MAX + 1))
            {
                // The item data is what handleCommand selects. With 11 paths, all 11 get items;
                // with 12, ten get items and two go to the remainder.
                final MenuItem item = _menu.createCascadeMenuItem(this, menuID, formatPercent(metric.percent(), metric.value()), CMD, true);
                item.setData(callPath);
            }
            else
            {
                remainderValue += metric.value();
                remainderPercent += metric.percent();
                remainderCount++;
            }
        }
        // The remainder line gets no item data, so handleCommand ignores it when it is chosen.
        if (remainderCount > 0)
        {
            _menu.createCascadeMenuItem(this, menuID, MessageFormat.format(FunctionContributor_LS.REMAINDER,
                    formatPercent(remainderPercent, remainderValue), NumberUtils.format(remainderCount)), CMD, false);
        }
    }

    @Override
    public void handleCommand(final ContextMenu _menu, final MenuItem _item, final String _menuID, final String _commandID)
    {
        // The null-data check skips the remainder line and any item this contributor did not fill.
        if (CMD.equals(_commandID) && (_item.getData() != null))
        {
            // The tab is null when the clicked control is not inside a FunctionTab; nothing is
            // selected then.
            final FunctionTab tab = WidgetUtils.getAncestorOfType(_menu.getClickControl(), FunctionTab.class);
            if (tab != null)
            {
                tab.requireEditor().select(EditorTabID.CALL_PATH, new StructuredSelection(_item.getData()));
            }
        }
    }

    @Override
    public void cleanup(final ContextMenu _menu)
    {
    }
}
