/*
 * Builds and drives the timeline display. The constructor stacks a UI layer and a HUD layer on the
 * base view. The UI layer holds the ruler, a scroll view for graphs, a divider and a scroll view
 * for processes. The HUD layer holds scroll bar margins, a menu bar with snippet and
 * graph-alignment popups, a samples HUD and an annotation quick-look HUD. Controllers are created
 * lazily by getters that pass this scene to them. Horizontal position lives in a fractional scroll
 * bar. updateScrollPosition pushes it through DataRange into the data, bookmarks, containers and
 * ruler, and mUpdating blocks re-entry until drawingCompleted. dispose writes scale, scroll index,
 * calipers, marker and handle width into a TimelineConfig, and the constructor reads that config
 * back.
 */
package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.log.LogEntryTab;
import com.belbelio.streamline.editortabs.report.warnings.WarningsWindow;
import com.belbelio.streamline.editortabs.timeline.bookmark.Bookmark;
import com.belbelio.streamline.editortabs.timeline.bookmark.BookmarkAnnotationView;
import com.belbelio.streamline.editortabs.timeline.bookmark.BookmarkController;
import com.belbelio.streamline.editortabs.timeline.bookmark.BookmarkPopupView;
import com.belbelio.streamline.editortabs.timeline.bookmark.BookmarkTextBox;
import com.belbelio.streamline.editortabs.timeline.calipers.CaliperController;
import com.belbelio.streamline.editortabs.timeline.calipers.CaliperSelection;
import com.belbelio.streamline.editortabs.timeline.crosssectionmarker.CrossSectionMarkerController;
import com.belbelio.streamline.editortabs.timeline.crosssectionmarker.CrossSectionSelectionInterface;
import com.belbelio.streamline.editortabs.timeline.genericcontrollers.ContainerCollectionController;
import com.belbelio.streamline.editortabs.timeline.genericcontrollers.PanningController;
import com.belbelio.streamline.editortabs.timeline.genericcontrollers.ZoomController;
import com.belbelio.streamline.editortabs.timeline.genericviews.ContainerView;
import com.belbelio.streamline.editortabs.timeline.genericviews.CoreLegendView;
import com.belbelio.streamline.editortabs.timeline.genericviews.DividerView;
import com.belbelio.streamline.editortabs.timeline.genericviews.MarginView;
import com.belbelio.streamline.editortabs.timeline.genericviews.MenuBarView;
import com.belbelio.streamline.editortabs.timeline.genericviews.ScrollView2;
import com.belbelio.streamline.editortabs.timeline.graph.GraphAlignmentPopupView;
import com.belbelio.streamline.editortabs.timeline.graph.GraphContainerView;
import com.belbelio.streamline.editortabs.timeline.graph.GraphOffsetAdjustmentPopupButton;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.GraphConfigurationController;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.GraphConfigurationTextBox;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.GraphConfigSnippetPopupButton;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.GraphConfigSnippetPopupView;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippet;
import com.belbelio.streamline.editortabs.timeline.infopanel.ToolbarDisplayItem;
import com.belbelio.streamline.editortabs.timeline.processes.ProcessCollectionController;
import com.belbelio.streamline.editortabs.timeline.samples.SamplesView;
import com.belbelio.streamline.editortabs.timeline.solo.SoloStateController;
import com.belbelio.streamline.editortabs.timeline.tabmain.NoDataMessageView;
import com.belbelio.streamline.editortabs.timeline.tabmain.TimelineTab;
import com.belbelio.streamline.editortabs.timeline.timelinerule.TimelineView;
import com.belbelio.streamline.editortabs.timeline.toolbaritems.ZoomInAction;
import com.belbelio.streamline.editortabs.timeline.toolbaritems.ZoomOutAction;
import com.belbelio.streamline.editortabs.timeline.undo.UndoController;
import com.belbelio.streamline.editortabs.timeline.undo.UndoItem;
import com.belbelio.streamline.editortabs.timeline.undo.UndoType;
import com.belbelio.streamline.editortabs.timeline.visualannotation.VisualAnnotationQuickLookHUD;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.SamplesCallback;
import com.belbelio.streamline.model.SamplesData;
import com.belbelio.streamline.model.timeline.TimelineConfig;
import com.belbelio.streamline.model.timeline.TimelineData;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViCanvas;
import com.belbelio.streamline.vision.ViContainer;
import com.belbelio.streamline.vision.ViEventObject;
import com.belbelio.streamline.vision.ViMenu;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSceneSWT;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarTextBox;

import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Base canvas root for the timeline display
 *
 */
public class TimelineScene extends ViSceneSWT implements IPropertyChangeListener, SelectionListener, ViModifyListener, CrossSectionSelectionInterface, SamplesCallback {

	/**
	 * Owning tab; its editor supplies the license gatekeeper, and isCommunityEditionMode and
	 * export both read it.
	 */
	private TimelineTab mTab;

	private ZoomController mZoomController;
	/**
	 * TimelineData model, created on first use by getTimelineModelController; several methods
	 * further down read this field directly, so they rely on the constructor having created it.
	 */
	private TimelineData mTimelineModelController;
	private BookmarkController mBookmarkController;
	private UndoController mUndoController;
	private CrossSectionMarkerController mCrossSectionMarkerController;
	private PanningController mPanningController;
	private CaliperController mCaliperController;
	private ContainerCollectionController mContainerCollectionController;
	private ProcessCollectionController mProcessCollectionController;
	private SoloStateController mSoloStateController;

	/**
	 * Public so other timeline classes can reach the graph scroll view (above the divider) and the
	 * process scroll view (below it).
	 */
	public ScrollView2 mMidView;
	public ScrollView2 mBottomView;

	private TimelineView mTimelineView;
	public DividerView mDividerView;
	private SamplesView mSamplesView;

	private ViContainer mUiLayer;
	private ViContainer mHUDLayer;
	private MarginView mScrollBarRightMarginView;
	private MarginView mScrollBarBottomMarginView;
	private CoreLegendView mCoreLegendView;
	private MenuBarView mMenuBarView;
	private NoDataMessageView mNoDataView = null;

	private BookmarkPopupView mBookmarkPopupView;

	private VisualAnnotationQuickLookHUD mVisualAnnotationHUD;

	private GraphConfigSnippetPopupButton mSnippetButton;
	private GraphConfigSnippetPopupView mSnippetPopup;
	private GraphConfigurationTextBox mCurrentTextBox = null;

	private GraphAlignmentPopupView mOffsetPopupView;
	private GraphOffsetAdjustmentPopupButton mGraphOffsetButton;

	/**
	 * Maps the scroll bar position and the zoom scale to start/end data indices and pixels;
	 * created in the constructor once the model, undo and caliper controllers exist.
	 */
	private DataRange mDataRange;

	/**
	 * Listeners told when an animation cycle ends; animationCycleComplete iterates over a copy, so
	 * a listener may unregister while it is being notified.
	 */
	private Vector<ViModifyListener> mAnimationCycleCompelteListeners = new Vector<ViModifyListener>();

	/**
	 * Horizontal scroll bar whose selection and thumb are fractions of the whole data length; a
	 * thumb of exactly 1.0 means everything fits, and updateScrollBar then hides the bar.
	 */
	private FractionalScrollBar mHScrollBar;
	/**
	 * Last mouse move, kept so updateMouseCursorPositionDisplay can recompute the time under the
	 * pointer without a new event.
	 */
	private ViMouseEvent mLastMouseEvent = null;
	private double mSelectedSlot = -1.0;
	private double mSlotWidth = 5.0; //pixel width of each slot
	/**
	 * Width in pixels of the left handle column that sits before the first slot; kept between
	 * MIN_HANDLE_WIDTH and MAX_HANLDE_WIDTH by the setters.
	 */
	private double mHandleWidth = 150.0;
	/**
	 * While true, setHandleWidth may widen the handle column to fit the legend; the constructor
	 * sets it false when the saved configuration has a positive handle width, which freezes
	 * automatic growth.
	 */
	private boolean mAutoHandleWidth = true;
	private double mScrollBarWidth = 0.0;
	private double mScrollBarHeight = 0.0;
	/**
	 * While true and no anchor view is set, layoutContainers splits the height between graphs and
	 * processes itself; setDividerPosition clears it once the divider is placed explicitly.
	 */
	private boolean mAutoHeightLayout = true;

	private ArrayList<SamplesData> mSamplesData;

	/**
	 * mUpdating is set by updateScrollPosition after it queues a redraw and blocks further updates
	 * until drawingCompleted clears it; callers set mNeedsUpdate to have drawingCompleted run one
	 * more update.
	 */
	public boolean mUpdating = false;
	public boolean mNeedsUpdate = false;
	/**
	 * Set after a letter shortcut fires and cleared on any key release; the uppercase forms of the
	 * shortcuts only act while it is false, so a held key with shift does not fire repeatedly.
	 */
	private boolean mKeyUp = false;
	private boolean mShiftKey = false;
	private boolean mControlKey = false;
	private boolean mAltKey = false;
	/**
	 * Set as the constructor's last step; until then message boxes, redrawAll and the snippet
	 * popup refresh are skipped.
	 */
	private boolean mInstantionComplete = false;
	/**
	 * When true, redraw and forceRedraw do nothing.
	 */
	private boolean mDoNotRedraw = false;

	private int mCursorValueIndex = -1;
	/**
	 * Holds one of XRAY_OFF, XRAY_CLUSTERS or XRAY_CORES; changed only through cycleXray.
	 */
	private int mXrayStatus = 0;

	private ViToolbarTextBox mProcessSearchBox;

	/**
	 * Container chosen with the 'c' key as the one under the divider; moveDivider clears it.
	 */
	private ContainerView mSnappedContainer = null;

	private GraphConfigurationController mChartConfigurationController;

	/**
	 * Data keys attached to context-menu items by showContextMenu; widgetSelected finds which key
	 * an item carries to decide what it does.
	 */
	private static final String KEY_CALIPER_LEFT = "left";
	private static final String KEY_CALIPER_RIGHT = "right";
	private static final String KEY_CALIPER_RESET = "reset";
	private static final String KEY_CSM_LEFT = "csmLeft";
	private static final String KEY_CSM_RIGHT = "csmRight";
	private static final String KEY_CSM_PARK = "csmPark";
	private static final String KEY_SET_BOOKMARK_TEXT = "setBookmarkText";
	private static final String KEY_REMOVE_BOOKMARK = "removeBookmark";
	private static final int ID_VISUAL_ANNOTATION_HUD = 255;

	/**
	 * Bounds enforced by updateHandleWidth; setHandleWidth only applies the upper bound.
	 */
	private static final double MIN_HANDLE_WIDTH = 100.0;
	private static final double MAX_HANLDE_WIDTH = 400.0;

