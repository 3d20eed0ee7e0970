package com.belbelio.streamline.common.model.warnings;

import java.io.File;
import java.util.List;

import com.belbelio.streamline.model.warnings.WarningItem;

/**
 * The warnings of a capture, in the order they were added, with listeners told of additions.
 */
public interface IWarnings extends Iterable<WarningItem>
{
    /** Adds the warnings saved in the warnings file of _directory, if it has one. */
    void load(File _directory);

    /** Adds _item, unless an equal warning is already held. */
    void add(WarningItem _item);

    int size();

    /** A copy of the warnings, in the order they were added. */
    List<WarningItem> getItems();

    /** The same list as {@link #getItems()}. */
    default List<WarningItem> getWarningItems()
    {
        return getItems();
    }

    void addListener(IWarningListener _listener);

    void removeListener(IWarningListener _listener);
}
