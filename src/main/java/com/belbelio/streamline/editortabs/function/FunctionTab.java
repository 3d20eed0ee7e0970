/*
 * Shows a filterable table of the functions reported by the instruction-counter source currently
 * selected in the editor's view model. A row is shown when its name matches the filter text and,
 * if the timeline has processes or threads selected, when one of its call paths belongs to them.
 * createContent builds the outline and registers an updater on the view model's current-source
 * property; the updater calls back into loadFunctionOutline, which rebuilds every row from the
 * source's symbols. reloadOutline compares the timeline selection with the set stored in
 * previouslySelectedPidsAndTids and reloads only on change or when forced. findMatches re-filters
 * the cached symbol list, and selection changes refresh the two toolbar readouts.
 */
package com.belbelio.streamline.editortabs.function;

import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.editortabs.EditorTab;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.editortabs.IUpdateOnDisplayTab;
import com.belbelio.streamline.editortabs.InstructionCounterOutlineUpdater;
import com.belbelio.streamline.editortabs.InstructionCountersViewModel;
import com.belbelio.streamline.editortabs.InstructionCountersViewUtils;
import com.belbelio.streamline.plugin.OpenSourceFileAction;
import com.belbelio.streamline.plugin.StreamlineContextMenu;
import com.belbelio.streamline.editortabs.callpath.ToggleCallStacksGroupingAction;
import com.belbelio.streamline.editortabs.callpath.ToggleFilterCallStacksAction;
import com.belbelio.streamline.editortabs.callpath.ToggleFilterKernelAddressesAction;
import com.belbelio.streamline.editortabs.callpath.ToggleUseInlinesAction;
import com.belbelio.streamline.editortabs.report.AnalysisOutline;
import com.belbelio.streamline.editortabs.report.ExportTableAction;
import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportData;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.utility.CommandAction;
import com.belbelio.streamline.utility.ICommandTarget;
import com.belbelio.streamline.widget.CustomToolbar;
import com.belbelio.streamline.widget.CustomToolbar.LayoutData;
import com.belbelio.streamline.widget.FilterField;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.SafeUpdate;
import com.belbelio.streamline.widget.ToolbarReadout;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.Header;
import com.belbelio.streamline.widget.outline.IOutlineListener;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.selection.StdSelection;
import com.belbelio.utils.NullChecking;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.actions.ActionFactory;

