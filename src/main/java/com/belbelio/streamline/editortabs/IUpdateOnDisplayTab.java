package com.belbelio.streamline.editortabs;

/**
 * A tab that refreshes itself each time the editor shows it, for example to follow a selection
 * made meanwhile in the timeline.
 */
public interface IUpdateOnDisplayTab
{
    /**
     * Called by the editor after the tab became the visible page.
     */
    void onTabDisplayed();
}
