package com.belbelio.eclipse.toolkit.widget.selection;

import com.belbelio.streamline.widget.selection.IStdSelectionOwner;

/**
 * Owns a {@link StdSelection}: hears its changes and maps its indexes to objects.
 */
public interface StdSelectionOwner extends IStdSelectionOwner
{
}
