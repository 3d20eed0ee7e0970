package com.belbelio.streamline.common.model.warnings;

import com.belbelio.streamline.model.warnings.WarningItem;

/**
 * Takes warnings as they are produced.
 */
public interface IRawWarnings
{
    void add(WarningItem _item);
}
