/*
 * Keeps one lazily created tracker that listens both to the workbench theme manager, which reports
 * theme switches, and to the current theme, which reports its colour and font changes. On a
 * switch, propertyChange moves the theme listener to the new theme before notifying. Responders
 * are then called on the display thread, either directly or through asyncExec. The responder list
 * is guarded by the tracker's monitor, and the singleton field by the class monitor.
 */
package com.belbelio.eclipse.toolkit.widget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

/**
 * Follows the workbench theme and tells registered responders when it, or one of its colours or
 * fonts, changes. Responders are held weakly, so a disposed one is simply dropped.
 */
public final class ThemeTracker implements IPropertyChangeListener
{
    private static ThemeTracker sInstance;

    /**
     * Cleared references are pruned at each notification.
     */
    private final List<WeakReference<ThemeResponder>> mResponders = new ArrayList<>();
    private ITheme mTheme;

    private ThemeTracker()
    {
        IThemeManager manager = PlatformUI.getWorkbench().getThemeManager();
        manager.addPropertyChangeListener(this);
        follow(manager.getCurrentTheme());
    }

    /**
     * Creates the tracker on the first call, which needs the workbench to exist.
     */
    public static synchronized ThemeTracker getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ThemeTracker();
        }
        return sInstance;
    }

    /**
     * @return the workbench's current theme
     */
    public static ITheme getCurrentTheme()
    {
        return PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
    }

    /**
     * Registering a responder twice makes it be told twice per change.
     */
    public synchronized void register(ThemeResponder _responder)
    {
        mResponders.add(new WeakReference<>(_responder));
    }

    /**
     * Stops following the theme and forgets the responders.
     */
    public void dispose()
    {
        // Clears the singleton only if it is still this one, so the next getInstance builds a
        // fresh tracker.
        synchronized (ThemeTracker.class)
        {
            if (sInstance == this)
            {
                sInstance = null;
            }
        }
        if (PlatformUI.isWorkbenchRunning())
        {
            PlatformUI.getWorkbench().getThemeManager().removePropertyChangeListener(this);
        }
        follow(null);
        synchronized (this)
        {
            mResponders.clear();
        }
    }

    private void follow(ITheme _theme)
    {
        if (mTheme != null)
        {
            mTheme.removePropertyChangeListener(this);
        }
        mTheme = _theme;
        if (_theme != null)
        {
            _theme.addPropertyChangeListener(this);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent _event)
    {
        // The tracker follows the new theme before notifying, so changes within that theme are
        // heard too.
        if (IThemeManager.CHANGE_CURRENT_THEME.equals(_event.getProperty()))
        {
            follow(getCurrentTheme());
        }
        Display display = Display.getDefault();
        if (display.getThread() == Thread.currentThread())
        {
            notifyResponders();
        }
        else
        {
            display.asyncExec(this::notifyResponders);
        }
    }

    private void notifyResponders()
    {
        // Live responders are copied under the lock and called outside it, so a responder may
        // register another without disturbing the iteration.
        List<ThemeResponder> responders = new ArrayList<>();
        synchronized (this)
        {
            mResponders.removeIf(_reference -> _reference.get() == null);
            for (WeakReference<ThemeResponder> reference : mResponders)
            {
                ThemeResponder responder = reference.get();
                if (responder != null)
                {
                    responders.add(responder);
                }
            }
        }
        for (ThemeResponder responder : responders)
        {
            responder.themeChanged();
        }
    }
}
