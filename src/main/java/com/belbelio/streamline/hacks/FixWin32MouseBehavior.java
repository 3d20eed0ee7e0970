/*
 * On Windows, installs one display-wide MouseWheel filter per Display that redirects wheel input
 * toward the control under the cursor. install reads scroll message constants and a SendMessage
 * method from SWT's internal win32 OS class by reflection and stores them in static fields that
 * every handler reads. When the event's widget does not contain the cursor, the handler walks up
 * from the control under the cursor to the first one with a scroll style or a wheel listener. It
 * then either sends one native line-scroll message per wheel notch or re-dispatches the event to
 * that control. In both cases the original event is then cancelled.
 */
package com.belbelio.streamline.hacks;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.utils.Platform;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

/**
 * Redirects mouse wheel events on Windows to the control under the cursor.
 */
public class FixWin32MouseBehavior implements Listener
{

    private static final String SEND_MESSAGE = "SendMessage";
    private static final String HANDLE = "handle";
    private static final int SCROLL_STYLE = SWT.H_SCROLL | SWT.V_SCROLL;
    /**
     * Filled by reflection in install and zero until then.
     */
    private static int WM_VSCROLL;
    private static int WM_HSCROLL;
    private static int SB_LINEUP;
    private static int SB_LINEDOWN;
    /**
     * install sets at most one of these two, depending on which SendMessage signature the OS class
     * declares: int-typed or long-typed.
     */
    private static Method SEND_EVENT_32 = null;
    private static Method SEND_EVENT_64 = null;
    /**
     * Displays already processed. Because add returns false for a repeat, a second install for the
     * same display does nothing.
     */
    private static Set<Display> INSTALLED = new HashSet<>();

    public static final void install(Display display)
    {
        // On other platforms the display is not recorded at all.
        if (Platform.isWindows() && INSTALLED.add(display))
        {
            try
            {
                Class<?> cls = Class.forName("org.eclipse.swt.internal.win32.OS");
                WM_VSCROLL = cls.getDeclaredField("WM_VSCROLL").getInt(null);
                WM_HSCROLL = cls.getDeclaredField("WM_HSCROLL").getInt(null);
                SB_LINEUP = cls.getDeclaredField("SB_LINEUP").getInt(null);
                SB_LINEDOWN = cls.getDeclaredField("SB_LINEDOWN").getInt(null);
                try
                {
                    // The int-typed signature is tried first; NoSuchMethodException falls back to
                    // the long-typed one.
                    SEND_EVENT_32 = cls.getDeclaredMethod(SEND_MESSAGE, int.class, int.class, int.class, int.class);
                }
                catch (NoSuchMethodException ex)
                {
                    SEND_EVENT_64 = cls.getDeclaredMethod(SEND_MESSAGE, long.class, int.class, long.class, long.class);
                }
                // The filter is added only after all reflection succeeded. If reflection fails,
                // the error is logged and the display stays in INSTALLED, so it is not retried.
                display.addFilter(SWT.MouseWheel, new FixWin32MouseBehavior());
            }
            catch (Exception ex)
            {
                CommonPlugin.error(ex);
            }
        }
    }

    private FixWin32MouseBehavior()
    {
    }

    @Override
    public final void handleEvent(Event event)
    {
        // When no control is under the cursor, the whole search is skipped and the event is
        // cancelled at the end.
        Control under = event.display.getCursorControl();
        if (under != null)
        {
            // check first whether the event already targets the control under the cursor.
            if (event.widget == under)
            {
                // it does -> do nothing.
                return;
            }

            // does the event widget contain the cursor
            if (event.widget instanceof Control)
            {
                Control c = (Control) event.widget;
                Rectangle fBounds = c.getBounds();
                // Bounds are in parent coordinates. Zeroing x and y gives the control's own area
                // to compare with the toControl point. For example, bounds (50,20,100,40) become
                // (0,0,100,40), and cursor point (30,10) lies inside, so the event is left alone.
                fBounds.x = 0;
                fBounds.y = 0;
                if (fBounds.contains(c.toControl(event.display.getCursorLocation())))
                {
                    // it does -> do nothing.
                    return;
                }
            }

            // find the control
            while (under != null)
            {
                int fStyle = under.getStyle() & SCROLL_STYLE;
                if ((fStyle != 0) || (under.getListeners(SWT.MouseWheel).length != 0))
                {
                    // if style is not zero or has listener of this type - use as target
                    break;
                }
                // Climbs ancestors until one can scroll or already handles the wheel.
                under = under.getParent();
            }

            if (under == null)
            {
                // With no suitable ancestor, the handler returns before the cancelling lines, so
                // the original event proceeds unchanged.
                return;
            }

            int fStyle = under.getStyle();
            if (((fStyle & SCROLL_STYLE) != 0) && (under instanceof Scrollable))
            {
                // Horizontal by default. It becomes vertical only when the vertical bar has a
                // nonzero minimum, maximum or selection and is enabled and visible. A V_SCROLL
                // control whose bar is all zeros therefore scrolls horizontally.
                int fMessage = WM_HSCROLL;
                if ((fStyle & SWT.V_SCROLL) != 0)
                {
                    ScrollBar fSbar = ((Scrollable) under).getVerticalBar();
                    if (fSbar != null)
                    {
                        if ((fSbar.getMinimum() != 0) || (fSbar.getMaximum() != 0)
                                || (fSbar.getSelection() != 0))
                        {
                            if (fSbar.isEnabled() && fSbar.isVisible())
                            {
                                fMessage = WM_VSCROLL;
                            }
                        }
                    }
                }
                // A count of 3 sends three SB_LINEUP messages and a count of -2 sends two
                // SB_LINEDOWN messages. A count of 0 sends nothing, but the event is still
                // cancelled.
                int fNumberOfEvents = event.count;
                int fDirection = SB_LINEUP;
                if (event.count < 0)
                {
                    fNumberOfEvents = -event.count;
                    fDirection = SB_LINEDOWN;
                }
                try
                {
                    // send the scroll messages to the native control.
                    if (SEND_EVENT_32 != null)
                    {
                        // The native handle is read from Control's handle field on each event,
                        // with the same width as the chosen SendMessage signature.
                        int fHandle = Control.class.getDeclaredField(HANDLE).getInt(under);
                        for (int i = 0; i < fNumberOfEvents; i++)
                        {
                            SEND_EVENT_32.invoke(null, fHandle, fMessage, fDirection, 0);
                        }
                    }
                    else
                    {
                        long fHandle = Control.class.getDeclaredField(HANDLE).getLong(under);
                        for (int i = 0; i < fNumberOfEvents; i++)
                        {
                            SEND_EVENT_64.invoke(null, fHandle, fMessage, fDirection, 0);
                        }
                    }

                }
                catch (Exception ex)
                {
                    CommonPlugin.error(ex);
                }
            }
            else
            {
                // forward the event to the target control at the cursor position.
                Point p = under.toControl(event.display.getCursorLocation());
                // The same event object is reused, with its coordinates rewritten relative to the
                // target before its listeners are notified.
                event.x = p.x;
                event.y = p.y;
                event.widget = under;
                under.notifyListeners(event.type, event);
            }
        }

        // Setting type NONE and doit false stops further delivery of the original wheel event
        // after it has been redirected or when no control is under the cursor.
        event.type = SWT.NONE;
        event.doit = false;
    }

}
