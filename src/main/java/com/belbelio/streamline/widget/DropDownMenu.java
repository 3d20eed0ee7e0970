package com.belbelio.streamline.widget;

import com.belbelio.streamline.application.StreamlineImages;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.utility.text.TextDrawing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Implements a simple drop down menu widget.
 * 
 */
public class DropDownMenu extends Canvas implements PaintListener, MouseListener, MouseTrackListener, DisposeListener, MenuListener, SelectionListener {
	/**
	 * The margin around the contents of this menu.
	 * 
	 */
	private static final int MARGIN = 3;
	/**
	 * The value used to determine the corner radius.
	 * 
	 */
	private static final int CORNER_RADIUS = 4;
	/**
	 * A value for the menu gap.
	 * 
	 */
	private static final int MENU_GAP = 2;

	/**
	 * A hash for the disabled menu's images.
	 * 
	 */
	private Map<Image, Image> mDisabledMenuImages = new HashMap<Image, Image>();

	/**
	 * A flag that indicates whether the border of this menu should be painted.
	 * 
	 */
	protected boolean mDrawBorder;

	/**
	 * A flag that is set when clicking on the contents of this menu.
	 * 
	 */
	protected boolean mPressed;

	/**
	 * A flag that indicates whether this menu has been enabled.
	 * 
	 */
	private boolean mEnabled = true;

	/**
	 * A popup menu object.
	 * 
	 */
	private Menu mMenu;

	/**
	 * The index of the currently selected item.
	 * 
	 */
	private int mCurrentIndex = -1;

	/**
	 * A non-{@code null} {@link Set} that holds {@link IPopupMenuItemSelectionListener listeners}.
	 * 
	 */
	private Set<IPopupMenuItemSelectionListener> mPopupMenuItemSelectionListeners = new HashSet<IPopupMenuItemSelectionListener>();

	/**
	 * Constructor.
	 * 
	 * @param parent parent of this popup menu
	 */
	public DropDownMenu(Composite parent) {
		// No background is drawn by the system; paintControl fills the whole client area first.
		super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);

		addPaintListener(this);
		addMouseListener(this);
		addMouseTrackListener(this);
		addDisposeListener(this);