	/**
	 * X-ray modes that cycleXray steps through; any value other than XRAY_OFF turns x-ray on in
	 * the process collection.
	 */
	public static final int XRAY_OFF = 0;
	public static final int XRAY_CLUSTERS = 1;
	public static final int XRAY_CORES = 2;

	/**
	 * Constructor
	 * @param tab the timeline editor tab
	 * @param frame the canvas frame
	 * @param canvas the display canvas
	 * @param doNotRedraw stop scene redraws
	 */
	public TimelineScene(TimelineTab tab, ViRect frame, ViCanvas canvas, boolean doNotRedraw) {
		super(frame, canvas);
		mTab = tab;
		mDoNotRedraw = doNotRedraw;

		getTimelineModelController();
		getUndoController();
		getCaliperController();
		mDataRange = new DataRange(this);
		// A positive saved handle width means the user sized the column, so automatic widening is
		// disabled and the width is applied after layout by updateHandleWidth.
		if (getTimelineModelController().getAnalysis().getTimelineConfiguration().getHandleWidth() > 0) {
			mAutoHandleWidth = false;
		}
		// The wait cursor stays while views and controllers are built and data is checked; the
		// arrow cursor is restored once verifyData has run.
		getCanvas().setCursorType(SWT.CURSOR_WAIT);

		createScrollBar();

		mUiLayer = new ViContainer(baseView(), frame()); // UI layer sits on top of BaseView
		mHUDLayer = new ViContainer(baseView(), frame()); // HUD layer sits on top of BaseView

		mDividerView = new DividerView(mUiLayer, new ViRect(0.0, 0.0, 1000.0, 26.0)); // divider
		mBottomView = new ScrollView2(mUiLayer, frame(), this); // bottom view for processes
		mMidView = new ScrollView2(mUiLayer, frame(), this); // mid view for graphs
		mTimelineView = new TimelineView(mUiLayer, new ViRect(0.0, 0.0, mBaseView.getBounds().size.width, 30.0)); // timeline ruler
		// Vertical and horizontal scroll bar sizes are floored at 16 pixels, and the right edge of
		// the data range is inset by the vertical bar's width.
		mScrollBarWidth = Math.max(mMidView.getScrollbarPreferredSize().width, 16.0); // get width of bar
		mScrollBarHeight = Math.max(mHScrollBar.getPreferredSize().height, 16.0); // get height of bar
		mDataRange.setRightPixelPx((int) mScrollBarWidth);

		// Starting frame only; setFrame moves a hidden samples HUD to the bottom-right corner of
		// the HUD layer.
		mSamplesView = new SamplesView(mHUDLayer, new ViRect(1200.0, 400.0, 150.0, 250.0));
		mSamplesView.setResizable(true);
		mSamplesView.setScrollBarMargins(new ViSize(mScrollBarWidth, mScrollBarHeight));

		mVisualAnnotationHUD = new VisualAnnotationQuickLookHUD(mHUDLayer, new ViRect(10.0, 10.0, 300.0, 300.0));
		mVisualAnnotationHUD.setScrollBarMargins(new ViSize(mScrollBarWidth, mScrollBarHeight));

		// The right margin strip is the vertical scroll bar width plus 3 pixels and runs the full
		// height; the bottom strip starts at the handle column and sits just above the 15-pixel
		// menu bar.
		mScrollBarRightMarginView = new MarginView(mHUDLayer, new ViRect(ViRect.right(frame()) - (mScrollBarWidth + 3.0), 0.0, mScrollBarWidth + 3.0, frame().size.height), true);
		mScrollBarBottomMarginView = new MarginView(mHUDLayer, new ViRect(getHandleWidth(), frame().size.height - mScrollBarHeight - 15.0, frame().size.width - getHandleWidth(), mScrollBarHeight), false);
		mMenuBarView = new MenuBarView(mHUDLayer, new ViRect(0.0, ViRect.bottom(frame()) - 15.0, frame().size.width, 15.0));
		mCoreLegendView = new CoreLegendView(mUiLayer, new ViRect(0.0, frame().size.height - mScrollBarHeight - 15.0, getHandleWidth(), mScrollBarHeight), this); // bottom left view for core legend

		// The snippet button is 80 pixels wide and placed at the right end of the core legend's
		// width, with 3 pixels of padding top and bottom inside the margin height.
		mSnippetButton = new GraphConfigSnippetPopupButton(mMenuBarView, new ViRect(mCoreLegendView.getBounds().size.width - 80.0, 3.0, 80.0, mScrollBarBottomMarginView.getBounds().size.height - 6.0));
		// Popups start at x = -320, left of the visible area; setFrame moves a popup to its
		// default frame only while its background opacity is above zero.
		mSnippetPopup = new GraphConfigSnippetPopupView(mHUDLayer, new ViRect(-320.0, mSnippetButton.translateY(0), 320.0, 150.0));
		mSnippetPopup.setDefaultFrame(new ViRect(5.0, mSnippetButton.translateY(0), 320.0, 150.0));
		mSnippetButton.setSnippetPopup(mSnippetPopup);

		mOffsetPopupView = new GraphAlignmentPopupView(mHUDLayer, new ViRect(-320.0, mSnippetButton.translateY(0) + 3.0, 96.0, 52.0));
		mGraphOffsetButton = new GraphOffsetAdjustmentPopupButton(mMenuBarView, new ViPoint(ViRect.right(mSnippetButton.getFrame()) + 10.0, 3.0), null, "TimelineOffsetAdjustmentIcon.png"); //$NON-NLS-1$
		mGraphOffsetButton.setPopupView(mOffsetPopupView);
		mGraphOffsetButton.setTooltip(TimelineScene_LS.GRAPH_ALIGNMENT_BUTTON_TOOLTIP);

		// The container collection is created before the cross-section marker controller and
		// before bookmarks load; verifyData then checks the containers to decide whether to show
		// the no-data message.
		getContainerCollectionController();
		getCrossSectionMarkerController();
		getBookmarkController().loadBookmarks();
		mTimelineView.setBookmarks(getBookmarkController().getBookmarks());
		verifyData();
		getCanvas().setCursorType(SWT.CURSOR_ARROW);

		mBookmarkPopupView = new BookmarkPopupView(mHUDLayer, new ViRect(300.0, 24.0, 100.0, 100.0));
		// Registers for preference changes; dispose removes this listener.
		StreamlinePlugin.getPreferences().addPropertyChangeListener(this);
		setInitialScale(); // set the scale/density of the timeline based on the bounds of the canvas
		// Lets the handle column grow to the legend's preferred width, still capped at the maximum
		// and only in automatic mode.
		setHandleWidth(mCoreLegendView.midWidth());
		// Created this late, so getChartConfigurationController returns null to anything that
		// calls it earlier in construction.
		mChartConfigurationController = new GraphConfigurationController(this);
		mMidView.setUpdateWithSubviewChanges(true);
		mBottomView.setUpdateWithSubviewChanges(true);

		mDividerView.getCrossSectionMarkerHandle().update();
		// Saved calipers are restored only outside community edition mode; otherwise they are
		// reset. The false flag means no message box, and none could show yet because construction
		// is not complete.
		if (getTimelineModelController().getAnalysis().getTimelineConfiguration().getCaliperSelection() != null && !isCommunityEditionMode(false)) {
			getCaliperController().setSelectionOffsetRight(getTimelineModelController().getAnalysis().getTimelineConfiguration().getCaliperSelection().right(), false, false);
			getCaliperController().setSelectionOffsetLeft(getTimelineModelController().getAnalysis().getTimelineConfiguration().getCaliperSelection().left(), false, false);
		} else {
			getCaliperController().resetCalipers();
		}
		if (getTimelineModelController().getAnalysis().getTimelineConfiguration().getCSMSelection() != null) {
			CSMSelection selection = getTimelineModelController().getAnalysis().getTimelineConfiguration().getCSMSelection();
			// The saved marker is rebuilt with scale factor 1 and its own saved scale, then
			// flagged as positioned so setFrame does not park it again.
			getCrossSectionMarkerController().setCrossSectionRange(new CSMSelection(selection.start(), selection.end(), 1, selection.getSetScale()), false, true, false, 0);
			getCrossSectionMarkerController().setSelectionIsPositioned(true);
		}

		if (!mAutoHandleWidth) {
			updateHandleWidth(getTimelineModelController().getAnalysis().getTimelineConfiguration().getHandleWidth());
		}
		// Records usage counts; duration is the data length divided by the densest scale.
		AnalyticsCollector.setCount("streamline", "timeline_process_count", getTimelineModelController().getProcessCount());
		AnalyticsCollector.setCount("streamline", "timeline_max_thread_count", getProcessCollectionController().getMaxNumberOfThreads());
		AnalyticsCollector.setCount("streamline", "timeline_duration", getTimelineModelController().getDataLength() / getZoomController().getDensestScale());
		// Marks construction finished, which enables message boxes, redrawAll and snippet popup
		// refreshes.
		mInstantionComplete = true;
	}

	/**
	 * @return the timeline tab
	 */
	public TimelineTab getTab() {
		return mTab;
	}

	/**
	 * Checks if there is data loaded, shows a no-data message otherwise
	 */
	private void verifyData() {
		if (getContainerCollectionController().containerCount() != 0) 
			return;

		// Uses the getter, so the process collection controller is created here if it does not
		// exist yet.
		if (getProcessCollectionController().getContainers().size() != 0) 
			return;

		// The message view is added to the base view at a fixed 400 by 400 size; setFrame later
		// stretches it to the whole frame at z-order 0.
		mNoDataView = new NoDataMessageView(mBaseView, new ViRect(0.0, 0.0, 400.0, 400.0));
		mNoDataView.setNeedsRedraw(true);
	}

	/**
	 * Set the scale or density of the timeline after it has been loaded. Attempt
	 * to find the best initial density where the number of spaces is in
	 * approximately the 1/3 to 1 range
	 */
	private void setInitialScale() {
		// A saved scale of zero or less means no saved view, so a scale is chosen to fit the
		// canvas; otherwise the saved scale and scroll index are restored.
		if (getTimelineModelController().getAnalysis().getTimelineConfiguration().getScale() <= 0) {
			// Canvas width measured in slots, e.g. a 1000-pixel parent with 5-pixel slots gives
			// 200.
			int canvasWidth = (int) (getCanvas().getOwner().getParent().getBounds().width / mSlotWidth);
			int[] scales = mZoomController.getScales();
			// iterate through scales from the last to the first (bail at the first hit)
			for (int i = scales.length - 1; i>=0; i--) { 
				int slotCount = mTimelineModelController.getSlotCount(scales[i]);
				if (slotCount > canvasWidth)
					continue;
				if ((float)slotCount / (float)canvasWidth >= 1.0f / 3.0f) {
					mZoomController.setScale(scales[i]);
				} else {
					mZoomController.setScale(scales[Math.min(i + 1, scales.length-1)]);
				}
				break;
			}
			// A freshly fitted view always starts scrolled to the beginning.
			mHScrollBar.setSelection(0.0);
		} else {
			mZoomController.setScale(getTimelineModelController().getAnalysis().getTimelineConfiguration().getScale());
			setScrollIndex(getTimelineModelController().getAnalysis().getTimelineConfiguration().getScrollIndex());
		}
	}

