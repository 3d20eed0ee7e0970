/*
 * Adds three items to the context menu of a call path tree and carries them out. prepareMenu adds
 * them only when the click landed on a CallPathOutline that has a selection, and enables each by
 * whether it can do anything. handleCommand finds the same tree again from the menu and dispatches
 * on the command ID. The matching command turns the selected rows into their functions and asks
 * the injected function for each function's call paths. It then walks the whole tree, discloses
 * and gathers every row whose value is among those paths, and makes those rows the selection.
 */
package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.contextmenu.IContextMenuContributor;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Context menu items of the call path tree: open every call path of the selected functions, and
 * open or close the rows that are not selected.
 */
public class CallPathOutlineContributor implements IContextMenuContributor
{
    /**
     * handleCommand tells the three items apart only by these IDs, so each must stay distinct from
     * the other two.
     */
    private static final String CMD_EXPAND_TO_MATCHING = "CallPathExpandToMatching"; //$NON-NLS-1$
    private static final String CMD_EXPAND_UNSELECTED = "CallPathExpandUnselected"; //$NON-NLS-1$
    private static final String CMD_COLLAPSE_UNSELECTED = "CallPathCollapseUnselected"; //$NON-NLS-1$

    /**
     * Maps a function to the row values of every call path that runs it. handleCommand merges its
     * results over the selected functions, and collect tests tree rows against that merged set
     * with contains, so the match rests on the row values' equals and hashCode.
     */
    private final @NonNull Function<@NonNull ReferencedSymbol, @NonNull Set<@NonNull CallPathRowValue>> mCallPathsForSymbol;
    private final @NonNull Analysis mAnalysis;

    /**
     * @param _callPathsForSymbol every call path of a function
     */
    public CallPathOutlineContributor(final @NonNull Function<@NonNull ReferencedSymbol, @NonNull Set<@NonNull CallPathRowValue>> _callPathsForSymbol,
            final @NonNull Analysis _analysis)
    {
        mCallPathsForSymbol = _callPathsForSymbol;
        mAnalysis = _analysis;
    }

    @Override
    public int getPriority()
    {
        return 1000;
    }

    /**
     * Returns the clicked control only when it is a CallPathOutline, and null for any other
     * control. The cast is unchecked because the generic row type cannot be tested at run time.
     */
    @SuppressWarnings("unchecked")
    private static Outline<EnumColumn<CallPathRowValue>> outlineOf(final ContextMenu _menu)
    {
        final Control control = _menu.getClickControl();
        return (control instanceof CallPathOutline) ? (Outline<EnumColumn<CallPathRowValue>>) control : null;
    }

    @Override
    public void prepareMenu(final ContextMenu _menu)
    {
        final Outline<EnumColumn<CallPathRowValue>> outline = outlineOf(_menu);
        // For other controls or an empty selection nothing is added, not even the separator.
        if ((outline == null) || !outline.getModel().hasSelection())
        {
            return;
        }
        _menu.createConditionalSeparator();
        // Enabled only when at least one selected row has a function; a row whose node has a null
        // symbol adds nothing, so selecting only such rows leaves this item disabled.
        _menu.createMenuItem(this, CallPathOutlineContributor_LS.EXPAND_TO_MATCHING, CMD_EXPAND_TO_MATCHING, !selectedSymbols(outline).isEmpty());
        _menu.createMenuItem(this, CallPathOutlineContributor_LS.EXPAND_UNSELECTED, CMD_EXPAND_UNSELECTED, outline.areUnselectedRowsOpenable());
        _menu.createMenuItem(this, CallPathOutlineContributor_LS.COLLAPSE_UNSELECTED, CMD_COLLAPSE_UNSELECTED, outline.areUnselectedRowsClosable());
    }

    /**
     * Collects the distinct functions of the selected rows. The HashSet drops repeats, so two
     * selected call paths of the same function give one lookup later. Each row is cast to
     * CallPathRow.
     */
    private static @NonNull Set<@NonNull ReferencedSymbol> selectedSymbols(final Outline<EnumColumn<CallPathRowValue>> _outline)
    {
        final Set<@NonNull ReferencedSymbol> symbols = new HashSet<>();
        for (final Row<EnumColumn<CallPathRowValue>> row : _outline.getModel().getSelectionAsList())
        {
            final ReferencedSymbol symbol = ((CallPathRow) row).getModelObject().getCallPathNode().symbol;
            if (symbol != null)
            {
                symbols.add(symbol);
            }
        }
        return symbols;
    }

    @Override
    public void handleCommand(final ContextMenu _menu, final MenuItem _item, final String _menuID, final String _commandID)
    {
        final Outline<EnumColumn<CallPathRowValue>> outline = outlineOf(_menu);
        // A menu opened on any other control gets no action.
        if (outline == null)
        {
            return;
        }
        if (CMD_EXPAND_UNSELECTED.equals(_commandID))
        {
            outline.openUnselectedRows();
        }
        else if (CMD_COLLAPSE_UNSELECTED.equals(_commandID))
        {
            outline.closeUnselectedRows();
        }
        else if (CMD_EXPAND_TO_MATCHING.equals(_commandID))
        {
            // Every call path of the selected functions is disclosed and selected.
            final Set<@NonNull CallPathRowValue> matching = new HashSet<>();
            // The call path sets of all selected functions are merged. If f and g share a call
            // path row value, that value is held once.
            for (final ReferencedSymbol symbol : selectedSymbols(outline))
            {
                matching.addAll(mCallPathsForSymbol.apply(symbol));
            }
            final OutlineModel<EnumColumn<CallPathRowValue>> model = outline.getModel();
            final List<Row<EnumColumn<CallPathRowValue>>> rows = new ArrayList<>();
            // The walk starts at every top-level row, so the search covers the tree from its roots
            // down.
            for (final Row<EnumColumn<CallPathRowValue>> row : model.getTopLevelRows())
            {
                collect(row, matching, rows);
            }
            // When no row matches, the current selection is left as it is rather than cleared.
            if (!rows.isEmpty())
            {
                model.select(rows, false);
                // Scrolling comes after the rows are disclosed and selected, so the view moves to
                // rows that are shown.
                outline.scrollSelectionIntoView(true);
            }
        }
    }

    /**
     * Depth first, children before the row itself, so the list comes out in post-order: a root A
     * with a child B, both matching, gives [B, A]. Each matching row is disclosed before it is
     * added.
     */
    private static void collect(final Row<EnumColumn<CallPathRowValue>> _row, final Set<@NonNull CallPathRowValue> _matching,
            final List<Row<EnumColumn<CallPathRowValue>>> _out)
    {
        if (_row.hasChildren())
        {
            for (final Row<EnumColumn<CallPathRowValue>> child : _row.getChildren())
            {
                collect(child, _matching, _out);
            }
        }
        // Rows whose value is not in the set are still descended into above, so matches below them
        // are found.
        if (_matching.contains(((CallPathRow) _row).getModelObject()))
        {
            _row.disclose();
            _out.add(_row);
        }
    }

    /**
     * prepareMenu sets up no per-menu state, so nothing has to be undone here.
     */
    @Override
    public void cleanup(final ContextMenu _menu)
    {
    }

}