		// The popup menu belongs to this control and is disposed in widgetDisposed.
		mMenu = new Menu(this);
		mMenu.addMenuListener(this);
	}

	/**
	 * Adds a menu item to the end of the list of menu items.
	 * 
	 * @param img image associated to this menu item, can be {@code null}.
	 * @param title title of this menu item.
	 * @param data user-data associated to this menu item, can be {@code null}.
	 * @return the created menu item
	 */
	public MenuItem addMenuItem(Image img, String title, Object data) {
		// Items are check items so the selected entry shows a mark. setSelectedIndex keeps at most
		// one item checked.
		MenuItem item = new MenuItem(mMenu, SWT.CHECK);
		if (img != null) {
			item.setImage(img);
		}
		item.setText(title);
		if (data != null) {
			item.setData(data);
		}
		item.addSelectionListener(this);
		return item;
	}

	/**
	 * Adds a menu item to the end of the list of menu items.
	 * 
	 * @param title title of this menu item.
	 * @return the created menu item
	 */
	public MenuItem addMenuItem(String title) {
		return addMenuItem(null, title, null);
	}

	/**
	 * Adds a menu item to the end of the list of menu items.
	 * 
	 * @param title title of this menu item.
	 * @param data user-data associated to this menu item, can be {@code null}.
	 * @return the created menu item
	 */
	public MenuItem addMenuItem(String title, Object data) {
		return addMenuItem(null, title, data);
	}

	/**
	 * Adds a menu separator to the menu.
	 * 
	 */
	public void addMenuSeparator() {
		// Separators count toward item indices and carry null data, so getItemIndex(null) can
		// match a separator or any item added without data.
		new MenuItem(mMenu, SWT.SEPARATOR).setData(null);
	}

	/**
	 * Synchronized so it can run alongside the snapshot taken in widgetSelected.
	 */
	public synchronized void addPopupMenuItemSelectionListener(IPopupMenuItemSelectionListener listener) {
		mPopupMenuItemSelectionListeners.add(listener);
	}

	/**
	 * Returns the widest image and the tallest string+image of this menu.
	 * 
	 * @see Canvas#computeSize(int, int, boolean)
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// The same margin is added to both width and height.
		final int textXMargin = MARGIN * 2;

		int width = 0;
		int height = 0;

		// This is a temporary GC with the widget font, so measured text matches what paintControl
		// draws. It is disposed after the loop.
		var gc = new GC(this);
		gc.setFont(getFont());
		gc.setTextAntialias(SWT.ON);

		for (MenuItem item : mMenu.getItems()) {
			int itemWidth = 0;

			Image img = item.getImage();
			if (img != null) {
				Rectangle bounds = img.getBounds();
				// Image width plus MARGIN matches how far paintControl moves the text after an
				// image.
				itemWidth = bounds.width + MARGIN;
				if (height < bounds.height) {
					height = bounds.height;
				}
			}

			Point extent = gc.stringExtent(item.getText());
			extent.x += itemWidth;

			if (width < extent.x) {
				width = extent.x;
			}
			if (height < extent.y) {
				height = extent.y;
			}
		}
		gc.dispose();

		Point size = new Point(width, height);
		Rectangle bounds = StreamlinePlugin.getImage(StreamlineImages.MENU_DROP_ARROW).getBounds();
		// Extra padding used to separate the menu drop arrow
		// and the widget contents
		int extraPadding = 2;
		// Example: widest item 80, a hypothetical arrow width of 8 and the padding of 2, plus 6 of
		// margin, give a width of 96. The size hints are ignored.
		size.x = size.x + extraPadding + bounds.width;
		if (size.y < bounds.height) {
			size.y = bounds.height;
		}
		size.x += textXMargin;
		size.y += textXMargin;

		return size;
	}

	/**
	 * For the given associated user-data, returns the index of the menu item, or -1.
	 * 
	 * @param data user-data associated to an item, may be {@code null}.
	 * @return the index of item found, or -1
	 */
	public int getItemIndex(Object data) {
		MenuItem[] items = mMenu.getItems();
		for (int i = 0; i < items.length; i++) {
			Object itemData = items[i].getData();
			// Null-safe comparison: null data matches only items whose data is null.
			if (data == null ? itemData == null : data.equals(itemData)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns an array with the menu items.
	 * <p>
	 * This is a convenience for clients wanting to be able to iterate over the menu contents, for example to externalize the name of the entries.
	 * 
	 * @return {@link MenuItem}[] non-{@code null} array of menu item instances
	 * @see {@link Menu#getItems()}
	 */
	public MenuItem[] getMenuItems() {
		return mMenu.getItems();
	}

	/**
	 * Returns the index of the currently selected item, or -1 if none is selected.
	 * 
	 * @return index of selected item, or -1
	 */
	public int getSelectedIndex() {
		// A stored index that no longer falls inside the item list is reported as -1.
		return mCurrentIndex >= 0 && mCurrentIndex < mMenu.getItemCount() ? mCurrentIndex : -1;
	}

	/**
	 * setEnabled does not call super.setEnabled, so the control keeps getting mouse events. This
	 * flag is the real enabled state.
	 */
	public boolean isReallyEnabled() {
		return mEnabled;
	}

	@Override
	public void menuHidden(MenuEvent menuEvent) {
		// Closing the menu clears both the pressed look and the hover border.
		mPressed = false;
		mDrawBorder = false;
		SafeUpdate.redraw(this);
	}

	@Override
	public void menuShown(MenuEvent event) {
		// nothing
	}

	@Override
	public void mouseDoubleClick(MouseEvent event) {
		// nothing
	}

	@Override
	public void mouseDown(MouseEvent event) {
		if (mEnabled) {
			Rectangle bounds = getClientArea();
			// The menu opens at the control's bottom-left corner in display coordinates. If that
			// point lies outside the monitor's client area, it moves up by the control height, to
			// the control's top edge.
			Point where = toDisplay(0, bounds.y + bounds.height);
			Rectangle menuRect = getMonitor().getClientArea();
			if (!menuRect.contains(where)) {
				where.y -= bounds.height;
			}
			mMenu.setLocation(where);
			mMenu.setVisible(true);
			mPressed = true;
			SafeUpdate.redraw(this);
		}
	}

	@Override
	public void mouseEnter(MouseEvent event) {
		mDrawBorder = true;
		SafeUpdate.redraw(this);
	}

	@Override
	public void mouseExit(MouseEvent event) {
		mDrawBorder = false;
		SafeUpdate.redraw(this);
	}

	@Override
	public void mouseHover(MouseEvent event) {
		// nothing
	}

	@Override
	public void mouseUp(MouseEvent event) {
		// nothing
	}

	/**
	 * Paints this {@link DropDownMenu}.
	 * 
	 * @see PaintListener#paintControl(PaintEvent)
	 */
	@Override
	public void paintControl(PaintEvent event) {
		boolean enabled = mEnabled;
		GC gc = new GC(event.gc);
		Rectangle bounds = getClientArea();
		Color color = Colors.getWidgetBackground();
		gc.setBackground(color);
		gc.fillRectangle(bounds);

		// modify painting for gradient
		int savedAA = gc.getAntialias();
		int savedTextAA = gc.getTextAntialias();
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		// This reads as mPressed || (enabled && mDrawBorder): a pressed control gets the gradient
		// even when disabled.
		if (mPressed || enabled && mDrawBorder) {
			Color lightColor = Colors.lighten(color, 15);
			Color darkColor = Colors.darken(color, 20);
			// Pressed reverses the gradient so the control looks pushed in.
			Color topColor = mPressed ? darkColor : lightColor;
			Color bottomColor = mPressed ? lightColor : darkColor;
			Pattern pattern = new Pattern(gc.getDevice(), bounds.x, bounds.y, bounds.x, bounds.y + bounds.height - 1, topColor, bottomColor);
			gc.setBackgroundPattern(pattern);
			gc.fillRoundRectangle(bounds.x, bounds.y, bounds.width, bounds.height, CORNER_RADIUS, CORNER_RADIUS);
			// The pattern is a native resource, so it is freed right after the one fill that uses
			// it.
			pattern.dispose();
		} else {
			gc.setBackground(Colors.darken(color, 5));
			gc.fillRoundRectangle(bounds.x, bounds.y, bounds.width, bounds.height, CORNER_RADIUS, CORNER_RADIUS);
			gc.setForeground(Colors.darken(color, 10));
			gc.drawRoundRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, CORNER_RADIUS, CORNER_RADIUS);
		}

		var menuImage = StreamlinePlugin.getImage(StreamlineImages.MENU_DROP_ARROW);
		Rectangle menuImageBounds = menuImage.getBounds();

		int index = getSelectedIndex();
		if (index >= 0) {
			int left = bounds.x + MARGIN;
			MenuItem item = mMenu.getItem(index);
			boolean itemEnabled = item.getEnabled();
			// item image
			Image img = item.getImage();
			if (img != null) {
				Rectangle imgBounds = img.getBounds();
				// The grey image is used when either the control or the item is disabled.
				gc.drawImage(enabled && itemEnabled ? img : getDisabledImage(img), left, bounds.y + (bounds.height - imgBounds.height) / 2);
				left += imgBounds.width + MARGIN;
			}
			// item text
			gc.setForeground(enabled && itemEnabled ? Colors.getWidgetForeground() : Colors.getWidgetNormalShadow());
			Font font = getFont();
			gc.setFont(font);
			// The text is cut to leave room for the left offset, the arrow, the gap and the right margin.
			String text = TextDrawing.truncateString(gc, item.getText(), bounds.width - (left - bounds.x) - (menuImageBounds.width + MENU_GAP + MARGIN), SWT.RIGHT);
			TextDrawing.drawString(gc, text, left, bounds.y + (bounds.height - FontInfo.get(font).getHeight()) / 2, SWT.LEFT);
		}

		// The arrow sits MARGIN from the right edge and is centred vertically.
		gc.drawImage(enabled ? menuImage : getDisabledImage(menuImage), bounds.x + bounds.width - (menuImageBounds.width + MARGIN),
				bounds.y + (bounds.height - menuImageBounds.height) / 2);

		// draw border only after the background, image, separators, etc
		if (mPressed || enabled && mDrawBorder) {
			gc.setForeground(Colors.darken(color, 30));
			gc.drawRoundRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, CORNER_RADIUS, CORNER_RADIUS);
		}
		// put back saved state
		gc.setAntialias(savedAA);
		gc.setTextAntialias(savedTextAA);
	}

	public synchronized void removePopupMenuItemSelectionListener(IPopupMenuItemSelectionListener listener) {
		mPopupMenuItemSelectionListeners.remove(listener);
	}

	/**
	 * Selects the item which has as associated user-data the given value.
	 * 
	 * @param data user-data associated to the item to select, may be {@code null}.
	 */
	public void selectItemWithData(Object data) {
		int index = getItemIndex(data);
		if (index != -1) {
			setSelectedIndex(index);
		}
	}

	/**
	 * Enables/disables this popup menu.
	 * 
	 * @see Widget#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (mEnabled != enabled) {
			mEnabled = enabled;
			SafeUpdate.redraw(this);
		}
	}

	/**
	 * Enables/disables the menu item present at the given index.
	 * 
	 * @param index index of the item whose status is to be changed.
	 * @param enabled {@code true} to enable this item
	 */
	public void setEnabledByItemIndex(int index, boolean enabled) {
		if (index >= 0 && index < mMenu.getItemCount()) {
			mMenu.getItem(index).setEnabled(enabled);
			SafeUpdate.redraw(this);
		}
	}

	/**
	 * Enables/disables the item which has the given associated user-data.
	 * 
	 * @param data user-data associated to the item whose status is to be changed.
	 * @param enabled {@code true} to enable this item
	 */
	public void setEnabledByItemWithData(Object data, boolean enabled) {
		setEnabledByItemIndex(getItemIndex(data), enabled);
	}

	/**
	 * Sets the currently selected item.
	 * 
	 * @param index index of the item to select; ignored if out of range.
	 */
	public void setSelectedIndex(int index) {
		// Nothing happens for the current index or an out-of-range index. Listeners are not
		// notified here; only widgetSelected notifies them.
		if (index != mCurrentIndex && index >= 0 && index < mMenu.getItemCount()) {
			int old = getSelectedIndex();
			if (old >= 0) {
				// Check items toggle on their own, so the old check is cleared by hand.
				mMenu.getItem(old).setSelection(false);
			}
			mCurrentIndex = index;
			mMenu.getItem(mCurrentIndex).setSelection(true);
			SafeUpdate.redraw(this);
		}
	}

	/**
	 * Does nothing.
	 * 
	 * @see SelectionListener#widgetDefaultSelected(SelectionEvent)
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
		// nothing
	}

	/**
	 * Disposes-off the {@code Menu} of this drop-down menu as well as the disabled {@code Images} generated for the menu entries.
	 * 
	 * @see DisposeListener#widgetDisposed(DisposeEvent)
	 */
	@Override
	public void widgetDisposed(DisposeEvent event) {
		// Only the generated disabled copies are disposed; the source images used as keys are left
		// alone.
		for (var img : mDisabledMenuImages.values()) {
			img.dispose();
		}
		mDisabledMenuImages.clear();
		if (mMenu != null) {
			mMenu.dispose();
			mMenu = null;
		}

	}

	/**
	 * Updates the state of this menu if one of its entries has been selected. Calls the registered selection listeners of this menu.
	 * 
	 * @see SelectionListener#widgetSelected(SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		MenuItem[] items = mMenu.getItems();
		for (int i = 0; i < items.length; i++) {
			// The item is found by identity to get its index.
			if (items[i] == event.widget) {
				// The selection is updated before listeners run, so they see the new
				// getSelectedIndex.
				setSelectedIndex(i);
				// Picking the current entry toggles its check off, so the mark is set again.
				items[i].setSelection(true);
				IPopupMenuItemSelectionListener[] listeners;
				synchronized (DropDownMenu.this) {
					// Listeners are called on a copy taken under the lock, so a listener can add
					// or remove listeners during the callback.
					listeners = mPopupMenuItemSelectionListeners.toArray(new IPopupMenuItemSelectionListener[mPopupMenuItemSelectionListeners.size()]);
				}
				var menuItemData = items[i].getData();
				for (var listener : listeners) {
					listener.popupMenuItemSelected(this, i, menuItemData);
				}
				break;
			}
		}
	}

	/**
	 * Returns the cached disabled version of the given image, creating it on first use.
	 * 
	 * @param img the enabled image
	 * @return the disabled image
	 */
	private final Image getDisabledImage(Image img) {
		Image image = mDisabledMenuImages.get(img);
		if (image == null) {
			// A disabled copy is made once per source image and kept until dispose.
			image = new Image(img.getDevice(), img, SWT.IMAGE_DISABLE);
			mDisabledMenuImages.put(img, image);
		}
		return image;
	}

	public static interface IPopupMenuItemSelectionListener {
		/**
		 * Invoked when a menu item is selected from a {@link DropDownMenu}.
		 * 
		 * @param popupMenu The source {@code PopupMenu} whose item was selected.
		 * @param index The index of the selected item.
		 * @param data The data held in the item.
		 */
		public void popupMenuItemSelected(DropDownMenu popupMenu, int index, Object data);
	}
}
