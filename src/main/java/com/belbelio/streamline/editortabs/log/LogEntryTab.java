/*
 * Shows the analysis's log entries in an outline with sorting turned off, plus a toolbar with one
 * filter field per column, a busy indicator and two readouts for the selection. Typing in a filter
 * calls findMatches. For the WHEN and DURATION fields, findMatches first parses the text into
 * microsecond bounds. If anything changed, it cancels the running LogEntryFilterTask and starts a
 * new one on another thread. setCurrentLogEntries takes a new entry list, rebuilds the rows and
 * restores the selection, and selection changes refresh the readouts. createContent must build
 * mOutline before fillToolbar runs.
 */
package com.belbelio.streamline.editortabs.log;

import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.editortabs.EditorTab;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.plugin.OpenSourceFileAction;
import com.belbelio.streamline.plugin.StreamlineContextMenu;
import com.belbelio.streamline.editortabs.report.ColumnUtils;
import com.belbelio.streamline.editortabs.report.ExportTableAction;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.LogEntriesFile;
import com.belbelio.streamline.model.LogEntry;
import com.belbelio.streamline.utility.CommandAction;
import com.belbelio.streamline.utility.ICommandTarget;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.BusyIndicator;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.CustomToolbar;
import com.belbelio.streamline.widget.FilterField;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.SafeUpdate;
import com.belbelio.streamline.widget.ToolbarReadout;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.Header;
import com.belbelio.streamline.widget.outline.IOutlineListener;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.utils.NullChecking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.actions.ActionFactory;