public class FunctionTab extends EditorTab
		implements FilterField.IFilterMatcher, ICommandTarget, IOutlineListener<EnumColumn<FunctionRowValue>>, ISelectionChangedListener, IUpdateOnDisplayTab {

	/**
	 * Created in fillToolbar; loadFunctionOutline checks it for null and then applies no name
	 * filter.
	 */
	private FilterField mFilterField;
	private AnalysisOutline<FunctionRowValue> mFunctionOutline;
	/**
	 * Readout showing how many rows are selected, written by
	 * selectionChanged(SelectionChangedEvent).
	 */
	private ToolbarReadout mTotalsField;
	/**
	 * Readout showing the formatted sample value and percentage for the selected functions, or the
	 * not-available text.
	 */
	private ToolbarReadout mSamplesField;

	/**
	 * Created and registered on the current-source property in createFunctionOutline, and
	 * unregistered in dispose; fillToolbar and reloadOutline call it, so both need
	 * createFunctionOutline to have run first.
	 */
	private InstructionCounterFunctionOutlineUpdater updateListener;

	/** A set of all the pids/tids selected last time, used to detect changes */
	private @Nullable TIntSet previouslySelectedPidsAndTids;

	/**
	 * These four toggles exist only when the analysis can filter stacks dynamically; otherwise
	 * they stay null and updateFilterActions skips them.
	 */
	private @Nullable ToggleFilterCallStacksAction filterCallStacksAction;
	private @Nullable ToggleFilterKernelAddressesAction filterKernelAddressesAction;
	private @Nullable ToggleUseInlinesAction useInlinesAction;
	private @Nullable ToggleCallStacksGroupingAction toggleCallStacksGroupingAction;

	/**
	 * Symbol list last taken from a non-null source in loadFunctionOutline; findMatches filters
	 * this list again without asking the source. It starts empty, so filtering before the first
	 * load yields no rows.
	 */
	private @NonNull List<@NonNull FunctionRowValue> mappedRowValues = Collections.emptyList();

	/**
	 * The constructor.
	 *
	 * @param editor the editor that contains the tab
	 */
	public FunctionTab(@NonNull AnalysisEditor editor, BaseTimelineContent baseTimelineContent) {
		super(editor, baseTimelineContent);
		init();
	}

	@Override
	public void deleteSelectionRequested(Outline<EnumColumn<FunctionRowValue>> outline) {
		// FunctionTab doesn't support deletions
	}

	@Override
	public void editorChanged(Outline<EnumColumn<FunctionRowValue>> outline) {
	}

	/**
	 * The listener is removed before the superclass disposes the tab, so a later change of the
	 * current source does not call into a disposed outline; the null check covers a tab whose
	 * content was never created.
	 */
	@Override
	public void dispose() {
		if (updateListener != null) {
			getInstructionCounterViewModel().propertyCurrentSelectedSource().removeValueChangeListener(updateListener);
		}
		super.dispose();
	}

	/**
	 * @see IFilterMatcher#findMatches(FilterField) .
	 */
	@Override
	public void findMatches(FilterField field) {
		String config;
		OutlineModel<EnumColumn<FunctionRowValue>> model;
		Set<FunctionRowValue> selected;
		List<@NonNull Row<EnumColumn<FunctionRowValue>>> selection;
		List<@NonNull Row<EnumColumn<FunctionRowValue>>> rows;
		Pattern pattern;
		// set up a lot of variables in preparation of the transfer
		config = mFunctionOutline.getConfig();
		model = mFunctionOutline.getModel();
		selected = new HashSet<>();
		selection = new ArrayList<>();
		rows = new ArrayList<>();
		// record the selected items so that they can be reselected
		for (@SuppressWarnings("null") Row<EnumColumn<FunctionRowValue>> row : model.getSelectionAsList()) {
			selected.add(((FunctionRow)row).getModelObject());
		}
		// transfer only matching items to the model
		mFunctionOutline.setAllowLazyAdjust(false);
		// Selection notifications are switched off while rows are replaced and the saved flag is
		// restored afterwards, so listeners do not react to the transient empty table.
		boolean canNotify = model.getSelection().canNotify();
		model.getSelection().setNotify(false);
		model.removeAllRows();
		pattern = field.getPattern();
		// Read into a local once so the lambda below sees one consistent set for the whole pass.
		final TIntSet selectedPidsAndTids = previouslySelectedPidsAndTids;
		for (FunctionRowValue function : mappedRowValues) {
			// Keeps a function when its name matches and, with a non-empty pid/tid selection, at
			// least one associated call path has a non-null owning thread or process row that is
			// selected. Example: selection {42}, call paths owned by threads 42 and 7, so the
			// function is kept.
			if (pattern.matcher(function.getName()).find()
					&& (selectedPidsAndTids == null || selectedPidsAndTids.isEmpty()
							|| function.getAssociatedCallPaths()
									.stream()
									.map(cp -> cp.getOwningThreadOrProcessRow())
									.anyMatch(r -> r != null && isSelectedPidOrTid(selectedPidsAndTids, r)))) {
				FunctionRow row = new FunctionRow(function);
				rows.add(row);
				// Rows are newly created, so reselection works by FunctionRowValue equality
				// against the values recorded before the rows were removed.
				if (selected.contains(function)) {
					selection.add(row);
				}
			}
		}
		model.addNonHierarchicalRowsFast(rows);
		// Reapplies the column configuration captured at the start, since removing all rows
		// happened under it.
		mFunctionOutline.applyConfig(config, true, true);
		mFunctionOutline.setAllowLazyAdjust(true);
		model.getSelection().setNotify(canNotify);
		mFunctionOutline.adjustScrollBarsForContent();
		// reselect the desired items
		if (!selection.isEmpty()) {
			model.select(selection, false);
		}
		// Fired even when nothing was reselected, which lets selection listeners such as this tab
		// refresh the readouts for the new rows.
		mFunctionOutline.notifyOfSelectionChange();
	}

	public AnalysisOutline<FunctionRowValue> getFunctionOutline() {
		return mFunctionOutline;
	}

	@Override
	public ISelectionProvider getSelectionProvider() {
		return mFunctionOutline;
	}

	/**
	 * The filter field gets the first chance at a command; only a command it does not handle is
	 * passed on, and then only when the outline has keyboard focus.
	 */
	@Override
	public void obeyCommand(CommandAction commandAction) {
		String command;
		command = commandAction.getCommand();
		if (!mFilterField.handleCommand(command)) {
			if (mFunctionOutline.isFocusControl()) {
				mFunctionOutline.obeyCommand(commandAction);
			}
		}
	}

	/**
	 * @see com.belbelio.streamline.editortabs.IUpdateOnDisplayTab#onTabDisplayed()
	 */
	@Override
	public void onTabDisplayed() {
		// Not forced, so the outline is rebuilt only when the timeline's pid/tid selection differs
		// from the one used at the last load.
		reloadOutline(false);
	}

	/**
	 * Decides whether the outline must be rebuilt from the timeline selection. Example: stored
	 * null and new {5} stores a copy and reloads; stored {5} and new {5} unforced does nothing;
	 * stored {5} and new empty clears the field and reloads. The field is updated before
	 * recomputeFromModelChange because populateOutline in the updater reads it.
	 */
	private void reloadOutline(boolean force) {
		@NonNull InstructionCountersViewModel instructionCounterViewModel = getInstructionCounterViewModel();
		@Nullable
		IInstructionCounterSource instructionCounterSource = instructionCounterViewModel.propertyCurrentSelectedSource()
				.getValue();
		BaseTimelineContent baseTimelineContent = getBaseTimelineContent();
		TIntSet newlySelectedPidsAndTids = baseTimelineContent == null ? null : baseTimelineContent.getSelectedProcessAndThreadIds();
		TIntSet previouslySelectedPidsAndTids = this.previouslySelectedPidsAndTids;

		final boolean previousIsEmpty = previouslySelectedPidsAndTids == null || previouslySelectedPidsAndTids.isEmpty();
		final boolean newIsEmpty = newlySelectedPidsAndTids == null || newlySelectedPidsAndTids.isEmpty();
		if (newIsEmpty) {
			// No PIDs/TIDs selected now
			if (force || !previousIsEmpty) {
				this.previouslySelectedPidsAndTids = null;
				updateListener.recomputeFromModelChange(instructionCounterSource);
			}
		} else if (force || previousIsEmpty || !NullChecking.equalsNullable(previouslySelectedPidsAndTids, newlySelectedPidsAndTids)) {
			// Newly selected pids/tids are different now from the ones
			// we made when we last refreshed
			TIntHashSet copyOfNew = new TIntHashSet(newlySelectedPidsAndTids);
			this.previouslySelectedPidsAndTids = copyOfNew;
			updateListener.recomputeFromModelChange(instructionCounterSource);
		}
		// else we don't need to do anything because nothing relevant has changed
	}

	/**
	 * Walks the selected indices from firstSelectedIndex, asking for the next one after each until
	 * a negative index ends the loop, then hands the collected functions to the code tab; nothing
	 * is sent when the selection is empty.
	 */
	@Override
	public void openSelectionRequested(Outline<EnumColumn<FunctionRowValue>> outline) {
		List<FunctionRowValue> functions;
		OutlineModel<EnumColumn<FunctionRowValue>> model;
		StdSelection selection;
		int index;
		FunctionRowValue function;

		model = outline.getModel();
		selection = model.getSelection();
		index = selection.firstSelectedIndex();
		functions = new ArrayList<>();
		while (index >= 0) {
			function = ((FunctionRow)(model.getRowAtIndex(index))).getModelObject();
			functions.add(function);
			index = selection.nextSelectedIndex(index + 1);
		}
		if (!functions.isEmpty()) {
			requireEditor().select(EditorTabID.CODE, new StructuredSelection(functions.toArray()));
		}
	}

	/**
	 * Posts the reload to the UI thread and skips it if the outline has been disposed by then; the
	 * reload is forced so it happens even when the pid/tid selection is unchanged.
	 */
	@Override
	public void recomputeFromModel() {
		final AnalysisOutline<FunctionRowValue> functionOutline = mFunctionOutline;
		Task.callOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (!functionOutline.isDisposed()) {
					reloadOutline(true);
				}
			}
		});
	}

	/**
	 * Selects the rows whose model objects equal any given function; functions with no visible
	 * row, for example because the filter hides them, are ignored. The outline then scrolls the
	 * selection into view.
	 */
	public void select(FunctionRowValue... functions) {
		OutlineModel<EnumColumn<FunctionRowValue>> model;
		FunctionRow row;
		List<@NonNull Row<EnumColumn<FunctionRowValue>>> rows;
		HashSet<FunctionRowValue> set;

		model = mFunctionOutline.getModel();
		rows = new ArrayList<>();
		set = new HashSet<>();
		for (FunctionRowValue function : functions) {
			set.add(function);
		}
		for (Row<EnumColumn<FunctionRowValue>> child : model.getRows()) {
			row = (FunctionRow)child;
			if (set.contains(row.getModelObject())) {
				rows.add(row);
			}
		}
		model.select(rows, false);
		mFunctionOutline.scrollSelectionIntoView(true);
	}

	@Override
	public void selectionChanged(Outline<EnumColumn<FunctionRowValue>> outline) {
	}

	/**
	 * Updates the readouts from the current selection: the totals field gets the row count and the
	 * samples field gets the source's value for the selected functions, or the not-available text
	 * when there is no source or nothing is selected.
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		@NonNull InstructionCountersViewModel instructionCounterViewModel = getInstructionCounterViewModel();
		@Nullable
		IInstructionCounterSource instructionCounterSource = instructionCounterViewModel.propertyCurrentSelectedSource()
				.getValue();
		List<Row<EnumColumn<FunctionRowValue>>> rows;
		int count;
		@NonNull String text;

		rows = mFunctionOutline.getModel().getSelectionAsList();
		count = rows.size();
		if (instructionCounterSource == null || rows.isEmpty()) {
			text = FunctionMessages.NA;
		} else {
			text = calculateFunctionTabSelectionText(instructionCounterSource,rows.stream().map(r -> (FunctionRow)r).map(ReportRow::getModelObject));
		}
		// Each setText reports whether the readout needs layout; the results are OR-ed so the
		// toolbar is laid out at most once.
		boolean needLayout = false;
		needLayout |= mTotalsField.setText(NumberUtils.prettyFormat(count));
		needLayout |= mSamplesField.setText(text);
		if (needLayout) {
			SafeUpdate.layout(getToolbar());
		}
	}

	/**
	 * Asks the source for one value and percentage over all selected functions and formats them
	 * with the messages' pattern; a null result from the source becomes the not-available text.
	 */
	private static @NonNull String calculateFunctionTabSelectionText(@NonNull IInstructionCounterSource source,
			@NonNull Stream<@NonNull FunctionRowValue> selectionStream) {
		ISampleCounterColumnAccessorFactory.PercentAndLong value = source.calculateFunctionTabSelectionValue(selectionStream);
		if (value == null) {
			return FunctionMessages.NA;
		}
		return MessageFormat.format(FunctionMessages.FORMAT, NumberUtils.format(value.value()),
				NumberUtils.formatPercentage(value.percent(), false));
	}

	@Override
	public boolean setFocus() {
		return mFunctionOutline.setFocus();
	}

	@Override
	public void sourceFilePathChanged() {
		// function outline has no source code indicators
		mFunctionOutline.redraw(); // but we can update file status
	}

	@Override
	protected Composite createContent() {
		Composite pageControl;

		pageControl = new Composite(this, SWT.NONE);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(pageControl);

		// create outline for functions
		createFunctionOutline(pageControl);
		return pageControl;
	}

	/**
	 * Builds the toolbar and needs createFunctionOutline to have run, since it reads
	 * mFunctionOutline and calls updateListener.
	 */
	@Override
	protected void fillToolbar(CustomToolbar toolbar) {
		@NonNull final Analysis analysis = getAnalysis();
		@NonNull InstructionCountersViewModel instructionCountersViewModel = getInstructionCounterViewModel();
		// Local shadowing the field so the lambdas and actions below get a non-null reference.
		@NonNull final AnalysisOutline<FunctionRowValue> mFunctionOutline = NullChecking.neverNull(this.mFunctionOutline);
		ToolbarReadout readout;

		// The toggle actions are created only here, which is why updateFilterActions treats them
		// as optional.
		if (analysis.canFilterStacksDynamically()) {
			filterCallStacksAction = new ToggleFilterCallStacksAction(analysis);
			toolbar.addAction(filterCallStacksAction);

			filterKernelAddressesAction = new ToggleFilterKernelAddressesAction(analysis);
			toolbar.addAction(filterKernelAddressesAction);

			toggleCallStacksGroupingAction = new ToggleCallStacksGroupingAction(analysis);
			toolbar.addAction(toggleCallStacksGroupingAction);

			useInlinesAction = new ToggleUseInlinesAction(analysis);
			toolbar.addAction(useInlinesAction);
		}

		toolbar.addAction(
				new OpenSourceFileAction(analysis::computeFullPath, mFunctionOutline, analysis::showPathSubstitutionDialog))
				.setLayoutData(new LayoutData().setGap(1));


		InstructionCountersViewUtils.createSelectCurrentSourceCombo(instructionCountersViewModel, ctx, toolbar, new LayoutData().setFillRowHeight().setMinimumWidth(50).setGap(5).setExcludeHidden());

		// filter
		mFilterField = new FilterField(toolbar, this, FunctionMessages.FILTER, FunctionMessages.FILTER_TOOLTIP);
		mFilterField.setLayoutData(new LayoutData().setFill().setMinimumWidth(100).setGap(5));

		mTotalsField = new ToolbarReadout(toolbar, NumberUtils.prettyFormat(0), SWT.END, FunctionMessages.TOTAL_TOOLTIP);
		// Minimum text width is that of three zero digits, so small counts do not make the readout
		// resize.
		mTotalsField.setDesiredMinimumTextWidth(FontInfo.get(mTotalsField.getFont()).getWidth("000")); //$NON-NLS-1$
		readout = mTotalsField;
		readout.setLayoutData(new LayoutData().setMinimumWidth(readout.computeSize(SWT.DEFAULT, SWT.DEFAULT).x).setGap(5));

		mSamplesField = new ToolbarReadout(toolbar, FunctionMessages.NA, SWT.END, FunctionMessages.SAMPLES_TOOLTIP);
		// Minimum text width is that of sixteen zero digits, leaving room for a value and its
		// percentage.
		mSamplesField.setDesiredMinimumTextWidth(FontInfo.get(mSamplesField.getFont())
				.getWidth("0000000000000000")); //$NON-NLS-1$
		readout = mSamplesField;
		readout.setLayoutData(new LayoutData().setMinimumWidth(readout.computeSize(SWT.DEFAULT, SWT.DEFAULT).x).setGap(5));

		toolbar.addAction(new ExportTableAction(analysis, mFunctionOutline, "functions_for_{0}.csv")); //$NON-NLS-1$
		// Runs after every toolbar element above has been created.
		updateListener.refresh();
	}

	@Override
	protected String getHelpID() {
		return "com.belbelio.streamline.functions"; //$NON-NLS-1$
	}

	/**
	 * Select-all and copy are both routed back to this tab, where obeyCommand gives the filter
	 * field first chance at them.
	 */
	@Override
	protected void initActionMap(Map<String, IAction> map) {
		String id;

		id = ActionFactory.SELECT_ALL.getId();
		map.put(id, new CommandAction(id, this));
		id = ActionFactory.COPY.getId();
		map.put(id, new CommandAction(id, this));
	}

	/**
	 * Populate the functions Outline
	 *
	 * @param selectedPidsAndTids if selected tids is not null or empty then only matching symbols are shown
	 */
	protected final void loadFunctionOutline(@Nullable IInstructionCounterSource instructionCounterSource,
			@Nullable TIntSet selectedPidsAndTids) {
		AnalysisOutline<FunctionRowValue> outline;
		List<FunctionRowValue> mappedRowValues;
		OutlineModel<EnumColumn<FunctionRowValue>> outlineModel;
		EnumColumn<FunctionRowValue> column;
		boolean canNotify;
		String config;
		IFunctionColumn functionColumn;

		outline = mFunctionOutline;
		config = outline.getConfig();
		outline.setAllowLazyAdjust(false);
		outlineModel = outline.getModel();
		canNotify = outlineModel.getSelection().canNotify();
		outlineModel.getSelection().setNotify(false);
		outlineModel.removeAllRows();

		// A pattern is used only when the filter field exists and holds non-blank text; otherwise
		// every name passes.
		final @Nullable Pattern pattern = mFilterField != null && !mFilterField.getText().trim().isEmpty() ? mFilterField.getPattern() : null;

		if (instructionCounterSource != null) {
			this.mappedRowValues = mappedRowValues = instructionCounterSource.getSymbols();
			
			// For very large symbol sets, set the default column widths from the source's preferred widths
			if (mappedRowValues.size() > 10000) {
				for (Iterator<EnumColumn<FunctionRowValue>> iter = outlineModel.getColumns().iterator(); iter.hasNext();) {
					column = iter.next();
					// Every column enum in this outline is cast to IFunctionColumn, so each column
					// added to the model must use one.
					functionColumn = (IFunctionColumn) column.getColumnEnum();
					// Width is the column's preferred width for this source plus 12, capped at the
					// column maximum. Example: preferred 200 and maximum 150 give 150; preferred
					// 100 and maximum 150 give 112.
					column.setDefaultPreferredWidth(
							Math.min(functionColumn.getPreferredWidth(instructionCounterSource) + 12, column.getMaxWidth()));
				}
			}
			ArrayList<Row<EnumColumn<FunctionRowValue>>> rows = new ArrayList<@NonNull Row<EnumColumn<FunctionRowValue>>>();
			// With pids/tids selected, each name match must also have a call path owned by a
			// selected process or thread; otherwise only the name filter applies.
			if (selectedPidsAndTids != null && !selectedPidsAndTids.isEmpty()) {
				for (FunctionRowValue function : mappedRowValues) {
					if (pattern == null || pattern.matcher(function.getName()).find()) {
						boolean matchesCallPathFilter = function.getAssociatedCallPaths()
															.stream()
															.map(cp -> cp.getOwningThreadOrProcessRow())
															.anyMatch(row -> row != null && isSelectedPidOrTid(selectedPidsAndTids, row));
						if (matchesCallPathFilter) {
							rows.add(new FunctionRow(function));
						}
					}
				}
			} else {
				StreamSupport.stream(mappedRowValues.spliterator(), false)
							 .filter(u -> pattern == null || pattern.matcher(u.getName()).find())
							 .map(FunctionRow::new)
							 .forEach(rows::add);
				
			}
			
			outlineModel.addNonHierarchicalRowsFast(rows);
			
		}
		outline.applyConfig(config, true, true);
		outline.setAllowLazyAdjust(true);
		// Columns are fitted after the configuration is reapplied, so the fit sees the restored
		// column set.
		outline.sizeColumnsToFit();
		outlineModel.getSelection().setNotify(canNotify);
		outline.getDefaultConfig();
		outline.adjustScrollBarsForContent();
	}

	/**
	 * @param selectedPidsAndTids - Must not be empty
	 * @param row - cannot be {@code null}
	 * @return whether the row's process or thread (or a thread's parent process) is selected
	 */
	private static boolean isSelectedPidOrTid(@NonNull TIntSet selectedPidsAndTids, @NonNull CallPathRowValue row) {
		switch (row.getCallPathNode().type) {
			case PROCESS:
				return selectedPidsAndTids.contains(Math.toIntExact(row.getCallPathNode().itemUID));
			case THREAD:
				if (selectedPidsAndTids.contains(Math.toIntExact(row.getCallPathNode().itemUID))) {
					return true;
				} else {
					CallPathRowValue process = row.getParent();
					if (process != null && process.getCallPathNode().type == CallPathNode.Type.PROCESS) {
						return selectedPidsAndTids.contains(Math.toIntExact(process.getCallPathNode().itemUID));
					}
					return false;
				}
			default:
				throw new AssertionError(row);
		}
	}

	/**
	 * Builds the header and outline inside a wrapper, stores the outline in mFunctionOutline,
	 * seeds the stored pid/tid set from the timeline so the first load respects it, and registers
	 * the tab as outline and selection listener. The context menu's function contributor gets a
	 * supplier, so its sorters are built from whichever source is current when the menu is shown.
	 */
	private Composite createFunctionOutline(Composite parent) {
		@NonNull final Analysis analysis = getAnalysis();
		@NonNull final InstructionCountersViewModel instructionCounterViewModel = getInstructionCounterViewModel();
		Composite wrapper;
		OutlineModel<EnumColumn<FunctionRowValue>> model;
		AnalysisOutline<FunctionRowValue> outline;
		Header<EnumColumn<FunctionRowValue>> header;

		wrapper = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(wrapper);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(wrapper);
		header = new Header<>(wrapper);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(header);
		model = new OutlineModel<>();

		outline = mFunctionOutline = new AnalysisOutline<>(analysis, wrapper, model, AnalysisOutline.ISelectionMatcher.forFunctionView(), false);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(outline);

		BaseTimelineContent baseTimelineContent = getBaseTimelineContent();
		TIntSet selectedPidsAndTids = baseTimelineContent == null ? null : baseTimelineContent.getSelectedProcessAndThreadIds();
		// An empty selection is stored as null, matching how reloadOutline treats empty and null
		// alike.
		previouslySelectedPidsAndTids = selectedPidsAndTids == null || selectedPidsAndTids.isEmpty()? null : new TIntHashSet(selectedPidsAndTids);

		outline.addOutlineListener(this);
		outline.addSelectionChangedListener(this);
		outline.setHeader(header);
		ContextMenu cm = StreamlineContextMenu.createStdContextMenu(getEditor(), outline, EditorTabID.FUNCTIONS);
		cm.add(new FunctionContributor(() -> createFunctionMenuContributionSorters(instructionCounterViewModel)));

		// The updater starts with the source current at this moment and is then registered to hear
		// later changes of it.
		updateListener = new InstructionCounterFunctionOutlineUpdater(outline, instructionCounterViewModel.propertyCurrentSelectedSource().getValue());
		instructionCounterViewModel.propertyCurrentSelectedSource().addValueChangeListener(updateListener);
		return wrapper;
	}

	/**
	 * Returns up to two sorters, self first, one for each top-callpaths metric supplier the active
	 * report data provides; each sorter looks up a node's metric by its uid. With no current
	 * source the list is empty.
	 */
	private static @NonNull List<FunctionContributor.@NonNull IFunctionContributorSortProperties> createFunctionMenuContributionSorters(
			@NonNull InstructionCountersViewModel instructionCounterViewModel) {
		IInstructionCounterSource source = instructionCounterViewModel.propertyCurrentSelectedSource().getValue();
		if (source == null) {
			return Collections.emptyList();
		}
		ISamplesReportData reportData = source.getActiveReportData();
		LongFunction<ISampleCounterColumnAccessorFactory.PercentAndLong> supplierSelf = reportData.getTopCallpathsMetricSupplier(false);
		LongFunction<ISampleCounterColumnAccessorFactory.PercentAndLong> supplierTotal = reportData.getTopCallpathsMetricSupplier(true);
		FunctionContributor.IFunctionContributorSortProperties selfResult = supplierSelf != null ? new FunctionContributor.IFunctionContributorSortProperties() {

			@Override
			public @NonNull String getName() {
				return FunctionMessages.TOP_LINKS_BY_SELF;
			}

			@Override
			public ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong getMetric(@NonNull CallPathNode node) {
				return supplierSelf.apply(node.uid);
			}
		} : null;
		FunctionContributor.IFunctionContributorSortProperties totalResult = supplierTotal != null ? new FunctionContributor.IFunctionContributorSortProperties() {

			@Override
			public @NonNull String getName() {
				return FunctionMessages.TOP_LINKS_BY_TOTAL;
			}

			@Override
			public ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong getMetric(@NonNull CallPathNode node) {
				return supplierTotal.apply(node.uid);
			}
		} : null;
		if (selfResult != null) {
			if (totalResult != null) {
				return List.of(selfResult, totalResult);
			}
			return List.of(selfResult);
		}
		if (totalResult != null) {
			return List.of(totalResult);
		}
		return Collections.emptyList();
	}

	private @NonNull InstructionCountersViewModel getInstructionCounterViewModel() {
		return requireEditor().requireInstructionCountersViewModel();
	}

	/**
	 * Parameters map to actions as follows: filterEnabled drives both filter toggles,
	 * groupByEnabled drives the inline toggle and invertEnabled drives the grouping toggle.
	 */
	private void updateFilterActions(boolean filterEnabled, boolean groupByEnabled, boolean invertEnabled) {
		final ToggleFilterCallStacksAction filterCallStacksAction = this.filterCallStacksAction;
		final ToggleFilterKernelAddressesAction filterKernelAddressesAction = this.filterKernelAddressesAction;
		final ToggleUseInlinesAction useInlinesAction = this.useInlinesAction;
		final ToggleCallStacksGroupingAction toggleCallStacksGroupingAction = this.toggleCallStacksGroupingAction;
		if (filterCallStacksAction != null) {
			filterCallStacksAction.setEnabled(filterEnabled);
		}
		if (filterKernelAddressesAction != null) {
			filterKernelAddressesAction.setEnabled(filterEnabled);
		}
		if (useInlinesAction != null) {
			useInlinesAction.setEnabled(groupByEnabled);
		}
		if (toggleCallStacksGroupingAction != null) {
			toggleCallStacksGroupingAction.setEnabled(invertEnabled);
		}
	}

	/**
	 * Connects the shared outline updater to this tab: it fills the outline through
	 * loadFunctionOutline and enables toolbar actions for the current source. It is an inner
	 * class, so it reads the tab's pid/tid field at call time; it is constructed with false and
	 * asserts that preferTotal stays false, so the totals-preference path throws.
	 */
	public final class InstructionCounterFunctionOutlineUpdater
			extends InstructionCounterOutlineUpdater<FunctionRowValue, IFunctionColumn> {
		public InstructionCounterFunctionOutlineUpdater(@NonNull AnalysisOutline<FunctionRowValue> outline,
				@Nullable IInstructionCounterSource instructionCounterSource) {
			super(outline, instructionCounterSource, false);
		}

		@Override
		public void recomputeFromPreferTotalsChange(boolean preferTotal) {
			throw new AssertionError(FunctionTab.class.getSimpleName() + ".recomputeFromPreferTotalsChange should not be called"); //$NON-NLS-1$
		}

		@Override
		protected @NonNull Iterable<@NonNull IFunctionColumn> aggregateColumns(
				@Nullable IInstructionCounterSource instructionCounterSource, boolean preferTotal) {
			assert !preferTotal;
			return FunctionColumn.aggregateColumns(instructionCounterSource);
		}

		@Override
		protected void populateOutline(@Nullable IInstructionCounterSource instructionCounterSource) {
			loadFunctionOutline(instructionCounterSource, previouslySelectedPidsAndTids);
		}

		@Override
		protected void updateOtherUiElements(@Nullable IInstructionCounterSource source) {
			// The filter toggles are enabled only when a source exists and supports dynamic stack
			// filtering; the inline and grouping toggles are enabled whenever a source exists.
			updateFilterActions(source != null && source.canFilterStacksDynamically(),
					source != null, source != null);
		}
	}

}
