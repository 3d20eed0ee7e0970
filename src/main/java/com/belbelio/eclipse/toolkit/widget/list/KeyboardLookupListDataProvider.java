package com.belbelio.eclipse.toolkit.widget.list;

import org.eclipse.swt.graphics.Image;

/**
 * Supplies what a {@link KeyboardLookupList} shows for each item.
 */
public interface KeyboardLookupListDataProvider<T>
{
    /**
     * @return the image drawn before the item's title, or null for none
     */
    Image getDataImage(T _data);

    /**
     * @param _data the item, or null for the widest title expected (used to size the list)
     * @param _forSort true for the key the list sorts and looks up by; false for the displayed text
     */
    String getDataTitle(T _data, boolean _forSort);
}