	@Override
	public void dispose() {
		// save timeline config to analysis
		TimelineConfig config = new TimelineConfig();
		// The configuration is captured before any controller is disposed, because every value is
		// read from those controllers.
		getChartConfigurationController().save(config);
		config.setHandleWidth((int) getHandleWidth());
		config.setScale(getZoomController().getScale());
		config.setScrollIndex(getDataRange().getStartIndex());
		config.setCaliperSelection(getCaliperController().getCaliperSelection());
		CSMSelection selection = getCrossSectionMarkerController().getSelection().clone();
		// The marker end is clamped to the data length so the saved selection never points past
		// the data.
		selection.setEnd(Math.min(selection.end(), getTimelineModelController().getDataLength()));
		config.setCSMSelection(selection);
		getTimelineModelController().getAnalysis().setTimelineConfiguration(config);

		// Bookmarks are saved before the bookmark controller is disposed a few lines further down.
		getBookmarkController().saveBookmarkData();
		if (mHScrollBar != null) mHScrollBar.dispose();
		if (mPanningController != null) mPanningController.dispose();
		if (mUndoController != null) mUndoController.dispose();
		StreamlinePlugin.getPreferences().removePropertyChangeListener(this);
		if (mTimelineModelController != null) mTimelineModelController.dispose();
		if (mBookmarkController != null) mBookmarkController.dispose();
		mProcessSearchBox = null;
		if (mSamplesData != null) mSamplesData.clear();
		super.dispose();
	}

	@Override
	public void setFrame(ViRect frame) {
		// Every child frame is derived from the new frame, so the layers are resized first and the
		// dependent views after them.
		super.setFrame(frame);
		mUiLayer.setFrame(frame);
		mHUDLayer.setFrame(frame);

		mMenuBarView.setFrame(new ViRect(0.0, ViRect.bottom(frame()) - 15.0, frame().size.width, 15.0));
		mScrollBarRightMarginView.setFrame(new ViRect(ViRect.right(frame()) - (mScrollBarWidth + 3.0), 0.0, mScrollBarWidth + 3.0, frame().size.height));
		mScrollBarBottomMarginView.setFrame(new ViRect(getHandleWidth(), frame().size.height - mScrollBarHeight - 15.0, frame().size.width - getHandleWidth(), mScrollBarHeight));
		mCoreLegendView.setFrame(new ViRect(0.0, frame().size.height - mScrollBarHeight - 15.0, getHandleWidth(), mScrollBarHeight)); // bottom left view for core legend

		mGraphOffsetButton.setFrame(new ViRect(ViRect.right(mSnippetButton.getFrame()) + 10.0, 1.0, mGraphOffsetButton.getFrame().size.width, mMenuBarView.getBounds().size.height - 2.0));
		// Default frames place the offset popup 54 pixels and the snippet popup 202 pixels above
		// their buttons, also above the bottom margin strip. A popup that is showing moves there
		// now; a hidden one stays at x = -320.
		mOffsetPopupView.setDefaultFrame(new ViRect(
				mGraphOffsetButton.translateX(0), 
				mGraphOffsetButton.translateY(0.0) - 54.0 - mScrollBarBottomMarginView.getFrame().size.height, 
				96.0, 
				52.0));
		if (mOffsetPopupView.getBackgroundOpacity() > 0.0) {
			mOffsetPopupView.setFrame(new ViRect(
					mGraphOffsetButton.translateX(0), 
					mGraphOffsetButton.translateY(0.0) - 54.0 - mScrollBarBottomMarginView.getFrame().size.height, 
					96.0, 
					52.0));
		} else {
			mOffsetPopupView.setFrame(new ViRect(
					-320.0, 
					mGraphOffsetButton.translateY(0.0) - 54.0 - mScrollBarBottomMarginView.getFrame().size.height, 
					96.0, 
					52.0));
		}
		mSnippetButton.setFrame(new ViRect(5.0, 1.0, mSnippetButton.getFrame().size.width, mMenuBarView.getBounds().size.height - 2.0));
		mSnippetPopup.setDefaultFrame(new ViRect(
				mSnippetButton.translateX(0), 
				mSnippetButton.translateY(0.0) - 202.0 - mScrollBarBottomMarginView.getFrame().size.height, 
				320.0, 
				200.0));
		if (mSnippetPopup.getBackgroundOpacity() > 0.0) {
			mSnippetPopup.setFrame(new ViRect(
					mSnippetButton.translateX(0), 
					mSnippetButton.translateY(0.0) - 202.0 - mScrollBarBottomMarginView.getFrame().size.height,
					320.0, 
					200.0));
		} else {
			mSnippetPopup.setFrame(new ViRect(
					-320.0, 
					mSnippetButton.translateY(0.0) - 202.0 - mScrollBarBottomMarginView.getFrame().size.height, 
					320.0, 
					200.0));
		}

		// Containers are laid out before the ruler and the scroll state are updated, because the
		// divider and scroll views must have their final heights first.
		layoutContainers();
		mTimelineView.setFrame(new ViRect(0.0, 0.0, frame().size.width, 30.0));
		mTimelineView.setBounds(new ViRect(
				mTimelineView.getBounds().point.x, 
				mTimelineView.getBounds().point.y, 
				frame().size.width, 
				mTimelineView.getBounds().size.height));
		mTimelineView.getCaliper().setDisplayLength(frame.size.width);
		// A hidden samples HUD is reset to a 420 by 230 frame near the bottom-right corner; a
		// visible one keeps its place and is only restricted to fit the new frame.
		if (!mSamplesView.willDraw()) {
			mSamplesView.setFrame(new ViRect(
				mHUDLayer.getBounds().size.width - 440.0, 
				mHUDLayer.getBounds().size.height - 270.0, 
				420.0, 
				230.0));
		} else {
			mSamplesView.setFrame(mSamplesView.restrictFrame(mSamplesView.getFrame()));
		}

		// The first frame wider than 1 pixel parks the marker (start -1) at the current scale and
		// flags it positioned; after that, resizes only refresh the marker in the containers.
		if (!mCrossSectionMarkerController.isSelectionPositioned() && frame.size.width > 1.0) {
			getCrossSectionMarkerController().setCrossSectionRange(new CSMSelection(-1, 0, mZoomController.getScaleFactor(), getZoomController().getScale()), false, false, false, 0);
			mCrossSectionMarkerController.setSelectionIsPositioned(true);
		} else if (frame.size.width > 1.0) {
			getContainerCollectionController().updateCSM();
		}

		if (mNoDataView != null) {
			mNoDataView.setZOrder(0);
			mNoDataView.setFrame(frame());
		}

		// Clamps the divider inside the new frame without changing its auto-margin state, then
		// stretches it to the full width.
		restrictDivider(0, false); // makes sure divider is in position
		ViRect dividerFrame = mDividerView.getFrame().clone();
		dividerFrame.size.width = frame.size.width;
		mDividerView.setFrame(dividerFrame);

		// Order matters: the range scale is updated first, then the scroll bar thumb, then the
		// start and end values, and finally the full update.
		mDataRange.updateScale();
		updateScrollBar();
		mDataRange.updateStartAndEndValues();
		updateScrollPosition();
		// Clears the flag that updateScrollPosition just set, so scroll updates are not held until
		// the next drawingCompleted.
		mUpdating = false;
	}

	public void layoutContainers() {
		double minY = 0.0;
		// maxY is the lowest the divider may sit: frame height minus divider height, bottom margin
		// and the 15-pixel menu bar.
		double maxY = frame().size.height - mDividerView.getFrame().size.height - mScrollBarBottomMarginView.getFrame().size.height - 15.0;
		double timelineRuleBottom = ViRect.bottom(mTimelineView.getFrame());

		// auto height layout - generate proper distribution between the two views
		ViView midViewAnchor = getMidView().getAnchorView();
		// An anchor view in the graph scroll view fixes the divider below it. Otherwise auto
		// layout gives the graphs their full height, but leaves at least min(one third of the
		// frame, process height + 1) for processes. For example, with a 600-pixel frame, ruler
		// bottom at 30, a 26-pixel divider, 300 pixels of graphs and 400 of processes,
		// processHeight = 200 and minY = min(330, 344) = 330.
		if (midViewAnchor != null) {
			minY = mMidView.translateY(ViRect.bottom(midViewAnchor.getFrame()));
		} else if (mAutoHeightLayout) { 
			double processHeight = Math.min(frame().size.height / 3, getProcessCollectionController().calculcateProcessCollectionHeight() + 1.0);
			minY = getContainerCollectionController().calculateGraphViewCollectionHeight() + timelineRuleBottom;
			minY = Math.min(minY, frame().size.height - timelineRuleBottom - mDividerView.getFrame().size.height - processHeight);
		} else {
			minY = mDividerView.getFrame().point.y;
		}
		minY = Math.min(minY, maxY);
		// A divider above minY is pushed down to it. Otherwise it is pulled up to at most the
		// graphs' height below the ruler, so there is no blank space under the graphs.
		if (mDividerView.getFrame().point.y < minY) {
			// if the divider has not been explicitly moved by user, put it where it should go
			ViRect frame = mDividerView.getFrame().clone();
			frame.point.y = minY;
			mDividerView.setFrame(frame);
		} else {
			// otherwise make sure there is not more blank space bellow the graphs 
			// then above them and adjust layout accordingly
			minY = Math.min(mDividerView.getFrame().point.y, getContainerCollectionController().calculateGraphViewCollectionHeight() + timelineRuleBottom);
			ViRect frame = mDividerView.getFrame().clone();
			frame.point.y = minY;
			mDividerView.setFrame(frame);
		}
		double dividerViewBottom = ViRect.bottom(mDividerView.getFrame());
		// The graph view fills from the ruler to minY, and the process view from the divider's
		// bottom down to the bottom margin and menu bar.
		mMidView.setFrame(new ViRect(0.0, timelineRuleBottom, frame().size.width, minY - timelineRuleBottom));
		mBottomView.setFrame(new ViRect(0.0, dividerViewBottom, frame().size.width, frame().size.height - dividerViewBottom - mScrollBarBottomMarginView.getFrame().size.height - 15.0));
		getContainerCollectionController().updateFrames(false);
		getProcessCollectionController().updateFrames(false);
		updateVerticalScrollBarMargin();
	}

