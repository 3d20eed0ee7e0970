package com.belbelio.streamline.editortabs.timeline.common;

import com.belbelio.streamline.editortabs.timeline.TimelineMessages;
import com.belbelio.streamline.model.capture.CrossSectionMarker;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The pop-up menu of the ruler and the cross-section marker handles: zoom, centre on the
 * cross-section marker, set or reset the calipers, and show or hide the bookmarks.
 */
public final class TimelineContextMenu
{
    private TimelineContextMenu()
    {
    }

    private static MenuItem item(final Menu _menu, final String _text, final int _style, final Runnable _action)
    {
        final MenuItem item = new MenuItem(_menu, _style);
        item.setText(_text);
        item.addListener(SWT.Selection, _event -> _action.run());
        return item;
    }

    /** Opens the menu at a point of the display. */
    public static void showContextMenu(final @NonNull BaseTimelineContent _content, final Point _displayLocation)
    {
        final Menu menu = new Menu(_content.getShell(), SWT.POP_UP);
        item(menu, TimelineMessages.ZOOM_IN, SWT.PUSH, () -> _content.getRulerPanel().zoomIn());
        item(menu, TimelineMessages.ZOOM_OUT, SWT.PUSH, () -> _content.getRulerPanel().zoomOut());
        new MenuItem(menu, SWT.SEPARATOR);

        final CrossSectionMarker csm = _content.getCaptureDataProvider().getCrossSectionMarker();
        final boolean hasMarker = csm.getLeft() >= 0;
        item(menu, TimelineMessages.CENTER_ON_CSM, SWT.PUSH, () -> _content.centerViewOn(csm.getLeft(), csm.getRight() + 1)).setEnabled(hasMarker);
        item(menu, TimelineMessages.SET_CALIPERS_TO_CSM, SWT.PUSH,
                () -> _content.getCaptureDataProvider().getCalipers().set(csm.getLeft(), csm.getRight() + 1)).setEnabled(hasMarker);
        item(menu, TimelineMessages.RESET_CALIPERS, SWT.PUSH, () -> _content.getCaptureDataProvider().getCalipers().reset());
        new MenuItem(menu, SWT.SEPARATOR);

        item(menu, TimelineMessages.BOOKMARK_TOGGLE, SWT.CHECK, _content::toggleBookmarks).setSelection(_content.showBookmarks());

        // The menu disposes itself once it has closed.
        menu.addListener(SWT.Hide, _event -> _content.getDisplay().asyncExec(menu::dispose));
        menu.setLocation(_displayLocation);
        menu.setVisible(true);
    }
}
