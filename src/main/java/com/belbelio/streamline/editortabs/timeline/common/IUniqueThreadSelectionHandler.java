package com.belbelio.streamline.editortabs.timeline.common;

import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueID;

/**
 * Takes a selection of processes and threads made elsewhere (the timeline's context menu, another panel).
 */
public interface IUniqueThreadSelectionHandler
{
    void handleUniqueThreadSelection(IUniqueID[] _uniqueIDs);
}
