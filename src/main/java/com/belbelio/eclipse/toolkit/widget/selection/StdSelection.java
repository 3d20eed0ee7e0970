package com.belbelio.eclipse.toolkit.widget.selection;

import com.belbelio.streamline.widget.selection.IStdSelectionOwner;

/**
 * The selected indexes of a list, with the keyboard and mouse ways of changing them; tells its
 * owner before and after each change.
 */
public class StdSelection extends com.belbelio.streamline.widget.selection.StdSelection
{
    public StdSelection(IStdSelectionOwner _owner)
    {
        super(_owner);
    }

    /**
     * Selects the given indexes, adding to the selection when _add is set, else replacing it; the
     * owner hears of it once.
     */
    public void select(int[] _indexes, boolean _add)
    {
        com.belbelio.streamline.widget.selection.StdSelection selection = new com.belbelio.streamline.widget.selection.StdSelection(
                this);
        selection.setNotify(false);
        if (!_add)
        {
            selection.deselect();
        }
        for (int index : _indexes)
        {
            selection.select(index, true);
        }
        select(selection);
    }
}
