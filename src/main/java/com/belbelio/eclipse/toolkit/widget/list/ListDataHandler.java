package com.belbelio.eclipse.toolkit.widget.list;

import org.eclipse.swt.graphics.Image;

/**
 * Supplies what an {@link ItemList} shows for each item, and acts on the list's delete and open
 * requests.
 */
public interface ListDataHandler<T>
{
    /**
     * @return the image drawn before the item's title, or null for none
     */
    Image getImage(T _data);

    String getTitle(T _data);

    /**
     * @return the pixels the item is indented by
     */
    int getIndent(T _data);

    /** The user asked to delete the selected items (Delete or Backspace). */
    void deleteSelectionRequested();

    /** The user asked to open the selected items (double click or Enter). */
    void openSelectionRequested();
}
