package com.belbelio.streamline.jni.reportmodel.icounters;

import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.IExtractable;
import com.belbelio.streamline.jni.apcdbgen.proto.IExtractableVisitor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.LongFunction;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A row of the call path table: one call path node and its place in the row tree. Rows order and
 * compare as their nodes do.
 */
public final class CallPathRowValue implements Comparable<@NonNull CallPathRowValue>, IExtractable
{
    private final @NonNull CallPathNode m_callPathNode;
    private final @Nullable CallPathRowValue m_parent;
    private @Nullable List<@NonNull CallPathRowValue> m_children;

    public CallPathRowValue(@NonNull CallPathNode _callPathNode, @Nullable CallPathRowValue _parent)
    {
        m_callPathNode = _callPathNode;
        m_parent = _parent;
    }

    public @NonNull CallPathNode getCallPathNode()
    {
        return m_callPathNode;
    }

    /** The uid the column accessors know this row by. */
    public long getUID()
    {
        return m_callPathNode.uid;
    }

    /**
     * The sum of the values of _paths, by node uid; for totals, a path below another of _paths of
     * the same symbol is left out, so a recursive function counts once. Null when none has a value.
     */
    public static ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong sum(@NonNull Collection<@NonNull CallPathRowValue> _paths,
            @NonNull LongFunction<ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong> _metric, boolean _total)
    {
        return sum(_paths.stream().filter(path -> {
            for (CallPathRowValue above = path.m_parent; _total && above != null; above = above.m_parent)
            {
                if (Objects.equals(above.m_callPathNode.symbol, path.m_callPathNode.symbol) && _paths.contains(above))
                {
                    return false;
                }
            }
            return true;
        }).map(path -> _metric.apply(path.getUID())));
    }

    /**
     * The sum of the values; null when none has one.
     */
    public static ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong sum(
            @NonNull Stream<ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong> _values)
    {
        double percent = 0.0;
        long value = 0;
        boolean any = false;
        for (ISampleCounterColumnAccessorFactory.PercentAndLong one : (Iterable<ISampleCounterColumnAccessorFactory.PercentAndLong>) _values::iterator)
        {
            if (one != null)
            {
                percent += one.percent();
                value += one.value();
                any = true;
            }
        }
        return any ? new ISampleCounterColumnAccessorFactory.PercentAndLong(percent, value) : null;
    }

    public @Nullable CallPathRowValue getParent()
    {
        return m_parent;
    }

    /** The rows of the node's children, made once on first use. */
    public @NonNull List<@NonNull CallPathRowValue> getChildren()
    {
        List<@NonNull CallPathRowValue> children = m_children;
        if (children == null)
        {
            final List<@NonNull CallPathRowValue> made = new ArrayList<>();
            for (CallPathNode child : m_callPathNode.children)
            {
                if (child != null)
                {
                    made.add(new CallPathRowValue(child, this));
                }
            }
            m_children = children = Collections.unmodifiableList(made);
        }
        return children;
    }

    /** The node's label: its function, thread or process name. */
    public @NonNull String getName()
    {
        return m_callPathNode.label;
    }

    /** True when the pattern is found in the node's label (its function, thread or process name). */
    public boolean matches(@NonNull Pattern _pattern)
    {
        return _pattern.matcher(m_callPathNode.label).find();
    }

    /** True for a row that only groups others (a process, thread or the whole system). */
    public boolean isStructureOnlyNode()
    {
        return m_callPathNode.type != CallPathNode.Type.SYMBOL;
    }

    /** True when the node is below the given node. */
    public boolean isDescendantOf(@NonNull CallPathNode _ancestor)
    {
        for (CallPathNode node = m_callPathNode.parent; node != null; node = node.parent)
        {
            if (node.equals(_ancestor))
            {
                return true;
            }
        }
        return false;
    }

    /** The nearest thread or process row at or above this one, or null. */
    public @Nullable CallPathRowValue getOwningThreadOrProcessRow()
    {
        for (CallPathRowValue row = this; row != null; row = row.m_parent)
        {
            final CallPathNode.Type type = row.m_callPathNode.type;
            if (type == CallPathNode.Type.THREAD || type == CallPathNode.Type.PROCESS)
            {
                return row;
            }
        }
        return null;
    }

    @Override
    public <R, E extends Throwable> R accept(@NonNull IExtractableVisitor<R, E> _visitor) throws E
    {
        return _visitor.visit(m_callPathNode);
    }

    @Override
    public int compareTo(@NonNull CallPathRowValue _other)
    {
        return m_callPathNode.compareTo(_other.m_callPathNode);
    }

    @Override
    public boolean equals(Object _obj)
    {
        return _obj == this || (_obj instanceof CallPathRowValue && ((CallPathRowValue) _obj).m_callPathNode.equals(m_callPathNode));
    }

    @Override
    public int hashCode()
    {
        return m_callPathNode.hashCode();
    }

    @Override
    public String toString()
    {
        return "CallPathRowValue [" + m_callPathNode + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
