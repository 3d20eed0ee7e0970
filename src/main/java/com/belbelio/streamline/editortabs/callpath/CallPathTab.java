/*
 * Shows the call-path tree of the currently selected instruction counter source, plus a lower pane
 * that lists the functions referenced under one selected path. createContent splits the tab into
 * the tree and the function area. createCallPathOutline registers an updater on the view model's
 * current-source property, and that updater rebuilds rows through loadCallPathOutline and
 * populateModel. Selecting exactly one path builds the function outline and its own per-source
 * caching updater, while any other selection brings the placeholder back. The filter field,
 * timeline process/thread selection and toolbar toggles all lead to rebuilds that save and reapply
 * the column config with selection notifications suppressed.
 */
package com.belbelio.streamline.editortabs.callpath;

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
import com.belbelio.streamline.editortabs.report.AnalysisOutline;
import com.belbelio.streamline.editortabs.report.ColumnUtils;
import com.belbelio.streamline.editortabs.report.ExportTableAction;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.hacks.ControlHacks;
import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.ICallPathFunctions;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathFunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.utility.CommandAction;
import com.belbelio.streamline.utility.ICommandTarget;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.CustomToolbar;
import com.belbelio.streamline.widget.FilterField;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.SafeUpdate;
import com.belbelio.streamline.widget.Splitter;
import com.belbelio.streamline.widget.ToolbarReadout;
import com.belbelio.streamline.widget.WidgetUtils;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.actions.ActionFactory;

