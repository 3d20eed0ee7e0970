/*
 * A Canvas that draws an image button, optionally with a drop-down arrow, and paints a gradient
 * with a rounded border while hovered, pressed or selected. It is driven either by a plain image
 * or by a JFace Action. With an Action, the button takes the action's image, check-box style,
 * enabled and checked state, and tooltip, and keeps them in sync through property-change events.
 * In a normal press, mouseDown captures the mouse, mouseMove updates the pressed look, and mouseUp
 * flips toggle selection, then notifies click listeners and runs the action when released inside
 * the button. When the action has a menu creator, mouseDown opens the menu instead.
 */
package com.belbelio.streamline.widget;

import com.belbelio.streamline.application.StreamlineImages;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.gcwrapper.GC;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class ImageButton extends Canvas
		implements IProvidesStateMaskAtMouseDown, PaintListener, MouseListener, MouseMoveListener, MouseTrackListener,
		DisposeListener, IPropertyChangeListener {

	/**
	 * Called from mouseUp when a press ends inside the client area, before the action runs.
	 */
	public interface IClickListener {

		void buttonClicked(ImageButton button);
	}

	/**
	 * This button creates the image from the action's descriptor, so it owns that image and
	 * widgetDisposed frees it. Check-box actions become toggles. The property listener registered
	 * here is removed on dispose.
	 */
	public ImageButton(Composite parent, Action action) {
		this(parent, action.getImageDescriptor().createImage(), action.getStyle() == IAction.AS_CHECK_BOX);
		mAction = action;
		mHasDropDown = mAction.getMenuCreator() != null;
		mAction.addPropertyChangeListener(this);
		setSelected(mAction.isChecked());
		setEnabled(mAction.isEnabled());
		adjustTooltipFromAction();
	}

	public ImageButton(Composite parent, Image image) {
		this(parent, image, false, image.getBounds().width, image.getBounds().height);
	}

	public ImageButton(Composite parent, Image image, boolean toggle) {
		this(parent, image, toggle, image.getBounds().width, image.getBounds().height);
	}

	/**
	 * The main constructor. The preferred size can differ from the image's own bounds. The button
	 * registers itself for painting, mouse, hover and dispose events.
	 */
	public ImageButton(Composite parent, Image image, boolean toggle, int pw, int ph) {
		super(parent, SWT.DOUBLE_BUFFERED);
		mToggle = toggle;
		mImage = image;
		setPreferredImageSize(pw, ph);

		addPaintListener(this);
		addMouseListener(this);
		addMouseMoveListener(this);
		addMouseTrackListener(this);
		addDisposeListener(this);
	}

	public final synchronized void addClickListener(IClickListener listener) {
		mClickListeners.add(listener);
	}

	@Override
	public final Point computeSize(int wHint, int hHint, boolean changed) {
		// Ignores the size hints. With a hypothetical 16x16 image and an 8x8 arrow, x = 16+2+8+2*3
		// = 32 and y = 16+2*3 = 22.
		Point ret = new Point(mPreferredImageWidth, mPreferredImageHeight);
		if (mHasDropDown) {
			Rectangle dropBounds = StreamlinePlugin.getImage(StreamlineImages.MENU_DROP_ARROW).getBounds();
			ret.x += MENU_GAP + dropBounds.width;
			if (ret.y < dropBounds.height) {
				ret.y = dropBounds.height;
			}
		}

		ret.x += 2 * MARGIN;
		ret.y += 2 * MARGIN;
		return ret;
	}

	public final int getPreferredImageHeight() {
		return mPreferredImageHeight;
	}

	public final int getPreferredImageWidth() {
		return mPreferredImageWidth;
	}

	@Override
	public final int getStateMaskAtMouseDown() {
		return mStateMaskAtMouseDown;
	}

	/**
	 * setEnabled stores only this flag and never calls the Canvas version, so this flag, not
	 * isEnabled, reflects the button's state.
	 */
	public final boolean isReallyEnabled() {
		return mEnabled;
	}

	public final boolean isSelected() {
		return mSelected;
	}

	@Override
	public final void mouseDoubleClick(MouseEvent e) {
		// Ignore it
	}

	@Override
	public final void mouseDown(MouseEvent e) {
		if (mEnabled) {
			if (mHasDropDown) {
				// The modifier state is recorded only on the drop-down path, where the menu is
				// opened.
				mStateMaskAtMouseDown = e.stateMask;
				IMenuCreator creator = mAction.getMenuCreator();
				final IMenuCreator menuCreator = creator;

				// The menu is placed at the button's bottom-left corner, in display coordinates.
				Menu menu = creator.getMenu(this);
				menu.setLocation(toDisplay(0, getSize().y));
				menu.addMenuListener(new MenuAdapter() {

					@Override
					public final void menuHidden(MenuEvent evt) {
						// When the menu closes, the reset runs through Task.callOnUIThread. It
						// disposes the creator's menu and clears the pressed and hover looks.
						Task.callOnUIThread(new Runnable() {

							@Override
							public final void run() {
								menuCreator.dispose();
								mPressed = false;
								mDrawBorder = false;
								SafeUpdate.redraw(ImageButton.this);
							}
						});
					}
				});
				menu.setVisible(true);

				mPressed = true;
				SafeUpdate.redraw(this);
			} else {
				// Capturing the mouse lets mouseMove and mouseUp arrive even after the pointer
				// leaves the button.
				setCapture(true);
				mPressed = true;
				mInMouseDown = true;
				SafeUpdate.redraw(this);
			}
		}
	}

	/**
	 * @see org.eclipse.swt.events.MouseTrackListener#mouseEnter(org.eclipse.swt.events.MouseEvent)
	 */
	@Override
	public final void mouseEnter(MouseEvent e) {
		mDrawBorder = true;
		SafeUpdate.redraw(this);
	}

	@Override
	public final void mouseExit(MouseEvent e) {
		mDrawBorder = false;
		SafeUpdate.redraw(this);
	}

	@Override
	public final void mouseHover(MouseEvent e) {
		// Ignore it
	}

	@Override
	public final void mouseMove(MouseEvent e) {
		// Tracking happens only during a normal, non-drop-down press. The pressed look follows
		// whether the pointer is inside, and the button redraws only when that changes.
		if (mInMouseDown) {
			boolean oldPressed = mPressed;
			Rectangle bounds = getClientArea();
			mPressed = bounds.contains(e.x, e.y);
			if (mPressed != oldPressed) {
				SafeUpdate.redraw(this);
			}
		}
	}

	@Override
	public final void mouseUp(MouseEvent e) {
		if (mInMouseDown) {
			setCapture(false);
			mInMouseDown = false;
			mPressed = false;

			if (mToggle) {
				mSelected = !mSelected;
			}
			SafeUpdate.redraw(this);

			// Click listeners and the action run only when the mouse is released inside the client
			// area.
			Rectangle bounds = getClientArea();
			if (!bounds.contains(e.x, e.y)) {
				return;
			}
			// Iterates a copy taken under the lock, so listeners may add or remove listeners while
			// being called.
			for (IClickListener listener : getClickListeners()) {
				listener.buttonClicked(this);
			}
			if (mAction != null) {
				mAction.run();
			}

		}
	}

	@Override
	public final void paintControl(PaintEvent e) {
		boolean enabled = mEnabled;
		GC gc = new GC(e.gc);
		Rectangle bounds = getClientArea();
		gc.setAntialias(SWT.ON);

		Color baseColor = getBackground();
		if (mToggle && mSelected) {
			// Blend in a bit of cyan
			baseColor = Colors.blend(baseColor, Colors.getCyan(), 10);
		}
		// Paints the background when pressed, when enabled and hovered, or when a toggle is
		// selected. Pressing reverses the vertical gradient to run dark to light.
		if (mPressed || (enabled && mDrawBorder) || (mToggle && mSelected)) {
			Color light = Colors.lighten(baseColor, 15);
			Color dark = Colors.darken(baseColor, 20);
			Color gradStartColor = mPressed ? dark : light;
			Color gradEndColor = mPressed ? light : dark;
			Pattern background = new Pattern(gc.getDevice(), bounds.x, bounds.y, bounds.x, bounds.y + bounds.height - 1,
					gradStartColor, gradEndColor);
			gc.setBackgroundPattern(background);
			gc.fillRoundRectangle(bounds.x, bounds.y, bounds.width, bounds.height, CORNER_RADIUS, CORNER_RADIUS);
			background.dispose();
		}

		Rectangle imageBounds = mImage.getBounds();

		// The disabled image is created the first time the button paints while disabled, kept for
		// later paints, and freed on dispose.
		if (!enabled && mDisabledImage == null) {
			mDisabledImage = new Image(gc.getDevice(), mImage, SWT.IMAGE_DISABLE);
		}

		if (mHasDropDown) {
			Image dropImage = StreamlinePlugin.getImage(StreamlineImages.MENU_DROP_ARROW);
			Rectangle dropBounds = dropImage.getBounds();

			if (!enabled && mDisabledMenuImage == null) {
				mDisabledMenuImage = new Image(gc.getDevice(), dropImage, SWT.IMAGE_DISABLE);
			}

			// Layout and draw both components
			int iw = imageBounds.width + MENU_GAP + dropBounds.width;
			// Centers image, gap and arrow as one block. For example, a client width of 32 with a
			// 16-pixel image and an 8-pixel arrow gives iw = 26 and startX = 3.
			int startX = bounds.x + (bounds.width - iw) / 2;
			gc.drawImage(enabled ? mImage : mDisabledImage, startX, bounds.y + (bounds.height - imageBounds.height) / 2);
			gc.drawImage(enabled ? dropImage : mDisabledMenuImage, startX + imageBounds.width + MENU_GAP,
					bounds.y + (bounds.height - dropBounds.height) / 2);
		} else {
			gc.drawImage(enabled ? mImage : mDisabledImage, bounds.x + (bounds.width - imageBounds.width) / 2,
					bounds.y + (bounds.height - imageBounds.height) / 2);
		}

		// Draw border
		if (mPressed || (enabled && mDrawBorder) || (mToggle && mSelected)) {
			gc.setForeground(Colors.darken(baseColor, 30));
			gc.drawRoundRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, CORNER_RADIUS,
					CORNER_RADIUS);
		}

		gc.setAntialias(SWT.OFF);
	}

	@Override
	public final void propertyChange(PropertyChangeEvent event) {
		String eventType = event.getProperty();
		// These strings are the Action property names. The enabled and checked values arrive as
		// Boolean objects.
		switch (eventType) {
		case "toolTipText":
		case "text":
			adjustTooltipFromAction();
			break;

		case "enabled":
			setEnabled((Boolean) event.getNewValue());
			SafeUpdate.redraw(this);
			break;

		case "checked":
			setSelected((Boolean) event.getNewValue());
			SafeUpdate.redraw(this);
			break;
		}
	}

	public final synchronized void removeClickListener(IClickListener listener) {
		mClickListeners.remove(listener);
	}

	@Override
	public final void setEnabled(boolean enabled) {
		if (mEnabled != enabled) {
			mEnabled = enabled;
			SafeUpdate.redraw(this);
		}
	}

	public final void setPreferredImageSize(int w, int h) {
		mPreferredImageWidth = w;
		mPreferredImageHeight = h;
	}

	public final void setSelected(boolean selected) {
		// Ignored for non-toggle buttons, so their selected flag stays false.
		if (mToggle && mSelected != selected) {
			mSelected = selected;
			SafeUpdate.redraw(this);
		}
	}

	@Override
	public final void widgetDisposed(DisposeEvent e) {
		if (mDisabledImage != null) {
			mDisabledImage.dispose();
			mDisabledImage = null;
		}
		if (mDisabledMenuImage != null) {
			mDisabledMenuImage.dispose();
			mDisabledMenuImage = null;
		}
		// Only the image created by the Action constructor is disposed here; images passed in
		// directly stay with the caller.
		if (mAction != null) {
			mImage.dispose();
			mImage = null;
			mAction.removePropertyChangeListener(this);
			mAction = null;
		}
	}

	private final void adjustTooltipFromAction() {
		// Falls back to the action's text when its tooltip is null or empty.
		String text = mAction.getToolTipText();
		if ((text == null) || text.isEmpty()) {
			text = mAction.getText();
		}
		setToolTipText(text);
	}

	/**
	 * Synchronized with add and remove so the copy is consistent.
	 */
	private synchronized IClickListener[] getClickListeners() {
		return mClickListeners.toArray(new IClickListener[mClickListeners.size()]);
	}

	/**
	 * MARGIN pads every side of computeSize, and MENU_GAP separates the image from the drop-down
	 * arrow.
	 */
	private static final int MARGIN = 3;
	private static final int CORNER_RADIUS = 4;
	private static final int MENU_GAP = 2;
	private Action mAction;
	private Image mImage;
	private Image mDisabledImage;
	private Image mDisabledMenuImage;
	private int mPreferredImageWidth;
	private int mPreferredImageHeight;

	/**
	 * True while the pointer is over the button; mouseEnter sets it and mouseExit or a closing
	 * menu clears it.
	 */
	protected boolean mDrawBorder;

	private boolean mInMouseDown;
	/**
	 * Drives the sunken gradient; set while a press is under way or the drop-down menu is open.
	 */
	protected boolean mPressed;
	private boolean mEnabled = true;
	private boolean mHasDropDown;
	private boolean mToggle;
	private boolean mSelected;

	private Set<IClickListener> mClickListeners = new HashSet<IClickListener>();

	private int mStateMaskAtMouseDown;

}
