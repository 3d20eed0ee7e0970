package com.belbelio.streamline.databrowser.browser;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Makes the target browsers of the connection types a view wants.
 */
public interface ITargetBrowserAdapter
{
    boolean allowed(@NonNull ConnectionType _type);

    void create(@NonNull ITargetBrowserClient _client);

    /**
     * Resumes (true) or pauses continuous browsing.
     */
    void allowBrowisng(boolean _allowBrowse);

    void dispose();
}
