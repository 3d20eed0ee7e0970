package com.belbelio.streamline.common.preferences;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

import com.belbelio.streamline.common.CommonPlugin;

/**
 * The store of the program's instance preferences, the same node the plug-in's own store uses.
 */
final class PreferenceStores
{
    /** The node of the program's preferences: its plug-in id. */
    private static final String NODE = "com.belbelio.streamline"; //$NON-NLS-1$

    private static ScopedPreferenceStore s_store;

    private PreferenceStores()
    {
    }

    static synchronized IPreferenceStore get()
    {
        if (s_store == null)
        {
            s_store = new ScopedPreferenceStore(InstanceScope.INSTANCE, NODE);
        }
        return s_store;
    }

    /** Writes changed values to disk, so they outlive the program; a failure is logged. */
    static synchronized void save()
    {
        try
        {
            if (s_store != null && s_store.needsSaving())
            {
                s_store.save();
            }
        }
        catch (IOException exception)
        {
            CommonPlugin.error(exception);
        }
    }
}