	public boolean moveDivider(double value) {
		// The graph view's stick position is held while the divider moves and released once layout
		// is done.
		getMidView().setStickPosition(true);
		ViRect divFrame = mDividerView.getFrame().clone();
		// If the move would cross a boundary, the divider is clamped, containers are laid out and
		// false reports that the move was not applied as asked.
		if (restrictDivider(value, true)) {
			layoutContainers();
			return false;
		}
		// The cloned frame is shifted by value and its new y is applied in one step.
		setDividerPosition(divFrame.point.y += value);
		mDividerView.setAutoMargin(true);
		mSnappedContainer = null;
		layoutContainers();
		getMidView().setStickPosition(false);
		AnalyticsCollector.incrementCount("streamline", "timeline_divider_bar_move");
		redraw();
		return true;
	}

	public boolean restrictDivider(double value, boolean changeAutoMarginState) {
		if (frame().size.height > 0.0) {
			// The divider's bottom edge may not pass above the menu bar and bottom margin, and its
			// top may not reach the 30-pixel ruler zone, where it is set to 31. For example, with
			// height 600 and a 16-pixel margin the limit is 569, so a 26-pixel divider at y 540
			// moved by +10 (bottom 576) is placed at y 543. Returns true only when it clamped, and
			// does nothing while the frame has no height.
			double bottom = frame().size.height - 15.0 - mScrollBarBottomMarginView.getFrame().size.height; // bottom boundary for the divider
			ViRect divFrame = mDividerView.getFrame().clone();
			if (ViRect.bottom(divFrame) + value > bottom) {
				setDividerPosition(bottom - divFrame.size.height);
				if (changeAutoMarginState) mDividerView.setAutoMargin(false);
				redraw();
				return true;
			} else if (divFrame.point.y + value <= 30.0) { // top boundary for divider
				setDividerPosition(31.0);
				if (changeAutoMarginState) mDividerView.setAutoMargin(false);
				redraw();
				return true;
			}
		}
		return false;
	}

	private void setDividerPosition(double y) {
		ViRect divFrame = mDividerView.getFrame().clone();
		divFrame.point.y = y;
		mDividerView.setFrame(divFrame);
		ViRect midFrame = mMidView.getFrame().clone();
		// Resizes the graph view to end at the divider and moves the process view to start below
		// it, ending the scroll bar height above the frame bottom; explicit placement switches off
		// auto height layout.
		midFrame.size.height = divFrame.point.y - midFrame.point.y;
		mMidView.setFrame(midFrame);
		ViRect bottomFrame = mBottomView.getFrame().clone();
		bottomFrame.point.y = ViRect.bottom(divFrame);
		bottomFrame.size.height = frame().size.height - bottomFrame.point.y - mScrollBarHeight;
		mBottomView.setFrame(bottomFrame);
		mAutoHeightLayout = false;
		redraw();
	}

	/**
	 * Externally set auto height layout state
	 * @param value new state
	 */
	public void setAutoHeightLayout(boolean value) {
		mAutoHeightLayout = value;
	}

	/**
	 * Set the width for the timeline handles (only will grow wider)
	 * @param width initial core legend width
	 */
	public void setHandleWidth(double width) {
		// Only grows, only in automatic mode, and is capped at the maximum. From 150, a request of
		// 180 gives 180, 500 gives 400 and 120 changes nothing.
		if (width > mHandleWidth && mAutoHandleWidth) {
			mHandleWidth = Math.min(MAX_HANLDE_WIDTH, width);
			mTimelineView.getCaliper().updateFrame();
			getProcessCollectionController().updateHandleWidths(mHandleWidth);				
		}
	}

	/**
	 * Set the width for the timeline handles
	 * @param width new handle width value
	 */
	public void updateHandleWidth(double width) {
		// Clamped to 100..400, so 50 becomes 100 and 450 becomes 400; unlike setHandleWidth it may
		// shrink the column and ignores automatic mode.
		width = Math.max(width, MIN_HANDLE_WIDTH);
		mHandleWidth = Math.min(MAX_HANLDE_WIDTH, width);
		mTimelineView.getCaliper().updateFrame();
		getContainerCollectionController().updateFrames(true);
		getProcessCollectionController().updateFrames(true);
		// A parked marker (start < 0) is parked again at the current scale; otherwise the current
		// selection is applied again so its pixels follow the new handle width.
		if (getCrossSectionMarkerController().getSelection().start() < 0) {
			getCrossSectionMarkerController().setCrossSectionRange(new CSMSelection(-1, -1, getZoomController().getScaleFactor(), getZoomController().getScale()), false, true, false, 0);
		} else {
			getCrossSectionMarkerController().setCrossSectionRange(getCrossSectionMarkerController().getSelection(), false, false, false, 0);
		}
		// The range, scroll bar and positions are recomputed because the data area starts at the
		// handle width; the legend and bottom margin are then resized to the new width.
		getDataRange().updateScale();
		updateScrollBar();
		updateScrollPosition();
		getDataRange().updateStartAndEndValues();
		mCoreLegendView.setFrame(new ViRect(0.0, frame().size.height - mScrollBarHeight - 15.0, getHandleWidth(), mScrollBarHeight));
		mCoreLegendView.setNeedsRedraw(true);
		mScrollBarBottomMarginView.setFrame(new ViRect(getHandleWidth(), frame().size.height - mScrollBarHeight - 15.0, frame().size.width - getHandleWidth(), mScrollBarHeight));
		mScrollBarBottomMarginView.setNeedsRedraw(true);
		mDividerView.getCrossSectionMarkerHandle().setSelection(mCrossSectionMarkerController.getSelection(), false);
	}

	private void createScrollBar() {
		mHScrollBar = new FractionalScrollBar(mCanvas, SWT.HORIZONTAL | SWT.NO_FOCUS);
		// These starting bounds are replaced by updateScrollBar on each setFrame and handle width
		// change.
		mHScrollBar.setBounds((int)getHandleWidth(), 550, 1000 - (int)getHandleWidth(), (int)mHScrollBar.getPreferredSize().height);
		mHScrollBar.addModifyListener(this);
	}

	public void updateScrollBar() {
		// The bar runs from the handle column to the vertical scroll bar, just above the menu bar.
		// Its thumb is the fraction of data in view, and it is hidden only when that fraction is
		// exactly 1.0.
		mHScrollBar.setBounds((int) getHandleWidth(), (int) (frame().size.height - mScrollBarHeight - 15.0), (int) (frame().size.width - getHandleWidth() - mScrollBarWidth), (int) mScrollBarHeight);
		mHScrollBar.setThumb(mDataRange.getViewPortRatio());

		if (mHScrollBar.getThumb() == 1.0) {
			mHScrollBar.setVisibility(false);
		} else {
			mHScrollBar.setVisibility(true);
		}
	}

	/**
	 * Get the distance the main scroller thumb is in pixels
	 * @return thumb position in pixels
	 */
	public long scrollValueInPixels() {
		// Selection fraction times the total pixel width of all slots, e.g. 0.25 × 2000 slots × 5
		// pixels = 2500.
		return (long) (mHScrollBar.getSelection() * (mTimelineModelController.getSlotCount() * mSlotWidth));
	}

	public void centerOnCrossSectionMarker() {
		CSMSelection selection = mCrossSectionMarkerController.getSelection();
		double slotIndex;
		// Uses the midpoint of a selection longer than 1, otherwise its start. The cast binds
		// before the division, so this is integer division by the scale factor: start 100 and end
		// 140 give 120, which a factor of 4 turns into 30.
		if (selection.length() > 1) {
			slotIndex = selection.start() + (selection.end() - selection.start()) / 2;
		} else {
			slotIndex = selection.start();
		}
		centerOnIndex((int) slotIndex / getZoomController().getScaleFactor());
	}

	public void centerOnIndex(int index) {
		// Puts the index in the middle of the view by subtracting half the thumb. For index 30 of
		// 200 slots with a thumb of 0.1, the selection is 0.15 − 0.05 = 0.10.
		mHScrollBar.setSelection((double) index / (double) mTimelineModelController.getSlotCount() - (mHScrollBar.getThumb() / 2));
		getContainerCollectionController().update();
		getProcessCollectionController().update();
	}

	public void setScrollIndex(int index) {
		mHScrollBar.setSelection((double) index / (double) mTimelineModelController.getSlotCount());
		getContainerCollectionController().update();
		getProcessCollectionController().update();
	}

	/**
	 * Adjust the scroll bar by a number of pixels
	 * @param amount the number of pixels the scroller thumb moves
	 */
	public void adjustHScroller(int amount) {
		// One pixel's share of the whole width, e.g. 2000 slots × 5 pixels = 10000 pixels, so
		// moving 50 pixels adds 0.005 to the selection.
		double max = 1.0 / (mTimelineModelController.getSlotCount() * mSlotWidth);
		double move = max * amount;
		mHScrollBar.setSelection(mHScrollBar.getSelection() + move);
	}

	/**
	 * Set the main scroller bar in the timeline
	 * @param value new position percentage
	 */
	public void setHScrollerValue(double value) {
		// Ignored when the thumb equals the maximum, that is, when everything already fits.
		if (mHScrollBar.getMaximum() != mHScrollBar.getThumb()) {
			mHScrollBar.setSelection(value);
		}
	}

	/**
	 * This is the main update to redraw all the views for a new viewpoint/timerange
	 */
	public void updateScrollPosition() {
		// Skipped while an earlier update is still waiting to draw. Otherwise it recomputes the
		// range, pushes it to the process data, bookmarks, containers, processes and ruler, and
		// then sets mUpdating until drawingCompleted.
		if (!mUpdating) {
			mDataRange.updateStartAndEndValues();
			mTimelineModelController.getProcessData().setRange(mDataRange.getStartIndex(), mDataRange.getEndIndex());
			mBookmarkController.updateBookmarksForDrawing(mDataRange.getStartIndex(), mDataRange.getEndIndex());
			getContainerCollectionController().update();
			getProcessCollectionController().update();
			mTimelineView.updateScrollPosition();
			mTimelineView.getCaliper().updateScrollPosition();

			// The divider's bounds origin follows the start pixel so its marker handle scrolls
			// with the data.
			mDividerView.setBounds(new ViRect(mDataRange.getStartPixel(), 0.0, mDividerView.getFrame().size.width, mDividerView.getFrame().size.height));
			mDividerView.setNeedsRedraw(true);
			ToolbarDisplayItem item = ((TimelineTab)getCanvas().getOwner()).getToolbarDisplayItem();
			if (item != null) item.update();
			// The bookmark popup is hidden at once rather than faded, and annotation views are
			// removed, because their positions no longer match the scrolled view.
			if (mBookmarkPopupView != null && mBookmarkPopupView.getBackgroundOpacity() != 0.0) {
				mBookmarkPopupView.setBackgroundOpacity(0.0);
			}
			removeBookmarkAnnotationViews();
			mUpdating = true;
			updateVerticalScrollBarMargin();
			redraw();
		}
	}

