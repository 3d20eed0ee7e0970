package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A row of the call path tree.
 */
public class CallPathRow extends ReportRow<CallPathRowValue>
{
    /** How process and thread rows are filtered by the process and thread selection. */
    public enum FilterMode
    {
        /**
         * A process row that matches keeps all its threads; otherwise it stays only for the
         * threads of it that match.
         */
        MATCH_PROCESS_OR_THREAD,
        /**
         * Process rows are left out and their threads take their place; the threads are filtered.
         */
        DISCARD_PROCESSES_ONLY_FILTER_THREADS
    }

    public CallPathRow(final CallPathRowValue _modelObject)
    {
        super(_modelObject);
    }

    /**
     * The rows for a call path and its descendants. A row is kept when the process and thread
     * filter lets it through and it, or one of its descendants, passes _filter; the descendants
     * of a row that passes _filter are all kept. The result holds more than one row when a
     * process row is left out and its threads come up in its place.
     */
    public static @NonNull List<CallPathRow> buildRecursive(final @NonNull CallPathRowValue _root, final @NonNull FilterMode _mode,
            final @NonNull Predicate<@NonNull CallPathRowValue> _keepProcessOrThread, final @NonNull Predicate<@NonNull CallPathRowValue> _filter)
    {
        final List<CallPathRow> result = new ArrayList<>();
        build(_root, _mode, _keepProcessOrThread, _filter, false, false, result);
        return result;
    }

    private static void build(final @NonNull CallPathRowValue _value, final @NonNull FilterMode _mode,
            final @NonNull Predicate<@NonNull CallPathRowValue> _keepProcessOrThread, final @NonNull Predicate<@NonNull CallPathRowValue> _filter,
            final boolean _processOrThreadMatched, final boolean _filterMatched, final @NonNull List<CallPathRow> _out)
    {
        final CallPathNode.Type type = _value.getCallPathNode().type;
        boolean processOrThreadMatched = _processOrThreadMatched;

        if ((type == CallPathNode.Type.PROCESS) && (_mode == FilterMode.DISCARD_PROCESSES_ONLY_FILTER_THREADS))
        {
            // The process row itself goes; its children come up a level.
            for (final CallPathRowValue child : _value.getChildren())
            {
                build(child, _mode, _keepProcessOrThread, _filter, processOrThreadMatched, _filterMatched, _out);
            }
            return;
        }

        if (!processOrThreadMatched && ((type == CallPathNode.Type.PROCESS) || (type == CallPathNode.Type.THREAD)))
        {
            if (_keepProcessOrThread.test(_value))
            {
                processOrThreadMatched = true;
            }
            else if (type == CallPathNode.Type.THREAD)
            {
                return;
            }
        }

        final boolean filterMatched = _filterMatched || (!_value.isStructureOnlyNode() && _filter.test(_value));
        final List<CallPathRow> children = new ArrayList<>();
        for (final CallPathRowValue child : _value.getChildren())
        {
            build(child, _mode, _keepProcessOrThread, _filter, processOrThreadMatched, filterMatched, children);
        }

        // A process row that did not match itself stays only for matching threads. A row stays for
        // the filter when it or a descendant matched.
        final boolean keepForIds = processOrThreadMatched || (type != CallPathNode.Type.PROCESS) || !children.isEmpty();
        final boolean keepForFilter = filterMatched || !children.isEmpty() || (_value.isStructureOnlyNode() && _filter.test(_value));
        if (keepForIds && keepForFilter)
        {
            final CallPathRow row = new CallPathRow(_value);
            for (final CallPathRow child : children)
            {
                row.addChild(child);
            }
            _out.add(row);
        }
    }
}
