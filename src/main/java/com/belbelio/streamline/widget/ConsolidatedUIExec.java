package com.belbelio.streamline.widget;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Display;

/**
 * Runs work on the UI thread later, once per key however often it is asked for before it runs.
 */
public final class ConsolidatedUIExec
{
    private static final Set<Object> PENDING = new HashSet<>();

    private ConsolidatedUIExec()
    {
    }

    /**
     * @param _key requests with the same key are run once
     * @param _display the display to run on, or null for the default one
     * @param _runnable the work
     * @param _sync wait until the work has run
     */
    public static void exec(final Object _key, Display _display, final Runnable _runnable, boolean _sync)
    {
        Display display = _display != null ? _display : Display.getDefault();
        synchronized (PENDING)
        {
            if (!PENDING.add(_key))
            {
                return;
            }
        }
        Runnable wrapper = () -> {
            synchronized (PENDING)
            {
                PENDING.remove(_key);
            }
            _runnable.run();
        };
        if (_sync)
        {
            display.syncExec(wrapper);
        }
        else
        {
            display.asyncExec(wrapper);
        }
    }
}
