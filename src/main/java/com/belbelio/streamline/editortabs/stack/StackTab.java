/*
 * Shows stack usage for an analysis as a bar chart above a sortable report with one row per
 * function. load rebuilds the report from the analysis's function list, keeping only functions on
 * the chain of mFilter when it is set, and updates the title text and the restore button. filter
 * sets that chain and the restore button clears it, each followed by load. Open requests from the
 * outline are forwarded to the functions tab, while select and sortAndSelect drive the report's
 * own selection and sort order. The toolbar adds open-source, a selection summary and table
 * export, all bound to the same outline.
 */
package com.belbelio.streamline.editortabs.stack;

import com.belbelio.eclipse.toolkit.utility.CommandAction;
import com.belbelio.eclipse.toolkit.utility.CommandTarget;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.eclipse.toolkit.widget.CompositeUtils;
import com.belbelio.eclipse.toolkit.widget.Divider;
import com.belbelio.streamline.widget.outline.Column;
import com.belbelio.streamline.widget.outline.Header;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.IOutlineListener;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.selection.StdSelection;
import com.belbelio.streamline.editortabs.report.AnalysisOutline;
import com.belbelio.streamline.editortabs.report.ColumnUtils;
import com.belbelio.streamline.editortabs.report.ExportTableAction;
import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.Function;
import com.belbelio.streamline.model.SourceFile;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.EditorTab;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.plugin.OpenSourceFileAction;
import com.belbelio.streamline.plugin.StreamlineContextMenu;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbar;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarButton;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.actions.ActionFactory;

