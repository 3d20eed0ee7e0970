package com.belbelio.eclipse.toolkit.widget;

/**
 * Told by the {@link ThemeTracker} when the workbench theme, or one of its colours or fonts,
 * changes.
 */
public interface ThemeResponder
{
    void themeChanged();
}
