/*
 * Runnable meant for a background thread. It marks the tab busy on the UI thread, checks every
 * entry of the analysis against time ranges and patterns, and posts the kept entries back to the
 * tab. cancel sets a volatile flag that is checked before each entry and again just before the
 * result is applied. The busy count is lowered in a finally block, so it is balanced whether the
 * scan finishes, is cancelled or throws.
 */
package com.belbelio.streamline.editortabs.log;

import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.model.LogEntry;
import com.belbelio.streamline.widget.BusyIndicator;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Filters the log entries of the tab's analysis off the UI thread: an entry stays when its start
 * and its duration (in microseconds) fall inside the ranges and its texts match the patterns. A
 * null pattern does not filter. The result replaces the tab's entries on the UI thread, unless the
 * task was cancelled meanwhile.
 */
public class LogEntryFilterTask implements Runnable
{
    private final LogEntryTab mOwner;
    /**
     * Range bounds are inclusive on both ends and compared with the entries' timeline markers.
     */
    private final long mWhenStartMicros;
    private final long mWhenEndMicros;
    private final long mDurationStartMicros;
    private final long mDurationEndMicros;
    private final Pattern mMessagePattern;
    private final Pattern mGroupPattern;
    private final Pattern mChannelPattern;
    private final Pattern mCorePattern;
    private final Pattern mWherePattern;
    /**
     * Volatile, so a cancel from the UI thread is seen by the scanning thread.
     */
    private volatile boolean mCancelled;

    public LogEntryFilterTask(final LogEntryTab _owner, final long _whenStartMicros, final long _whenEndMicros, final long _durationStartMicros,
            final long _durationEndMicros, final Pattern _messagePattern, final Pattern _groupPattern, final Pattern _channelPattern,
            final Pattern _wherePattern)
    {
        // Passes a null core pattern, so this form never filters on core.
        this(_owner, _whenStartMicros, _whenEndMicros, _durationStartMicros, _durationEndMicros, _messagePattern, _groupPattern, _channelPattern,
                null, _wherePattern);
    }

    /**
     * @param _corePattern log entries carry no core, so a core pattern other than null or empty
     *            lets no entry through
     */
    public LogEntryFilterTask(final LogEntryTab _owner, final long _whenStartMicros, final long _whenEndMicros, final long _durationStartMicros,
            final long _durationEndMicros, final Pattern _messagePattern, final Pattern _groupPattern, final Pattern _channelPattern,
            final Pattern _corePattern, final Pattern _wherePattern)
    {
        mOwner = _owner;
        mWhenStartMicros = _whenStartMicros;
        mWhenEndMicros = _whenEndMicros;
        mDurationStartMicros = _durationStartMicros;
        mDurationEndMicros = _durationEndMicros;
        mMessagePattern = _messagePattern;
        mGroupPattern = _groupPattern;
        mChannelPattern = _channelPattern;
        mCorePattern = _corePattern;
        mWherePattern = _wherePattern;
    }

    public void cancel()
    {
        mCancelled = true;
    }

    @Override
    public void run()
    {
        // The busy indicator is a widget, so it is touched only on the UI thread; a missing or
        // disposed one is skipped.
        Task.callOnUIThread(() -> {
            final BusyIndicator busy = mOwner.getBusyIndicator();
            if ((busy != null) && !busy.isDisposed())
            {
                busy.incrementBusy();
            }
        });
        try
        {
            // Filled only on this thread and handed over after the loop ends, with no later
            // changes.
            final ArrayList<LogEntry> result = new ArrayList<>();
            for (final LogEntry entry : mOwner.getAnalysis().getLogEntriesFile().getAllLogEntries())
            {
                if (mCancelled)
                {
                    // Leaves without posting a result; the finally still lowers the busy count.
                    return;
                }
                if (accepts(entry))
                {
                    result.add(entry);
                }
            }
            Task.callOnUIThread(() -> {
                // Checked again because cancel, or disposal of the tab, can happen after the scan
                // ends but before this runs.
                if (!mCancelled && !mOwner.isDisposed())
                {
                    mOwner.setCurrentLogEntries(result);
                }
            });
        }
        finally
        {
            Task.callOnUIThread(() -> {
                final BusyIndicator busy = mOwner.getBusyIndicator();
                if ((busy != null) && !busy.isDisposed())
                {
                    busy.decrementBusy();
                }
            });
        }
    }

    private boolean accepts(final LogEntry _entry)
    {
        final long when = _entry.getTimelineMarker();
        // Inclusive: with a range of 100 to 200, markers 100 and 200 pass and 201 is dropped.
        if ((when < mWhenStartMicros) || (when > mWhenEndMicros))
        {
            return false;
        }
        // Duration is the end marker minus the start marker, in the same units as the duration
        // bounds.
        final long duration = _entry.getEndTimelineMarker() - when;
        if ((duration < mDurationStartMicros) || (duration > mDurationEndMicros))
        {
            return false;
        }
        // Entries carry no core, so any non-empty core pattern rejects every entry, while an empty
        // one filters nothing.
        if ((mCorePattern != null) && !mCorePattern.pattern().isEmpty())
        {
            return false;
        }
        return matches(mMessagePattern, _entry.getMessage()) && matches(mGroupPattern, _entry.getGroupName())
                && matches(mChannelPattern, _entry.getChannelName()) && matches(mWherePattern, _entry.getWhere());
    }

    private static boolean matches(final Pattern _pattern, final String _text)
    {
        // find matches anywhere in the text, so the pattern "err" keeps "an error"; a null pattern
        // keeps every entry.
        return (_pattern == null) || _pattern.matcher(_text).find();
    }
}