	@Override
	public void drawingCompleted() {
		// Releases the update lock and runs one deferred update if one was requested while
		// drawing; that update sets the lock again.
		mUpdating = false;
		if (mNeedsUpdate) {
			updateScrollPosition();
			mNeedsUpdate = false;
		}
	}

	public void showCallPathsTab(int selection) {
		// A negative selection is ignored; otherwise the call-path keys of that samples entry
		// become the selection in the call-path tab.
		if (selection > -1) {
			AnalysisEditor editor = AnalysisEditor.locate(mTimelineModelController.getAnalysis());
			if (editor != null && mSamplesData != null) {
				editor.select(EditorTabID.CALL_PATH, new StructuredSelection(mSamplesData.get(selection).getData().keys(new CallPath[] { })));
			}
		}
	}

	public void showLog(int start, int end) {
		AnalysisEditor editor = AnalysisEditor.locate(mTimelineModelController.getAnalysis());
		if (editor != null) {
			editor.setActivePage(EditorTabID.LOG);
			// An empty range is widened by one scale factor. Indices are then scaled by 1,000,000
			// / densest scale, e.g. with a densest scale of 1000, indices 5..9 become 5000..9000.
			if (start == end) {
				end = start + mZoomController.getScaleFactor();
			}
			int scaleMicro = 1000000 / mZoomController.getDensestScale();
			start *= scaleMicro;
			end *= scaleMicro;
			((LogEntryTab)editor.getSelectedPage()).selectEntryRange(start, end);
		}
	}

