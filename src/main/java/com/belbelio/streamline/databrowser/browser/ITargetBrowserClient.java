/*
 * Receives a browser's reports: beginBrowse and endBrowse frame a round for one connection type,
 * and the others report a target found, a target gone, or a failed search.
 */
package com.belbelio.streamline.databrowser.browser;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Hears the targets a browser finds and loses.
 */
public interface ITargetBrowserClient
{
    void beginBrowse(@NonNull ConnectionType _connectionType);

    void endBrowse(@NonNull ConnectionType _connectionType);

    void foundNewDebugHardware(@NonNull BrowseResult _newHardware);

    void removeDebugHardware(@NonNull BrowseResult _removeHardware);

    void debugHardwareSearchFailed(@NonNull String _reason);
}
