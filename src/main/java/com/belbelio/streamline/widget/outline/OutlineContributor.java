/*
 * Adds the outline's entries to a shared context menu and later carries out the one picked.
 * prepareMenu runs first and does nothing unless the clicked control is an Outline; otherwise it
 * enables each item from the model's current state. handleCommand then gets the command ID of the
 * picked item and maps it to the matching Outline or model call. The ID constants are the only
 * link between the two methods.
 */
package com.belbelio.streamline.widget.outline;

import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.contextmenu.IContextMenuContributor;

import org.eclipse.swt.widgets.MenuItem;

/**
 * Adds the items every outline offers to its context menu: copying and selecting rows, and, in an
 * outline with hierarchy, opening and closing rows.
 */
public class OutlineContributor implements IContextMenuContributor
{
    /**
     * Each ID is passed to createMenuItem and compared in handleCommand's switch, so the two uses
     * must stay equal and the IDs distinct.
     */
    private static final String ID_COPY = "OUTLINE_COPY"; //$NON-NLS-1$
    private static final String ID_SELECT_ALL = "OUTLINE_SELECT_ALL"; //$NON-NLS-1$
    private static final String ID_EXPAND_SELECTED = "OUTLINE_EXPAND_SELECTED"; //$NON-NLS-1$
    private static final String ID_COLLAPSE_SELECTED = "OUTLINE_COLLAPSE_SELECTED"; //$NON-NLS-1$
    private static final String ID_EXPAND_ALL = "OUTLINE_EXPAND_ALL"; //$NON-NLS-1$
    private static final String ID_COLLAPSE_ALL = "OUTLINE_COLLAPSE_ALL"; //$NON-NLS-1$

    @Override
    public int getPriority()
    {
        return 0;
    }

    @Override
    public void prepareMenu(ContextMenu _menu)
    {
        // Any other control gets no items from this contributor.
        if (!(_menu.getClickControl() instanceof Outline<?>))
        {
            return;
        }
        Outline<?> outline = (Outline<?>) _menu.getClickControl();
        OutlineModel<?> model = outline.getModel();
        boolean selection = model.hasSelection();
        // A conditional separator, not a plain one, so this group is set apart from items other
        // contributors added.
        _menu.createConditionalSeparator();
        _menu.createMenuItem(this, OutlineMessages.COPY, ID_COPY, selection);
        // Select all is enabled only when at least one row is shown; with zero rows it stays
        // disabled.
        _menu.createMenuItem(this, OutlineMessages.SELECT_ALL, ID_SELECT_ALL, model.getRowCount() > 0);
        // The open and close items appear only when disclosure is shown and at least one top-level
        // row can have children, so a flat list skips them.
        if (model.showOutline() && hasHierarchy(model))
        {
            _menu.createConditionalSeparator();
            _menu.createMenuItem(this, OutlineMessages.EXPAND_SELECTED, ID_EXPAND_SELECTED, selection);
            _menu.createMenuItem(this, OutlineMessages.COLLAPSE_SELECTED, ID_COLLAPSE_SELECTED, selection);
            _menu.createMenuItem(this, OutlineMessages.EXPAND_ALL, ID_EXPAND_ALL, true);
            _menu.createMenuItem(this, OutlineMessages.COLLAPSE_ALL, ID_COLLAPSE_ALL, true);
        }
    }

    /**
     * Checks only top-level rows and stops at the first that can have children; an empty model
     * gives false.
     */
    private static boolean hasHierarchy(OutlineModel<?> _model)
    {
        for (Row<?> row : _model.getTopLevelRows())
        {
            if (row.canHaveChildren())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleCommand(ContextMenu _menu, MenuItem _item, String _menuID, String _commandID)
    {
        Outline<?> outline = (Outline<?>) _menu.getClickControl();
        switch (_commandID)
        {
            case ID_COPY:
                outline.copy();
                break;
            case ID_SELECT_ALL:
                outline.getModel().select();
                break;
            case ID_EXPAND_SELECTED:
                outline.openSelectedRows(true);
                break;
            case ID_COLLAPSE_SELECTED:
                outline.closeSelectedRows(true);
                break;
            case ID_EXPAND_ALL:
                outline.openAllRows();
                break;
            case ID_COLLAPSE_ALL:
                outline.closeAllRows();
                break;
            // Any other command ID is ignored.
            default:
                break;
        }
    }

    @Override
    public void cleanup(ContextMenu _menu)
    {
    }
}
