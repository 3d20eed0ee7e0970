package com.belbelio.streamline.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Routes mouse wheel events to the {@link IMouseWheelHandler} found under the
 * mouse pointer.
 */
public class MouseWheelTracker implements Listener {

	/**
	 * Begin tracking this control.
	 */
	public static MouseWheelTracker create(Control target) {
		// The listeners are never removed, so tracking lasts as long as the target does.
		return new MouseWheelTracker(target);
	}

	private boolean mEnabled = true;

	private MouseWheelTracker(Control target) {
		target.addListener(SWT.MouseVerticalWheel, this);
		target.addListener(SWT.MouseHorizontalWheel, this);
	}

	public void disable() {
		mEnabled = false;
	}

	public void enable() {
		mEnabled = true;
	}

	@Override
	public void handleEvent(Event event) {
		if (!mEnabled) {
			return;
		}

		// Only handle the event once
		if (!event.doit || (event.type != SWT.MouseVerticalWheel && event.type != SWT.MouseHorizontalWheel)) {
			return;
		}

		// Find a target control for the event under the mouse pointer
		Control control = (Control) event.widget;
		// The hit test starts from the shell because the control that received the wheel event may
		// not be the one under the pointer. It then walks up to the nearest IMouseWheelHandler.
		control = getControlAt(control.toDisplay(event.x, event.y), control.getShell());
		while (control != null && !(control instanceof IMouseWheelHandler)) {
			control = control.getParent();
		}
		// If we found one, call it back with the wheel action
		if (control instanceof IMouseWheelHandler) {
			((IMouseWheelHandler) control).handleMouseWheel(event.type == SWT.MouseVerticalWheel, event.count);
		}
		// The mouse wheel event has been consumed
		event.doit = false;
	}

	/**
	 * Calculate which visible control is located at a given point. Don't check
	 * invisible controls (and their children) or the children of controls that
	 * fall outside of their parent clipping regions.
	 * @param pt the target coordinates to search, relative to the display
	 * @param parent the root parent control of the search
	 */
	private Control getControlAt(Point pt, Control parent) {
		// An invisible or missing control is a miss
		if (parent == null || !parent.isVisible()) {
			return null;
		}

		// If the point is outside the parent's area, we have a miss
		Point where = parent.toControl(pt);
		if (where.x < 0 || where.y < 0) {
			return null;
		}
		Point size = parent.getSize();
		if (where.x >= size.x || where.y >= size.y) {
			return null;
		}

		// Descend through all of its children seeing if any of them were clicked
		if (parent instanceof Composite) {
			Composite composite = (Composite) parent;
			for (Control child : composite.getChildren()) {
				// Search through the child (don't use toControl since we want display point)
				Control result = getControlAt(pt, child);
				if (result != null) {
					return result;
				}
			}
			// None of its children was clicked, must have been this control
		}

		// It was either the click didn't occur on a child, or the child clipped
		return parent;
	}

}