public class LogEntryTab extends EditorTab
    implements ICommandTarget, IOutlineListener<EnumColumn<LogEntry>>, PaintListener,
        FilterField.IFilterMatcher {
  /**
   * Parses a double and throws NumberFormatException for negatives, so extractRangeConstraints
   * treats a negative time as invalid input.
   */
  private static double extractPositiveDouble(String s) {
    double d = Double.parseDouble(s);
    if (d < 0) {
      throw new NumberFormatException();
    }
    return d;
  }

  private static long extractPositiveLong(String s) {
    long l = Long.parseLong(s);
    if (l < 0) {
      throw new NumberFormatException();
    }
    return l;
  }

  // Parses [[h:]m:]s.fraction into microseconds.
  private static long parseTime(String s) {
    // Example "1:02:03.5": the first part gives 60,000,000, the second colon scales that by 60 to
    // 3,600,000,000 and adds 120,000,000, and then 3,500,000 is added, giving 3,723,500,000. Blank
    // text gives 0.
    long t = 0;

    s = s.trim();
    if (!s.isEmpty()) {
      int i = s.indexOf(':');
      if (i != -1) {
        // The first part is read as minutes until a second colon shows it was hours.
        t = extractPositiveLong(s.substring(0, i)) * 60000000;
        s = s.substring(i + 1);

        i = s.indexOf(':');
        if (i != -1) {
          // Scales the minutes already added up to hours, because a second colon was found.
          t *= 60;
          t += extractPositiveLong(s.substring(0, i)) * 60000000;
          s = s.substring(i + 1);
        }
      }

      // The cast truncates anything below one microsecond.
      t += (long) (extractPositiveDouble(s) * 1e6);
    }

    return t;
  }

  private LogOutline mOutline;
  private BusyIndicator mBusy;
  private ToolbarReadout mTotalField;
  private ToolbarReadout mDeltaField;
  private FilterField[] mFilterFields;
  /**
   * These defaults of 0 and Long.MAX_VALUE mean no bound. They match what extractRangeConstraints
   * returns for empty or invalid text, so clearing a field only starts a refilter if a bound was
   * set before.
   */
  private long mWhenStartMicros = 0;
  private long mWhenEndMicros = Long.MAX_VALUE;
  private long mDurationStartMicros = 0;
  private long mDurationEndMicros = Long.MAX_VALUE;
  /**
   * Set by extractRangeConstraints when a bound changes, or for any text filter. It is cleared
   * before a new task starts.
   */
  private boolean mNeedUpdate;
  /**
   * The most recently started filter task. It is cancelled before a replacement is started.
   */
  private LogEntryFilterTask mCurrentTask;

  public LogEntryTab(@NonNull AnalysisEditor editor) {
    super(editor);

    init();
  }

  @Override
  public void deleteSelectionRequested(Outline<EnumColumn<LogEntry>> outline) {}

  @Override
  public void editorChanged(Outline<EnumColumn<LogEntry>> outline) {}

  @Override
  public void findMatches(FilterField field) {
    // Compares by identity against the slot at the column's ordinal, which works because
    // fillToolbar fills mFilterFields in LogEntryColumns order.
    if (field == mFilterFields[LogEntryColumns.WHEN.ordinal()]) {
      long[] values = extractRangeConstraints(field, mWhenStartMicros, mWhenEndMicros);
      mWhenStartMicros = values[0];
      mWhenEndMicros = values[1];
    } else if (field == mFilterFields[LogEntryColumns.DURATION.ordinal()]) {
      long[] values = extractRangeConstraints(field, mDurationStartMicros, mDurationEndMicros);
      mDurationStartMicros = values[0];
      mDurationEndMicros = values[1];
    } else {
      // Text filters always start a refilter, even when the pattern has not changed.
      mNeedUpdate = true;
    }

    if (mNeedUpdate) {
      mNeedUpdate = false;

      if (mCurrentTask != null) {
        mCurrentTask.cancel();
      }

      // The task gets the current values of all four bounds and the four column patterns, so later
      // edits need a new task.
      mCurrentTask =
          new LogEntryFilterTask(
              this,
              mWhenStartMicros,
              mWhenEndMicros,
              mDurationStartMicros,
              mDurationEndMicros,
              mFilterFields[LogEntryColumns.MESSAGE.ordinal()].getPattern(),
              mFilterFields[LogEntryColumns.GROUP.ordinal()].getPattern(),
              mFilterFields[LogEntryColumns.CHANNEL.ordinal()].getPattern(),
              mFilterFields[LogEntryColumns.WHERE.ordinal()].getPattern());
      Task.callOnAnotherThread(mCurrentTask);
    }
  }

  public BusyIndicator getBusyIndicator() {
    return mBusy;
  }

  @Override
  public ISelectionProvider getSelectionProvider() {
    return mOutline;
  }

  @Override
  public void obeyCommand(CommandAction commandAction) {
    String command = commandAction.getCommand();
    // Each filter field is offered the command first, and the first one that handles it ends the
    // search. Otherwise the outline gets the command, but only if it has focus.
    for (FilterField filterField : mFilterFields) {
      if (filterField.handleCommand(command)) {
        return;
      }
    }

    LogOutline outline = mOutline;
    if (outline.isFocusControl()) {
      if (outline.obeyCommand(commandAction)) {
        return;
      }
    }
  }

  @Override
  public void openSelectionRequested(Outline<EnumColumn<LogEntry>> outline) {
    // An open request shows the same selection in the timeline tab.
    requireEditor().select(EditorTabID.TIMELINE, outline.getModel().getSelection());
  }

  @Override
  public void paintControl(PaintEvent e) {
    final LogOutline outline = mOutline;

    final LogEntriesFile perfFile = getAnalysis().getLogEntriesFile();
    // The placeholder text is drawn only when the whole log has no entries, not when a filter
    // leaves the list empty.
    if (!perfFile.getAllLogEntries().isEmpty()) {
      return;
    }

    Rectangle r = outline.getClientArea();
    GC gc = new GC(e.gc);
    gc.setForeground(Colors.getGray());

    final Font font = Fonts.getNormalStandout();
    gc.setFont(font);

    FontInfo fi = FontInfo.get(font);
    Point extent = fi.getExtent(LogMessages.EMPTY_MSG);

    // Centres the text: with a client width of 400 and text 100 wide, x is r.x + 150.
    TextDrawing.drawText(
        gc,
        LogMessages.EMPTY_MSG,
        r.x + (r.width - extent.x) / 2,
        r.y + (r.height - extent.y) / 2,
        SWT.LEFT);
  }

  @Override
  public void recomputeFromModel() {}

  public void selectEntryRange(long beginMicros, long endMicros) {
    final LogOutline outline = mOutline;
    outline.selectEntryRange(beginMicros, endMicros);
  }

  @Override
  public void selectionChanged(Outline<EnumColumn<LogEntry>> outline) {
    updateSummary();
  }

  public void setCurrentLogEntries(ArrayList<LogEntry> newEntries) {
    // The selected entries are saved as model objects before loadOutline removes all rows, because
    // the Row objects are rebuilt.
    final ArrayList<LogEntry> selection = new ArrayList<>();
    final LogOutline outline = mOutline;
    final OutlineModel<EnumColumn<LogEntry>> model = outline.getModel();

    for (Row<EnumColumn<LogEntry>> test : model.getSelectionAsList()) {
      selection.add(((LogEntryRow) test).getModelObject());
    }

    getAnalysis().getLogEntriesFile().setCurrentLogEntries(newEntries);

    loadOutline(false);

    int startIndex = 0;
    final int rowCount = model.getRowCount();

    final List<@NonNull Row<EnumColumn<LogEntry>>> newSelection = new ArrayList<>();
    // Rows are matched by identity, and startIndex only moves forward. Saved entries are therefore
    // found only if they come in the same order as the new rows, which keeps this to a single
    // pass.
    for (LogEntry want : selection) {
      for (int i = startIndex; i < rowCount; i++) {
        LogEntryRow o = (LogEntryRow) model.getRowAtIndex(i);
        if (o.getModelObject() == want) {
          newSelection.add(o);
          startIndex = i + 1;
          break;
        }
      }
    }

    // With nothing restored, model.select is not called, so updateSummary is called here to show
    // the empty selection.
    if (newSelection.isEmpty()) {
      updateSummary();
    } else {
      model.select(newSelection, false);
    }

    outline.clearMarkers();
  }

  @Override
  public boolean setFocus() {
    return mOutline.setFocus();
  }

  @Override
  public void sourceFilePathChanged() {
    mOutline.redraw();
  }

  @Override
  protected Composite createContent() {
    Composite page = new Composite(this, SWT.NONE);
    GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(page);

    createOutline(page);

    return page;
  }

  @Override
  protected void fillToolbar(CustomToolbar toolbar) {
    // Fails if createContent has not yet created the outline.
    @NonNull LogOutline outline = NullChecking.neverNull(mOutline);
    @NonNull Analysis analysis = getAnalysis();
    @NonNull LogEntryColumns[] columns = LogEntryColumns.values();

    // Add "View Source" button to toolbar.
    toolbar
        .addAction(
            new OpenSourceFileAction(analysis::computeFullPath, outline, analysis::showPathSubstitutionDialog))
        .setLayoutData(new CustomToolbar.LayoutData().setGap(1));

    // Add search fields to toolbar.
    mFilterFields = new FilterField[columns.length];
    // One field per column, indexed by ordinal; findMatches and the task arguments rely on this
    // indexing.
    for (int i = 0; i < columns.length; i++) {
      mFilterFields[i] =
          new FilterField(
              toolbar,
              this,
              columns[i].getTitleSingleLine(getAnalysis()),
              columns[i].getFilterToolTip(),
              columns[i].filterUsesPattern());
      mFilterFields[i].setLayoutData(
          new CustomToolbar.LayoutData()
              .setFill()
              .setMinimumWidth(columns[i].getMinimumFilterWidth())
              .setGap(3));
    }

    // Add busy indicator to toolbar.
    mBusy = new BusyIndicator(toolbar);

    // Add log summary display.
    final LogEntriesFile logFile = getAnalysis().getLogEntriesFile();
    FontInfo fi;
    mTotalField =
        new ToolbarReadout(
            toolbar,
            NumberUtils.prettyFormat(0),
            SWT.RIGHT,
            LogMessages.TOTAL_TOOLTIP);
    fi = FontInfo.get(mTotalField.getFont());
    // Sizes the readout to the formatted entry count of the whole log file.
    mTotalField.setDesiredMinimumTextWidth(fi.getWidth(NumberUtils.prettyFormat(logFile
        .getCount())));
    mTotalField.setLayoutData(
        new CustomToolbar.LayoutData()
            .setMinimumWidth(mTotalField.computeSize(SWT.DEFAULT, SWT.DEFAULT).x)
            .setGap(5));

    mDeltaField =
        new ToolbarReadout(
            toolbar, LogMessages.NA, SWT.RIGHT, LogMessages.DELTA_TOOLTIP);
    final TimeUnit units = getAnalysis().getTimeUnit();
    fi = FontInfo.get(mDeltaField.getFont());
    // Sizes the readout to "+" plus the span between the log's first and last entries, formatted
    // the same way updateSummary formats it.
    mDeltaField.setDesiredMinimumTextWidth(fi.getWidth("+"
        + units.formatInBase(
            logFile.getDeltaBetweenFirstAndLast(), 1e3, TimeUnit.Style.NO_UNIT, true)));
    mDeltaField.setLayoutData(
        new CustomToolbar.LayoutData()
            .setMinimumWidth(mDeltaField.computeSize(SWT.DEFAULT, SWT.DEFAULT).x)
            .setGap(5));

    // Add "Export Table" button to toolbar.
    toolbar.addAction(new ExportTableAction(getAnalysis(), mOutline, "log_for_{0}.csv"));
  }

  @Override
  protected String getHelpID() {
    return "com.belbelio.streamline.log";
  }

  @Override
  protected void initActionMap(Map<String, IAction> actionMap) {
    String id = ActionFactory.SELECT_ALL.getId();
    actionMap.put(id, new CommandAction(id, this));

    id = ActionFactory.COPY.getId();
    actionMap.put(id, new CommandAction(id, this));
  }

  private Composite createOutline(Composite parent) {
    Composite outlineComp = new Composite(parent, SWT.NONE);
    GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(outlineComp);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(outlineComp);

    Header<EnumColumn<LogEntry>> header = new Header<>(outlineComp);
    GridDataFactory.fillDefaults().grab(true, false).applyTo(header);

    OutlineModel<EnumColumn<LogEntry>> model = new OutlineModel<>();
    ColumnUtils.createColumns(model, LogEntryColumns.values(), getAnalysis());

    for (EnumColumn<LogEntry> column : model.getColumns()) {
      // With sorting off, rows stay in list order, which the order-based selection restore and
      // updateSummary's first-to-last delta depend on.
      column.getHeaderCell().setAllowSort(false); // disable sorting
    }

    mOutline = new LogOutline(getAnalysis(), outlineComp, model);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(mOutline);

    // Passing true fits the columns to their content on the first load only. Later reloads keep
    // the saved widths.
    loadOutline(true);

    // Listeners are added after the first load, so that load cannot call selectionChanged or
    // paintControl back into this tab.
    mOutline.addOutlineListener(this);
    mOutline.setHeader(header);
    mOutline.addPaintListener(this);

    StreamlineContextMenu.createStdContextMenu(getEditor(), mOutline);

    return outlineComp;
  }

  /**
   * Accepts "a-" (start only), "-b" (end only), "a-b" (both) and "a" (start equals end). Empty
   * text means no bound. For example, "1:00-2:00" gives 60,000,000 and 120,000,000. Parse errors,
   * or a start later than the end, mark the field invalid and return 0 and Long.MAX_VALUE.
   * mNeedUpdate is set when the result differs from the old bounds.
   */
  private long[] extractRangeConstraints(FilterField field, long oldStartMicros, long oldEndMicros) {
    long startMicros = 0;
    long endMicros = Long.MAX_VALUE;

    String text = field.getText().trim();
    int len = text.length();

    try {
      // The trailing dash is checked first, so a lone "-" parses an empty start of 0 and leaves
      // the end unbounded.
      if (text.endsWith("-")) {
        startMicros = parseTime(text.substring(0, len - 1));
      } else if (text.startsWith("-")) {
        endMicros = parseTime(text.substring(1));
      } else if (len > 0) {
        int i = text.indexOf('-');
        if (i == -1) {
          startMicros = endMicros = parseTime(text);
        } else {
          // Both ends are parsed into temporaries, so a failure on either side leaves the defaults
          // untouched.
          final long tempStartMicros = parseTime(text.substring(0, i));
          final long tempEndMicros = parseTime(text.substring(i + 1));
          if (tempStartMicros <= tempEndMicros) {
            startMicros = tempStartMicros;
            endMicros = tempEndMicros;
          } else {
            throw new IllegalArgumentException();
          }
        }
      }

      field.setValid(true);
    } catch (Exception x) {
      field.setValid(false);
    }

    if (oldStartMicros != startMicros || oldEndMicros != endMicros) {
      mNeedUpdate = true;
    }

    return new long[] {startMicros, endMicros};
  }

  private void loadOutline(boolean sizeColumns) {
    // The column layout is saved and then reapplied after the rows are rebuilt. Lazy adjust and
    // selection notifications stay off while rows are removed and added.
    String oldConfig = mOutline.getConfig();
    mOutline.setAllowLazyAdjust(false);

    final OutlineModel<EnumColumn<LogEntry>> model = mOutline.getModel();
    final boolean selectionNotify = model.getSelection().canNotify();
    model.getSelection().setNotify(false);
    model.removeAllRows();

    Analysis analysis = getAnalysis();

    // For lists over 10,000 entries, each column's default width becomes its estimated width plus
    // 12, capped at the column maximum.
    if (analysis.getLogEntriesFile().getCurrentLogEntries().size() > 10000) {
      for (LogEntryColumns column : LogEntryColumns.values()) {
        EnumColumn<LogEntry> oc = NullChecking.neverNull(model.getColumnWithID(column.ordinal()));
        oc.setDefaultPreferredWidth(
            Math.min(column.getPreferredWidth(analysis) + 12, oc.getMaxWidth()));
      }
    }

    List<@NonNull Row<EnumColumn<LogEntry>>> entryRows = new ArrayList<>();
    for (final LogEntry logEntry : getAnalysis().getLogEntriesFile().getCurrentLogEntries()) {
      entryRows.add(new LogEntryRow(logEntry));
    }
    model.addNonHierarchicalRowsFast(entryRows);

    mOutline.applyConfig(oldConfig, true, true);
    mOutline.setAllowLazyAdjust(true);
    if (sizeColumns) {
      mOutline.sizeColumnsToFit();
    }
    // The notify flag goes back to its earlier value rather than being forced on.
    model.getSelection().setNotify(selectionNotify);
    mOutline.getDefaultConfig(); // Force initial config to be created.
    mOutline.adjustScrollBarsForContent();
  }

  /**
   * Shows how many rows are selected and the timestamp span from the first to the last selected
   * row. For example, timestamps 1000 and 4000 give 3000, formatted in base 1e3 and shown with a
   * '+'. Fewer than two selected rows shows NA.
   */
  private void updateSummary() {
    final LogOutline outline = mOutline;
    final List<Row<EnumColumn<LogEntry>>> list = outline.getModel().getSelectionAsList();
    final int count = list.size();
    boolean needLayout = mTotalField.setText(NumberUtils.prettyFormat(count));
    String text = LogMessages.NA;

    if (count > 1) {
      LogEntry first = ((LogEntryRow) list.get(0)).getModelObject();
      LogEntry last = ((LogEntryRow) list.get(count - 1)).getModelObject();

      text =
          '+'
              + getAnalysis()
                  .getTimeUnit()
                  .formatInBase(
                      last.getTimestamp() - first.getTimestamp(),
                      1e3,
                      TimeUnit.Style.NO_UNIT,
                      true);
    }

    // The toolbar is laid out again only when one of the setText calls returns true.
    needLayout |= mDeltaField.setText(text);
    if (needLayout) {
      SafeUpdate.layout(getToolbar());
    }
  }
}
