/*
 * A panel of labeled text fields that turns user input into the filter criteria for the owning log
 * entry tab. The When and Duration fields are parsed into microsecond bounds, and the Group,
 * Message, Channel, Core and Where fields are compiled into regular expressions. Every edit or
 * focus loss goes to fieldModified, which reparses only that field; the parsing helpers set
 * mNeedUpdate when the result differs from the stored value. In that case any running
 * LogEntryFilterTask is cancelled and a new one carrying all current criteria is started on
 * another thread.
 */
package com.belbelio.streamline.editortabs.log;

import com.belbelio.streamline.common.utility.Task;
import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.WidgetUtils;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LogEntryFilterPanel extends Composite implements FocusListener, PaintListener, ModifyListener {
   private LogEntryTab mOwner;
   private Text mWhenFilter;
   private Text mDurationFilter;
   private Text mMessageFilter;
   private Text mGroupFilter;
   private Text mChannelFilter;
   private Text mCoreFilter;
   private Text mWhereFilter;
   /**
    * Bounds of 0 to Long.MAX_VALUE mean no constraint; extractRangeConstraints returns these same
    * values for empty or invalid input.
    */
   private long mWhenStartMicros = 0L;
   private long mWhenEndMicros = Long.MAX_VALUE;
   private long mDurationStartMicros = 0L;
   private long mDurationEndMicros = Long.MAX_VALUE;
   /**
    * The one empty pattern is also assigned to the other four pattern fields in the constructor,
    * so all five start out alike.
    */
   private Pattern mMessagePattern = Pattern.compile("");
   private Pattern mGroupPattern;
   private Pattern mChannelPattern;
   private Pattern mCorePattern;
   private Pattern mWherePattern;
   /**
    * Set by extractPattern and extractRangeConstraints when a value changes; fieldModified clears
    * it before starting a task.
    */
   private boolean mNeedUpdate;
   /**
    * The most recently started task, kept so that it can be cancelled when newer criteria replace
    * it.
    */
   private LogEntryFilterTask mCurrentTask;

   public LogEntryFilterPanel(final Composite parent, final LogEntryTab owner) {
      super(parent, SWT.NONE);
      this.mGroupPattern = this.mMessagePattern;
      this.mChannelPattern = this.mMessagePattern;
      this.mCorePattern = this.mMessagePattern;
      this.mWherePattern = this.mMessagePattern;
      this.mOwner = owner;
      // Eight columns hold four label/field pairs per row, and the one-pixel bottom margin leaves
      // room for the divider drawn in paintControl.
      GridLayoutFactory.swtDefaults().numColumns(8).extendedMargins(0, 0, 0, 1).applyTo(this);
      this.addPaintListener(this);
      this.mWhenFilter = this.createField(LogEntryColumns_LS.WHEN, LogEntryFilterPanel_LS.RANGE_FILTER_TOOLTIP);
      this.mGroupFilter = this.createField(LogEntryColumns_LS.GROUP, LogEntryFilterPanel_LS.FILTER_TOOLTIP);
      this.mMessageFilter = this.createField(LogEntryColumns_LS.MESSAGE, LogEntryFilterPanel_LS.FILTER_TOOLTIP);
      GridData layoutData = (GridData)this.mMessageFilter.getLayoutData();
      // With this span the first row (When 2 cells, Group 2, Message label 1 plus 3) fills exactly
      // 8 cells, so Duration starts the second row.
      layoutData.horizontalSpan = 3;
      this.mDurationFilter = this.createField(LogEntryColumns_LS.DURATION, LogEntryFilterPanel_LS.RANGE_FILTER_TOOLTIP);
      this.mChannelFilter = this.createField(LogEntryColumns_LS.CHANNEL, LogEntryFilterPanel_LS.FILTER_TOOLTIP);
      this.mCoreFilter = this.createField(LogEntryColumns_LS.CORE, LogEntryFilterPanel_LS.FILTER_TOOLTIP);
      layoutData = (GridData)this.mCoreFilter.getLayoutData();
      layoutData.grabExcessHorizontalSpace = false;
      // The Core field keeps a fixed width of 60 instead of sharing the extra horizontal space.
      layoutData.widthHint = 60;
      this.mWhereFilter = this.createField(LogEntryColumns_LS.WHERE, LogEntryFilterPanel_LS.FILTER_TOOLTIP);
   }

   /**
    * Draws a divider along the bottom pixel row of the panel.
    */
   public void paintControl(final PaintEvent event) {
      GC gc = event.gc;
      gc.setForeground(Colors.getSystemDivider());
      Point size = this.getSize();
      gc.drawLine(0, size.y - 1, size.x, size.y - 1);
   }

   private Text createField(final String title, String tooltip) {
      Label label = new Label(this, SWT.RIGHT);
      label.setText(title);
      tooltip = TextFilter.filterForToolTip(tooltip);
      label.setToolTipText(tooltip);
      GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).applyTo(label);
      Text field = new Text(this, 18564);
      field.setMessage(LogEntryFilterPanel_LS.WATERMARK);
      field.setToolTipText(TextFilter.filterForToolTip(tooltip));
      field.addModifyListener(this);
      field.addFocusListener(this);
      GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).minSize(30, SWT.DEFAULT).applyTo(field);
      return field;
   }

   public void modifyText(final ModifyEvent event) {
      this.fieldModified((Text)event.widget);
   }

   /**
    * Selecting all on focus lets new typing replace the old filter.
    */
   public void focusGained(final FocusEvent event) {
      ((Text)event.widget).selectAll();
   }

   /**
    * Reparses on focus loss as well; if nothing changed since the last modify event, mNeedUpdate
    * stays false and no task is started.
    */
   public void focusLost(final FocusEvent event) {
      this.fieldModified((Text)event.widget);
   }

   /**
    * Dispatches by widget identity, so only the edited field is reparsed and the other criteria
    * keep their stored values.
    */
   private void fieldModified(final Text field) {
      if (field == this.mWhenFilter) {
         long[] range = this.extractRangeConstraints(this.mWhenFilter, this.mWhenStartMicros, this.mWhenEndMicros);
         this.mWhenStartMicros = range[0];
         this.mWhenEndMicros = range[1];
      } else if (field == this.mDurationFilter) {
         long[] range = this.extractRangeConstraints(this.mDurationFilter, this.mDurationStartMicros, this.mDurationEndMicros);
         this.mDurationStartMicros = range[0];
         this.mDurationEndMicros = range[1];
      } else if (field == this.mMessageFilter) {
         this.mMessagePattern = this.extractPattern(this.mMessageFilter, this.mMessagePattern);
      } else if (field == this.mGroupFilter) {
         this.mGroupPattern = this.extractPattern(this.mGroupFilter, this.mGroupPattern);
      } else if (field == this.mChannelFilter) {
         this.mChannelPattern = this.extractPattern(this.mChannelFilter, this.mChannelPattern);
      } else if (field == this.mCoreFilter) {
         this.mCorePattern = this.extractPattern(this.mCoreFilter, this.mCorePattern);
      } else if (field == this.mWhereFilter) {
         this.mWherePattern = this.extractPattern(this.mWhereFilter, this.mWherePattern);
      }

      if (this.mNeedUpdate) {
         this.mNeedUpdate = false;
         if (this.mCurrentTask != null) {
            this.mCurrentTask.cancel();
         }

         // The task receives the criteria as they are now; a later edit cancels it and starts
         // another.
         this.mCurrentTask = new LogEntryFilterTask(this.mOwner, this.mWhenStartMicros, this.mWhenEndMicros, this.mDurationStartMicros, this.mDurationEndMicros, this.mMessagePattern, this.mGroupPattern, this.mChannelPattern, this.mCorePattern, this.mWherePattern);
         Task.callOnAnotherThread(this.mCurrentTask);
      }

   }

   /**
    * Example: "error" becomes "(?i)error", while "(?-i)Error" is compiled unchanged. Empty text
    * stays an empty pattern. A bad regex marks the field invalid and returns the previous pattern,
    * so filtering continues with the last valid one.
    */
   private Pattern extractPattern(final Text field, Pattern currentPattern) {
      try {
         String regex = field.getText().trim();
         // Case-insensitive unless the user supplied their own inline flags
         if (!regex.isEmpty() && !regex.startsWith("(?")) {
            regex = "(?i)" + regex;
         }

         Pattern pattern = Pattern.compile(regex);
         // Comparing pattern strings returns the existing instance for unchanged text, so a
         // repeated event starts no new task.
         if (pattern.pattern().equals(currentPattern.pattern())) {
            pattern = currentPattern;
         } else {
            this.mNeedUpdate = true;
         }

         WidgetUtils.setTextFieldValidity(field, true);
         return pattern;
      } catch (PatternSyntaxException e) {
         WidgetUtils.setTextFieldValidity(field, false);
         return currentPattern;
      } catch (Exception e) {
         // Unexpected errors are also reported to the plugin log.
         StreamlinePlugin.error(e);
         WidgetUtils.setTextFieldValidity(field, false);
         return currentPattern;
      }
   }

   // Accepts "start-", "-end", "start-end" or a single value; invalid input resets to the full range.
   private long[] extractRangeConstraints(final Text field, final long currentStart, final long currentEnd) {
      // Example: "1:00-2:30" gives 60,000,000 to 150,000,000; "5-" gives 5,000,000 to
      // Long.MAX_VALUE; "-5" gives 0 to 5,000,000.
      long startMicros = 0L;
      long endMicros = Long.MAX_VALUE;
      String value = field.getText().trim();
      int valueLength = value.length();

      try {
         if (value.endsWith("-")) {
            startMicros = this.parseTime(value.substring(0, valueLength - 1));
         } else if (value.startsWith("-")) {
            endMicros = this.parseTime(value.substring(1));
         } else if (valueLength > 0) {
            int minus = value.indexOf(45);
            if (minus == -1) {
               // With no separator found, start and end are equal, so only that exact value
               // passes.
               startMicros = this.parseTime(value);
               endMicros = startMicros;
            } else {
               long start = this.parseTime(value.substring(0, minus));
               long end = this.parseTime(value.substring(minus + 1));
               // A reversed range is rejected by throwing, which the catch below turns into an
               // invalid field and the full range.
               if (start > end) {
                  throw new IllegalArgumentException();
               }

               startMicros = start;
               endMicros = end;
            }
         }

         WidgetUtils.setTextFieldValidity(field, true);
      } catch (Exception e) {
         WidgetUtils.setTextFieldValidity(field, false);
      }

      // Compared with the stored bounds, so invalid input while the full range is already stored
      // triggers no update.
      if (currentStart != startMicros || currentEnd != endMicros) {
         this.mNeedUpdate = true;
      }

      return new long[]{startMicros, endMicros};
   }

   // Parses "[[hours:]minutes:]seconds" into microseconds.
   private long parseTime(String time) throws NumberFormatException {
      // Example: "1:02:03.5" gives 1 * 60,000,000 = 60,000,000, times 60 = 3,600,000,000, plus 2 *
      // 60,000,000 = 3,720,000,000, plus 3,500,000 = 3,723,500,000. "2:03" gives 123,000,000.
      // Empty text gives 0.
      long microseconds = 0L;
      time = time.trim();
      if (!time.isEmpty()) {
         int colon = time.indexOf(58);
         if (colon != -1) {
            microseconds = this.extractPositiveLong(time.substring(0, colon)) * 60000000L;
            time = time.substring(colon + 1);
            colon = time.indexOf(58);
            if (colon != -1) {
               microseconds *= 60L;
               microseconds += this.extractPositiveLong(time.substring(0, colon)) * 60000000L;
               time = time.substring(colon + 1);
            }
         }

         // Only the seconds part may be fractional; the cast truncates any sub-microsecond
         // remainder.
         microseconds += (long)(this.extractPositiveDouble(time) * 1000000.0);
      }

      return microseconds;
   }

   /**
    * Rejecting negatives keeps every time component at zero or above; unparsable text throws
    * NumberFormatException from Long.parseLong.
    */
   private long extractPositiveLong(final String string) throws NumberFormatException {
      long value = Long.parseLong(string);
      if (value < 0L) {
         throw new NumberFormatException();
      } else {
         return value;
      }
   }

   /**
    * Double.parseDouble throws on empty or unparsable text, and negatives are rejected the same
    * way.
    */
   private double extractPositiveDouble(final String string) throws NumberFormatException {
      double value = Double.parseDouble(string);
      if (value < 0.0) {
         throw new NumberFormatException();
      } else {
         return value;
      }
   }
}