public class StackTab extends EditorTab implements CommandTarget,
   IOutlineListener, SelectionListener {
   
   /**
    * Report outline built in createReport; most other methods dereference it, so they rely on
    * createContent having run first.
    */
   private AnalysisOutline mOutline;
   /**
    * Title whose text load rewrites with either the total function count or the filtered and total
    * counts.
    */
   private Label mOutlineTitle;
   /**
    * Enabled by load only while a filter is set; pressing it reaches widgetSelected, which clears
    * the filter.
    */
   private Button mRestoreButton;
   /**
    * Innermost link of the call path being shown; null means every function is listed.
    */
   private CallPath mFilter;
   /**
    * Parent of the title, divider, header and outline; load relays it out after changing the title
    * text.
    */
   private Composite mReportArea;

   public StackTab(AnalysisEditor editor) {
      super(editor);
   }

   @Override
   protected Composite createContent(Object... extra) {
      Composite wrapper = new Composite(this, SWT.NONE);
      GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(wrapper);

      {
         // The chart grabs width only, so all spare height goes to the report below it.
         Composite chart = createBarChart(wrapper);
         GridDataFactory.fillDefaults().grab(true, false).applyTo(chart);
      }

      Composite outline = createReport(wrapper);
      GridDataFactory.fillDefaults().grab(true, true).applyTo(outline);

      return wrapper;
   }

   private Composite createBarChart(Composite parent) {
      // Force a margin
      Composite wrapper = new Composite(parent, SWT.NONE);
      GridLayoutFactory.swtDefaults().applyTo(wrapper);

      ThreadStackPanel chart = new ThreadStackPanel(wrapper, getEditor(), this);
      GridDataFactory.fillDefaults().grab(true, true).applyTo(chart);
      return wrapper;
   }

   private Composite createReport(Composite parent) {
      mReportArea = new Composite(parent, SWT.NONE);
      GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(mReportArea);

      // Title area
      Composite title = new Composite(mReportArea, SWT.NONE);
      // Two columns hold the title, which grabs spare width, and the restore button to its right.
      GridLayoutFactory.swtDefaults().margins(5, 0).numColumns(2)
            .applyTo(title);
      GridDataFactory.fillDefaults().grab(true, false).applyTo(title);

      mOutlineTitle = new Label(title, SWT.LEFT);
      mOutlineTitle.setForeground(Colors.getGroupTitle());
      GridDataFactory.swtDefaults().grab(true, false).applyTo(mOutlineTitle);

      mRestoreButton = new Button(title, SWT.PUSH);
      mRestoreButton.setText(StackTab_LS.RESTORE);
      mRestoreButton.addSelectionListener(this);
      GridDataFactory.swtDefaults().applyTo(mRestoreButton);

      Divider divider = new Divider(mReportArea, false);
      GridDataFactory.fillDefaults().grab(true, false).applyTo(divider);

      Header header = new Header(mReportArea);
      GridDataFactory.fillDefaults().grab(true, false).applyTo(header);

      OutlineModel model = new OutlineModel();
      // load and sortAndSelect both rely on each column ID equalling the ordinal of its
      // StackColumns constant.
      ColumnUtils.createColumns(model, StackColumns.values());
      mOutline = new AnalysisOutline(getAnalysis(), mReportArea, model, AnalysisOutline.ISelectionMatcher.forNone(), false);

      GridDataFactory.fillDefaults().grab(true, true).applyTo(mOutline);

      // The first load fills the report before the listener, header and context menu are attached.
      load();
      mOutline.addOutlineListener(this);
      mOutline.setHeader(header);
      StreamlineContextMenu.createStdContextMenu(getEditor(), mOutline,
            EditorTabID.STACK);

      return mReportArea;
   }

   /**
    * Replaces any earlier filter with the given link and rebuilds; passing null lists every
    * function again, the same as the restore button.
    */
   public void filter(CallPath link) {
      mFilter = link;
      load();
   }

   private void load() {
      // Saved column and sort configuration, reapplied after the rows are rebuilt so a reload
      // keeps the current layout.
      String config = mOutline.getConfig();
      Analysis analysis = getAnalysis();
      mOutline.setAllowLazyAdjust(false);
      OutlineModel model = mOutline.getModel();
      // Selection notifications are muted while rows are removed and re-added, and set back to
      // their previous state, not forced on, near the end.
      boolean notify = model.getSelection().canNotify();
      model.getSelection().setNotify(false);
      model.removeAllRows();

      // resize columns
      for (StackColumns column : StackColumns.values()) {
         Column col = model.getColumnWithID(column.ordinal());
         // Each column's preferred width is first cleared to 0, then set to the width its
         // StackColumns constant reports for this analysis plus 4.
         col.setPreferredWidth(0);
         col.setPreferredWidth(column.getPreferredWidth(analysis) + 4);
      }

      // Walking parent links from the filter collects every function on the chain; for a path
      // main, parse, readToken the set holds those three, and a function met twice, as in
      // recursion, gives one entry.
      Set<Function> filtered = null;
      if (mFilter != null) {
         filtered = new HashSet<Function>();
         CallPath link = mFilter;
         while (link != null) {
            filtered.add(link.getFunction());
            link = link.getParentCallChainLink();
         }
      }

      // Rows keep the order of the functions file, and only functions in that file can appear,
      // even when a filter names others.
      for (Function function : analysis.getFunctionsFile().getFunctions()) {
         if (filtered == null || filtered.contains(function)) {
            StackRow row = new StackRow(function);
            model.addRow(row, true);
         }
      }
      
      // With no saved configuration the model's default sort is used instead.
      if(config != null){
         mOutline.applyConfig(config, true, true);
      }
      else{
         model.sort();
      }
      mOutline.setAllowLazyAdjust(true);
      mOutline.sizeColumnsToFit();
      model.getSelection().setNotify(notify);
      
      mOutline.getDefaultConfig();

      // The total counts every function in the file regardless of the filter, so a filtered title
      // can show, for example, 3 rows of 250.
      Integer numFunctions = getAnalysis().getFunctionsFile().getFunctions()
            .size();
      if (mFilter != null) {
         mOutlineTitle.setText(MessageFormat.format(StackTab_LS.FILTERED,
               mFilter.getThreadName(), mOutline.getModel().getRowCount(),
               numFunctions));
         mRestoreButton.setEnabled(true);
      } else {
         mOutlineTitle.setText(MessageFormat.format(StackTab_LS.ALL,
               numFunctions));
         mRestoreButton.setEnabled(false);
      }
      // The title text may have changed length, so the area is relaid out before the scroll bars
      // and selection listeners are brought up to date.
      mReportArea.layout(true, true);
      mOutline.adjustScrollBarsForContent();
      // Fired after notifications are re-enabled so listeners see the rebuilt selection.
      mOutline.notifyOfSelectionChange();
   }

   @Override
   protected String getHelpID() {
      return "com.belbelio.streamline.memory";
   }

   @Override
   public boolean setFocus() {
      return mOutline.setFocus();
   }

   @Override
   public ISelectionProvider getSelectionProvider() {
      return mOutline;
   }

   @Override
   protected void initActionMap(HashMap<String, IAction> map) {
      String id = ActionFactory.SELECT_ALL.getId();
      // Select All is the only global action this tab routes through obeyCommand.
      map.put(id, new CommandAction(id, this));
   }

   @Override
   public void obeyCommand(String id) {
      if (id.equals(ActionFactory.SELECT_ALL.getId())) {
         mOutline.getModel().select();
      }
   }

   @Override
   public void sourceFilePathChanged(SourceFile[] files) {
      // Only repaints; rows are not rebuilt when source paths change.
      mOutline.redraw();
   }

   @Override
   public void deleteSelectionRequested(Outline outline) {
   }

   @Override
   public void editorChanged(Outline outline) {
   }

   @Override
   public void openSelectionRequested(Outline outline) {
      OutlineModel model = outline.getModel();
      StdSelection selection = model.getSelection();
      // Walks the selected indices in order until the index goes negative; each row's model object
      // is taken to be a Function.
      int selIx = selection.firstSelectedIndex();

      ArrayList<Function> array = new ArrayList<Function>();
      while (selIx >= 0) {
         ReportRow row = (ReportRow) model.getRowAtIndex(selIx);
         Function function = (Function) row.getModelObject();
         array.add(function);
         selIx = selection.nextSelectedIndex(selIx + 1);
      }

      // With nothing selected the editor is left alone; otherwise all chosen functions are
      // selected together in the functions tab.
      if (!array.isEmpty()) {
         getEditor()
               .select(EditorTabID.FUNCTIONS, new StructuredSelection(array.toArray()));
      }
   }

   @Override
   public void selectionChanged(Outline outline) {
   }

   /**
    * Selects every row whose function is among the arguments and scrolls the selection into view;
    * duplicate arguments collapse in the set, and functions with no row, as when filtered out, are
    * ignored.
    */
   public void select(Function... functions) {
      OutlineModel model = mOutline.getModel();

      List<Row> selectRows = new ArrayList<Row>();

      Set<Function> set = new HashSet<Function>();
      for (Function function : functions) {
         set.add(function);
      }

      for (Row row : (List<Row>) model.getRows()) {
         ReportRow reportRow = (ReportRow) row;
         if (set.contains(reportRow.getModelObject())) {
            selectRows.add(row);
         }
      }
      model.select(selectRows, false);
      mOutline.scrollSelectionIntoView(true);
   }

   /**
    * Sorts by the given columns in order, with ascending[i] giving the direction of columns[i],
    * then selects the functions; ascending must be at least as long as columns.
    */
   public void sortAndSelect(StackColumns[] columns, boolean[] ascending,
         Function... functions) {
      OutlineModel model = mOutline.getModel();

      Column[] outlineColumns = new Column[columns.length];
      StackColumns[] stackColumns = StackColumns.values();

      // Maps each requested column to its outline column by using the column ID as an index into
      // StackColumns; every requested column must be present in the model, since outlineColumns is
      // dereferenced below.
      for (Column column : (List<Column>) model.getColumns()) {
         StackColumns stackColumn = stackColumns[column.getID()];
         for (int i = 0; i < columns.length; i++) {
            if (stackColumn == columns[i]) {
               outlineColumns[i] = column;
            }
         }
      }

      // Hidden sort columns are shown first, and only when one was shown is the outline packed and
      // relaid out so the header matches.
      boolean pack = false;
      for (Column column : outlineColumns) {
         if (!column.isVisible()) {
            column.setVisible(true);
            pack = true;
         }
      }

      for (int i = 0; i < columns.length; i++) {
         // The third argument is false only for columns[0], setting it apart from the columns that
         // follow it.
         mOutline.setSort(outlineColumns[i], ascending[i], i != 0);
      }

      if (pack) {
         mOutline.pack();
         CompositeUtils.layoutCommonAncestor(mOutline.getHeader(), mOutline);
      }

      select(functions);
      mOutline.setFocus();
   }

   @Override
   public void widgetDefaultSelected(SelectionEvent event) {
      widgetSelected(event);
   }

   @Override
   public void widgetSelected(SelectionEvent event) {
      // Reached from the restore button: clears the filter and rebuilds the full list.
      mFilter = null;
      load();
   }

   @Override
   public void recomputeFromModel() {
   }

   @Override
   protected void fillToolbar(ViToolbar toolbar) {

      toolbar.addItem(new ViToolbarButton(new OpenSourceFileAction(mOutline)));

      StackToolbarDisplayItem summary = new StackToolbarDisplayItem(
            SWT.CENTER, mOutline);
      toolbar.addItem(summary);
      // completeSetup runs only after the item has been added to the toolbar.
      summary.completeSetup();


      // The name holds a MessageFormat-style {0} placeholder and is handed unformatted to the
      // export action.
      String defaultFileName = "stack_usage_for_{0}.txt";
      ViToolbarButton export = new ViToolbarButton(new ExportTableAction(getAnalysis(), mOutline, defaultFileName), SWT.RIGHT);
      toolbar.addItem(export);

   }

   @Override
   protected EditorTabID getEditorTabID() {
      return EditorTabID.STACK;
   }
}
