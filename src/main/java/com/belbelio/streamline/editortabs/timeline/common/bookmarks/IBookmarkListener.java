package com.belbelio.streamline.editortabs.timeline.common.bookmarks;

/**
 * Told when the bookmarks of the timeline were shown, hidden or changed.
 */
public interface IBookmarkListener
{
    void bookmarkChanged();
}
