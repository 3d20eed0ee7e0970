package com.belbelio.streamline.widget.contextmenu;

import org.eclipse.swt.widgets.MenuItem;

/**
 * Adds items to a {@link ContextMenu} each time it opens, and carries out the ones chosen.
 */
public interface IContextMenuContributor
{
    /**
     * @return the order among the menu's contributors: lower numbers add their items first
     */
    int getPriority();

    /**
     * Adds this contributor's items for the menu's current selection.
     */
    void prepareMenu(ContextMenu _menu);

    /**
     * Carries out an item this contributor added.
     *
     * @param _menuID the ID of the cascade menu holding the item, or null for the top level
     * @param _commandID the item's ID
     */
    void handleCommand(ContextMenu _menu, MenuItem _item, String _menuID, String _commandID);

    /**
     * Called after the menu closed and any chosen item was carried out.
     */
    void cleanup(ContextMenu _menu);
}