	@Override
	public void keyPressed(KeyEvent event) {
		// Modifier flags are set when the modifier key itself is pressed and cleared when another
		// key arrives without that modifier in its state mask; the control flag also responds to
		// the command key.
		if (event.keyCode == SWT.SHIFT) {
			mShiftKey = true;
		} else if ((event.stateMask & SWT.SHIFT) == 0) {
			mShiftKey = false;
		}
		if (event.stateMask == SWT.CTRL || event.keyCode == SWT.CTRL || event.keyCode == SWT.COMMAND) {
			mControlKey = true;
		} else if ((event.stateMask & SWT.CTRL) == 0) {
			mControlKey = false;
		}
		if (event.keyCode == SWT.ALT) {
			mAltKey = true;
		} else if ((event.stateMask & SWT.ALT) == 0) {
			mAltKey = false;
		}
		// X cycles x-ray, backwards with shift. With at most one cluster the toolbar icon is
		// synced to the new on/off state.
		if (!mAltKey && !mControlKey && (event.character == 'x' || (event.character == 'X' && !mKeyUp))) {
			cycleXray(mShiftKey);
			// if there is only one cluster, we want to disable xray when it's off and enable it with it's on
			if (getTimelineModelController().getAnalysis().getNumClusters() <= 1) {
				setXRayToolBarIconState(xrayStatus() != XRAY_OFF);
			}
			mKeyUp = true;
		}
		if (!mAltKey && !mControlKey && !mShiftKey) {
			// Plain letter shortcuts only work with no modifier held. 'c' snaps the first
			// container whose on-screen bounds intersect the divider's.
			if (event.character == 'c') {
				// snap the first container that lies under the divider
				for (ContainerView view : getContainerCollectionController().getContainerViews()) {
					if (ViRect.intersects(mDividerView.translateRect(mDividerView.getBounds()), view.translateRect(view.getBounds()))) {
						mSnappedContainer = view;
						break;
					}
				}
			} else if (event.character == 's' || (event.character == 'S' && !mKeyUp)) {
				setSamplesToolBarIconState(toggleSamplesHUD());
				mKeyUp = true;
			} else if (event.character == 'l' || (event.character == 'L' && !mKeyUp)) {
				showLogEditorAtCrossSectionIndex();
				mKeyUp = true;
			} else if (event.character == 'b' || (event.character == 'B' && !mKeyUp)) {
				setBookmarkToolbarIconState(toggleBookmarks());
				mKeyUp = true;
			} else if (event.character == 'i' || (event.character == 'I' && !mKeyUp)) {
				mZoomController.setScale(mZoomController.getNextScaleUp());
			} else if (event.character == 'o' || (event.character == 'O' && !mKeyUp)) {
				mZoomController.setScale(mZoomController.getNextScaleDown());
			} else if (event.character == '+' || event.character == '=') {
				mZoomController.setScale(mZoomController.getNextScaleUp());
			} else if (event.character == '-' || event.keyCode == 45) { //KEYCODE_MINUS
				mZoomController.setScale(mZoomController.getNextScaleDown());
			} else if (event.keyCode == SWT.SPACE) { // space bar
				// Space opens the quick-look HUD only if it is not already drawn and marks the key
				// as held; keyReleased decides whether to close it.
				if (!mVisualAnnotationHUD.willDraw()) {
					mVisualAnnotationHUD.setBounds(new ViRect(mVisualAnnotationHUD.getFrame().point.x, mVisualAnnotationHUD.getFrame().point.y, mVisualAnnotationHUD.getFrame().size.width, mVisualAnnotationHUD.getFrame().size.height));
					toggleVisualAnnotationQuickLookHUD();
					mVisualAnnotationHUD.setKeyRelease(false);
				}
			}
		}
		// Left arrow moves the marker one scaled step back and records old and new selections for
		// undo. With shift it shrinks the end instead: end = (scaledEnd − 1) × factor, so factor 4
		// and scaled end 10 give 36.
		if (event.keyCode == SWT.ARROW_LEFT) {
			CSMSelection selection = mCrossSectionMarkerController.getSelection().clone();
			selection.setSetScale(getZoomController().getScale());
			selection.setLengthScale(getZoomController().getScale());
			if (!mShiftKey) {
				selection.adjustScaledStart(-1, mZoomController.getScaleFactor());
				mUndoController.addToUndo(
						new UndoItem(UndoType.CROSS_SECTION_MARKER, mCrossSectionMarkerController.getSelection().clone()), 
						new UndoItem(UndoType.CROSS_SECTION_MARKER, selection));
				mCrossSectionMarkerController.setCrossSectionRange(selection, true, false, false, 0);
			} else {
				int factor = mZoomController.getScaleFactor();
				mUndoController.addToUndo(
						new UndoItem(UndoType.CROSS_SECTION_MARKER, mCrossSectionMarkerController.getSelection().clone()), 
						new UndoItem(UndoType.CROSS_SECTION_MARKER, selection));
				selection.setEnd((selection.scaledEnd(factor) - 1) * factor);
				mCrossSectionMarkerController.setCrossSectionRange(selection, true, true, false, 0);
			}
		} else if (event.keyCode == SWT.ARROW_RIGHT) {
			CSMSelection selection = getCrossSectionMarkerController().getSelection().clone();
			selection.setSetScale(getZoomController().getScale());
			selection.setLengthScale(getZoomController().getScale());
			if (!mShiftKey) {
				mUndoController.addToUndo(
						new UndoItem(UndoType.CROSS_SECTION_MARKER, mCrossSectionMarkerController.getSelection().clone()), 
						new UndoItem(UndoType.CROSS_SECTION_MARKER, selection));
				selection.adjustScaledStart(1, mZoomController.getScaleFactor());
				mCrossSectionMarkerController.setCrossSectionRange(selection, true, false, false, 0);
			} else {
				int factor = mZoomController.getScaleFactor();
				mUndoController.addToUndo(
						new UndoItem(UndoType.CROSS_SECTION_MARKER, mCrossSectionMarkerController.getSelection().clone()), 
						new UndoItem(UndoType.CROSS_SECTION_MARKER, selection));
				selection.setEnd((selection.scaledEnd(factor) + 1) * factor);
				mCrossSectionMarkerController.setCrossSectionRange(selection, true, true, false, 0);
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent event) {
		// Any release clears mKeyUp so the next press of an uppercase shortcut fires again.
		mKeyUp = false;
		if (event.keyCode == SWT.SHIFT) {
			mShiftKey = false;
		}
		if (event.stateMask == SWT.CTRL || event.keyCode == SWT.CTRL || event.keyCode == SWT.COMMAND) {
			mControlKey = false;
		}
		if (event.stateMask == SWT.ALT) {
			mAltKey = false;
		}
		// Releasing an arrow key stops any panning that was in progress.
		if (event.keyCode == SWT.ARROW_LEFT || event.keyCode == SWT.ARROW_RIGHT) {
			getPanningController().cancelPanning();
		}
		// A space release closes the HUD only if it has been visible for at least 300 ms, so a
		// quick tap leaves it open and a long hold closes it on release.
		if (event.keyCode == SWT.SPACE) { // space bar
			mVisualAnnotationHUD.setKeyRelease(true);
			if (mVisualAnnotationHUD.willDraw()) {
				long time = System.currentTimeMillis();
				if (time - mVisualAnnotationHUD.getTimeMadeVisible() >= 300) {
					toggleVisualAnnotationQuickLookHUD();
				}
			}
		}
	}

	/**
	 * @return the shift key state
	 */
	public boolean getShiftKeyState() {
		return mShiftKey;
	}

	/**
	 * @return the ctrl key state
	 */
	public boolean getControlKeyState() {
		return mControlKey;
	}

	/**
	 * @return the alt key state
	 */
	public boolean getAltKeyState() {
		return mAltKey;
	}

	@Override
	public void obeyCommand(String command) {
		// Undo and redo go to the focused view when there is one, otherwise to the timeline's own
		// undo controller; undo matches the id exactly while redo matches it as a suffix.
		if (command.equals(ActionFactory.UNDO.getId())) {
			if (getFocusView() == null) {
				mUndoController.undo();
				//Allows timeline to handle Ctrl+Z with no focusView
			}
			else {
				getFocusView().undo();
			}
		}
		else if (command.endsWith(ActionFactory.REDO.getId())) {
			if (getFocusView() == null) {
				mUndoController.redo();
				//Allows timeline to handle Ctrl+Y with no focusView
			}
			else {
				getFocusView().redo();
			}
		}
	}

	/**
	 * Called when a menu item is selected
	 * @param e the event
	 */
	public void widgetSelected(SelectionEvent e) {
		MenuItem item = (MenuItem) e.widget;
		// The left caliper is moved only if the click is left of the right caliper and not in
		// community edition mode (which shows a message); undo is recorded only when it moved.
		if (item.getData(KEY_CALIPER_LEFT) != null) { 
			ViPoint location = (ViPoint) item.getData(KEY_CALIPER_LEFT);
			int position = getIndexFromLocation(location.x);
			if (position < mCaliperController.getSelectionOffsetRight() && !isCommunityEditionMode(true)) {
				CaliperSelection oldFilter = mCaliperController.getCaliperSelection().clone();
				mCaliperController.setSelectionOffsetLeft(position, false, true);
				mUndoController.addToUndo(
						new UndoItem(UndoType.CALIPERS, oldFilter.clone()),
						new UndoItem(UndoType.CALIPERS, mCaliperController.getCaliperSelection().clone()));
			}
		} else if (item.getData(KEY_CALIPER_RIGHT) != null) {
			ViPoint location = (ViPoint) item.getData(KEY_CALIPER_RIGHT);
			int position = getIndexFromLocation(location.x);
			// The right caliper moves only if the click is right of the left caliper; the undo
			// pair is recorded whether or not it moved.
			CaliperSelection oldFilter = mCaliperController.getCaliperSelection().clone();
			if (position > mCaliperController.getSelectionOffsetLeft() && !isCommunityEditionMode(true)) {
				mCaliperController.setSelectionOffsetRight(position, false, false);
			}
			mUndoController.addToUndo(
					new UndoItem(UndoType.CALIPERS, oldFilter.clone()),
					new UndoItem(UndoType.CALIPERS, mCaliperController.getCaliperSelection().clone()));
		} else if (item.getData(KEY_CALIPER_RESET) != null && !isCommunityEditionMode(true)) {
			mCaliperController.resetCalipers();
		} else if (item.getData(KEY_CSM_LEFT) != null) {
			ViPoint location = (ViPoint) item.getData(KEY_CSM_LEFT);
			int position = getIndexFromLocation(location.x);
			CSMSelection selection = getCrossSectionMarkerController().getSelection().clone();
			// Applies when the click is before the marker end, when the marker is parked, or when
			// its state is false. A zero-length selection gets its end pushed one scale factor
			// past the old end.
			if (position < selection.end() || selection.start() < 0 || !selection.state()) {
				getCrossSectionMarkerController().setCrossSectionRange(
						new CSMSelection(position, 
								selection.length() == 0 ? selection.end() + getZoomController().getScaleFactor() : selection.end(), 
										getZoomController().getScaleFactor(), 
										getZoomController().getScale()), false, true, false, 0);
			}
			mUndoController.addToUndo(
					new UndoItem(UndoType.CROSS_SECTION_MARKER, selection),
					new UndoItem(UndoType.CROSS_SECTION_MARKER, getCrossSectionMarkerController().getSelection()));
		} else if (item.getData(KEY_CSM_RIGHT) != null) {
			ViPoint location = (ViPoint) item.getData(KEY_CSM_RIGHT);
			int position = getIndexFromLocation(location.x);
			CSMSelection selection = getCrossSectionMarkerController().getSelection().clone();
			// When the selection state is true, the clicked position is moved one scale factor
			// further. A parked marker becomes a single point at that position; otherwise the
			// start is kept and the end set.
			if (selection.state()) position += getZoomController().getScaleFactor();
			if (position > selection.start() || selection.start() < 0 || !selection.state()) {
				if (selection.start() < 0) {
					getCrossSectionMarkerController().setCrossSectionRange(
							new CSMSelection(position, position, getZoomController().getScaleFactor(), getZoomController().getScale()), false, true, false, 0);
				} else {
					getCrossSectionMarkerController().setCrossSectionRange(
							new CSMSelection(selection.start(), position, getZoomController().getScaleFactor(), getZoomController().getScale()), false, true, false, 0);
				}
			}
			mUndoController.addToUndo(
					new UndoItem(UndoType.CROSS_SECTION_MARKER, selection),
					new UndoItem(UndoType.CROSS_SECTION_MARKER, getCrossSectionMarkerController().getSelection()));
		} else if (item.getData(KEY_CSM_PARK) != null) {
			getCrossSectionMarkerController().setCrossSectionRange( 
					new CSMSelection(-1, -1, getZoomController().getScaleFactor(), getZoomController().getScale()), false, true, false, 0);
		} else if (item.getData(KEY_SET_BOOKMARK_TEXT) != null) {
			removeBookmarkAnnotationViews();
			Bookmark bookmark = (Bookmark) item.getData(KEY_SET_BOOKMARK_TEXT);
			// The annotation is placed at timeIndex / factor × slot width + handle width, e.g.
			// index 400, factor 4, 5-pixel slots and a 150-pixel handle give x = 650, just under
			// the 30-pixel ruler.
			BookmarkAnnotationView bav = new BookmarkAnnotationView(mTimelineView, 
					new ViRect(bookmark.getTimeIndex() / mZoomController.getScaleFactor() * mSlotWidth + (double)mHandleWidth, 
							30.0, 100.0, 27.0), bookmark, false);
			bav.setCaption(bookmark.getCaption());
			hideBookmarkPopup();
			mTimelineView.setNeedsRedraw(true);
			redraw();
		} else if (item.getData(KEY_REMOVE_BOOKMARK) != null) {
			Bookmark bookmark = (Bookmark) item.getData(KEY_REMOVE_BOOKMARK);
			mBookmarkController.removeBookmark(bookmark, true);
		} else if (item.getID() == ID_VISUAL_ANNOTATION_HUD) {
			toggleVisualAnnotationQuickLookHUD();
		}
		// Focus returns to the canvas so keyboard shortcuts keep working after a menu pick.
		getCanvas().setFocus();
	}

	public void showContextMenu(ViPoint timelineLocation, ViPoint menuLocation, Bookmark bookmark, boolean visualAnnotation) {
		ViMenu menu;
		// If the menu cannot be created, no menu is shown.
		try {
			menu = new ViMenu(this);
		} catch (Exception e) {
			return;
		}
		if (visualAnnotation) {
			MenuItem itemVisualAnnotation = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
			itemVisualAnnotation.setText(TimelineScene_LS.VISUAL_ANNOTATION_HUD_TEXT); 
			itemVisualAnnotation.setID(ID_VISUAL_ANNOTATION_HUD);
			itemVisualAnnotation.addSelectionListener(this);
			new MenuItem(menu.getSWTMenu(), SWT.SEPARATOR);
		}

		if (bookmark != null) {
			MenuItem itemBookmarkText = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
			itemBookmarkText.setText(TimelineScene_LS.SET_BOOKMARK_TEXT);
			itemBookmarkText.setData(KEY_SET_BOOKMARK_TEXT, bookmark);
			itemBookmarkText.addSelectionListener(this);

			MenuItem itemBookmarkRemove = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
			itemBookmarkRemove.setText(TimelineScene_LS.REMOVE_BOOKMARK); 
			itemBookmarkRemove.setData(KEY_REMOVE_BOOKMARK, bookmark);
			itemBookmarkRemove.addSelectionListener(this);
			new MenuItem(menu.getSWTMenu(), SWT.SEPARATOR);
		}

		MenuItem itemCaliperLeft = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
		itemCaliperLeft.setText(TimelineScene_LS.SET_CALIPER_LEFT);
		itemCaliperLeft.setData(KEY_CALIPER_LEFT, timelineLocation);
		// Items are disabled on the same conditions widgetSelected checks: a left caliper at or
		// past the right one, a right caliper before the left one, and marker edges that would
		// cross when a marker is placed.
		if (getIndexFromLocation(timelineLocation.x) >= mCaliperController.getSelectionOffsetRight()) {
			itemCaliperLeft.setEnabled(false); 
		}
		itemCaliperLeft.addSelectionListener(this);

		MenuItem itemCaliperRight = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
		itemCaliperRight.setText(TimelineScene_LS.SET_CALIPER_RIGHT);
		itemCaliperRight.setData(KEY_CALIPER_RIGHT, timelineLocation);
		if (getIndexFromLocation(timelineLocation.x) < mCaliperController.getSelectionOffsetLeft()) {
			itemCaliperRight.setEnabled(false); 
		}
		itemCaliperRight.addSelectionListener(this);
		MenuItem itemCaliperReset = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
		itemCaliperReset.setText(TimelineScene_LS.RESET_CALIPERS);
		itemCaliperReset.setData(KEY_CALIPER_RESET, timelineLocation);
		itemCaliperReset.addSelectionListener(this);

		new MenuItem(menu.getSWTMenu(), SWT.SEPARATOR);

		CSMSelection csmSelection = getCrossSectionMarkerController().getSelection();
		MenuItem itemCSMLeft = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
		itemCSMLeft.setText(TimelineScene_LS.SET_CSM_LEFT);
		itemCSMLeft.setData(KEY_CSM_LEFT, timelineLocation);
		if (csmSelection.start() >=0 && getIndexFromLocation(timelineLocation.x) > csmSelection.end()) {
			itemCSMLeft.setEnabled(false);
		}
		itemCSMLeft.addSelectionListener(this);
		MenuItem itemCSMRight = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
		itemCSMRight.setText(TimelineScene_LS.SET_CSM_RIGHT);
		itemCSMRight.setData(KEY_CSM_RIGHT, timelineLocation);
		if (csmSelection.start() >=0 && getIndexFromLocation(timelineLocation.x) < csmSelection.start()) {
			itemCSMRight.setEnabled(false);
		}
		itemCSMRight.addSelectionListener(this);
		MenuItem itemCSMPark = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
		itemCSMPark.setText(TimelineScene_LS.PARK_CSM);
		itemCSMPark.setData(KEY_CSM_PARK, timelineLocation);
		itemCSMPark.addSelectionListener(this);

		// The menu location is given in canvas coordinates and is converted to display coordinates
		// by adding the canvas origin on screen.
		ViPoint canvasPoint = getCanvas().toDisplay(new ViPoint(0, 0));
		ViPoint pos = new ViPoint(menuLocation.x + canvasPoint.x, menuLocation.y + canvasPoint.y);
		menu.setLocation(pos);
		menu.setVisible(true);
	}

	/**
	 * Controller getters create their controller on first call and return the same instance after
	 * that; dispose only disposes those that were created.
	 */
	public ZoomController getZoomController() {
		if (mZoomController == null) {
			mZoomController = new ZoomController(this);
		}
		return mZoomController;
	}

	public TimelineData getTimelineModelController() {
		if (mTimelineModelController == null) {
			mTimelineModelController = new TimelineData(this);
		}
		return mTimelineModelController;
	}

	public BookmarkController getBookmarkController() {
		if (mBookmarkController == null) {
			mBookmarkController = new BookmarkController(this);
		}
		return mBookmarkController;
	}

	public UndoController getUndoController() {
		if (mUndoController == null) {
			mUndoController = new UndoController(this);
		}
		return mUndoController;
	}
	public CrossSectionMarkerController getCrossSectionMarkerController() {
		if (mCrossSectionMarkerController == null) {
			mCrossSectionMarkerController = new CrossSectionMarkerController(this);
		}
		return mCrossSectionMarkerController;
	}

	public PanningController getPanningController() {
		if (mPanningController == null) {
			mPanningController = new PanningController(this);
		}
		return mPanningController;
	}

	public CaliperController getCaliperController() {
		if (mCaliperController == null) {
			mCaliperController = new CaliperController(this);
		}
		return mCaliperController;
	}

	public ContainerCollectionController getContainerCollectionController() {
		if (mContainerCollectionController == null) {
			mContainerCollectionController = new ContainerCollectionController(this);
		}
		return mContainerCollectionController;
	}

	public ProcessCollectionController getProcessCollectionController() {
		if (mProcessCollectionController == null) {
			// Thread trees are set up once, right after the process collection controller is
			// created.
			mProcessCollectionController = new ProcessCollectionController(this);
			mProcessCollectionController.setUpThreadTrees();
		}
		return mProcessCollectionController;
	}

	public SoloStateController getSoloStateController() {
		if (mSoloStateController == null) {
			mSoloStateController = new SoloStateController(this);
		}
		return mSoloStateController;
	}
	public ContainerView getSnappedContainer() {
		return mSnappedContainer;
	}

	public void setSnappedContainer(ContainerView view) {
		// The previously snapped container is marked for redraw before being replaced; snapping on
		// and off are counted separately.
		if (mSnappedContainer != null) mSnappedContainer.setNeedsRedraw(true);
		mSnappedContainer = view;
		if (view != null) {
			AnalyticsCollector.addToCount("streamline", "timeline_chart_snap_on", 1L);
		} else {
			AnalyticsCollector.addToCount("streamline", "timeline_chart_snap_off", 1L);
		}
	}

	public GraphConfigurationController getChartConfigurationController() {
		return mChartConfigurationController;
	}

	public double getMinChartHeight() {
		return 59.0;
	}

	public double getRightScrollBarMargin() {
		return mScrollBarRightMarginView.getFrame().size.width;
	}

	public boolean isCommunityEditionMode(boolean showMessage) {
		// Returns the license state whether or not a message is shown; the information box appears
		// only when asked for and after construction has finished.
		boolean result = mTab.getEditor().getGatekeeper().hasCommunityEditionLicense();
		if (result) {
			if (showMessage && mInstantionComplete) {
				MessageBox box = new MessageBox(getCanvas().getShell(), SWT.ICON_INFORMATION);
				box.setText(String.format(TimelineScene_LS.COMMUNITY_EDITION_MESSAGE_TITLE));
				box.setMessage(TimelineScene_LS.COMMUNITY_EDITION_MESSAGE);
				box.open();
			}
		}
		return result;
	}

	public DataRange getDataRange() {
		return mDataRange;
	}

	public ScrollView2 getMidView() {
		return mMidView;
	}

	public ScrollView2 getBottomView() {
		return mBottomView;
	}

	public DividerView getDividerView() {
		return mDividerView;
	}

	public GraphConfigSnippetPopupView getSnippetPopupView() {
		return mSnippetPopup;
	}

	public GraphConfigSnippetPopupButton getSnippetPopupButton() {
		return mSnippetButton;
	}

	public GraphOffsetAdjustmentPopupButton getOffsetPopupButton() {
		return mGraphOffsetButton;
	}

	public FractionalScrollBar getHScrollBar() {
		return mHScrollBar;
	}

	public TimelineView getTimelineView() {
		return mTimelineView;
	}

	public boolean getIsUpdating() {
		return mUpdating;
	}

	public void setIsUpdating(boolean value) {
		mUpdating = value;
	}

	public ViContainer getHUDLayer() {
		return mHUDLayer;
	}

	public double getHandleWidth() {
		return mHandleWidth;
	}

	public double getSlotWidth() {
		return mSlotWidth;
	}

	public void setSlotWidth(double value) {
		mSlotWidth = value;
	}

	public int getSelectedSlot() {
		return (int)mSelectedSlot;
	}

	public int numberOfVisibleSlots() {
		// Visible slots, rounded up, after the handle column, e.g. (1000 − 150) / 5 = 170, and an
		// 852-pixel data area gives 171.
		return (int) Math.ceil((frame().size.width - getHandleWidth()) / mSlotWidth);
	}

	public double getScrollBarWidth() {
		return mScrollBarWidth;
	}

	public double getScrollBarHeight() {
		return mScrollBarHeight;
	}

	/**
	 * Implements CrossSectionSelectionInterface
	 */
	@Override
	public void crossSectionMarkerUpdated() {
		// Propagates a marker change to graphs, processes and the divider handle, and asks for new
		// samples for the new range.
		getContainerCollectionController().updateCSM();
		getProcessCollectionController().updateCSM();
		mDividerView.getCrossSectionMarkerHandle().setSelection(mCrossSectionMarkerController.getSelection(), false);
		updateSamples();
		redraw();
	}

	public void updateUIForBookmarks(Bookmark bookmark) {
		updateScrollPosition();
		if (bookmarkVisibility()) {
			getMidView().setNeedsRedraw(true);
			getBottomView().setNeedsRedraw(true);
		}
		// If the popup shows the bookmark that changed, it is detached before being hidden.
		if (mBookmarkPopupView.getBookmark() == bookmark) mBookmarkPopupView.setBookmark(null);
		hideBookmarkPopup();
		redraw();
	}

	public void updateTimeIndexDisplay(long index) {
		((TimelineTab)getCanvas().getOwner()).getToolbarDisplayItem().updateTimeDisplay(index);
	}

	public void updateSnippetsPopup(boolean reset) {
		getSnippetPopupView().refresh(false, reset);
	}

	public void updateCoreCount(int value) {
		mTimelineModelController.setSoloedCoreCount(value);
		mCoreLegendView.setNeedsRedraw(true);
		redraw();
	}

	/**
	 * Check whether to draw the right scrollbar margin view based on whether one of 
	 * the graph scrollviews requires a vertical scrollbar.
	 */
	public void updateVerticalScrollBarMargin() {
		// Does nothing until the views exist. It shows the right margin strip when either scroll
		// view has a vertical bar and hides it when neither has one, acting only when the
		// visibility changes.
		if (mMidView != null && mBottomView != null && mScrollBarBottomMarginView != null) {
			if (!mMidView.isScrollBarVisible() && !mBottomView.isScrollBarVisible() && mScrollBarRightMarginView.getVisibility()) {
				mScrollBarRightMarginView.setVisibility(false);
				redrawAll();
			} else if (!mScrollBarRightMarginView.getVisibility() && (mMidView.isScrollBarVisible() || mBottomView.isScrollBarVisible())) {
				mScrollBarRightMarginView.setVisibility(true);
				mScrollBarRightMarginView.setNeedsRedraw(true);
				redrawAll();
			}
		}
	}

	public void redrawAll() {
		// Skipped before construction finishes, since updateVerticalScrollBarMargin can call it
		// during setup.
		if (mInstantionComplete) {
			mTimelineView.setNeedsRedraw(true);
			mDividerView.setNeedsRedraw(true);
		}
	}

	public void setUpBookmarkPopup(Bookmark bookmark, double x, String time, String toolTipText) {
		// Re-positions and fades in the popup over 300 ms when it is for a different bookmark, or
		// for the same one while hidden.
		if (mBookmarkPopupView != null && (mBookmarkPopupView.getBookmark() != bookmark || (mBookmarkPopupView.getBookmark() == bookmark && mBookmarkPopupView.isHidden()))) {
			mBookmarkPopupView.positionAt(bookmark, x, time, toolTipText);
			mBookmarkPopupView.animator().setBackgroundOpacity(1.0);
			animate(300);
		}
	}

	public void hideBookmarkPopup() {
		if (mBookmarkPopupView != null && mBookmarkPopupView.getBackgroundOpacity() > 0.0) {
			mBookmarkPopupView.animator().setBackgroundOpacity(0.0);
			animate(300);
		}
	}

	public void showBookmarkAnnotationView(Bookmark bookmark, boolean isNewBookmark, String defaultCaption) {
		mTimelineView.showBookmarkAnnotationView(bookmark, isNewBookmark, defaultCaption);
	}

	public boolean bookmarkVisibility() {
		return mBookmarkController.getBookmarkVisibility();
	}

	public void showSamplesHUD() {
		mSamplesView.show();
	}

	public void samplesHUDMakeVisible() {
		mSamplesView.setWillDraw(true);
		redraw();
	}

	public boolean samplesHUDVisibility() {
		return mSamplesView.willDraw();
	}

	public void updateSamples() {
		// Only fetches while the HUD is shown. A parked marker requests start -1 with length 0. A
		// selection with state true asks for at least 1 index, and any other selection asks for at
		// least one scale factor. Results arrive through setSamples, since this scene is passed as
		// the callback.
		if (mSamplesView.willDraw()) {
			Analysis analysis = mTimelineModelController.getAnalysis();
			int start = getCrossSectionMarkerController().getSelection().start();
			int length =  getCrossSectionMarkerController().getSelection().length();
			if (start < 0) {
				start = -1;
				length = 0;
			} else if (getCrossSectionMarkerController().getSelection().state()) {
				length = Math.max(length, 1);
			} else {
				length = Math.max(length, getZoomController().getScaleFactor());
			}
			analysis.setSamplesRange(start, length, getZoomController().getDensestScale() / 1000, this);
		}
	}

	public boolean toggleSamplesHUD() {
		// Returns the new visibility; in community edition mode nothing changes and false is
		// returned.
		boolean newState = false;
		if (!isCommunityEditionMode(true)) {
			newState = mSamplesView.willDraw();		
			mSamplesView.setWillDraw(!mSamplesView.willDraw());
			updateSamples();
			redraw();
			return !newState;
		} 
		return newState;
	}

	public boolean toggleVisualAnnotationQuickLookHUD() {
		boolean newState = mVisualAnnotationHUD.willDraw();
		mVisualAnnotationHUD.setWillDraw(!newState);
		return !newState;
	}

	public void redrawQuickLookHUD() {
		if (mVisualAnnotationHUD.willDraw()) {
			mVisualAnnotationHUD.setNeedsRedraw(true);
		}
	}

	public int cycleXray(boolean backwards) {
		if (!isCommunityEditionMode(true)) {	
			// With at most one cluster, x-ray toggles between off and cores. Otherwise forward
			// goes off → clusters → cores → off and backward goes off → cores → clusters → off.
			// Community edition mode forces it off.
			boolean clustersSupported = getTimelineModelController().getAnalysis().getNumClusters() > 1;
			if (!clustersSupported) {
				if (mXrayStatus == XRAY_OFF)
					mXrayStatus = XRAY_CORES;
				else
					mXrayStatus = XRAY_OFF;
			} else if (!backwards) {
				if (mXrayStatus == XRAY_OFF)
					mXrayStatus = XRAY_CLUSTERS;
				else if (mXrayStatus == XRAY_CLUSTERS)
					mXrayStatus = XRAY_CORES;
				else
					mXrayStatus = XRAY_OFF;
			} else {
				if (mXrayStatus == XRAY_OFF)
					mXrayStatus = XRAY_CORES;
				else if (mXrayStatus == XRAY_CORES)
					mXrayStatus = XRAY_CLUSTERS;
				else
					mXrayStatus = XRAY_OFF;
			}
		} else {
			mXrayStatus = XRAY_OFF;
		}
		getProcessCollectionController().setXRay(mXrayStatus != XRAY_OFF);

		// Off clears both legend overlays; each on state sets its own overlay flag.
		if (mXrayStatus == XRAY_OFF) {
			mCoreLegendView.setShowClusters(false);
			mCoreLegendView.setShowCores(false);
		} else if (mXrayStatus == XRAY_CLUSTERS) {
			mCoreLegendView.setShowClusters(true);
		} else if (mXrayStatus == XRAY_CORES) {
			mCoreLegendView.setShowCores(true);
		} else {
			mCoreLegendView.setShowClusters(false);
			mCoreLegendView.setShowCores(false);
		}
		mBottomView.setNeedsRedraw(true);
		redraw();
		return mXrayStatus;
	}

	public int xrayStatus() {
		return mXrayStatus;
	}

	public int getCursorValueIndex() {
		return mCursorValueIndex;
	}

	public void setCursorValueIndex(int value) {
		mCursorValueIndex = value;
	}

	public boolean toggleBookmarks() {
		// updateScrollPosition re-runs so bookmark markers are redrawn, or left out, at their
		// current positions.
		mBookmarkController.setBookmarkVisibility(!mBookmarkController.getBookmarkVisibility());
		mMidView.setNeedsRedraw(true);
		mBottomView.setNeedsRedraw(true);		
		updateScrollPosition();
		return mBookmarkController.getBookmarkVisibility();
	}

	/**
	 * The canvas owner is cast to TimelineTab to reach its toolbar actions.
	 */
	public void setSamplesToolBarIconState(boolean value) {
		((TimelineTab)getCanvas().getOwner()).getSampleDisplayAction().setChecked(value);
	}

	public void setXRayToolBarIconState(boolean value) {
		((TimelineTab)getCanvas().getOwner()).getXRayToggleAction().setChecked(value);
	}

	public void setBookmarkToolbarIconState(boolean value) {
		((TimelineTab)getCanvas().getOwner()).getBookmarkToggleAction().setChecked(value);
	}

	public GraphConfigurationTextBox getCurrentTextBox() {
		return mCurrentTextBox;
	}

	public void setCurrentTextBox(GraphConfigurationTextBox currentTextBox) {
		mCurrentTextBox = currentTextBox;
	}

	public void resignCurrentTextBox(GraphConfigurationTextBox textBox) {
		// Clears only if the resigning box is still current, so a stale resign cannot clear a
		// newer box.
		if (mCurrentTextBox == textBox) {
			mCurrentTextBox = null;
		}
	}

	public void updateZoomToolbarStates() {
		TimelineTab tab = (TimelineTab)getCanvas().getOwner();
		ZoomInAction zoomIn = tab.getZoomInAction();
		ZoomOutAction zoomOut = tab.getZoomOutAction();
		// Actions that the tab has not created are skipped.
		if (zoomIn != null) {
			if (mZoomController.isAtMaxZoom()) {
				tab.getZoomInAction().setEnabled(false);
			} else {
				tab.getZoomInAction().setEnabled(true);
			}
		}
		if (zoomOut != null) {
			if (mZoomController.isAtMinZoom()) {
				tab.getZoomOutAction().setEnabled(false);
			} else {
				tab.getZoomOutAction().setEnabled(true);
			}
		}
	}

	public void removeBookmarkAnnotationViews() {
		for (Bookmark b : mBookmarkController.getBookmarks()) {
			b.removeBookmarkAnnotationView(this);
		}
	}

	public void updateBookmarkAnnotationViews() {
		for (Bookmark b : mBookmarkController.getBookmarks()) {
			b.updateBookmarkAnnotationViewPosition();
		}
	}

	public void setProcessSearchBox(ViToolbarTextBox textBox) {
		mProcessSearchBox = textBox;
	}

	public ViToolbarTextBox getProcessSearchBox() {
		return mProcessSearchBox;
	}

	public void showFullSizeVisualAnnotationImage(String file, long index) {
		mVisualAnnotationHUD.showImage(file, index);
	}

	/**
	 * Based on the current timeline scale value and a mouse x position, determine the
	 * data index at the densest scale that the given x position represents.
	 * @param x position
	 * @return data index
	 */
	private int getIndexFromLocation(double x) {
		// Maps a pixel x to a densest-scale index: the scale ratio times whole slots. For example,
		// densest 1000 and scale 250 give factor 4; x = 652.7 truncates to 652, / 5 gives 130, and
		// × 4 gives 520.
		int factor = mZoomController.getDensestScale() / mZoomController.getScale();
		long position = (long) x;
		position = (long) (position / mSlotWidth);
		position = position * factor;
		return (int) position;
	}

	@Override
	public void setSamples(ArrayList<SamplesData> samples) {
		// Callback from the analysis for updateSamples; the list is kept for showCallPathsTab and
		// handed to the samples HUD.
		mSamplesData = samples;
		mSamplesView.setSamplesData(mSamplesData);
	}

	public void showLogEditorAtCrossSectionIndex() {
		// Opens the log only when the log tab may be added to this editor, using the marker's
		// start and end.
		if (EditorTabID.LOG.okToAdd(mTab.getEditor())) {
			showLog(mCrossSectionMarkerController.getSelection().start(), mCrossSectionMarkerController.getSelection().end());
		}
	}

	public void export() {
		// Only with a full license; the end passed is one past the right caliper index.
		if (mTab.getEditor().getGatekeeper().hasFullLicense()) {
			CaliperSelection filter = mCaliperController.getCaliperSelection();
			ExportTimelineDialog.show(((TimelineTab)getCanvas().getOwner()).getAnalysis(), filter.left(), filter.right() + 1);
		}
	}

	/***************************************************************************
	 * Interface  Implementations
	 **************************************************************************/

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void updateSnippetStatuses() {
		// The snippet popup is refreshed only after construction, but a redraw is always
		// requested.
		if (mInstantionComplete) {
			updateSnippetsPopup(false);
		}
		redraw();
	}

	/**
	 * Check to see if at least one chart is using the provided snippet (uid) 
	 * @param snippet the snippet
	 * @return true is at least one chart is using the snippet
	 */
	public boolean isSnippetUsed(GraphConfigSnippet snippet) {
		for (ContainerView container : getContainerCollectionController().getContainerViews()) {
			// Containers of type 1 are treated as graph containers. Each configured one
			// regenerates its snippet for an equality test; the first match returns true, and no
			// match or no containers gives false.
			if (container.getType() == 1) {
				GraphContainerView gc = (GraphContainerView)container;
				if (gc.getConfigurationView() != null) {
					GraphConfigSnippet graphSnippet = gc.getConfigurationView().generateSnippet();
					if (graphSnippet != null && graphSnippet.equals(snippet))  { 
						return true;
					}
				}
			}
		}
		return false;
	}

	public void registerAnimationCycleCompleteListener(ViModifyListener listener) {
		mAnimationCycleCompelteListeners.addElement(listener);
	}

	public void unregisterAnimationCycleCompleteListener(ViModifyListener listener) {
		mAnimationCycleCompelteListeners.remove(listener);
	}

	/***************************************************************************
	 * Mouse Implementation
	 **************************************************************************/

	@Override
	public void mouseClick(ViView mouseTarget) {
		// Clicks anywhere but the bookmark text box, annotation, popup or ruler close open
		// annotation views; the class test is exact, so subclasses do not count as those views.
		if (!(mouseTarget.getClass().equals(BookmarkTextBox.class) || 
				mouseTarget.getClass().equals(BookmarkAnnotationView.class) ||
				mouseTarget.getClass().equals(TimelineView.class) || 
				mouseTarget.getClass().equals(BookmarkPopupView.class))) 
			removeBookmarkAnnotationViews();
	}

	@Override
	public void mouseMove(ViMouseEvent event, ViView ignore) {
		mLastMouseEvent = event;
		super.mouseMove(event, ignore);
	}

	public void updateMouseCursorPositionDisplay() {
		if (mLastMouseEvent != null) {
			// The pointer x minus the handle width gives pixels into the data, which become slots
			// added to the start index. For example, x 400 with a 150 handle and 5-pixel slots
			// gives 50, and a start of 1000 gives 1050, then scaled to microseconds.
			int index = (int) (mLastMouseEvent.devicePoint().x - getHandleWidth());
			index = (int) (getDataRange().getStartIndex() + (index / getSlotWidth()));
			updateTimeIndexDisplay(index * getZoomController().getScaleFactorMicroseconds());
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only the advanced graphics preference triggers a forced redraw of the graph view.
		if ("advanced_graphics".equals(event.getProperty())) {
			mMidView.setNeedsRedraw(true);
			forceRedraw();
		}
	}

	@Override
	public void modified(ViEvent event) {
		if (event.widget != null) {
			// Search box text filters the processes, and the indices it returns filter the
			// containers. A modify event from the horizontal scroll bar runs the full scroll
			// update.
			if (event.widget == mProcessSearchBox) {
				int[] filtered = mProcessCollectionController.filterProcesses(mProcessSearchBox.getText());
				getContainerCollectionController().filterProcesses(filtered);
				AnalyticsCollector.incrementCount("streamline", "timeline_toolbar_filter");
			}
		} else if (event.eventObject != null && event.eventObject == mHScrollBar) {
			updateScrollPosition();
		}
	}

	@Override
	public void animationCycleComplete() {
		// Re-checks the margin strip and lets containers finish their animation before listeners
		// are told.
		updateVerticalScrollBarMargin();
		getContainerCollectionController().animationCycleComplete();

		ViEvent event = new ViEvent(new ViEventObject("animation_cycle_complete")); //$NON-NLS-1$
		ArrayList<ViModifyListener> listeners = new ArrayList<ViModifyListener>(mAnimationCycleCompelteListeners);
		for (ViModifyListener listener : listeners) {
			listener.modified(event);
		}
	}

	@Override
	public void redraw() {
		// Both redraw paths are suppressed while mDoNotRedraw is set.
		if (!mDoNotRedraw) {
			super.redraw();
		}
	}

	@Override
	public void forceRedraw() {
		if (!mDoNotRedraw) {
			super.forceRedraw();
		}
	}

	public void setDoNotRedraw(boolean value) {
		mDoNotRedraw = value;
	}

	public void updateWarningsUI() {
		// Loads this analysis's warnings into the shared warnings window, tagged as coming from
		// the timeline tab.
		WarningsWindow.instance(getCanvas().getDisplay()).getScene().
			loadWarnings(getTimelineModelController().getAnalysis().getWarnings(),EditorTabID.TIMELINE);
	}
}
