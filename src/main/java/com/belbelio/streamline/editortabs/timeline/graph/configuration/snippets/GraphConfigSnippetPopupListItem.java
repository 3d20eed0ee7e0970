package com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippet;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippetCategory;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippetController;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippetSeries;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMenu;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * A row in the snippet popup list. A row holds either a category (mCategory set) or a chart
 * snippet (mSnippet set), never both. Snippet rows can be dragged between list views and into
 * categories. Rows that are not report specific get a rename/remove context menu.
 */
public class GraphConfigSnippetPopupListItem extends ViView implements SelectionListener,
		ViModifyListener, KeyListener, TraverseListener {
	private static final int ICON_WIDTH = 22;
	private static final int ICON_HEIGHT = 20;
	private static final double TEXT_RIGHT_MARGIN = 30;

	private String mTooltip = "";
	private String mDescription;
	private GraphConfigSnippetCategory mCategory = null;
	private GraphConfigSnippet mSnippet = null;
	GraphConfigSnippetPopupList mListView;
	private boolean mFlagForRemoval = false;
	private ViSpriteAtlas mIcons;
	public static final int WARNING = 0;
	public static final int CHECK = 1;
	public static final int ADD = 2;
	public static final int ARROW = 3;
	private int mIconStatus = -1;

	private GraphConfigSnippetPopupList mTargetListView = null;
	GraphConfigSnippetPopupListItem mTargetCategoryListItem = null;
	private boolean mHighlight = false;
	private boolean mEnableDragAndDrop = false;
	private boolean mDragging = false;
	private boolean mChangedList = false;
	private boolean mUpdateCategoryName = false;
	private boolean mTextBoxVisible = false;
	boolean mChangeCategory = false;

	// Menu item IDs
	private static final int MENU_ITEM_RENAME_SNIPPET_ID = 0;
	private static final int MENU_ITEM_REMOVE_SNIPPET_ID = 1;
	private static final int MENU_ITEM_RENAME_CATEGORY_ID = 2;
	private static final int MENU_ITEM_REMOVE_CATEGORY_ID = 3;

	private ViPoint mMouseDownPoint = null;
	private double mDrawOpacity = 1.0;
	private ViRect mIconRect = new ViRect();
	private Text mTextBox = null;
	private TimelineScene mScene;
	private UITask mDelayTask;

	public GraphConfigSnippetPopupListItem(ViView parentView, ViRect frame, String name,
			GraphConfigSnippetPopupList listView, GraphConfigSnippetCategory category,
			TimelineScene scene, String tooltip) {
		super(parentView);
		mDescription = name;
		mCategory = category;
		mListView = listView;
		mScene = scene;
		mScene.registerMouseDownListener(this);
		mTooltip = tooltip;

		if (mCategory != null) {
			mIconStatus = ARROW;
		} else {
			mIconStatus = ADD;
		}

		mIcons = new ViSpriteAtlas(StreamlinePlugin.getImage("ChartConfigSnippetIcons.png"),
				ICON_WIDTH, ICON_HEIGHT, 0);

		init(frame);

		// Register for mouse listener events
		registerForMouseEvents();
	}

	/**
	 * Snippet row constructor. mCategory is left null here, so the row is treated as a snippet row
	 * everywhere else in the class.
	 */
	public GraphConfigSnippetPopupListItem(ViView parentView, ViRect frame, String name,
			GraphConfigSnippetPopupList listView, GraphConfigSnippet snippet, TimelineScene scene) {
		super(parentView);
		mDescription = name;
		mListView = listView;
		mScene = scene;
		mScene.registerMouseDownListener(this);
		mSnippet = snippet;
		generateTooltip();

		// mCategory is never assigned in this constructor, so this always holds and snippet rows
		// always start with the ADD icon.
		if (mCategory == null) {
			mIconStatus = ADD;
		}

		mIcons = new ViSpriteAtlas(StreamlinePlugin.getImage("ChartConfigSnippetIcons.png"),
				ICON_WIDTH, ICON_HEIGHT, 0);

		init(frame);

		// Register for mouse listener events
		registerForMouseEvents();
	}

	@Override
	public void draw(GC gc, ViRect inRect) {
		// The radius is half the height, so both ends of the tile are semicircles. For a height of
		// 20 this gives radius 10 and diameter 20.
		float radius = (float) getBounds().size.height / 2;
		float diameter = (float) getBounds().size.height;
		ViPath path;
		path = new ViPath(this);
		setFont(Fonts.getSmall(), gc);

		// The outline is traced clockwise from the middle of the left edge. Each arc sweeps -90
		// degrees for one corner, in the order top-left, top-right, bottom-right, bottom-left.
		path.moveToPoint(new ViPoint(0, radius));
		path.addArc(diameter, diameter, 180, -90, false);
		path.addLineToPoint(new ViPoint(getBounds().size.width - radius, 0));
		path.addArc(diameter, diameter, 90, -90, false);
		path.addLineToPoint(new ViPoint(getBounds().size.width, getBounds().size.height - radius));
		path.addArc(diameter, diameter, 0, -90, false);
		path.addLineToPoint(new ViPoint(radius, getBounds().size.height));
		path.addArc(diameter, diameter, 270, -90, false);
		path.closePath();
		setAntialiasing(true, gc);

		// mDrawOpacity differs from 1.0 only while a drag is in progress (mouseMove sets 0.8).
		// animationComplete puts it back to 1.0.
		if (mDrawOpacity != 1.0) {
			setDrawingOpacity(mDrawOpacity, gc);
			setBackgroundColor(new ViColor(0.5, 0.7, 0.8), gc);
			setForegroundColor(ViColor.blackColor(), gc);
		} else {
			if (!getHighlight()) {
				setBackgroundColor(new ViColor(0.3, 0.3, 0.3), gc);
				if (isReportSpecific()) {
					setForegroundColor(GraphConfigSnippetPopupList.REPORT_LABEL_COLOR, gc);
				} else {
					setForegroundColor(ViColor.whiteColor(), gc);
				}
			} else {
				setBackgroundColor(new ViColor(0.5, 0.5, 0.5), gc);
				if (isReportSpecific()) {
					setForegroundColor(GraphConfigSnippetPopupList.REPORT_LABEL_COLOR, gc);
				} else {
					setForegroundColor(ViColor.whiteColor(), gc);
				}
			}
		}

		fillPath(path, gc);
		path.dispose();
		// The label is not drawn while the rename text box is open, so the typed text does not
		// overlap the old name.
		if (!mTextBoxVisible) {
			// The text starts at x=7 and stops TEXT_RIGHT_MARGIN (30) short of the right edge,
			// leaving room for the 22-wide icon. For a width of 200 the text rect is 170 wide, and
			// the icon sits at 178..200.
			drawStringInRect(
					gc,
					mDescription,
					new ViRect(7, 0, getBounds().size.width - TEXT_RIGHT_MARGIN, getBounds().size.height),
					SWT.LEFT, true, false);
		}

		setAntialiasing(false, gc);
		if (mIconStatus != -1) {
			drawImage(gc, mIcons.image(), mIcons.getSpriteSourceRect(mIconStatus, 0), mIconRect);
		}

		// Restore full opacity so that later drawing on the same GC is not left translucent.
		if (mDrawOpacity != 1.0) {
			setDrawingOpacity(1.0, gc);
		}
	}

	/**
	 * A snippet with no category counts as report specific. A row with neither a snippet nor a
	 * category does not.
	 */
	private boolean isReportSpecific() {
		// Check the Snippet and/or Category to see if this is a report specific chart
		if (getSnippet() != null) {
			if (getSnippet().getCategory() != null) {
				return getSnippet().getCategory().isReportSpecific();
			} else {
				return true;
			}
		} else {
			if (getCategory() != null) {
				return getCategory().isReportSpecific();
			} else {
				return false;
			}
		}
	}
	
	/**
	 * A left click on a category row opens that category's list. A left click on a snippet row
	 * adds the chart only when it lands on the icon.
	 */
	@Override
	public void mouseClick(ViMouseEvent event) {
		// Ignore mouse clicks while a list change animation is in progress
		if (isAnimating()) {
			return;
		}

		if (event.button1()) {
			if (mCategory != null) {
				if (!isReportSpecific()) {
					mListView.showListForCategory(mCategory, true, false);
				} else {
					// Filter for just the report specific snippets from this category
					mListView.showListOfSnippets(mCategory.getName(), getListView().getPopupView()
							.getAutoGeneratedSnippets(), true, true, false, true);
				}
			} else {
				if (ViRect.isPointInRect(event.localPoint(), mIconRect)) {
					mListView.addChart(mSnippet);
					setNeedsRedraw(true);
				}
			}
		} else if (event.button3()) {
			// Don't display a context menu for any report specific items
			if (!isReportSpecific()) {
				showMenu(event.localPoint());
			}
		}
	}

	@Override
	public void mouseDown(ViMouseEvent event) {
		// Ignore mouse clicks while a list change animation is in progress
		if (isAnimating()) {
			return;
		}

		// Only allow items that are not report specific to be moved around
		if (event.button1() && mSnippet != null && !isReportSpecific()) {
			mDragging = true;
			mMouseDownPoint = event.localPoint();

			// Set the mouse cursor to the hand
			setMouseCursor(ToolkitPlugin.getClosedHandCursor());

			// Set drawing boundaries to allow for spilling outside the parent areas
			setRestrictedClipping(false);

			// Change the z-order while dragging
			setZOrder(0);
		}
	}

	@Override
	public void mouseMove(ViMouseEvent event) {
		if (mDragging) {
			// Clear the tooltip while dragging
			getScene().setToolTip("");

			// Set the redraw opacity for drag and drop
			mDrawOpacity = 0.8;

			// Clear the target category item - it is searched for again below
			mTargetCategoryListItem = null;

			// Repeat the closed hand mouse cursor setting while dragging because the scrolling
			// can change the cursor type to an arrow
			setMouseCursor(ToolkitPlugin.getClosedHandCursor());

			// mMouseDownPoint stays in local coordinates. The local coordinates move with the
			// frame, so shifting by the pointer's offset from it keeps the grabbed point under the
			// pointer. For example, a press at local x=10 and a pointer now at local x=14 shift
			// the frame by 4.
			ViRect frame = getFrame().clone();
			frame.point.x += translateScreenX(event.devicePoint().x) - mMouseDownPoint.x;
			frame.point.y += translateScreenY(event.devicePoint().y) - mMouseDownPoint.y;

			// Set the new frame for the chart snippet item while dragging
			setFrame(frame);

			// Determine if this item is intersecting the bounds of the current popup
			if (mListView.getCurrentCategory() != null) {

				// Inside a custom category, resting the item over more than 50% of the title
				// starts the 500 ms delay that returns to the category list. mChangeCategory
				// latches until the item stops touching the title, so one hover triggers at most
				// one return.
				if (!mListView.getCurrentCategory().isReportSpecific()) {
					// Check for changing categories - start a counter if the number is over 50%
					if (mChangeCategory == false) {
						if (!mListView.isDefaultList()) {
							if (ViRect.intersectionPercentage(mListView.getTitleRect(), getFrame()) > 50) {
								mChangeCategory = true;
								backgroundDelay();
							} else {
								if (mDelayTask != null) {
									mDelayTask.cancel();
								}
								mChangeCategory = false;
							}
						}
					} else {
						// Reset the flag once the item no longer touches the title
						if (!ViRect.intersects(mListView.getTitleRect(), getFrame())) {
							mChangeCategory = false;
						}
					}

					// Adjust the row spacing if the tile is within the popup bounds
					mListView.adjustRowOrder(this);

					// Animate the changes
					getScene().animate(200);

				}
			} else {
				// Remove all current highlights
				mListView.removeHighlightFromAllListItems();

				// Search to see if this item has Intersected another Category (either default or
				// custom)
				GraphConfigSnippetPopupListItem listItem = mListView.intersectingListItem(this);
				// mTargetCategoryListItem is cleared at the top of every move. Any move over a
				// category therefore restarts the 500 ms delay, and the snippet moves only once
				// the drag pauses that long. Report specific categories never take a snippet.
				if ((listItem != null) && (listItem != mTargetCategoryListItem)
						&& !listItem.isReportSpecific()) {
					listItem.setHighlight(true);
					mTargetCategoryListItem = listItem;
					backgroundDelay();
				} else {
					// Leaving all categories cancels the pending move. Staying over a report
					// specific one also cancels it, but keeps no target.
					if (listItem == null) {
						mTargetCategoryListItem = null;
					}
					if (mDelayTask != null) {
						mDelayTask.cancel();
					}
				}
			}

			// Check if this snippet chart item should be switched to a different listview
			switchSnippetFrames(false);

			// Mark the view as needing a redraw so the fading out effect works during drag
			setNeedsRedraw(true);

			// Redraw the scene
			getScene().redraw();
		} else {
			if (mCategory == null) {
				if (ViRect.isPointInRect(event.localPoint(), mIconRect)) {
					setMouseCursor(SWT.CURSOR_HAND);
				} else {
					setMouseCursor(SWT.CURSOR_ARROW);
				}
			} else {
				setMouseCursor(SWT.CURSOR_HAND);
			}

			getScene().setToolTip(mTooltip);
		}
	}

	/**
	 * Moves this row into mTargetListView once at least 60% of its width overlaps that list, or at
	 * once when overrideIntersectionCheck is set. For a width of 200 that needs 120 of overlap.
	 */
	private void switchSnippetFrames(boolean overrideIntersectionCheck) {
		if (mTargetListView != null) {
			// Create a rectangle for the new frame size while animating
			ViRect transposedFrame = mTargetListView
					.translateScreenRect(translateRect(getBounds()));

			// Check the size of the intersection, only need 60% of this item inside of the popup
			ViRect intersection = ViRect.intersectionRect(translateRect(getBounds()),
					mTargetListView.translateRect(mTargetListView.getBounds()));

			// Perform the switch if the flag is overridden or at least 60% of this item is inside
			if (overrideIntersectionCheck
					|| intersection.size.width >= (getBounds().size.width * 0.6)) {
				mListView.setZOrder(0); // Revert to original order of listviews
				mListView.removeListItem(this, true, true);
				mTargetListView.addListItem(this);
				if (mTargetListView.getCurrentCategory() != null) {
					mTargetListView.adjustRowOrder(this);
				}
				// The two lists are swapped rather than the target cleared. Dragging back over the
				// old list can then switch the row again.
				GraphConfigSnippetPopupList listView = mListView;
				mListView = mTargetListView;
				mTargetListView = listView;
				mTargetListView.arrangeRows(true, -1); // Animate
				// Applied after addListItem, so the row keeps its on-screen position under the
				// pointer inside the new parent.
				setFrame(transposedFrame);
				mChangedList = true;
				enableDragAndDrop();

				getScene().animate(200);
			}
		}
	}

	@Override
	public void mouseUp(ViMouseEvent event) {
		if (event.button1()) {
			// Only handle the end of a drag of a snippet chart item
			if (mSnippet != null) {
				if (mDragging) {
					// When dropped over the category list, or while the list is animating, the row
					// is forced into the target list whatever the overlap.
					if ((mListView.getCurrentCategory() == null) || mListView.isAnimatingList()) {
						if (mDelayTask != null) {
							mDelayTask.cancel();
						}
						switchSnippetFrames(true); // Override the intersection check
						mListView.setZOrder(0); // Revert to original order of listviews
						mTargetListView.removeHighlightFromAllListItems();
					}

					// Make sure all rows are in the correct position
					mListView.arrangeRows(true, -1); // Animate

					// Save changes
					mListView.getPopupView().getSnippetController()
							.save((TimelineScene) getScene(), false, false);

					// Mouse is no longer down
					mDragging = false;
					mMouseDownPoint = null;

					if (mChangedList) {
						// clear mouse event registrations and add under the new list view
						unregisterForMouseEvents();
						registerForMouseEvents();
						mChangedList = false;
					}

					// Revert the mouse cursor back to an arrow
					setMouseCursor(SWT.CURSOR_ARROW);

					getScene().animate(200);
				}
			}
		}
	}

	@Override
	public void mouseLeave(ViMouseEvent event) {
		setMouseCursor(SWT.CURSOR_ARROW);
		getScene().setToolTip("");
	}

	/**
	 * Keeps at most one pending delayed action, because scheduling again cancels the previous one.
	 * After 500 ms it either returns to the category list (mChangeCategory) or moves the snippet
	 * into mTargetCategoryListItem.
	 */
	private void backgroundDelay() {
		if (mDelayTask != null) {
			mDelayTask.cancel();
		}

		mDelayTask = new UITask(new Runnable() {
			@Override
			public void run() {
				if (mChangeCategory) {
					// Drag followed the left side for long enough to return to the full list of
					// categories
					mListView.showListOfCategories(mListView.getPopupView().getSnippetController()
							.getCategories(), true);
					mChangeCategory = false;
				} else {
					// Switch to this custom category
					GraphConfigSnippetCategory currentCategory = getSnippet().getCategory();
					if (currentCategory != null) {
						currentCategory.removeSnippet(getSnippet());
					}
					mTargetCategoryListItem.getCategory().addSnippet(getSnippet());
					mListView.showListForCategory(mTargetCategoryListItem.getCategory(), true,
							false);
				}
			}
		});
		mDelayTask.schedule(500, TimeUnit.MILLISECONDS); // Wait 0.50 seconds and execute
	}

	@Override
	public void setFrame(ViRect frame) {
		super.setFrame(frame);

		// Every frame change also resets the bounds, which keeps mIconRect following the current
		// width.
		setBounds(frame.clone(true, true, false, false));
	}

	@Override
	public void setBounds(ViRect bounds) {
		super.setBounds(bounds);
		// The icon sits flush with the right edge, 1 pixel from the top. For a width of 200 it
		// starts at x=178.
		mIconRect = new ViRect(getBounds().size.width - ICON_WIDTH, 1, ICON_WIDTH, ICON_HEIGHT);
	}

	/**
	 * While a rename is open, realigns the text box with the row's current translated and scaled
	 * bounds.
	 */
	@Override
	public void CTMupdated() {
		// Update the text box
		if (mTextBox != null) {
			mTextBox.setBounds(new Rectangle((int) translateX(5),
					(int) translateY(3), (int) scaleX(getBounds().size.width
							- TEXT_RIGHT_MARGIN), (int) scaleHeight(getBounds().size.height - 6)));
		}
	}

	public GraphConfigSnippet getSnippet() {
		return mSnippet;
	}

	public GraphConfigSnippetCategory getCategory() {
		return mCategory;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String value) {
		mDescription = value;
	}

	public boolean isDragAndDropEnabled() {
		return mEnableDragAndDrop;
	}

	public void enableDragAndDrop() {
		mEnableDragAndDrop = true;
	}

	public void disableDragAndDrop() {
		mEnableDragAndDrop = false;
	}

	public boolean isDragging() {
		return mDragging;
	}

	public void setFlagForRemoval(boolean value) {
		mFlagForRemoval = value;
	}

	public boolean flaggedForRemoval() {
		return mFlagForRemoval;
	}

	public boolean getHighlight() {
		return mHighlight;
	}

	public void setHighlight(boolean highlight) {
		mHighlight = highlight;
		setNeedsRedraw(true);
	}

	public GraphConfigSnippetPopupList getTargetList() {
		return mTargetListView;
	}

	public void setTargetList(GraphConfigSnippetPopupList list) {
		mTargetListView = list;
	}

	public String getTooltip() {
		return mTooltip;
	}

	public void setTooltip(String tooltip) {
		mTooltip = tooltip;
	}

	// Generates a tooltip string for the current snippet item
	private void generateTooltip() {
		if (getSnippet() != null) {
			StringBuffer buffer = new StringBuffer();

			buffer.append("[");
			buffer.append(getSnippet().getChartName());
			buffer.append("]");
			for (GraphConfigSnippetSeries series : getSnippet().getSeries()) {
				buffer.append("\n\n - ");
				buffer.append(series.getName());
				buffer.append(" (");
				if (series.getDescription().length() > 0) {
					buffer.append(series.getDescription());
				} else {
					buffer.append(series.getExpression());
				}
				buffer.append(")");
			}

			setTooltip(buffer.toString());
		}
	}

	public int getIconStatus() {
		return mIconStatus;
	}

	public void setIconStatus(int value) {
		mIconStatus = value;
		setNeedsRedraw(true);
	}

	/**
	 * A row flagged for removal leaves its list only after the animation ends. Any other row drops
	 * its drag appearance: full opacity and restricted clipping again.
	 */
	@Override
	public void animationComplete() {
		if (flaggedForRemoval()) {
			mListView.removeListItem(this, false, true);
		} else {
			mDrawOpacity = 1.0;
			setRestrictedClipping(true);
			setNeedsRedraw(true);
			getScene().redraw();
		}
	}

	public GraphConfigSnippetPopupList getListView() {
		return mListView;
	}

	/**
	 * Category rows get rename/remove category entries and snippet rows get rename/remove snippet
	 * entries. The IDs set here are the ones widgetSelected dispatches on.
	 */
	private void showMenu(ViPoint pos) {
		try {
			MenuItem item;
			ViMenu menu = new ViMenu(getScene());

			if (getCategory() == null) {
				item = new MenuItem(menu.getSWTMenu(), SWT.NONE);
				item.setText(String.format(GraphConfigSnippetPopupListItem_LS.MENU_ITEM_RENAME_SNIPPET, getSnippet().getName()));
				item.setID(MENU_ITEM_RENAME_SNIPPET_ID);
				item.addSelectionListener(this);

				item = new MenuItem(menu.getSWTMenu(), SWT.NONE);
				item.setText(String.format(GraphConfigSnippetPopupListItem_LS.MENU_ITEM_REMOVE_SNIPPET, getSnippet().getChartName()));
				item.setID(MENU_ITEM_REMOVE_SNIPPET_ID);
				item.addSelectionListener(this);
			} else {
				item = new MenuItem(menu.getSWTMenu(), SWT.NONE);
				item.setText(String.format(GraphConfigSnippetPopupListItem_LS.MENU_ITEM_RENAME_CATEGORY, getCategory().getName()));
				item.setID(MENU_ITEM_RENAME_CATEGORY_ID);
				item.addSelectionListener(this);

				item = new MenuItem(menu.getSWTMenu(), SWT.NONE);
				item.setText(String.format(GraphConfigSnippetPopupListItem_LS.MENU_ITEM_REMOVE_CATEGORY, getCategory().getName()));
				item.setID(MENU_ITEM_REMOVE_CATEGORY_ID);
				item.addSelectionListener(this);
			}

			ViPoint canvasPoint = getScene().getCanvas().toDisplay(new ViPoint(0, 0));
			// Converts the click to display coordinates and opens the menu 5 pixels below it.
			ViPoint translatedPos = new ViPoint(new ViPoint(translateX(pos.x) + canvasPoint.x,
					translateY(pos.y) + canvasPoint.y + 5));
			menu.setLocation(translatedPos);
			menu.setVisible(true);
		} catch (Exception e) {
			// Failures while showing the context menu are ignored
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	// Gives the text box its grey background and releases the color when the box is disposed
	private void setTextBoxBackground() {
		final Color background = new Color(getScene().getCanvas().getDisplay(), 128, 128, 128);
		mTextBox.setBackground(background);
		mTextBox.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				background.dispose();
			}
		});
	}

	// Menu item selected - show the appropriate dialog
	@Override
	public void widgetSelected(SelectionEvent e) {
		GraphConfigSnippetController controller = GraphConfigSnippetController.getInstance();
		int id = ((MenuItem) e.widget).getID();

		if (id == MENU_ITEM_RENAME_CATEGORY_ID) {
			// Renaming a configuration category
			mUpdateCategoryName = true;
			// The SWT text box overlays the drawn tile, and mTextBoxVisible stops draw from
			// painting the label beneath it. The name is committed later by Enter, Tab or a modify
			// event.
			mTextBox = new Text(getScene().getCanvas(), SWT.NONE);
			setTextBoxBackground();
			mTextBox.setFont(Fonts.getSmall());
			mTextBox.setBounds(new Rectangle((int) translateX(5), (int) translateY(3),
					(int) scaleX(getBounds().size.width - 30 + 2), (int) scaleHeight(getBounds().size.height - 6)));
			mTextBox.setText(getCategory().getName());
			mTextBox.setVisible(true);
			mTextBox.addKeyListener(this);
			mTextBox.addTraverseListener(this);
			mTextBox.setFocus();
			mTextBox.selectAll();
			mTextBoxVisible = true;

			AnalyticsCollector.incrementCount("streamline",
					"timeline_snippets_rename_category");
		} else if (id == MENU_ITEM_REMOVE_CATEGORY_ID) {
			// Check if the category is empty
			if (getCategory().getSnippets().size() > 0) {
				// Display an error message
				MessageBox box = new MessageBox(getScene().getCanvas().getShell(), SWT.ICON_INFORMATION);
				box.setText(String.format(GraphConfigSnippetPopupListItem_LS.MENU_ITEM_REMOVE_CATEGORY_ERROR_TITLE, getCategory().getName()));
				box.setMessage(GraphConfigSnippetPopupListItem_LS.MENU_ITEM_REMOVE_CATEGORY_ERROR_MESSAGE);
				box.open();
			} else {
				MessageDialog msgBox = new MessageDialog(mScene.getCanvas().getShell(),
						String.format(GraphConfigSnippetPopupListItem_LS.MENU_ITEM_REMOVE_CATEGORY, getCategory().getName()),
						null,
						GraphConfigSnippetPopupListItem_LS.MSGBOX_REMOVE_CATEGORY_QUESTION,
						MessageDialog.QUESTION, new String[] {
								GraphConfigSnippetPopupListItem_LS.CANCEL_BUTTON, GraphConfigSnippetPopupListItem_LS.DELETE_BUTTON }, 1);
				int code = msgBox.open();
                // Button 0 is Cancel and Delete is the default. Closing the dialog without
                // choosing a button returns SWT.DEFAULT, and both of these abort.
                if (code == SWT.DEFAULT || code == 0 /* Cancel */) {
					return;
				}
				
				// The row is removed and the rows re-laid out before the category leaves the
				// controller. The change is saved afterwards.
				mListView.removeListItem(this, true, true);
				mListView.arrangeRows(true, -1); // Animate
				controller.removeCategory(getCategory());
				controller.save((TimelineScene) getScene(), false, false);
				getScene().animate(200);
				AnalyticsCollector.addToCount("streamline",
						"timeline_snippets_delete_category", 1);
			}
		} else if (id == MENU_ITEM_REMOVE_SNIPPET_ID) {
			// Removing a chart configuration
			MessageDialog msgBox = new MessageDialog(mScene.getCanvas().getShell(),
					String.format(GraphConfigSnippetPopupListItem_LS.MENU_ITEM_REMOVE_CATEGORY, getSnippet().getName()), null,
					GraphConfigSnippetPopupListItem_LS.MSGBOX_REMOVE_SNIPPET_QUESTION, MessageDialog.QUESTION,
					new String[] { GraphConfigSnippetPopupListItem_LS.CANCEL_BUTTON, GraphConfigSnippetPopupListItem_LS.DELETE_BUTTON }, 1);
			int code = msgBox.open();
			// Same abort rule as for removing a category: Cancel or a closed dialog leaves the
			// snippet in place.
			if (code == SWT.DEFAULT || code == 0 /* Cancel */) {
				return;
			}

            mListView.removeListItem(this, true, true);
            mListView.arrangeRows(true, -1); // Animate
            controller.save((TimelineScene) getScene(), false, false);
            getScene().animate(200);
            AnalyticsCollector.addToCount("streamline",
							"timeline_snippets_delete_snippet", 1);
        } else if (id == MENU_ITEM_RENAME_SNIPPET_ID) {
            mUpdateCategoryName = false;
            mTextBox = new Text(getScene().getCanvas(), SWT.NONE);
            setTextBoxBackground();
            mTextBox.setFont(Fonts.getSmall());
            mTextBox.setBounds(new Rectangle((int) translateX(5), (int) translateY(3),
                    (int) scaleX(getBounds().size.width - 30 + 2), (int) scaleHeight(getBounds().size.height - 6)));
            mTextBox.setText(getSnippet().getName());
            mTextBox.setVisible(true);
            mTextBox.addKeyListener(this);
            mTextBox.addTraverseListener(this);
            mTextBox.setFocus();
							mTextBox.selectAll();
            mTextBoxVisible = true;

            AnalyticsCollector.addToCount("streamline",
                    "timeline_snippets_rename_snippet", 1);
        }
    }

	/************************************************************************
	 * 
	 * These methods are for renaming a config snippet or category. 
	 * 
	 ***********************************************************************/

	@Override
	public void modified(ViEvent event) {
		// Update the category name or snippet name from the text box
		if (mUpdateCategoryName == false) {
			updateSnippetNameFromTextBox();
		} else {
			updateCategoryNameFromTextBox();
		}
	}

	// The key traversed event is only interested in when the user presses Tab
	@Override
	public void keyTraversed(TraverseEvent e) {
		if (e.keyCode == SWT.TAB) {
			if (mUpdateCategoryName == false) {
				updateSnippetNameFromTextBox();
			} else {
				updateCategoryNameFromTextBox();
			}
		}
	}

	@Override
	public void keyPressed(KeyEvent event) {
		// Key pressed and released events are only interested in when the user presses Return or
		// Escape
		if (event.keyCode == SWT.KEYPAD_CR || event.keyCode == SWT.CR) {
			if (mUpdateCategoryName == false) {
				updateSnippetNameFromTextBox();
			} else {
				updateCategoryNameFromTextBox();
			}
		} else if (event.keyCode == SWT.ESC) {
			// Remove text box
			mTextBox.dispose();
			mTextBox = null;
			mTextBoxVisible = false;
			getScene().redraw();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Key pressed and released events are only interested in when the user presses Return or
		// Escape
	}

	// Update the snippet name with the editable text box contents
	private void updateSnippetNameFromTextBox() {
		// A null text box means the edit was already committed or discarded. A second commit, such
		// as Enter followed by Tab, then changes nothing and only clears the flag and redraws.
		if (mTextBox != null) {
			// Update the chart snippet's name
			getSnippet().setName(mTextBox.getText());
			mDescription = getSnippet().getName();

			// Remove text box
			mTextBox.dispose();
			mTextBox = null;

			// Save changes
			mListView.getPopupView().getSnippetController()
					.save((TimelineScene) getScene(), false, false);

			// Redraw
			setNeedsRedraw(true);
		}

		mTextBoxVisible = false;
		getScene().redraw();
	}

	// Update the category name with the editable text box contents
	private void updateCategoryNameFromTextBox() {
		// Same rule as for snippets. Only the first commit renames and saves, and later calls just
		// clear the flag and redraw.
		if (mTextBox != null) {
			// Update the snippet category name
			getCategory().setName(mTextBox.getText());
			mDescription = getCategory().getName();

			// Remove text box
			mTextBox.dispose();
			mTextBox = null;

			// Save changes
			mListView.getPopupView().getSnippetController()
					.save((TimelineScene) getScene(), false, false);

			// Redraw
			setNeedsRedraw(true);
		}

		mTextBoxVisible = false;
		getScene().redraw();
	}
}
