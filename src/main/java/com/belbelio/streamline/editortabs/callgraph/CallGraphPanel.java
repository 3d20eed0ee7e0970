/*
 * Draws an interactive call graph of the analysis's functions on a scrollable canvas.
 * readAnalysisFile turns the analysis files into one FunctionBox per Function and one FunctionCall
 * per distinct caller/callee pair. CallGraphLayout positions them, and paintControl draws them in
 * layers under a mini-map, all shifted by mOrigin, which the VirtualScrollPanel parent sets. Every
 * selection change goes through setSelection(Collection), which expands manual picks into full and
 * half selections; setNewSelection then diffs them against the previous sets so only changed
 * elements are flagged and repainted, and listeners are told. Mouse handlers call adjust to move
 * event coordinates into document space before hit testing. The first visibility pass for system
 * and uncalled functions runs once, in whichever of scrollToTopFunction, focusGained or
 * setSelection(ISelection) comes first.
 */
package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.eclipse.toolkit.utility.CommandTarget;
import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.eclipse.toolkit.widget.CompositeUtils;
import com.belbelio.eclipse.toolkit.widget.OriginGraphics;
import com.belbelio.eclipse.toolkit.widget.ThemeResponder;
import com.belbelio.eclipse.toolkit.widget.ThemeTracker;
import com.belbelio.streamline.editortabs.function.FunctionColumns;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.AnalysisProvider;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.Function;
import com.belbelio.streamline.model.iterable.ProfileFunctionSelectionIterator;
import com.belbelio.streamline.model.iterable.SelectionIterator;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.plugin.StreamlineContextMenu;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The panel is its own listener for every interface it implements and registers itself in the
 * constructor, so all handlers below run on the SWT UI thread and share the fields that follow.
 */