public class CallPathTab extends EditorTab implements FilterField.IFilterMatcher, ICommandTarget, ISelectionChangedListener,
	IUpdateOnDisplayTab
{

	/**
	 * Drives the lower function pane from the main outline's selection. A single selected path
	 * builds the function outline or retargets it, and any other selection count tears it down.
	 */
	private final class CallPathOutlineListener implements IOutlineListener<EnumColumn<CallPathRowValue>>
	{
		/**
		 * Set in the same branch that assigns mCallPathFunctionOutline and cleared together with
		 * it, so it is non-null exactly while a function outline exists.
		 */
		private @Nullable InstructionCounterCallPathFunctionOutlineUpdater callPathFunctionUpdater;

		public CallPathOutlineListener()
		{
		}

		@Override
		public void editorChanged(Outline<EnumColumn<CallPathRowValue>> outline)
		{
		}

		@Override
		public void selectionChanged(Outline<EnumColumn<CallPathRowValue>> outline)
		{
			final @NonNull Analysis analysis = CallPathTab.this.getAnalysis();
			final @NonNull InstructionCountersViewModel instructionCounterViewModel =
				CallPathTab.this.getInstructionCounterViewModel();

			final @NonNull OutlineModel<EnumColumn<CallPathRowValue>> model = outline.getModel();
			final @Nullable AnalysisOutline<CallPathFunctionRowValue> callPathFunctionOutline =
				CallPathTab.this.mCallPathFunctionOutline;
			// Zero or several selected rows fall through to the else-if below, which removes the
			// function pane if one is showing.
			if (model.getSelectionCount() == 1) {
				final CallPathRowValue selection =
					((CallPathRow) NullChecking.neverNull(model.getFirstSelectedRow())).getModelObject();
				// The first single selection replaces the placeholder children with a fresh header
				// and function outline.
				if (callPathFunctionOutline == null) {
					WidgetUtils.disposeAllChildren(CallPathTab.this.mFunctionArea);

					final Header<EnumColumn<CallPathFunctionRowValue>> header =
						new Header<>(CallPathTab.this.mFunctionArea);
					GridDataFactory.fillDefaults().grab(true, false).applyTo(header);

					{
							{
								final OutlineModel<EnumColumn<CallPathFunctionRowValue>> model2 =
									new OutlineModel<>();
								model2.setUserRef(model.getUserRef());
								final AnalysisOutline<CallPathFunctionRowValue> outline2 =
									new AnalysisOutline<>(analysis, NullChecking.neverNull(CallPathTab.this.mFunctionArea),
										model2, AnalysisOutline.ISelectionMatcher.forCallPathFunctions(), false);

								CallPathTab.this.mCallPathFunctionOutline = outline2;
								GridDataFactory.fillDefaults().grab(true, true).applyTo(outline2);

								outline2.addOutlineListener(new CallPathFunctionOutlineListener());
								outline2.setHeader(header);

								final ContextMenu cm = StreamlineContextMenu
									.createStdContextMenu(CallPathTab.this.getEditor(), outline2);

									{
											{
												// The constructor immediately computes function data
												// for the selected path from whichever source is
												// current, so the new outline is populated before it
												// is shown.
												final @NonNull InstructionCounterCallPathFunctionOutlineUpdater listener2 =
													new InstructionCounterCallPathFunctionOutlineUpdater(outline2,
														instructionCounterViewModel.propertyCurrentSelectedSource()
															.getValue(), selection);

												this.callPathFunctionUpdater = listener2;
												// Registered on the source property so that
												// switching sources rebuilds the function pane. The
												// dispose listener unregisters it when the outline
												// goes away through disposeAllChildren.
												instructionCounterViewModel.propertyCurrentSelectedSource()
													.addValueChangeListener(listener2);
												outline2.addDisposeListener(e -> instructionCounterViewModel
													.propertyCurrentSelectedSource().removeValueChangeListener(listener2));

												// The sorters are produced by a supplier, so they
												// read the updater's data set at the moment the menu
												// is built rather than at creation time.
												cm.add(new CallPathFunctionContributor(
													() -> createCallPathFunctionsMenuContributionSorters(
														listener2)));
											}
									}

								// The children of mFunctionArea changed, so a deep relayout is
								// needed for the new header and outline to get sizes.
								CallPathTab.this.layout(true, true);
							}
					}
				}
				else {
						{
							// Not null here, because the field is assigned in the same step that
							// created the outline. Only the path changes, and the existing widgets
							// are reused.
							final InstructionCounterCallPathFunctionOutlineUpdater listener = NullChecking
								.neverNull(this.callPathFunctionUpdater);
							listener.setSelection(selection);
						}
				}
			}
			else if (callPathFunctionOutline != null) {
					{
						// Teardown order: unregister the updater, forget the outline, dispose the
						// widgets, then rebuild the placeholder.
						final @Nullable InstructionCounterCallPathFunctionOutlineUpdater listener =
							this.callPathFunctionUpdater;
						if (listener != null) {
							instructionCounterViewModel.propertyCurrentSelectedSource()
								.removeValueChangeListener(listener);

							this.callPathFunctionUpdater = null;
						}

						CallPathTab.this.mCallPathFunctionOutline = null;
						WidgetUtils.disposeAllChildren(CallPathTab.this.mFunctionArea);
						createPlaceholder(CallPathTab.this.mFunctionArea);

						CallPathTab.this.layout(true, true);
					}
			}
		}

		@Override
		public void deleteSelectionRequested(Outline<EnumColumn<CallPathRowValue>> outline)
		{
		}

		@Override
		public void openSelectionRequested(Outline<EnumColumn<CallPathRowValue>> outline)
		{
			// Sends the selected paths to the code tab. Structure-only nodes are dropped, so a
			// selection made only of those sends nothing.
			final List<@NonNull CallPathRowValue> paths = new ArrayList<>();

			final OutlineModel<EnumColumn<CallPathRowValue>> model = outline.getModel();
			final StdSelection selection = model.getSelection();

			// Walks the selected indices in order; a negative index from nextSelectedIndex ends
			// the loop.
			for (int index = selection.firstSelectedIndex(); index >= 0; index =
				selection.nextSelectedIndex(index + 1)) {
				final CallPathRowValue path = ((CallPathRow) model.getRowAtIndex(index)).getModelObject();

				if (!path.isStructureOnlyNode()) {
					paths.add(path);
				}
			}

			if (!paths.isEmpty()) {
				CallPathTab.this.requireEditor().select(EditorTabID.CODE,
					new StructuredSelection(paths.toArray()));
			}
		}
	}

	/**
	 * Builds the "select a path" message centred in a list-coloured wrapper. The separator is
	 * added to parent, not to the wrapper, so it sits below the wrapper in the same grid column.
	 */
	private static void createPlaceholder(Composite parent)
	{
		final Composite wrapper = new Composite(parent, SWT.NONE);
		ControlHacks.setBackground(wrapper, Colors.getListBackground());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(wrapper);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(wrapper);

		final Label label = new Label(wrapper, SWT.CENTER | SWT.WRAP);
		label.setText(CallPathMessages.SELECT);
		ControlHacks.setBackground(label, Colors.getListBackground());
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, true).applyTo(label);

		// Horizontal separator below the placeholder
		GridDataFactory.fillDefaults().grab(true, false).applyTo(new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL));
	}

	private FilterField mFilterField;
	private CallPathOutline mCallPathOutline;

	/**
	 * Binds the generic updater to this tab. Columns come from CallPathColumn, rows are rebuilt
	 * through loadCallPathOutline, and toolbar enablement goes through updateFilterActions.
	 */
	public final class InstructionCounterCallPathOutlineUpdater
		extends InstructionCounterOutlineUpdater<CallPathRowValue, ICallPathColumn>
	{
		public InstructionCounterCallPathOutlineUpdater(
			@NonNull AnalysisOutline<CallPathRowValue> outline,
			@Nullable IInstructionCounterSource instructionCounterSource, boolean preferTotal)
		{
			super(outline, instructionCounterSource, preferTotal);
		}

		@Override
		protected @NonNull Iterable<@NonNull ICallPathColumn> aggregateColumns(
			@Nullable IInstructionCounterSource source, boolean preferTotals)
		{
			return CallPathColumn.aggregateColumns(source, preferTotals);
		}

		@Override
		protected void populateOutline(@Nullable IInstructionCounterSource newSource)
		{
			// Passes the current process/thread restriction so that a source change keeps the
			// timeline-selection filtering.
			CallPathTab.this.loadCallPathOutline(newSource, previouslySelectedPidsAndTids);
		}

		@Override
		protected void updateOtherUiElements(@Nullable IInstructionCounterSource newSource)
		{
			// A null source disables every toggle. Grouping and inlines need only a source, while
			// stack filtering and totals also depend on the source's capabilities.
			final boolean canFilterStacksDynamically =
				newSource != null ? newSource.canFilterStacksDynamically() : false;
			final boolean canGetTotals = newSource != null;
			final boolean canSetGrouping = newSource != null;
			final boolean canUseTotals = newSource != null ? newSource.canShowCallPathTotalsColumns() : false;
			updateFilterActions(canFilterStacksDynamically, canGetTotals, canSetGrouping, canUseTotals);
		}
	}

	/**
	 * Created in createCallPathOutline and unregistered from the source property in dispose.
	 * reloadOutline and fillToolbar dereference it, so the call-path outline must be built before
	 * they run.
	 */
	private CallPathTab.InstructionCounterCallPathOutlineUpdater updateListener;

	private Composite mFunctionArea;
	/**
	 * Null while the placeholder is shown. obeyCommand and sourceFilePathChanged check it before
	 * use.
	 */
	private AnalysisOutline<CallPathFunctionRowValue> mCallPathFunctionOutline;
	/**
	 * These toggles are created only when the analysis can filter stacks dynamically, so each may
	 * stay null; updateFilterActions skips null ones.
	 */
	private @Nullable ToggleFilterCallStacksAction filterCallStacksAction;
	private @Nullable ToggleFilterKernelAddressesAction filterKernelAddressesAction;
	private @Nullable ToggleUseInlinesAction useInlinesAction;
	private @Nullable ToggleCallStacksGroupingAction toggleCallStacksGroupingAction;
	private @Nullable ToggleCallpathTotalsAction useTotalsAction;

	/**
	 * The process/thread id set last applied to the outline. Null or empty means no restriction.
	 * It is held as a private copy so that later changes to the timeline's set are detected
	 * instead of aliased.
	 */
	private @Nullable TIntSet previouslySelectedPidsAndTids;

	/**
	 * The first readout shows the count of selected rows, and the second shows the sample value
	 * and percentage for the selection.
	 */
	private ToolbarReadout mTotalsField;
	private ToolbarReadout mSamplesField;

	public CallPathTab(@NonNull AnalysisEditor editor, BaseTimelineContent baseTimelineContent)
	{
		super(editor, baseTimelineContent);
		init();
	}

	@Override
	public void dispose()
	{
		if (updateListener != null) {
			final @NonNull InstructionCountersViewModel instructionCounterViewModel =
				getInstructionCounterViewModel();
			instructionCounterViewModel.propertyCurrentSelectedSource().removeValueChangeListener(updateListener);
		}
		super.dispose();
	}

	/**
	 * Rebuilds the tree against the filter field's pattern and keeps the column config. When the
	 * pattern is empty, the call paths that were selected before are found again, disclosed and
	 * reselected.
	 */
	@Override
	public void findMatches(FilterField field)
	{
			{
				final @NonNull InstructionCountersViewModel instructionCounterViewModel =
					getInstructionCounterViewModel();
				final @Nullable IInstructionCounterSource instructionCounterSource =
					instructionCounterViewModel.propertyCurrentSelectedSource().getValue();

				// The config is captured before rows are removed and reapplied after repopulating,
				// so column widths and order survive the rebuild.
				final String config = this.mCallPathOutline.getConfig();
				final OutlineModel<EnumColumn<CallPathRowValue>> outlineModel = this.mCallPathOutline.getModel();

				final Set<CallPathRowValue> selected = new HashSet<>();

					{
						for (final Row<EnumColumn<CallPathRowValue>> row : outlineModel.getSelectionAsList()) {
							selected.add(((CallPathRow) row).getModelObject());
						}
					}

				final List<@NonNull Row<EnumColumn<CallPathRowValue>>> selection = new ArrayList<>();

				// Lazy adjustment and selection notifications are turned off while rows churn.
				// Notify is later restored to its previous state rather than forced on.
				this.mCallPathOutline.setAllowLazyAdjust(false);
				final boolean enableNotify = outlineModel.getSelection().canNotify();
				outlineModel.getSelection().setNotify(false);

				// Remove rows
				outlineModel.removeAllRows();

				final Pattern pattern = field.getPattern();
				final boolean emptyPattern = pattern.pattern().isEmpty();

				{
						{
							if (instructionCounterSource != null) {
								populateModel(instructionCounterSource, previouslySelectedPidsAndTids, outlineModel,
									pattern);
							}
						}
				}

				this.mCallPathOutline.applyConfig(config, true, true);

				this.mCallPathOutline.setAllowLazyAdjust(true);
				outlineModel.getSelection().setNotify(enableNotify);
				this.mCallPathOutline.adjustScrollBarsForContent();

				// When emptyPattern, restore old selection
				if (emptyPattern && !selected.isEmpty()) {
					final @NonNull List<@NonNull Row<EnumColumn<CallPathRowValue>>> rows = new ArrayList<>();

						{
							for (final Row<EnumColumn<CallPathRowValue>> outlineRow : outlineModel
								.getTopLevelRows()) {
								collectMatches(rows, selected, outlineRow);
							}
						}

					outlineModel.select(rows, false);
				}
				else if (!selection.isEmpty()) {
					outlineModel.select(selection, false);
				}

				// An explicit notification is needed because the selection changed while
				// notifications were off.
				this.mCallPathOutline.notifyOfSelectionChange();
			}
	}

	public CallPathOutline getCallPathOutline()
	{
		return mCallPathOutline;
	}

	@Override
	public ISelectionProvider getSelectionProvider()
	{
		return mCallPathOutline;
	}

	@Override
	public void obeyCommand(CommandAction commandAction)
	{
		final String command = commandAction.getCommand();
		if (!mFilterField.handleCommand(command)) {
			// Commands go first to the filter field, then to whichever outline has focus. If
			// neither outline has focus, the command is dropped.
			if (mCallPathFunctionOutline != null && mCallPathFunctionOutline.isFocusControl()) {
				mCallPathFunctionOutline.obeyCommand(commandAction);
			}
			else if (mCallPathOutline.isFocusControl()) {
				mCallPathOutline.obeyCommand(commandAction);
			}
		}
	}

	@Override
	public void onTabDisplayed()
	{
		// A non-forced reload rebuilds only when the timeline's process/thread selection differs
		// from the one already applied.
		reloadOutline(false);
	}

	/**
	 * Compares the timeline's process/thread selection with the last one applied. Example:
	 * previous {12, 34} and new {12} are not equal, so a copy of {12} is stored and the outline
	 * recomputed. Previous null and new empty does nothing unless force is set. Previous {12} and
	 * new empty clears the restriction and recomputes.
	 */
	private void reloadOutline(boolean force)
	{
		final @NonNull InstructionCountersViewModel instructionCounterViewModel =
			getInstructionCounterViewModel();

		final @Nullable IInstructionCounterSource instructionCounterSource =
			instructionCounterViewModel.propertyCurrentSelectedSource().getValue();
		final BaseTimelineContent baseTimelineContent = getBaseTimelineContent();

		final TIntSet newlySelectedPidsAndTids =
			baseTimelineContent == null ? null : baseTimelineContent.getSelectedProcessAndThreadIds();
		final TIntSet previouslySelectedPidsAndTids = this.previouslySelectedPidsAndTids;

		final boolean previousIsEmpty = previouslySelectedPidsAndTids == null || previouslySelectedPidsAndTids.isEmpty();
		final boolean newIsEmpty = newlySelectedPidsAndTids == null || newlySelectedPidsAndTids.isEmpty();

		if (newIsEmpty) {
			// No selection now
			if (force || !previousIsEmpty) {
				// Select-all now but wasn't yet
				this.previouslySelectedPidsAndTids = null;
				this.updateListener.recomputeFromModelChange(instructionCounterSource);
			}
		}
		else if (force // User request
			|| previousIsEmpty || // No selection before, there is one now
			!NullChecking.equalsNullable(previouslySelectedPidsAndTids, newlySelectedPidsAndTids)) // Selection
			// changed
		{
			// Copies the timeline's set so that later comparisons are not made against the same
			// mutating object.
			final TIntHashSet newSet = new TIntHashSet(newlySelectedPidsAndTids);
			this.previouslySelectedPidsAndTids = newSet;
			this.updateListener.recomputeFromModelChange(instructionCounterSource);
		}
	}

	@Override
	public void recomputeFromModel()
	{
		// May be called off the UI thread. The work is posted to the UI thread, and the disposed
		// check covers a tab closed before the runnable runs.
		final AnalysisOutline<CallPathRowValue> outline = this.mCallPathOutline;
		Task.callOnUIThread(new Runnable() {
			@Override
			public void run()
			{
				if (!outline.isDisposed()) {
					reloadOutline(true);
				}
			}
		});
	}

	/**
	 * Selects every row whose model object equals one of the given paths, searching the whole
	 * tree, then scrolls to the selection. Duplicate arguments collapse in the set, and paths
	 * without a row are ignored.
	 */
	public void select(CallPathRowValue... paths)
	{
		final OutlineModel<EnumColumn<CallPathRowValue>> model = mCallPathOutline.getModel();
		final List<@NonNull Row<EnumColumn<CallPathRowValue>>> rows = new ArrayList<>();

		final Set<CallPathRowValue> set = new HashSet<>();
		for (final CallPathRowValue obj : paths) {
			set.add(obj);
		}

			{
				for (final Row<EnumColumn<CallPathRowValue>> outlineRow : model.getTopLevelRows()) {
					collectMatches(rows, set, outlineRow);
				}
			}

		model.select(rows, false);
		mCallPathOutline.scrollSelectionIntoView(true);
	}

	/**
	 * Refreshes both readouts from the main outline's selection, and relays out the toolbar only
	 * when a readout asks for it.
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event)
	{
		final @NonNull InstructionCountersViewModel instructionCounterViewModel =
			getInstructionCounterViewModel();
		final @Nullable IInstructionCounterSource instructionCounterSource =
			instructionCounterViewModel.propertyCurrentSelectedSource().getValue();

		final @NonNull List<Row<EnumColumn<CallPathRowValue>>> selection =
			mCallPathOutline.getModel().getSelectionAsList();
		final int selected = selection.size();

		boolean needLayout = false;

		// A true result from setText, or a readout that does not exist yet, sets needLayout.
		needLayout |= mTotalsField != null ? mTotalsField.setText(NumberUtils.prettyFormat(selected)) : true;

		final @NonNull String textValue;
		// Sample text needs both a source and a non-empty selection. Otherwise the readout shows
		// N/A.
		if (instructionCounterSource != null && !selection.isEmpty()) {
			textValue = calculateCallPathTabSelectionText(instructionCounterSource,
				selection.stream().map(CallPathRow.class::cast).map(CallPathRow::getModelObject));
		}
		else {
			textValue = CallPathMessages.NA;
		}

		needLayout |= mSamplesField != null ? mSamplesField.setText(textValue) : true;

		if (needLayout) {
			SafeUpdate.layout(getToolbar());
		}
	}

	/**
	 * The source aggregates the selected paths. A null result becomes N/A; otherwise the value and
	 * percentage are filled into SAMPLES_FORMAT.
	 */
	private static @NonNull String calculateCallPathTabSelectionText(
		@NonNull IInstructionCounterSource instructionCounterSource,
		@NonNull Stream<@NonNull CallPathRowValue> selection)
	{
		final ISampleCounterColumnAccessorFactory.PercentAndLong value =
			instructionCounterSource.calculateCallPathTabSelectionValue(selection);
		return value == null ? CallPathMessages.NA
			: MessageFormat.format(CallPathMessages.SAMPLES_FORMAT, NumberUtils.format(value.value()),
				NumberUtils.formatPercentage(value.percent(), false));
	}

	@Override
	public boolean setFocus()
	{
		return mCallPathOutline.setFocus();
	}

	@Override
	public void sourceFilePathChanged()
	{
		// Both outlines are redrawn so that cells that depend on source paths repaint with the new
		// mapping.
		mCallPathOutline.redraw();
		if (mCallPathFunctionOutline != null) {
			mCallPathFunctionOutline.redraw();
		}
	}

	/**
	 * The call-path outline is created first, so it is the splitter pane that receives weight 70;
	 * the function area receives 30.
	 */
	@Override
	protected Composite createContent()
	{
		final Composite content = new Composite(this, SWT.NONE);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(content);

		final Splitter splitter = new Splitter(content, true);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(splitter);

		createCallPathOutline(splitter);
		createFunctionArea(splitter);

		splitter.setWeights(new int[] { 70, 30 });

		return content;
	}

	@Override
	protected void fillToolbar(CustomToolbar toolbar)
	{
		final @NonNull Analysis analysis = getAnalysis();
		final @NonNull InstructionCountersViewModel instructionCountersViewModel =
			getInstructionCounterViewModel();
		// This local shadows the field but refers to the same outline and is asserted non-null up
		// front.
		final @NonNull CallPathOutline mCallPathOutline = NullChecking.neverNull(this.mCallPathOutline);

		toolbar.addAction(new ExpandCollapseAllAction(mCallPathOutline, true));
		toolbar.addAction(new ExpandCollapseAllAction(mCallPathOutline, false));

		// Without dynamic stack filtering, none of the five toggles is created, and their fields
		// stay null.
		if (analysis.canFilterStacksDynamically()) {
			this.filterCallStacksAction = new ToggleFilterCallStacksAction(analysis);
			toolbar.addAction(this.filterCallStacksAction);
			this.filterKernelAddressesAction = new ToggleFilterKernelAddressesAction(analysis);
			toolbar.addAction(this.filterKernelAddressesAction);
			this.toggleCallStacksGroupingAction = new ToggleCallStacksGroupingAction(analysis);
			toolbar.addAction(this.toggleCallStacksGroupingAction);
			this.useInlinesAction = new ToggleUseInlinesAction(analysis);
			toolbar.addAction(this.useInlinesAction);
			// Toggling totals sends the new preference to the updater, which recomputes the
			// outline columns.
			this.useTotalsAction =
				new ToggleCallpathTotalsAction((totals) -> 
						{
							this.updateListener.recomputeFromPreferTotalsChange(totals);
						});
			toolbar.addAction(this.useTotalsAction);
		}

		toolbar
			.addAction(
				new OpenSourceFileAction(analysis::computeFullPath, mCallPathOutline,
					analysis::showPathSubstitutionDialog))
				.setLayoutData(new CustomToolbar.LayoutData().setGap(1));

		InstructionCountersViewUtils.createSelectCurrentSourceCombo(instructionCountersViewModel, ctx, toolbar,
			new CustomToolbar.LayoutData().setFillRowHeight().setMinimumWidth(50).setGap(5).setExcludeHidden());

		this.mFilterField = new FilterField(toolbar, this, CallPathMessages.FILTER, CallPathMessages.FILTER_TOOLTIP);
		this.mFilterField.setLayoutData(new CustomToolbar.LayoutData().setFill().setMinimumWidth(100).setGap(5));

		// Each readout's minimum width is measured from a sample digit string in its own font, so
		// the readout does not shrink as the text changes.
		this.mTotalsField = new ToolbarReadout(toolbar, NumberUtils.prettyFormat(0), SWT.RIGHT,
			CallPathMessages.TOTAL_TOOLTIP);
		this.mTotalsField
			.setDesiredMinimumTextWidth(FontInfo.get(this.mTotalsField.getFont()).getWidth("000"));
		this.mTotalsField.setLayoutData(
			new CustomToolbar.LayoutData().setMinimumWidth(this.mTotalsField.computeSize(SWT.DEFAULT, SWT.DEFAULT).x).setGap(5));

		this.mSamplesField = new ToolbarReadout(toolbar, CallPathMessages.NA, SWT.RIGHT,
			CallPathMessages.SAMPLES_TOOLTIP);
		this.mSamplesField
			.setDesiredMinimumTextWidth(FontInfo.get(this.mSamplesField.getFont()).getWidth("0000000000000000"));
		this.mSamplesField.setLayoutData(
			new CustomToolbar.LayoutData().setMinimumWidth(this.mSamplesField.computeSize(SWT.DEFAULT, SWT.DEFAULT).x).setGap(5));

		toolbar.addAction(new ExportTableAction(analysis, this.mCallPathOutline, "call_paths_for_{0}.csv"));

		// Brings toolbar enablement into line with the current source. This requires
		// updateListener, which is created by createCallPathOutline.
		this.updateListener.refresh();
	}

	@Override
	protected String getHelpID()
	{
		return "com.belbelio.streamline.call_path";
	}

	/**
	 * Routes the workbench select-all and copy actions back to obeyCommand through CommandAction.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void initActionMap(Map<String, IAction> actionMap)
	{
		String id = ActionFactory.SELECT_ALL.getId();
		actionMap.put(id, new CommandAction(id, this));

		id = ActionFactory.COPY.getId();
		actionMap.put(id, new CommandAction(id, this));
	}

	/**
	 * Called by the updater's populateOutline. It rebuilds the tree from the source, restricts it
	 * to the given process/thread ids, and applies the filter pattern only when the field holds
	 * non-blank text. It then restores the config, fits columns and expands every row.
	 */
	protected final void loadCallPathOutline(@Nullable IInstructionCounterSource source,
		@Nullable TIntSet restrictToPidsOrTids)
	{
		final String config = this.mCallPathOutline.getConfig();
		this.mCallPathOutline.setAllowLazyAdjust(false);
		final OutlineModel<EnumColumn<CallPathRowValue>> outlineModel = this.mCallPathOutline.getModel();
		final boolean enableNotify = outlineModel.getSelection().canNotify();
		outlineModel.getSelection().setNotify(false);

		// Remove rows
		outlineModel.removeAllRows();

		// mFilterField is null until fillToolbar runs, so rebuilds that happen before that are
		// unfiltered.
		final @Nullable Pattern pattern =
			mFilterField != null && !mFilterField.getText().trim().isEmpty() ? mFilterField.getPattern() : null;

		if (source != null) {
			populateModel(source, restrictToPidsOrTids, outlineModel, pattern);
		}

		this.mCallPathOutline.applyConfig(config, true, true);
		this.mCallPathOutline.setAllowLazyAdjust(true);
		this.mCallPathOutline.sizeColumnsToFit();
		outlineModel.getSelection().setNotify(enableNotify);
		this.mCallPathOutline.getDefaultConfig();
		this.mCallPathOutline.adjustScrollBarsForContent();
		this.mCallPathOutline.openAllRows();
	}

	/**
	 * Each root is expanded by CallPathRow.buildRecursive with two predicates: one restricting to
	 * the chosen process/thread ids, one matching the pattern. A null pattern or an empty id set
	 * lets everything through.
	 */
	private static void populateModel(@NonNull IInstructionCounterSource source,
		@Nullable TIntSet restrictToPidsOrTids, @NonNull OutlineModel<EnumColumn<CallPathRowValue>> outlineModel,
		@Nullable Pattern pattern)
	{
		final boolean showProcesses = source.getModel().shouldShowProcesses();

		// When processes are shown, a process or a thread may match the ids. Otherwise process
		// rows are discarded and only threads are filtered.
		final CallPathRow.FilterMode mode = showProcesses ? CallPathRow.FilterMode.MATCH_PROCESS_OR_THREAD
			: CallPathRow.FilterMode.DISCARD_PROCESSES_ONLY_FILTER_THREADS;
		// A node's itemUID is narrowed with toIntExact, which throws ArithmeticException for
		// values outside the int range. Example: the set {42} keeps only nodes whose itemUID is
		// 42.
		final Predicate<@NonNull CallPathRowValue> keepProcessOrThread =
			callPath -> restrictToPidsOrTids == null
				|| restrictToPidsOrTids.isEmpty()
				|| restrictToPidsOrTids.contains(Math.toIntExact(callPath.getCallPathNode().itemUID));
		final Predicate<@NonNull CallPathRowValue> filter =
			callPath -> pattern == null || callPath.matches(pattern);
		
		for (final CallPathRowValue root : source.getCallPathRoots()) {
			final List<CallPathRow> rows = CallPathRow.buildRecursive(root, mode, keepProcessOrThread, filter);
			for (final CallPathRow row : rows) {
				outlineModel.addRow(row, true);
			}
		}

		// Large outlines get fixed preferred column widths
		if (outlineModel.getRecursiveRowCount() > 10000) {
			for (final EnumColumn<CallPathRowValue> column : outlineModel.getColumns()) {
				final @NonNull ICallPathColumn one = (@NonNull ICallPathColumn) column.getColumnEnum();
				if (!one.isHiddenFromUi()) {
					column.setDefaultPreferredWidth(
						Math.min(one.getPreferredWidth(source) + 12, column.getMaxWidth()));
				}
			}
		}
	}

	/**
	 * Depth-first and post-order: children are visited before their parent, so descendants land in
	 * rows ahead of ancestors. Each match is disclosed so that it is visible when selected.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void collectMatches(List<Row<EnumColumn<CallPathRowValue>>> rows, Set<CallPathRowValue> set,
		Row<EnumColumn<CallPathRowValue>> row)
	{
		if (row.hasChildren()) {
				{
					for (final Row<EnumColumn<CallPathRowValue>> childRow : (List<Row<EnumColumn<CallPathRowValue>>>) (List) NullChecking
						.neverNull(row.getChildren())) {
						collectMatches(rows, set, childRow);
					}
				}
		}
		if (set.contains(((CallPathRow) row).getModelObject())) {
			rows.add(row);
			row.disclose();
		}
	}

	/**
	 * Builds the header and the main outline, snapshots the timeline selection, wires the
	 * listeners and context menu, and registers the source updater.
	 */
	private Composite createCallPathOutline(Composite parent)
	{
		final @NonNull Analysis analysis = getAnalysis();
		final @NonNull InstructionCountersViewModel instructionCounterViewModel =
			getInstructionCounterViewModel();

		final Composite wrapper = new Composite(parent, SWT.NONE);
		ControlHacks.setBackground(wrapper, Colors.getWidgetBackground());
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(wrapper);

		final Header<EnumColumn<CallPathRowValue>> header = new Header<>(wrapper);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(header);

			{
				final OutlineModel<EnumColumn<CallPathRowValue>> model = new OutlineModel<>();
				final CallPathOutline outline = new CallPathOutline(analysis, wrapper, model, true);
				this.mCallPathOutline = outline;
				GridDataFactory.fillDefaults().grab(true, true).applyTo(outline);

				final BaseTimelineContent baseTimelineContent = getBaseTimelineContent();
				final TIntSet processAndThreadIds =
					baseTimelineContent == null ? null : baseTimelineContent.getSelectedProcessAndThreadIds();
				// Storing the current timeline selection here lets the first onTabDisplayed skip a
				// rebuild when the selection has not changed since creation.
				this.previouslySelectedPidsAndTids =
					processAndThreadIds != null ? new TIntHashSet(processAndThreadIds) : null;

				outline.addOutlineListener(new CallPathOutlineListener());
				outline.addSelectionChangedListener(this);

				outline.setHeader(header);

				final ContextMenu cm =
					StreamlineContextMenu.createStdContextMenu(getEditor(), outline, EditorTabID.CALL_PATH);

					{ // New list contributor
						// Maps a symbol to its call paths through the current source. With no
						// source it returns an empty set, and the assert flags the case when
						// assertions are enabled.
						cm.add(new CallPathOutlineContributor((symbol) -> {
							final @Nullable IInstructionCounterSource source =
								instructionCounterViewModel.propertyCurrentSelectedSource().getValue();
							if (source != null) {
								return source.mapCallPathsForSymbol(symbol);
							}
							else {
								assert false;
								return Collections.emptySet();
							}
						}, analysis));
					}

				// Keep the outline in sync with the selected instruction counter source
				this.updateListener = new InstructionCounterCallPathOutlineUpdater(outline,
					instructionCounterViewModel.propertyCurrentSelectedSource().getValue(), false);
				instructionCounterViewModel.propertyCurrentSelectedSource()
					.addValueChangeListener(this.updateListener);
			}

		return wrapper;
	}

	private Composite createFunctionArea(Composite parent)
	{
		mFunctionArea = new Composite(parent, SWT.NONE);
		ControlHacks.setBackground(mFunctionArea, Colors.getWidgetBackground());
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(mFunctionArea);

		createPlaceholder(mFunctionArea);

		return mFunctionArea;
	}

	private @NonNull InstructionCountersViewModel getInstructionCounterViewModel()
	{
		return requireEditor().requireInstructionCountersViewModel();
	}

	/**
	 * Keeps the function outline in step with both the selected call path and the selected source.
	 * It caches computed function data and saved column config per source.
	 */
	public final class InstructionCounterCallPathFunctionOutlineUpdater
		implements IValueChangeListener<@Nullable IInstructionCounterSource>
	{
		private final @NonNull AnalysisOutline<CallPathFunctionRowValue> outline;
		/**
		 * Column config is saved under the source being left and reapplied when that source is
		 * selected again.
		 */
		private final @NonNull Map<@NonNull IInstructionCounterSource, @NonNull String> currentColumnConfiguration =
			new HashMap<>();
		/**
		 * Holds function data for currentCallPath only, and is cleared whenever the path changes.
		 */
		private final @NonNull Map<@NonNull IInstructionCounterSource, @NonNull ICallPathFunctions> currentDataViews =
			new HashMap<>();
		private @NonNull CallPathRowValue currentCallPath;
		private @Nullable IInstructionCounterSource currentSource;
		private @Nullable ICallPathFunctions currentDataSet;

		public InstructionCounterCallPathFunctionOutlineUpdater(@NonNull AnalysisOutline<CallPathFunctionRowValue> outline,
			@Nullable IInstructionCounterSource newSource, @NonNull CallPathRowValue currentCallPath)
		{
			this.outline = outline;
			this.currentCallPath = currentCallPath;
			this.currentSource = newSource;
			// Passing null as the old source means no config is saved at construction.
			updateInstructionCounterSource(null, newSource);
		}

		public void setSelection(@NonNull CallPathRowValue newSelection)
		{
			// Identity comparison: an equal but distinct path object still counts as new and
			// clears the cache.
			if (newSelection != this.currentCallPath) {
				this.currentCallPath = newSelection;

					{
						currentDataViews.clear(); // Reset cached values
					}

				// Passing the same source as both old and new saves its current config before the
				// rebuild reapplies it.
				updateInstructionCounterSource(this.currentSource, this.currentSource);
			}
		}

		@Override
		public final void handleValueChange(
			ValueChangeEvent<? extends @Nullable IInstructionCounterSource> event)
		{
			// currentSource is updated before the rebuild so that a later setSelection uses the
			// new source.
			this.currentSource = event.diff.getNewValue();
			updateInstructionCounterSource(event.diff.getOldValue(), event.diff.getNewValue());
		}

		private void updateInstructionCounterSource(
			@Nullable IInstructionCounterSource oldInstructionCounterSource,
			@Nullable IInstructionCounterSource newInstructionCounterSource)
		{
			if (oldInstructionCounterSource != null) {
				this.currentColumnConfiguration.put(oldInstructionCounterSource, this.outline.getConfig());
			}

			final ICallPathFunctions dataSet;
			if (newInstructionCounterSource != null) {
				// computeIfAbsent computes the function data only on the first visit to each
				// source for the current path.
				dataSet =
					this.currentDataViews.computeIfAbsent(newInstructionCounterSource,
						new Function<IInstructionCounterSource, ICallPathFunctions>() {
							@Override
							public @NonNull ICallPathFunctions apply(@NonNull IInstructionCounterSource k)
							{
								return k.getActiveReportData().computeCallPathFunctions(
									InstructionCounterCallPathFunctionOutlineUpdater.this.currentCallPath
										.getCallPathNode());
							}
						});
			}
			else {
				dataSet = null;
			}
			this.currentDataSet = dataSet;

				{
					// Columns are recreated each time because the available set is derived from
					// the data set, which varies by source and path.
					this.outline.getModel().removeAllColumns();
					ColumnUtils.createColumns(this.outline.getModel(),
						CallPathFunctionColumn.aggregateColumns(dataSet), null);

					// Now setting rows ---
					loadCallPathFunctionOutline(this.outline, newInstructionCounterSource, dataSet);

					// Saved config is applied only after the rows are loaded, and only for a
					// source seen before.
					if (newInstructionCounterSource != null) {
						final @Nullable String config =
							this.currentColumnConfiguration.get(newInstructionCounterSource);
						if (config != null) {
							this.outline.applyConfig(config, false, false);
						}
					}
				}
		}
	}

	/**
	 * Fills the function outline with one flat row per referenced symbol. Each row keeps only the
	 * symbol's call paths that descend from the data set's root node. Without a source or data set
	 * the outline is left empty.
	 */
	protected static final void loadCallPathFunctionOutline(
		@NonNull AnalysisOutline<CallPathFunctionRowValue> outline,
		@Nullable IInstructionCounterSource instructionCounterSource,
		@Nullable ICallPathFunctions dataSet)
	{
		// Returns early without touching a disposed outline.
		if (outline.isDisposed()) {
			return;
		}

		final @NonNull String config = outline.getConfig();
		outline.setAllowLazyAdjust(false);
		final @NonNull OutlineModel<EnumColumn<CallPathFunctionRowValue>> outlineModel = outline.getModel();
		final boolean enableNotify = outlineModel.getSelection().canNotify();
		outlineModel.getSelection().setNotify(false);

		// Remove rows
		outlineModel.removeAllRows();

		if (dataSet != null && instructionCounterSource != null) {
				{
					for (final ReferencedSymbol symbol : dataSet.getReferencedSymbols()) {
						final Set<CallPathRowValue> allCallPaths = instructionCounterSource.mapCallPathsForSymbol(symbol);
						// Example: a symbol reached through three call paths, only one of which is
						// under the selected root, gets a row holding just that one path.
						final CallPathFunctionRowValue value = new CallPathFunctionRowValue(instructionCounterSource,
							symbol, allCallPaths.stream().filter(p -> p.isDescendantOf(dataSet.getRootCallPathNode()))
								.collect(Collectors.toUnmodifiableSet()));
						final CallPathFunctionRow row = new CallPathFunctionRow(value);
						outlineModel.addRow(row, false);
					}
				}

			// Large outlines get fixed preferred column widths
			if (outlineModel.getRecursiveRowCount() > 10000) {
				for (final EnumColumn<CallPathFunctionRowValue> column : outlineModel.getColumns()) {
					final @NonNull ICallPathFunctionColumn one = (@NonNull ICallPathFunctionColumn) column.getColumnEnum();
					column.setDefaultPreferredWidth(
						Math.min(one.getPreferredWidth(instructionCounterSource) + 12, column.getMaxWidth()));
				}
			}
		}
		outline.applyConfig(config, true, true);
		outline.setAllowLazyAdjust(true);
		outline.sizeColumnsToFit();
		outlineModel.getSelection().setNotify(enableNotify);
		outline.getDefaultConfig();
		outline.adjustScrollBarsForContent();
	}

	/**
	 * Only opening reacts: the call paths of all selected function rows are gathered and selected
	 * in the call-path tab. Paths shared by several rows may appear more than once in the list.
	 */
	private final class CallPathFunctionOutlineListener
		implements IOutlineListener<EnumColumn<CallPathFunctionRowValue>>
	{
		public CallPathFunctionOutlineListener()
		{
		}

		@Override
		public void editorChanged(Outline<EnumColumn<CallPathFunctionRowValue>> outline)
		{
		}

		@Override
		public void selectionChanged(Outline<EnumColumn<CallPathFunctionRowValue>> outline)
		{
		}

		@Override
		public void deleteSelectionRequested(Outline<EnumColumn<CallPathFunctionRowValue>> outline)
		{
		}

		@Override
		public void openSelectionRequested(Outline<EnumColumn<CallPathFunctionRowValue>> outline)
		{
			final List<@NonNull CallPathRowValue> paths = new ArrayList<>();

			final OutlineModel<EnumColumn<CallPathFunctionRowValue>> model = outline.getModel();
			final StdSelection selection = model.getSelection();
			
			for (int index = selection.firstSelectedIndex(); index >= 0; index = selection.nextSelectedIndex(index + 1)) {
				final CallPathFunctionRowValue cpf = ((CallPathFunctionRow) model.getRowAtIndex(index)).getModelObject();
				paths.addAll(cpf.getCallPaths());
			}

			if (!paths.isEmpty()) {
				CallPathTab.this.requireEditor().select(EditorTabID.CALL_PATH,
					new StructuredSelection(paths.toArray()));
			}
		}
	}

	/**
	 * Returns a single top-links sorter when the updater's data set provides a metric supplier;
	 * otherwise it returns an empty list. The metric for a node is looked up by its uid.
	 */
	protected static final @NonNull List<CallPathFunctionContributor.@NonNull ICallPathFunctionContributorSortProperties> createCallPathFunctionsMenuContributionSorters(
		@NonNull InstructionCounterCallPathFunctionOutlineUpdater updater)
	{
		final ICallPathFunctions dataSet = updater.currentDataSet;
		if (dataSet != null) {
			final LongFunction<ISampleCounterColumnAccessorFactory.PercentAndLong> supplier = dataSet.getTopCallpathsMetricSupplier();
			if (supplier != null) {
				return Arrays.<CallPathFunctionContributor.ICallPathFunctionContributorSortProperties> asList(
					new CallPathFunctionContributor.ICallPathFunctionContributorSortProperties() {
						@Override
						public @NonNull String getName()
						{
							return CallPathMessages.TOP_LINKS;
						}

						@Override
						public ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong getMetric(@NonNull CallPathNode entity)
						{
							return supplier.apply(entity.uid);
						}
					});
			}
		}
		return Collections.emptyList();
	}

	/**
	 * The stack filter and kernel-address toggles share one flag. Each toggle is touched only if
	 * it was created in fillToolbar.
	 */
	private void updateFilterActions(boolean filterStacks, boolean canGetTotals, boolean canSetGrouping,
		boolean canUseTotals)
	{
		final ToggleFilterCallStacksAction filterAction = this.filterCallStacksAction;
		final ToggleFilterKernelAddressesAction kernelAction = this.filterKernelAddressesAction;
		final ToggleUseInlinesAction inlineAction = this.useInlinesAction;
		final ToggleCallStacksGroupingAction groupAction = this.toggleCallStacksGroupingAction;
		final ToggleCallpathTotalsAction useTotalsAction = this.useTotalsAction;

			{
				if (filterAction != null) {
					filterAction.setEnabled(filterStacks);
				}
				if (kernelAction != null) {
					kernelAction.setEnabled(filterStacks);
				}
				if (inlineAction != null) {
					inlineAction.setEnabled(canGetTotals);
				}
				if (groupAction != null) {
					groupAction.setEnabled(canSetGrouping);
				}
				if (useTotalsAction != null) {
					useTotalsAction.setEnabled(canUseTotals);
				}
			}
	}
}
