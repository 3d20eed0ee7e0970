/*
 * Shows a bordered, scrollable list of fixed 16-unit rows and hands the chosen row's label to a
 * TextBox. Rows sit inside a glass container that is inset inside the border, and the list scrolls
 * by moving that container's bounds origin. addItem and clearAllItems update the scrollbar's page
 * size, which is the visible share of the content. The scrollbar calls back into modified, which
 * turns its value into a vertical offset. Arrow keys move the selection with wrap-around, then
 * bringItemIntoView sets the scrollbar value so the new row is visible.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViContainer;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;
import com.belbelio.streamline.visionwidgets.ViScrollBar;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.GC;

public class ListView extends ViView implements ViModifyListener {

	static private final double LIST_ITEM_HEIGHT = 16.0;

	private TextBox mTextBox = null;
	private ViScrollBar mScrollBar = null;
	private ViContainer mGlass = null;
	/**
	 * Rows in display order; row i sits at y = i * LIST_ITEM_HEIGHT inside mGlass.
	 */
	private ArrayList<ListItemView> mItemViews = new ArrayList<ListItemView>();

	public ListView(ViView parent, ViRect frame, TextBox textBox) {
		super(parent);
		mTextBox = textBox;
		// The scrollbar and glass are created before init(frame) because the overridden setBounds
		// dereferences both.
		mScrollBar = new ViScrollBar(this, new ViRect(ViRect
				.right(getBounds()) - 10.0, 0.0, 5.0, getBounds().size.height));
		mScrollBar.addListener(this);
		mGlass = new ViContainer(this, getBounds());
		init(frame);
		registerForMouseEvents();
        // Scroll event
        registerForMouseScrollEvents();
	}

	public void draw(GC gc, ViRect bufferSubRect) {
		setBackgroundColor(ViColor.whiteColor(), gc);
		fillRectangle(getBounds(), gc);
		setForegroundColor(ViColor.blackColor(), gc);
		// Right and bottom are reduced by 1 so the one-unit border stays inside the bounds, around
		// the glass inset.
		drawRectangle(new ViRect(0, 0, ViRect.right(getBounds()) - 1.0, ViRect
				.bottom(getBounds()) - 1.0), gc);
	}

	public void setFrame(ViRect r) {
		super.setFrame(r);
		setBounds(r.clone(true, true, false, false));
	}

	public void setBounds(ViRect r) {
		super.setBounds(r);
		// Example: bounds 200 x 100 puts the 5-wide scrollbar at x = 190 and the glass at (1, 1,
		// 198, 98).
		mScrollBar.setFrame(new ViRect(ViRect.right(getBounds()) - 10.0,
				getBounds().point.y, 5.0, getBounds().size.height));
		mGlass.setFrame(new ViRect(1.0, 1.0, getBounds().size.width - 2.0,
				getBounds().size.height - 2.0));
	}

	public void addItem(String itemName, String itemShortDescription) {
		// Rows are placed by the current count, so the third row lands at y = 32; the width leaves
		// 15 units for the margin and scrollbar.
		mItemViews.add(new ListItemView(mGlass, new ViRect(5.0,
				mItemViews.size() * LIST_ITEM_HEIGHT,
				getBounds().size.width - 15.0, LIST_ITEM_HEIGHT), this,
				itemName, itemShortDescription));
		updateScrollBar();
	}

	public void clearAllItems() {
		for (ListItemView itemView : mItemViews) {
			// Each row view is detached from mGlass before the list is emptied; the empty list
			// then resets the page size to 1.0.
			mGlass.removeSubview(itemView);
		}
		mItemViews.clear();
		updateScrollBar();
	}

	public void keyPress(KeyEvent event) {
		boolean moved = false;
		ListItemView selectedItem = null;
        // Up moves to the previous row and wraps from the first row to the last; with no selection
        // it selects the last row.
        if (event.keyCode == SWT.ARROW_UP) {
        	for (int i = 0; i < mItemViews.size(); i++) {
        		if (mItemViews.get(i).isSelected()) {
        			mItemViews.get(i).setSelection(false);
        			if (i > 0) {
        				mItemViews.get(i - 1).setSelection(true);
        				selectedItem = mItemViews.get(i - 1);
        			} else {
        				mItemViews.get(mItemViews.size() - 1).setSelection(true);
        				selectedItem = mItemViews.get(mItemViews.size() - 1);
        			}
        			moved = true;
        			break;
        		}
        	}
			if (!moved && mItemViews.size() > 0) {
				mItemViews.get(mItemViews.size() - 1).setSelection(true);
				selectedItem = mItemViews.get(mItemViews.size() - 1);
			}
			// On an empty list selectedItem stays null, and bringItemIntoView ignores null.
			bringItemIntoView(selectedItem);
        } else if (event.keyCode == SWT.ARROW_DOWN) { 
        	for (int i = 0; i < mItemViews.size(); i++) {
        		if (mItemViews.get(i).isSelected()) {
        			mItemViews.get(i).setSelection(false);
        			if (i < mItemViews.size() - 1) {
        				mItemViews.get(i + 1).setSelection(true);
        				selectedItem = mItemViews.get(i + 1);
        			} else {
        				mItemViews.get(0).setSelection(true);
        				selectedItem = mItemViews.get(0);
        			}
        			moved = true;
        			break;
        		}
        	}
			if (!moved && mItemViews.size() > 0) {
				mItemViews.get(0).setSelection(true);
				selectedItem = mItemViews.get(0);
			}
			bringItemIntoView(selectedItem);
        }
        // Redraw is requested for every key, including keys that change nothing.
        setNeedsRedraw(true);
    }
	
	/**
	 * Returns the first selected row's label, or null when nothing is selected.
	 */
	public String getSelectedLabel() {
		for (ListItemView v : mItemViews) {
			if (v.isSelected()) {
				return v.getLabel();
			}
		}
		return null;
	}

	public void itemSelected(ListItemView itemView) {
		if (itemView != null) {
			mTextBox.acceptProposal(itemView.getLabel());
		}
	}

	public ArrayList<ListItemView> getItemViews() {
		// The live list is returned, so callers' changes affect this view directly.
		return mItemViews;
	}

	public void modified(ViEvent event) {
		if (mItemViews.size() > 0) {
			// Offset = value * (content bottom - visible height). Example: ten rows end at 160,
			// the glass is 98 high, so value 0.5 gives y = 31.
			ViRect r = mGlass.getBounds().clone();
			r.point.y = mScrollBar.getValue()
					* (ViRect.bottom(mItemViews.get(mItemViews.size() - 1)
							.getFrame()) - mGlass.getBounds().size.height);
			mGlass.setBounds(r);
		}
	}

	private void updateScrollBar() {
		if (mItemViews.size() > 0) {
			// The page size shrinks only when the content overflows the glass, for example 98 /
			// 160 = 0.6125; otherwise a non-empty list keeps the previous page size.
			if (ViRect.bottom(mItemViews.get(mItemViews.size() - 1).getFrame()) > mGlass
					.getBounds().size.height) {
				mScrollBar
						.setPageSize(mGlass.getBounds().size.height
								/ ViRect.bottom(mItemViews
										.get(mItemViews.size() - 1).getFrame()));
			}
		} else {
			mScrollBar.setPageSize(1.0);
		}
		// A page size of 1.0 or more means everything fits, so the scrollbar is disabled.
		if (mScrollBar.getPageSize() < 1.0) {
			mScrollBar.enable();
			mScrollBar.setZOrder(0);
		} else {
			mScrollBar.disable();
		}
	}

	public void mouseScroll(ViMouseEvent event) {
		// Each wheel step moves the value by 20% of the page size, with the sign inverted.
		// Example: page size 0.5 and scroll +1 lower the value by 0.1.
		mScrollBar.setValue(mScrollBar.getValue() + event.scroll() * -1
				* (0.2 * mScrollBar.getPageSize()));
	}

	private void bringItemIntoView(ListItemView item) {
		if (item != null) {
			double y = item.getFrame().point.y;
			// A row above the visible top is scrolled so that its top lines up with the top of the
			// glass.
			if (y < mGlass.getBounds().point.y) {
				mScrollBar.setValue(y
						/ (ViRect.bottom(mItemViews.get(mItemViews.size() - 1).getFrame()) - mGlass.getBounds().size.height));
			} else if (y + LIST_ITEM_HEIGHT > ViRect.bottom(mGlass.getBounds())) {
				mScrollBar
						.setValue((y - mGlass.getBounds().size.height + LIST_ITEM_HEIGHT)
								/ (ViRect.bottom(mItemViews.get(mItemViews
										.size() - 1).getFrame()) - mGlass
										.getBounds().size.height));
			}
		}
	}

	public void mouseMove(ViMouseEvent event) {
		setMouseCursor(SWT.CURSOR_ARROW);
	}

}// end ListView