public final class CallGraphPanel extends Canvas implements CommandTarget, AnalysisProvider, ISelectionProvider,
		PaintListener, ThemeResponder, ControlListener, FocusListener, DisposeListener, Listener, MouseListener,
		MouseTrackListener, MouseMoveListener, KeyListener {
	/**
	 * Gap kept around the mini-map; getVirtualSize adds it twice to the layout height, once above
	 * and once below.
	 */
	static final int MINIMAP_INSET = 10;
	private AnalysisEditor mEditor;
	private FocusGroup mFocusGroup;
	/**
	 * Holds ISelectionChangedListener instances; selectionHasChanged notifies them after every
	 * setSelection(Collection) call.
	 */
	private ListenerList mSelectionChangedListeners = new ListenerList();
	/**
	 * Built in the functions file's order. That order decides hit testing (the first visible box
	 * containing a point wins) and which zero-caller box getMainFunction picks.
	 */
	protected List<FunctionBox> mFunctions = new ArrayList<FunctionBox>();
	/**
	 * One entry per distinct caller/callee pair, self-calls included, built once by
	 * readAnalysisFile.
	 */
	private List<FunctionCall> mCalls = new ArrayList<FunctionCall>();
	protected CallGraphLayout mLayout = new CallGraphLayout();
	private boolean mMiniMapVisible = true;
	protected MiniMap mMiniMap = new MiniMap(this);
	/**
	 * Non-null only while a drag selection is in progress; held in document coordinates and
	 * painted through the origin-shifted graphics.
	 */
	private Rectangle mDragSelectRectangle = null;
	/**
	 * Selection captured when a shift-drag starts, merged back into every drag step so the drag
	 * only adds to it.
	 */
	private Set<LocatedGraphicsElement> mPreDragSelection = new HashSet<LocatedGraphicsElement>();
	/**
	 * Document coordinate shown at the canvas's top-left corner; changed in place by setOrigin and
	 * setFunctionVisibility, while getOrigin hands out a copy.
	 */
	protected Point mOrigin = new Point(0, 0);
	private boolean mSystemFunctionsVisible = false;
	private boolean mUncalledFunctionsVisible = false;
	/**
	 * True until the first visibility pass has run; it guards that pass so it happens only once.
	 */
	private boolean mFirstVisibility = true;
	/**
	 * Maps each Function to its box; setSelection(Function...) and readAnalysisFile use it to go
	 * from model objects to drawn elements.
	 */
	private Map<Function, FunctionBox> mFunctionToBoxMap = new HashMap<Function, FunctionBox>();
	private ToggleSystemFunctionsAction mToggleSystemFunctionsAction;
	private ToggleUncalledFunctionsAction mToggleUncalledFunctionsAction;
	/**
	 * Only located elements (boxes and collation dots) the selection holds; call elements picked
	 * by auto-selection live only in mAllSelectedElements.
	 */
	private Set<LocatedGraphicsElement> mSelectedElements = new HashSet<LocatedGraphicsElement>();
	private Set<GraphicsElement> mAllSelectedElements = new HashSet<GraphicsElement>(); // all
																						// selected
																						// graphics
																						// elements
																						// by
																						// auto
																						// or
																						// manual
																						// selection
	private Set<GraphicsElement> mHalfSelectedElements = new HashSet<GraphicsElement>();// all
																						// half-selected
																						// graphics
																						// elements
																						// by
																						// auto
																						// selection
	private boolean mAutoSelectCalls = true;
	/**
	 * True while the space bar is held; mouse handling then pans instead of selecting.
	 */
	private boolean mSpaceBarDown = false;
	/**
	 * Last canvas-space mouse position during a space-bar pan; each mouse move scrolls by the
	 * difference and then stores the new position.
	 */
	private Point mSpaceBarDragPoint = null;
	/**
	 * Element under the most recent right-click, possibly null; read through
	 * getRightClickedElement.
	 */
	private GraphicsElement mRightClickedElement = null;
	/**
	 * True from a left press on the mini-map until the next left release; while it is set, mouse
	 * moves keep scrolling the document.
	 */
	private boolean mMiniMapMouseDown = false;
	/**
	 * Offset from the press point to the mini-map's view rectangle, added to later drag points so
	 * the view keeps the grabbed spot under the pointer; null when the press was outside the view
	 * rectangle.
	 */
	private Point mMiniMapClickOffset = null;
	/**
	 * Scratch list reused by getElements and emptied again by findElement after each hit test.
	 */
	private List<LocatedGraphicsElement> mTempElements = new ArrayList<LocatedGraphicsElement>();
	/**
	 * Created in the constructor and disposed in widgetDisposed, like the hand and crosshair
	 * cursors below.
	 */
	private Cursor mArrowCursor;
	/**
	 * A hand to indicate that something is clickable
	 */
	private Cursor mHandCursor;
	/**
	 * Crosshair shown over the mini-map
	 */
	private Cursor mCrosshairCursor;
	static {
		// Sets up each element class once per class load; themeChanged runs the same init calls
		// again so they follow the current theme.
		CollationDot.init();
		FunctionCall.init();
		FunctionCallLead.init();
	}

	public CallGraphPanel(Composite parent, AnalysisEditor editor, FocusGroup focusGroup) {
		// Double buffering lets the layered painting in paintControl appear at once instead of
		// step by step.
		super(parent, SWT.DOUBLE_BUFFERED);
		mEditor = editor;
		addMouseListener(this);
		addMouseTrackListener(this);
		addMouseMoveListener(this);
		addKeyListener(this);
		addListener(SWT.MouseWheel, this);
		// Not kept in a field; it is built with this panel, which offers isDragSelect and
		// dragSelect for it.
		new DragSelecter(this);
		Display display = Display.getCurrent();
		mArrowCursor = new Cursor(display, SWT.CURSOR_ARROW);
		mHandCursor = new Cursor(display, SWT.CURSOR_HAND);
		mCrosshairCursor = new Cursor(display, SWT.CURSOR_CROSS);
		mFocusGroup = focusGroup;
		// Must run before themeChanged below, since that lays out and colors mFunctions and
		// mCalls, which are empty until this fills them.
		readAnalysisFile();
		addPaintListener(this);
		addFocusListener(this);
		addControlListener(this);
		addDisposeListener(this);
		StreamlineContextMenu.createStdContextMenu(mEditor, this, EditorTabID.CALL_GRAPH)
				.add(new CallGraphContributor(this));
		ThemeTracker.getInstance().register(this);
		// Applies the current theme straight away: element resources, box colors, layout and a
		// redraw.
		themeChanged();
		// Deferred to the event loop so it runs after construction has finished;
		// scrollToTopFunction does nothing if another path has already done the first visibility
		// pass.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				scrollToTopFunction();
			}
		});
	}

	@Override
	public void obeyCommand(String command) {
		// Only select-all is handled; any other command id is ignored.
		if (command.equals(ActionFactory.SELECT_ALL.getId())) {
			selectAll();
		}
	}

	@Override
	public void paintControl(PaintEvent evt) {
		// Drawing goes through this wrapper in document coordinates, offset by mOrigin, so
		// elements paint at their layout positions whatever the scroll position.
		OriginGraphics gc = new OriginGraphics(evt.gc, mOrigin.x, mOrigin.y);
		Rectangle paintRegion = gc.getClipping();
		gc.setBackground(Colors.getSystemWhite());
		// Fills one pixel past each edge of the clip so no stale pixels remain along its border.
		gc.fillRectangle(paintRegion.x - 1, paintRegion.y - 1, paintRegion.width + 2, paintRegion.height + 2);
		gc.setForeground(Colors.getGrid());
		int top = paintRegion.y;
		int bottom = paintRegion.y + paintRegion.height + 1;
		int left = paintRegion.x;
		int right = paintRegion.x + paintRegion.width + 1;
		// Grid lines fall on multiples of 20: the start is rounded down, e.g. a clip left edge of
		// 47 gives 47 - 7 = 40, so lines are drawn at 40, 60, 80 and so on up to the right edge.
		for (int x = left - (left % 20); x <= right; x += 20) {
			gc.drawLine(x, top, x, bottom);
		}
		for (int y = top - (top % 20); y <= bottom; y += 20) {
			gc.drawLine(left, y, right, y);
		}
		// The drag fill is painted before calls and boxes so they show on top of it; its border is
		// drawn later.
		if (mDragSelectRectangle != null) {
			gc.setBackground(Colors.getSystemDragFill());
			gc.fillRectangle(mDragSelectRectangle);
		}
		/*** paint function calls ***/
		// First we paint the function calls that are unselected. Then paint
		// function call dots that are unselected. Then paint the function calls
		// that are selected. Then paint the function call dots that are
		// selected. Now we ensure that selected functions calls and dots are
		// drawn on the top, and that unselected dots are always underneath
		// everything.
		Set<GraphicsElement> selected = new HashSet<GraphicsElement>();
		Set<GraphicsElement> unselected = new HashSet<GraphicsElement>();
		for (FunctionCall call : mCalls) {
			if (call.shouldBeDotted()) { // only place calls that are not
											// superimposed on a boxes straight-on
											// reference
				if (call.isSelected()) {
					selected.addAll(call.getAllElements());
				} else {
					unselected.addAll(call.getAllElements());
				}
			}
		}
		// An element shared by a selected and an unselected call is then drawn once, in the
		// selected layer on top.
		unselected.removeAll(selected); // prevent dots from being painted more
										// than once
		List<GraphicsElement> dots = new ArrayList<GraphicsElement>();
		// Dots are gathered from every box, visible or not; each is painted only if needsRedraw
		// reports it lies in the dirty region.
		for (FunctionBox function : mFunctions) {
			dots.addAll(function.getDots());
		}
		// Focus of this canvas or of any member of its focus group counts, and is passed to each
		// paint call so elements can show selection differently with and without focus.
		boolean hasFocus = CompositeUtils.isFocus(this) || (mFocusGroup != null && mFocusGroup.hasFocus());
		for (GraphicsElement element : unselected) { // unselected function
														// calls and their dots
			if (element.needsRedraw(paintRegion)) { // (all visible dots are in
													// the unselected
													// collection)
				element.paint(this, gc, hasFocus);
			}
		}
		for (GraphicsElement element : dots) { // unselected collation dots
			if (!(element.isSelected()) && element.needsRedraw(paintRegion)) {
				element.paint(this, gc, hasFocus);
			}
		}
		for (GraphicsElement element : selected) { // selected function calls and
													// their dots
			if (element.needsRedraw(paintRegion)) { // (all visible dots are in
													// the selected collection)
				element.paint(this, gc, hasFocus);
			}
		}
		for (GraphicsElement element : dots) { // selected collation dots
			if (element.isSelected() && element.needsRedraw(paintRegion)) {
				element.paint(this, gc, hasFocus);
			}
		}
		/*** end paint function calls ***/
		// now we draw the drag selection rectangle border and the function
		// boxes themselves
		if (mDragSelectRectangle != null) {
			gc.setForeground(Colors.getSystemSelection(true));
			gc.drawWithinRectangle(mDragSelectRectangle);
		}
		// Boxes are painted after all calls and dots so they always sit above the lines.
		for (FunctionBox function : mFunctions) {
			if (function.isVisible()) {
				if (function.needsRedraw(paintRegion)) {
					function.paint(this, gc, hasFocus);
				}
			}
		}
		// The mini-map is painted last, on top of everything else.
		if (mMiniMapVisible) {
			mMiniMap.draw(gc);
		}
	}

	@Override
	public Analysis getAnalysis() {
		return mEditor.getAnalysis();
	}

	/**
	 * Copies of both lists are passed so the layout cannot change the order of mFunctions or
	 * mCalls; the GC is created on this canvas for the layout and disposed once it is done.
	 */
	private void doLayout() {
		GC gc = new GC(this);
		try {
			mLayout.layout(new ArrayList<FunctionBox>(mFunctions), new ArrayList<FunctionCall>(mCalls), gc,
					new NullProgressMonitor());
		} catch (InterruptedException exception) {
			StreamlinePlugin.error(exception);
		}
		gc.dispose();
		// Relayouts the parent so the scroll panel can pick up the new virtual size.
		getParent().layout();
		mMiniMap.layout();
		redraw();
	}

	/**
	 * Collects callees per caller in sets first, so repeated links collapse into one FunctionCall.
	 * For example, links A→B, A→B and A→A give callMap A={A,B}, hence two calls; A→A is added to
	 * A's list once only, because caller equals callee.
	 */
	private void readAnalysisFile() {
		Analysis analysis = getAnalysis();
		Map<FunctionBox, Set<FunctionBox>> callMap = new HashMap<FunctionBox, Set<FunctionBox>>();
		for (Function function : analysis.getFunctionsFile().getFunctions()) {
			FunctionBox box = new FunctionBox(function);
			mFunctionToBoxMap.put(function, box);
			mFunctions.add(box);
		}
		for (FunctionBox functionBox : mFunctionToBoxMap.values()) {
			callMap.put(functionBox, new HashSet<FunctionBox>());
		}
		for (CallPath callChain : analysis.getCallChainsFile().getAllCallChainLinks()) {
			Function function = callChain.getFunction();
			// Call-chain links without a function are skipped together with their children.
			if (function != null) {
				FunctionBox functionBox = mFunctionToBoxMap.get(function);
				for (CallPath callee : callChain.getChildren()) {
					Function calleeFunction = callee.getFunction();
					if (calleeFunction != null) {
						FunctionBox calleeFunctionBox = mFunctionToBoxMap.get(calleeFunction);
						// The callee's box is looked up through the same map as the caller's.
						callMap.get(functionBox).add(calleeFunctionBox);
					}
				}
			}
		}
		for (Map.Entry<FunctionBox, Set<FunctionBox>> entry : callMap.entrySet()) {
			FunctionBox caller = entry.getKey();
			for (FunctionBox callee : entry.getValue()) {
				FunctionCall call = new FunctionCall(caller, callee);
				mCalls.add(call);
				caller.addCall(call);
				if (caller != callee) {
					callee.addCall(call);
				}
			}
		}
	}

	/**
	 * Runs the first visibility pass with the current flags and scrolls to the box with the
	 * highest annotation; later calls do nothing.
	 */
	void scrollToTopFunction() {
		if (mFirstVisibility) {
			mFirstVisibility = false;
			setFunctionVisibility(mSystemFunctionsVisible, mUncalledFunctionsVisible);
			scrollTo(getTopFunction());
		}
	}

	/**
	 * Goes through getSelectionList, which also drops invisible elements from the stored
	 * selection, and keeps only boxes, so selected dots are not reported.
	 */
	public Collection<FunctionBox> getSelectedFunctions() {
		List<LocatedGraphicsElement> selection = getSelectionList();
		List<FunctionBox> functions = new ArrayList<FunctionBox>();
		for (LocatedGraphicsElement element : selection) {
			if (element instanceof FunctionBox) {
				functions.add((FunctionBox) element);
			}
		}
		return functions;
	}

	@Override
	public ISelection getSelection() {
		List<Object> selection = new ArrayList<Object>();
		for (FunctionBox function : getSelectedFunctions()) {
			selection.add(function.getFunction());
		}
		return new StructuredSelection(selection);
	}

	/**
	 * When a requested function is hidden or has no box, and it is a system function or has no
	 * call chains, the matching visibility flag is turned on. Changing the flags relays out the
	 * graph, so the change and a second call of this method are queued with asyncExec. Example:
	 * both flags off and an uncalled function F is requested; the queued run calls
	 * setFunctionVisibility(false, true) and then setSelection(F), which now finds the flags
	 * unchanged and calls setSelectionAndScroll with F's box. Functions without a box are never
	 * selected.
	 */
	void setSelection(final Function... functions) {
		Set<FunctionBox> toSelect = new HashSet<FunctionBox>();
		boolean systemVisible = mSystemFunctionsVisible;
		boolean uncalledVisible = mUncalledFunctionsVisible;
		for (Function function : functions) {
			FunctionBox box = mFunctionToBoxMap.get(function);
			if (box == null || !box.isVisible()) {
				if (!systemVisible && function.isSystemFunction()) {
					systemVisible = true;
				}
				if (!uncalledVisible && function.getCallChains().isEmpty()) {
					uncalledVisible = true;
				}
			}
			if (box != null) {
				toSelect.add(box);
			}
		}
		if (systemVisible != mSystemFunctionsVisible || uncalledVisible != mUncalledFunctionsVisible) {
			final boolean systemVisibleParam = systemVisible;
			final boolean uncalledVisibleParam = uncalledVisible;
			getDisplay().asyncExec(new Runnable() {

				@Override
				public void run() {
					setFunctionVisibility(systemVisibleParam, uncalledVisibleParam);
					setSelection(functions);
				}
			});
		} else {
			setSelectionAndScroll(toSelect);
		}
	}

	/**
	 * The box is selected only if it is visible, but the scroll happens either way.
	 */
	public void setSelectionAndScroll(FunctionBox function) {
		setSelection(function);
		scrollTo(function);
	}

	/**
	 * Invisible boxes are dropped, and null means an empty selection. The rest are sorted by
	 * ascending location and the view scrolls to the first one.
	 */
	public void setSelectionAndScroll(Collection<FunctionBox> functions) {
		List<LocatedGraphicsElement> visibleSelection = new ArrayList<LocatedGraphicsElement>();
		if (functions != null) {
			for (FunctionBox function : functions) {
				if (function.isVisible()) {
					visibleSelection.add(function);
				}
			}
		}
		setSelection(visibleSelection);
		if (visibleSelection.size() > 0) {
			Collections.sort(visibleSelection, LocationComparator.ASCENDING);
			scrollTo(visibleSelection.get(0));
		}
	}

	/**
	 * Selects every visible box; auto-selection in setSelection(Collection) then adds their
	 * related elements.
	 */
	private void selectAll() {
		List<LocatedGraphicsElement> visibleSelection = new ArrayList<LocatedGraphicsElement>();
		for (FunctionBox function : mFunctions) {
			if (function.isVisible()) {
				visibleSelection.add(function);
			}
		}
		setSelection(visibleSelection);
	}

	/**
	 * Scrolling only happens when the parent is a VirtualScrollPanel; with any other parent these
	 * overloads do nothing.
	 */
	private void scrollTo(Rectangle area) {
		Composite parent = getParent();
		if (parent instanceof VirtualScrollPanel) {
			((VirtualScrollPanel) parent).scrollToArea(area);
		}
	}

	private void scrollTo(Point point) {
		scrollTo(new Rectangle(point.x, point.y, 0, 0));
	}

	private void scrollTo(GraphicsElement element) {
		if (element != null) {
			scrollTo(element.getBounds());
		}
	}

	/**
	 * Scrolls to the first element in the collection's iteration order; null or empty does
	 * nothing.
	 */
	private void scrollTo(Collection<GraphicsElement> elements) {
		if (elements != null && elements.size() > 0) {
			scrollTo(elements.iterator().next());
		}
	}

	public boolean areSystemFunctionsVisible() {
		return mSystemFunctionsVisible;
	}

	public boolean areUncalledFunctionsVisible() {
		return mUncalledFunctionsVisible;
	}

	public void setToggleFunctionActions(ToggleSystemFunctionsAction tsfa, ToggleUncalledFunctionsAction tufa) {
		mToggleSystemFunctionsAction = tsfa;
		mToggleUncalledFunctionsAction = tufa;
	}

	/**
	 * Order matters in the loop below: the system rule is applied first and the not-executed rule
	 * second, so a never-executed system function ends up following the uncalled flag. Example:
	 * system=true, uncalled=false, a system function that never ran is hidden. Boxes matching
	 * neither rule keep their current visibility.
	 */
	public void setFunctionVisibility(boolean systemVisible, boolean uncalledVisible) {
		mSystemFunctionsVisible = systemVisible;
		mUncalledFunctionsVisible = uncalledVisible;
		if (mToggleSystemFunctionsAction != null) {
			mToggleSystemFunctionsAction.adjustToCurrentState();
		}
		if (mToggleUncalledFunctionsAction != null) {
			mToggleUncalledFunctionsAction.adjustToCurrentState();
		}
		for (FunctionBox function : mFunctions) {
			if (function.isSystemFunction()) {
				function.setIsVisible(mSystemFunctionsVisible);
			}
			if (!function.wasExecuted()) {
				function.setIsVisible(mUncalledFunctionsVisible);
			}
		}
		// The origin is reset before relayout because the old scroll position may not exist in the
		// new layout.
		mOrigin.x = 0;
		mOrigin.y = 0;
		doLayout();
		// setSelection(Collection) skips invisible elements, so passing the current selection back
		// in drops newly hidden ones.
		setSelection(mSelectedElements); // to filter out invisible functions
											// from the selection
		if (mSelectedElements.size() > 0) {
			List<LocatedGraphicsElement> functions = new ArrayList<LocatedGraphicsElement>(getSelectionList());
			Collections.sort(functions, LocationComparator.ASCENDING);
			scrollTo(functions.get(0));
		} else { // scroll to likely top canonical places
			// No box has a positive annotation when this is null; the main-like function is used
			// instead, and scrollTo ignores a null result.
			FunctionBox mostSignificant = getMostSignificantFunction();
			scrollTo(mostSignificant != null ? mostSignificant : getMainFunction());
		}
		// Colors depend on visibility, so they are recomputed after the loop above has changed it.
		recomputeFunctionBoxColors();
	}

	/**
	 * Returns the first box named exactly "main" as soon as it is found. Otherwise it returns the
	 * last named box with no callers, in list order. Example: boxes init (0 callers), run (0
	 * callers), work (2 callers) and no main gives run. Returns null if there is no such box.
	 */
	private FunctionBox getMainFunction() {
		FunctionBox mainFunction = null;
		for (FunctionBox function : mFunctions) {
			String name = function.getName();
			if (name != null) {
				if (name.equals("main")) {
					return function;
				} else {
					if (function.getCallerCount() == 0) {
						mainFunction = function;
					}
				}
			}
		}
		return mainFunction;
	}

	/**
	 * Starting at 0.0 means only positive annotations count; on a tie the earlier box is kept, and
	 * hidden boxes are considered too.
	 */
	private FunctionBox getMostSignificantFunction() {
		FunctionBox mostSignificant = null;
		double highest = 0.0;
		for (FunctionBox function : mFunctions) {
			Number number = function.getAnnotation();
			if (number != null) {
				double value = number.doubleValue();
				if (value > highest) {
					mostSignificant = function;
					highest = value;
				}
			}
		}
		return mostSignificant;
	}

	public Point getCanvasSize() { // for Virtual Scroll
		return getSize();
	}

	/**
	 * Layout size plus room for the mini-map below it. Example: a layout 600 high and a mini-map
	 * 100 high give 600 + 100 + 2 × 10 = 720.
	 */
	public Point getVirtualSize() { // for Virtual Scroll
		Point size = mLayout.getSize();
		size.y += mMiniMap.getHeight() + (CallGraphPanel.MINIMAP_INSET * 2);
		return size;
	}

	public Point getOrigin() { // for Virtual Scroll
		return new Point(mOrigin.x, mOrigin.y);
	}

	/**
	 * Null or unchanged origins are ignored, so the scroll panel can call this freely without
	 * starting extra redraws.
	 */
	public void setOrigin(Point origin) { // for Virtual Scroll
		if (origin != null && (mOrigin.x != origin.x || mOrigin.y != origin.y)) {
			mOrigin.x = origin.x;
			mOrigin.y = origin.y;
			redraw();
		}
	}

	public Point getScrollIncrements() {
		return ((VirtualScrollPanel) getParent()).getIncrements();
	}

	/**
	 * The document area currently visible on the canvas; quickSelect tests element corners against
	 * it.
	 */
	private Rectangle getViewPort() {
		Point size = getSize();
		return new Rectangle(mOrigin.x, mOrigin.y, size.x, size.y);
	}

	/**
	 * Assumes the parent is a VirtualScrollPanel, which carries out the scroll.
	 */
	public void scroll(int xScroll, int yScroll) {
		((VirtualScrollPanel) getParent()).scroll(xScroll, yScroll);
	}

	/**
	 * The first call of a drag (no rectangle yet, mouse still down) either keeps the current
	 * selection for shift-drag or clears it. Later calls first redraw the old rectangle to erase
	 * it. The hit area grows by one pixel on each side, so (10,10,50,30) becomes (9,9,52,32) and
	 * elements touching the edge are caught. Mouse-up redraws the last rectangle with 2 extra
	 * pixels and resets the drag state; update() paints at once.
	 */
	public void dragSelect(Rectangle selectionArea, boolean isShiftDown, boolean isMouseUp) {
		if (!isMouseUp) {
			if (mDragSelectRectangle == null) {
				mPreDragSelection.clear();
				if (isShiftDown) {
					mPreDragSelection.addAll(getSelectionList());
				} else {
					clearSelection();
				}
			} else {
				redraw(mDragSelectRectangle, 1);
			}
			mDragSelectRectangle = selectionArea;
		}
		if (selectionArea != null) {
			Rectangle borderSelectionArea = new Rectangle(selectionArea.x, selectionArea.y, selectionArea.width,
					selectionArea.height);
			borderSelectionArea.x--;
			borderSelectionArea.y--;
			borderSelectionArea.width += 2;
			borderSelectionArea.height += 2;
			Set<LocatedGraphicsElement> selectedElements = getRegionFunctions(borderSelectionArea);
			if (isShiftDown) {
				selectedElements.addAll(mPreDragSelection);
			}
			setSelection(selectedElements);
			redraw(selectionArea, 1);
		}
		if (isMouseUp) {
			if (mDragSelectRectangle != null) {
				redraw(mDragSelectRectangle, 2);
			}
			mDragSelectRectangle = null;
			mPreDragSelection.clear();
		}
		update();
	}

	/**
	 * A drag selection starts only from a left press without space-bar panning, outside a visible
	 * mini-map and not on a box or dot.
	 */
	public boolean isDragSelect(MouseEvent evt) { // Drag Selecter only
		if (evt.button == 1 && !mSpaceBarDown) {
			if (!mMiniMapVisible || !mMiniMap.contains(evt.x, evt.y)) {
				if (findGraphicsElement(evt) == null) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void controlResized(ControlEvent evt) {
		// The mini-map's placement depends on the canvas size, so it is laid out again on every
		// resize.
		mMiniMap.layout();
		redraw();
	}

	@Override
	public void controlMoved(ControlEvent evt) {
		redraw();
	}

	/**
	 * Repeats the one-time visibility pass for the case where focus arrives before the queued
	 * scrollToTopFunction runs. The redraw is needed because paint colors depend on focus.
	 */
	@Override
	public void focusGained(FocusEvent evt) {
		if (mFirstVisibility) {
			setFunctionVisibility(mSystemFunctionsVisible, mUncalledFunctionsVisible);
			scrollTo(getTopFunction());
			mFirstVisibility = false;
		}
		redraw();
	}

	@Override
	public void focusLost(FocusEvent evt) {
		redraw();
	}

	/**
	 * The element classes are set up again first because recoloring, layout and painting below use
	 * what they set.
	 */
	@Override
	public void themeChanged() {
		FunctionCall.init();
		FunctionCallLead.init();
		CollationDot.init();
		recomputeFunctionBoxColors();
		doLayout();
		redraw();
	}

	/**
	 * Releases each box's resources, the mini-map and the three cursors made in the constructor,
	 * and drops references to the model objects.
	 */
	@Override
	public void widgetDisposed(DisposeEvent evt) {
		for (FunctionBox function : mFunctions) {
			function.dispose();
		}
		mMiniMap.dispose();
		mMiniMap = null;
		mFunctions = null;
		mCalls = null;
		mLayout = null;
		mDragSelectRectangle = null;
		mPreDragSelection = null;
		mEditor = null;
		mArrowCursor.dispose();
		mHandCursor.dispose();
		mCrosshairCursor.dispose();
	}

	/**
	 * Adds each visible box followed by its left and right dots. findElement takes the first hit,
	 * so a box wins over its own dots and earlier boxes win over later ones.
	 */
	private void getSelectableElements(List<LocatedGraphicsElement> elements) {
		if (elements != null) {
			for (FunctionBox function : mFunctions) {
				if (function.isVisible()) {
					elements.add(function);
					if (function.hasLeftDot()) {
						elements.add(function.getLeftDot());
					}
					if (function.hasRightDot()) {
						elements.add(function.getRightDot());
					}
				}
			}
		}
	}

	/**
	 * A click on a visible mini-map is handled as navigation, not selection.
	 */
	private boolean isPossibleSelectionClick(int x, int y) {
		if (mMiniMapVisible) {
			if (mMiniMap.contains(x, y)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hidden elements are skipped. The mini-map is repainted too, so it mirrors selection changes.
	 */
	private void repaint(GraphicsElement element) {
		if (element != null && element.isVisible()) {
			redraw(element.getBounds(), 1); // +1 in each dimension to allow for
											// borders
			mMiniMap.repaint();
		}
	}

	/**
	 * Only boxes with a Function react; the function is selected in the code tab. Double-clicks on
	 * dots do nothing.
	 */
	private void doubleClick(GraphicsElement element) {
		if (element instanceof FunctionBox) {
			Function function = ((FunctionBox) element).getFunction();
			if (function != null) {
				mEditor.select(EditorTabID.CODE, new StructuredSelection(function));
			}
		}
	}

	/**
	 * Keyboard navigation works only from a box; the layout finds the box above, and the next
	 * method finds the one below.
	 */
	private LocatedGraphicsElement getElementAbove(GraphicsElement element) {
		if (element != null) {
			if (element instanceof FunctionBox) {
				return mLayout.getAbove((FunctionBox) element);
			}
		}
		return null;
	}

	private LocatedGraphicsElement getElementBelow(GraphicsElement element) {
		if (element != null) {
			if (element instanceof FunctionBox) {
				return mLayout.getBelow((FunctionBox) element);
			}
		}
		return null;
	}

	/**
	 * Asks the layout for the box in the column to the left at the same y position;
	 * getElementRightOf does the same one column to the right.
	 */
	private LocatedGraphicsElement getElementLeftOf(GraphicsElement element) {
		if (element != null) {
			if (element instanceof FunctionBox) {
				FunctionBox function = (FunctionBox) element;
				int column = function.getColumn();
				return mLayout.getColumnFunction(column - 1, function.getY());
			}
		}
		return null;
	}

	private LocatedGraphicsElement getElementRightOf(GraphicsElement element) {
		if (element != null) {
			if (element instanceof FunctionBox) {
				FunctionBox function = (FunctionBox) element;
				int column = function.getColumn();
				return mLayout.getColumnFunction(column + 1, function.getY());
			}
		}
		return null;
	}

	/**
	 * Home and End jump to the first or last box the layout holds in the current column.
	 */
	private LocatedGraphicsElement getElementHomeFrom(GraphicsElement element) { // first
																					// in
																					// column
		if (element != null) {
			if (element instanceof FunctionBox) {
				FunctionBox function = (FunctionBox) element;
				int column = function.getColumn();
				return mLayout.getFirstInColumn(column);
			}
		}
		return null;
	}

	private LocatedGraphicsElement getElementEndFrom(GraphicsElement element) {
		if (element != null) {
			if (element instanceof FunctionBox) {
				FunctionBox function = (FunctionBox) element;
				int column = function.getColumn();
				return mLayout.getLastInColumn(column);
			}
		}
		return null;
	}

	private List<FunctionBox> getVisibleFunctions() {
		List<FunctionBox> visibleFunctions = new ArrayList<FunctionBox>();
		for (FunctionBox function : mFunctions) {
			if (function.isVisible()) {
				visibleFunctions.add(function);
			}
		}
		return visibleFunctions;
	}

	/**
	 * Tab order is visible boxes sorted by annotation, highest first, so the first stop is the
	 * most significant visible function.
	 */
	private LocatedGraphicsElement getFirstInTabOrder() {
		List<FunctionBox> visibleFunctions = getVisibleFunctions();
		if (visibleFunctions.size() > 0) {
			Collections.sort(visibleFunctions, AnnotationComparator.DESCENDING);
			return visibleFunctions.get(0);
		}
		return null;
	}

	private LocatedGraphicsElement getLastInTabOrder() {
		List<FunctionBox> visibleFunctions = getVisibleFunctions();
		if (visibleFunctions.size() > 0) {
			Collections.sort(visibleFunctions, AnnotationComparator.DESCENDING);
			return visibleFunctions.get(visibleFunctions.size() - 1);
		}
		return null;
	}

	/**
	 * With exactly one selected box this returns the next box in tab order, or null past the end,
	 * which makes Tab do nothing there. Example: order A,B,C with B selected gives C; with C
	 * selected, null. A selected box missing from the list (index -1) gives the first one. With no
	 * box, or more than one, selected it starts at the first.
	 */
	private LocatedGraphicsElement getNextInTabOrder() {
		List<LocatedGraphicsElement> selection = getSelectionList(FunctionBox.class);
		if (selection.size() == 1) {
			FunctionBox previousSelection = (FunctionBox) selection.get(0);
			List<FunctionBox> visibleFunctions = getVisibleFunctions();
			if (visibleFunctions.size() > 0) {
				Collections.sort(visibleFunctions, AnnotationComparator.DESCENDING);
				int index = visibleFunctions.indexOf(previousSelection);
				if (index < visibleFunctions.size() - 1) {
					return visibleFunctions.get(index + 1);
				} else {
					return null;
				}
			}
		}
		return getFirstInTabOrder();
	}

	/**
	 * Mirror of getNextInTabOrder: index 0 or a missing box (-1) gives null; without exactly one
	 * selected box it starts at the last.
	 */
	private LocatedGraphicsElement getPreviousInTabOrder() {
		List<LocatedGraphicsElement> selection = getSelectionList(FunctionBox.class);
		if (selection.size() == 1) {
			FunctionBox previousSelection = (FunctionBox) selection.get(0);
			List<FunctionBox> visibleFunctions = getVisibleFunctions();
			if (visibleFunctions.size() > 0) {
				Collections.sort(visibleFunctions, AnnotationComparator.DESCENDING);
				int index = visibleFunctions.indexOf(previousSelection);
				return index > 0 ? visibleFunctions.get(index - 1) : null;
			}
		}
		return getLastInTabOrder();
	}

	private boolean isMiniMapClick(int x, int y) {
		if (mMiniMapVisible) {
			if (mMiniMap.contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	private boolean isMiniMapViewClick(int x, int y) {
		if (mMiniMapVisible) {
			if (mMiniMap.isInViewRectangle(x, y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null when the point lies outside the mini-map's view rectangle, as mouseDown relies on.
	 */
	private Point getMiniMapViewOffset(int x, int y) {
		return mMiniMap.getViewOffset(x, y);
	}

	/**
	 * Converts a mini-map point into document coordinates and scrolls there.
	 */
	private void miniMapDrag(int x, int y) {
		scrollTo(mMiniMap.toDocument(x, y));
	}

	/**
	 * Unlike tab order, hidden boxes are also considered here; null when there are no functions.
	 */
	private FunctionBox getTopFunction() {
		if (mFunctions.size() > 0) {
			List<FunctionBox> functions = new ArrayList<FunctionBox>(mFunctions);
			Collections.sort(functions, AnnotationComparator.DESCENDING);
			return functions.get(0);
		}
		return null;
	}

	/**
	 * Converts a document rectangle to canvas coordinates and enlarges width and height. Example:
	 * origin (100,200), rectangle (150,260,40,20), adjustment 1 gives redraw(50,60,41,21). The
	 * final false leaves child controls alone.
	 */
	private void redraw(Rectangle rectangle, int widthHeightAdjustment) {
		redraw(rectangle.x - mOrigin.x, rectangle.y - mOrigin.y, rectangle.width + widthHeightAdjustment,
				rectangle.height + widthHeightAdjustment, false);
	}

	private GraphicsElement findGraphicsElement(MouseEvent evt) {
		return findGraphicsElement(evt.x, evt.y);
	}

	/**
	 * Hidden boxes are skipped in the first loop. The dot loop asks every box for a clicked dot.
	 */
	private GraphicsElement findGraphicsElement(int x, int y) {
		// we check function boxes first. this means that we MUST check dots
		// second. why? a collation dot has a circle element for a border, and
		// as such, we would find the center of the circle less frequently and
		// thus select the function box less frequently...
		for (FunctionBox function : mFunctions) {
			if (function.isVisible()) {
				if (function.contains(x, y)) {
					return function;
				}
			}
		}
		for (FunctionBox function : mFunctions) {
			CollationDot dot = function.getClickedDot(x, y);
			if (dot != null) {
				return dot;
			}
		}
		return null;
	}

	/**
	 * The result holds boxes only: a hit on a left or right dot adds the box that owns it, and
	 * each box is added at most once.
	 */
	private Set<LocatedGraphicsElement> getRegionFunctions(Rectangle rectangle) {
		// we simply find all functions that have:
		// 1. a dot that intersects with region, or;
		// 2. a function box that intersects with region
		Set<LocatedGraphicsElement> elements = new HashSet<LocatedGraphicsElement>();
		if (rectangle != null) {
			for (FunctionBox box : mFunctions) {
				if (box.intersects(rectangle)) {
					elements.add(box);
				} else {
					if (box.getLeftDot() != null && box.getLeftDot().intersects(rectangle)) {
						elements.add(box);
					} else {
						if (box.getRightDot() != null && box.getRightDot().intersects(rectangle)) {
							elements.add(box);
						}
					}
				}
			}
		}
		return elements;
	}

	/**
	 * No annotation means no color and a zero or negative one the standard fill. A positive
	 * annotation on a visible box, with total cycles above zero, is colored by self samples as a
	 * percentage of total cycles; any other positive case gets the fill. Example: 250 self samples
	 * of 1000 cycles gives getColorForPercentage(25.0).
	 */
	protected void recomputeFunctionBoxColors() {
		Color fillColor = Colors.getFunctionBoxFill();
		// color each visible box by its share of the total cycles
		long total = getAnalysis().getStateFile().getCycles();
		List<FunctionBox> nonzeroList = new ArrayList<FunctionBox>();
		for (FunctionBox function : mFunctions) {
			Number annotationValue = function.getAnnotation();
			if (annotationValue == null) {
				function.setColor(null);
			} else {
				if (annotationValue.doubleValue() <= 0.0) {
					function.setColor(fillColor);
				} else {
					if (total > 0 && function.isVisible()) {
						nonzeroList.add(function);
						function.setColor(Colors.getColorForPercentage(function.getFunction().getSelfSamples() * 100.0
								/ total));
					} else {
						function.setColor(fillColor);
					}
				}
			}
		}
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		mSelectionChangedListeners.add(listener);
	}

	/**
	 * Runs the first visibility pass if still pending, then converts the selection into a Function
	 * array for setSelection(Function...), which may show hidden functions before selecting.
	 */
	@Override
	public void setSelection(ISelection selection) {
		if (mFirstVisibility) {
			scrollToTopFunction();
		}
		setSelection(SelectionIterator.toArray(new ProfileFunctionSelectionIterator(selection), new Function[0]));
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		mSelectionChangedListeners.remove(listener);
	}

	/**
	 * The event, and the getSelection call behind it, is built only when someone is listening; one
	 * event is shared by all listeners.
	 */
	private void selectionHasChanged() {
		if (!mSelectionChangedListeners.isEmpty()) {
			SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
			for (Object listener : mSelectionChangedListeners.getListeners()) {
				((ISelectionChangedListener) listener).selectionChanged(event);
			}
		}
	}

	/**
	 * Coordinates are in document space. Only boxes get a tooltip naming the function with its
	 * self value and self percent; dots, empty space and the mini-map clear it.
	 */
	private void adjustToolTip(int x, int y) {
		String tooltip = null;
		if (!isMiniMapClick(x, y)) {
			GraphicsElement one = findGraphicsElement(x, y);
			if (one != null) {
				if (one instanceof FunctionBox) {
					FunctionBox box = (FunctionBox) one;
					Function function = box.getFunction();
					tooltip = MessageFormat.format(CallGraphPanel_LS.FUNCTION_TOOLTIP, box.getName(),
							FunctionColumns.SELF.getDataAsText(null, function),
							FunctionColumns.SELF_PERCENT.getDataAsText(null, function));
				}
			}
		}
		String current = getToolTipText();
		// The text is set only when it differs from the current one, so repeated moves over the
		// same box leave the tooltip alone.
		if (tooltip == null ? current != null : !tooltip.equals(current)) {
			setToolTipText(TextFilter.filterForToolTip(tooltip));
		}
	}

	public boolean isMiniMapVisible() {
		return mMiniMapVisible;
	}

	/**
	 * Only the flag and a mini-map repaint; paintControl and hit testing read the flag afterwards.
	 */
	public void setMiniMapVisible(boolean visible) {
		mMiniMapVisible = visible;
		mMiniMap.repaint();
	}

	@Override
	public void handleEvent(Event event) { // MouseWheel listener
		if (event.type == SWT.MouseWheel) {
			// The wheel count is negated and scaled by the panel's vertical increment, then
			// clamped to half the canvas height. Example: count 3 with increment 20 gives -60; on
			// a canvas 100 high that becomes -50.
			int incrementScrollAmount = -event.count * getScrollIncrements().y;
			int maxScrollAmount = getSize().y / 2;
			int scrollAmountY = incrementScrollAmount > 0 ? Math.min(maxScrollAmount, incrementScrollAmount)
					: Math.max(-maxScrollAmount, incrementScrollAmount);
			scroll(0, scrollAmountY);
		}
	}

	/**
	 * Drops invisible elements from the stored selection in place and returns a copy, which
	 * callers may change freely.
	 */
	public List<LocatedGraphicsElement> getSelectionList() { // cleanse
																// invisible
																// elements
		// remove invisible elements from retained selection
		Iterator<LocatedGraphicsElement> iterator = mSelectedElements.iterator();
		while (iterator.hasNext()) {
			LocatedGraphicsElement element = iterator.next();
			if (!element.isVisible()) {
				iterator.remove();
			}
		}
		return new ArrayList<LocatedGraphicsElement>(mSelectedElements);
	}

	/**
	 * Narrows the cleaned selection to instances of the given class; the list returned is a fresh
	 * copy.
	 */
	private List<LocatedGraphicsElement> getSelectionList(Class<?> selectionClass) {
		List<LocatedGraphicsElement> elements = getSelectionElements();
		Iterator<LocatedGraphicsElement> iterator = elements.iterator();
		while (iterator.hasNext()) {
			LocatedGraphicsElement element = iterator.next();
			if (!selectionClass.isInstance(element)) {
				iterator.remove();
			}
		}
		return elements;
	}

	/**
	 * For a hidden element nothing happens at all: the selection stays and no listener is told.
	 */
	private void setSelection(LocatedGraphicsElement element) {
		if (element.isVisible()) {
			Set<LocatedGraphicsElement> newSelectedElements = new HashSet<LocatedGraphicsElement>();
			newSelectedElements.add(element);
			setSelection(newSelectedElements);
		}
	}

	/**
	 * Each visible element is added, and with auto-selection on it also contributes whatever
	 * getAllSelections and getHalfSelections add. Half selections that are also full selections
	 * are removed, so an element is never both. Listeners are told even when nothing changed.
	 */
	private void setSelection(Collection<LocatedGraphicsElement> elements) { // manual
																				// and
																				// auto-selection
		Set<GraphicsElement> newAllSelectedElements = new HashSet<GraphicsElement>();
		Set<GraphicsElement> halfSelectedFunctions = new HashSet<GraphicsElement>();
		for (LocatedGraphicsElement element : elements) {
			if (element.isVisible()) {
				newAllSelectedElements.add(element);
				if (mAutoSelectCalls) {
					element.getHalfSelections(halfSelectedFunctions);
					element.getAllSelections(newAllSelectedElements);
				}
			}
		}
		halfSelectedFunctions.removeAll(newAllSelectedElements); // cull
																	// overlap
		setNewSelection(newAllSelectedElements, halfSelectedFunctions);
		selectionHasChanged();
	}

	/**
	 * Works on differences: old minus new is unselected, old half minus new half is
	 * un-half-selected, new minus old is selected, and new half minus old half is half-selected.
	 * Only elements whose flag flips are repainted; null sets count as empty.
	 */
	private void setNewSelection(Set<GraphicsElement> newSelectedElements, Set<GraphicsElement> newHalfSelections) {
		Set<GraphicsElement> elementsToUnselect = new HashSet<GraphicsElement>();
		elementsToUnselect.addAll(mAllSelectedElements);
		if (newSelectedElements != null) {
			elementsToUnselect.removeAll(newSelectedElements);
		}
		for (GraphicsElement element : elementsToUnselect) {
			element.setIsSelected(false);
			repaint(element);
		}
		Set<GraphicsElement> elementsToUnHalfSelect = new HashSet<GraphicsElement>();
		elementsToUnHalfSelect.addAll(mHalfSelectedElements);
		if (newHalfSelections != null) {
			elementsToUnHalfSelect.removeAll(newHalfSelections);
		}
		for (GraphicsElement element : elementsToUnHalfSelect) {
			element.setIsHalfSelected(false);
			repaint(element);
		}
		if (newSelectedElements != null) {
			Set<GraphicsElement> elementsToSelect = new HashSet<GraphicsElement>();
			elementsToSelect.addAll(newSelectedElements);
			elementsToSelect.removeAll(mAllSelectedElements);
			for (GraphicsElement element : elementsToSelect) {
				element.setIsSelected(true);
				repaint(element);
			}
		}
		if (newHalfSelections != null) {
			Set<GraphicsElement> functionsToHalfSelect = new HashSet<GraphicsElement>();
			functionsToHalfSelect.addAll(newHalfSelections);
			functionsToHalfSelect.removeAll(mHalfSelectedElements);
			for (GraphicsElement element : functionsToHalfSelect) {
				element.setIsHalfSelected(true);
				repaint(element);
			}
		}
		mAllSelectedElements.clear();
		if (newSelectedElements != null) {
			mAllSelectedElements.addAll(newSelectedElements);
		}
		// mSelectedElements is rebuilt from the located elements in the new full selection.
		mSelectedElements.clear();
		for (GraphicsElement element : mAllSelectedElements) {
			// mAllSelectedElements also contains call elements, but
			// mSelectedElements keeps only the located elements
			if (element instanceof LocatedGraphicsElement) {
				LocatedGraphicsElement locatedElement = (LocatedGraphicsElement) element;
				mSelectedElements.add(locatedElement);
				locatedElement.setIsHalfSelected(false); // edge case where an
															// invisible half
															// selection
															// partner has been
															// unselected,
															// failing to
															// unhalf-select it...
			}
		}
		mHalfSelectedElements.clear();
		if (newHalfSelections != null) {
			mHalfSelectedElements.addAll(newHalfSelections);
		}
	}

	/**
	 * An empty collection deselects everything and still notifies listeners.
	 */
	private void clearSelection() {
		setSelection(new ArrayList<LocatedGraphicsElement>());
	}

	public GraphicsElement getRightClickedElement() {
		return mRightClickedElement;
	}

	@Override
	public void mouseDown(MouseEvent evt) {
		// Focus is taken first so the key handlers (space, Tab, arrows) work after any click.
		setFocus();
		if (evt.button == 1 && mSpaceBarDown) { // scrolling
			// Pan start is stored in raw canvas coordinates, before adjust, so later moves compute
			// deltas in canvas pixels.
			mSpaceBarDragPoint = new Point(evt.x, evt.y);
		} else {
			adjust(evt);
			if (isMiniMapClick(evt.x, evt.y)) {
				if (evt.button == 1) {
					// The mini-map offset is added after adjust has moved the point into document
					// coordinates, so a drag keeps the grab point fixed.
					mMiniMapClickOffset = getMiniMapViewOffset(evt.x, evt.y); // not
																				// null
																				// if
																				// in
																				// view
																				// rectangle
					if (mMiniMapClickOffset != null) {
						evt.x += mMiniMapClickOffset.x;
						evt.y += mMiniMapClickOffset.y;
					}
					miniMapDrag(evt.x, evt.y);
					mMiniMapMouseDown = true;
					adjustCursor(evt.x, evt.y);
				}
			} else {
				if (isPossibleSelectionClick(evt.x, evt.y)) {
					LocatedGraphicsElement selectedElement = findElement(evt);
					boolean isCtrlOrShiftDown = (evt.stateMask & (SWT.CTRL | SWT.SHIFT)) != 0;
					if (evt.button == 3) {
						// Right-clicking an unselected element selects it, adding it when Ctrl or
						// Shift is down, so a following context-menu action applies to it;
						// right-clicking a selected element leaves the selection as it is.
						mRightClickedElement = selectedElement;
						if (selectedElement != null) {
							if (selectedElement.isSelectRegionHit(evt.x, evt.y, evt.button)) {
								if (!selectedElement.isSelected()) {
									if (isCtrlOrShiftDown) {
										if (selectedElement.isVisible()) {
											Set<LocatedGraphicsElement> newSelectedElements = new HashSet<LocatedGraphicsElement>(
													mSelectedElements);
											newSelectedElements.add(selectedElement);
											setSelection(newSelectedElements);
										}
									} else {
										setSelection(selectedElement);
									}
								}
							}
						}
					} else {
						if (evt.button == 1) {
							if (selectedElement != null) {
								if (selectedElement.isSelectRegionHit(evt.x, evt.y, evt.button)) {
									// With Ctrl or Shift, a left click toggles the element;
									// without them it replaces the selection; on empty space it
									// clears the selection unless a modifier is held.
									if (isCtrlOrShiftDown) {
										toggle(selectedElement);
									} else {
										setSelection(selectedElement);
									}
								}
							} else {
								if (!isCtrlOrShiftDown) {
									clearSelection();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the element if absent. If it is present, a dot is first swapped for its owning box, and
	 * the box and both of its dots are removed, so a modifier click on a dot deselects the whole
	 * function.
	 */
	private void toggle(LocatedGraphicsElement element) {
		Set<LocatedGraphicsElement> newSelectedElements = new HashSet<LocatedGraphicsElement>();
		newSelectedElements.addAll(mSelectedElements);
		if (newSelectedElements.contains(element)) {
			if (element instanceof CollationDot) { // select parent function
													// when dot clicked and we
													// do not want to unselect
													// only the dot part
				element = ((CollationDot) element).getFunction();
			}
			newSelectedElements.remove(element);
			if (element instanceof FunctionBox) {
				FunctionBox box = (FunctionBox) element;
				CollationDot dot = box.getLeftDot();
				if (dot != null) {
					newSelectedElements.remove(dot);
				}
				dot = box.getRightDot();
				if (dot != null) {
					newSelectedElements.remove(dot);
				}
			}
		} else {
			newSelectedElements.add(element);
		}
		setSelection(newSelectedElements);
	}

	@Override
	public void mouseUp(MouseEvent evt) {
		// Releasing the left button ends a pan; otherwise any mini-map drag ends and the cursor is
		// recomputed unless space is still held.
		if (evt.button == 1 && mSpaceBarDragPoint != null) { // finish scrolling
			mSpaceBarDragPoint = null;
		} else {
			adjust(evt);
			if (evt.button == 1) {
				mMiniMapMouseDown = false;
				mMiniMapClickOffset = null;
			}
			if (!mSpaceBarDown) {
				adjustCursor(evt.x, evt.y);
			}
		}
	}

	@Override
	public void mouseMove(MouseEvent evt) {
		if (mSpaceBarDragPoint != null) {
			// Scrolls by how far the pointer moved since the last event. Example: stored point
			// (100,100), pointer now at (90,120) gives scroll(10,-20), then the point becomes
			// (90,120).
			scroll(mSpaceBarDragPoint.x - evt.x, mSpaceBarDragPoint.y - evt.y);
			mSpaceBarDragPoint.x = evt.x;
			mSpaceBarDragPoint.y = evt.y;
			adjustCursor(evt.x, evt.y);
		} else {
			adjust(evt);
			adjustToolTip(evt.x, evt.y);
			// While a mini-map drag is under way the document follows the pointer; otherwise only
			// the cursor is updated.
			if (mMiniMapMouseDown) {
				if (mMiniMapClickOffset != null) {
					evt.x += mMiniMapClickOffset.x;
					evt.y += mMiniMapClickOffset.y;
				}
				miniMapDrag(evt.x, evt.y);
			} else {
				adjustCursor(evt.x, evt.y);
			}
		}
	}

	/**
	 * Without a mouse event at hand, reads the pointer position from the display and converts it
	 * to canvas and then document coordinates.
	 */
	private void adjustCursor() {
		Point location = toControl(getDisplay().getCursorLocation());
		Point origin = getOrigin();
		if (origin != null) {
			location.x += origin.x;
			location.y += origin.y;
		}
		adjustCursor(location.x, location.y);
	}

	private void adjustCursor(int x, int y) {
		final Cursor cursor;
		// Priority: panning or mini-map drag shows an open hand, as does hovering the mini-map's
		// view rectangle; the rest of the mini-map shows a crosshair; a selectable element a hand;
		// anything else an arrow.
		if (mMiniMapMouseDown || mSpaceBarDown) {
			cursor = ToolkitPlugin.getOpenHandCursor();
		} else {
			if (isMiniMapViewClick(x, y)) {
				cursor = ToolkitPlugin.getOpenHandCursor();
			} else {
				if (isMiniMapClick(x, y)) {
					cursor = mCrosshairCursor;
				} else {
					if (findElement(x, y) != null) {
						cursor = mHandCursor;
					} else {
						cursor = mArrowCursor;
					}
				}
			}
		}
		setCursor(cursor);
	}

	@Override
	public void mouseDoubleClick(MouseEvent evt) {
		// A double-click on the mini-map jumps to that point and clears the drag flag its first
		// press set; on an element's select region it opens the function.
		if (evt.button == 1) {
			adjust(evt);
			if (evt.button == 1) {
				if (isMiniMapClick(evt.x, evt.y)) {
					miniMapDrag(evt.x, evt.y);
					mMiniMapMouseDown = false;
				} else {
					LocatedGraphicsElement element = findElement(evt);
					if (element != null) {
						if (element.isSelectRegionHit(evt.x, evt.y, evt.button)) {
							doubleClick(element);
						}
					}
				}
			}
		}
	}

	@Override
	public void mouseEnter(MouseEvent evt) {
		// While panning, the open-hand cursor is left unchanged; mouseExit follows the same rule.
		if (!mSpaceBarDown) {
			adjust(evt);
			adjustCursor(evt.x, evt.y);
		}
	}

	@Override
	public void mouseExit(MouseEvent evt) {
		if (!mSpaceBarDown) {
			adjust(evt);
			adjustCursor(evt.x, evt.y);
		}
	}

	@Override
	public void mouseHover(MouseEvent evt) {
		// Hover only refreshes the tooltip, using document coordinates.
		adjust(evt);
		adjustToolTip(evt.x, evt.y);
	}

	/**
	 * Drops invisible elements from the stored selection in place and returns a copy of what is
	 * left.
	 */
	private List<LocatedGraphicsElement> getSelectionElements() { // cleanse
																	// invisible
																	// elements
		// remove invisible elements from retained selection
		Iterator<LocatedGraphicsElement> iterator = mSelectedElements.iterator();
		while (iterator.hasNext()) {
			LocatedGraphicsElement element = iterator.next();
			if (!element.isVisible()) {
				iterator.remove();
			}
		}
		return new ArrayList<LocatedGraphicsElement>(mSelectedElements);
	}

	/**
	 * Only boxes take part in keyboard navigation; arrow, Home and End keys act only when this
	 * list has exactly one entry.
	 */
	private List<LocatedGraphicsElement> getTabbableSelection() {
		List<LocatedGraphicsElement> tabbableSelection = new ArrayList<LocatedGraphicsElement>(getSelectionElements());
		Iterator<LocatedGraphicsElement> iterator = tabbableSelection.iterator();
		while (iterator.hasNext()) {
			LocatedGraphicsElement element = iterator.next();
			if (!(element instanceof FunctionBox)) {
				iterator.remove();
			}
		}
		return tabbableSelection;
	}

	@Override
	public void keyPressed(KeyEvent evt) {
		// Space switches on pan mode until keyReleased. Enter scrolls to the selected box that
		// sorts first by location; Tab and Shift+Tab move through annotation order; arrows and
		// Home/End move through the layout.
		if (evt.character == ' ') {
			mSpaceBarDown = true;
			setCursor(ToolkitPlugin.getOpenHandCursor());
		} else {
			if (evt.character == '\r') {
				List<LocatedGraphicsElement> selection = getTabbableSelection();
				Collections.sort(selection, LocationComparator.ASCENDING);
				List<GraphicsElement> elements = new ArrayList<GraphicsElement>(selection);
				scrollTo(elements);
			} else {
				if (evt.keyCode == SWT.TAB) {
					centerAndSelect((evt.stateMask & SWT.SHIFT) != 0 ? getPreviousInTabOrder() : getNextInTabOrder());
				} else {
					if (evt.keyCode == SWT.ARROW_UP || evt.keyCode == SWT.ARROW_DOWN) {
						List<LocatedGraphicsElement> selection = getTabbableSelection();
						if (selection.size() == 1) {
							LocatedGraphicsElement element = selection.get(0);
							boolean isUp = evt.keyCode == SWT.ARROW_UP;
							quickSelect(isUp ? getElementAbove(element) : getElementBelow(element));
						}
					} else {
						if (evt.keyCode == SWT.ARROW_LEFT || evt.keyCode == SWT.ARROW_RIGHT) {
							List<LocatedGraphicsElement> selection = getTabbableSelection();
							if (selection.size() == 1) {
								LocatedGraphicsElement element = selection.get(0);
								boolean isLeft = evt.keyCode == SWT.ARROW_LEFT;
								quickSelect(isLeft ? getElementLeftOf(element) : getElementRightOf(element));
							}
						} else {
							if (evt.keyCode == SWT.HOME || evt.keyCode == SWT.END) {
								List<LocatedGraphicsElement> selection = getTabbableSelection();
								if (selection.size() == 1) {
									LocatedGraphicsElement element = selection.get(0);
									boolean isHome = evt.keyCode == SWT.HOME;
									quickSelect(isHome ? getElementHomeFrom(element) : getElementEndFrom(element));
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent evt) {
		// If a pan drag is still under way the cursor is left alone; otherwise it is recomputed
		// from the pointer's current position.
		if (evt.character == ' ') {
			mSpaceBarDown = false;
			if (mSpaceBarDragPoint == null) {
				adjustCursor();
			}
		}
	}

	/**
	 * Scrolls only when a corner falls outside the viewport. Example: viewport (0,0,400,300) and
	 * an element from (350,100) to (450,130); the bottom-right corner lies outside, so the view
	 * scrolls.
	 */
	private void quickSelect(LocatedGraphicsElement element) {
		if (element != null) {
			setSelection(element);
			Rectangle vp = getViewPort();
			if (!vp.contains(element.getLeft(), element.getTop())) {
				scrollTo(element);
			} else {
				if (!vp.contains(element.getRight(), element.getBottom())) {
					scrollTo(element);
				}
			}
		}
	}

	/**
	 * Unlike quickSelect, this always scrolls, even when the element is already fully visible.
	 */
	private void centerAndSelect(LocatedGraphicsElement element) {
		if (element != null) {
			setSelection(element);
			scrollTo(element);
		}
	}

	/**
	 * Changes the event in place from canvas to document coordinates, so each handler applies it
	 * once before reading evt.x and evt.y.
	 */
	private void adjust(MouseEvent evt) {
		Point origin = getOrigin();
		if (origin != null) {
			evt.x += origin.x;
			evt.y += origin.y;
		}
	}

	/**
	 * Returns the shared scratch list, which findElement empties after each use, so callers must
	 * not keep it.
	 */
	private List<LocatedGraphicsElement> getElements() {
		mTempElements.clear();
		getSelectableElements(mTempElements);
		return mTempElements;
	}

	private LocatedGraphicsElement findElement(MouseEvent evt) {
		return findElement(evt.x, evt.y);
	}

	/**
	 * Returns the first visible element containing the point, in getSelectableElements order; the
	 * visibility check here also covers dots, which are listed with their boxes.
	 */
	private LocatedGraphicsElement findElement(int x, int y) {
		List<LocatedGraphicsElement> elements = getElements();
		LocatedGraphicsElement elementFound = null;
		for (LocatedGraphicsElement element : elements) {
			if (element.isVisible()) {
				if (element.contains(x, y)) {
					elementFound = element;
					break;
				}
			}
		}
		mTempElements.clear();
		return elementFound;
	}
}
