package com.belbelio.streamline.model.bindata;

import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;

import gnu.trove.set.TIntSet;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The binned values of one counter, per channel (core or device) and per display.
 * Providers sort by their counter record, so charts come out in counter order.
 */
public interface IBinDataProvider extends Runnable, Comparable<IBinDataProvider>
{
    @NonNull CounterRecord getCounterRecord();

    long[] getLimits();

    /**
     * How many bins of the provider's own resolution make one bin at _desiredZoomLevel.
     */
    int getRescale(@NonNull ZoomLevel _desiredZoomLevel);

    long getValue(@NonNull CounterDisplay _display, int _scale, long _bin, int _channelNumber, @Nullable TIntSet _tids);

    boolean isFilterable();

    void prepareRange(@NonNull ZoomLevel _zoomLevel, long _start, long _end);

    @NonNull ProcessingElementReference @NonNull [] getChannelDescriptors();

    int mapChannelNumber(@NonNull ProcessingElementReference _peReference);

    /**
     * The names an expression can use for this source (without the '$'): the counter's
     * alias, then its title and name joined by an underscore.
     */
    default @NonNull Set<@NonNull String> getAllUniqueSourceNames()
    {
        final CounterRecord record = getCounterRecord();
        final Set<@NonNull String> result = new LinkedHashSet<>();
        final String alias = record.getAlias();
        if (alias != null && !alias.isEmpty())
        {
            result.add(alias);
        }
        final String title = record.getTitle();
        final String name = record.getName();
        if (name != null && !name.isEmpty())
        {
            result.add(toVariableName(title == null || title.isEmpty() ? name : title + "_" + name)); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * The expression that shows this source on its own, e.g. "$CPUCycles".
     */
    default @NonNull String getPrimaryExpressionFormat()
    {
        final Set<@NonNull String> names = getAllUniqueSourceNames();
        return names.isEmpty() ? "" : "$" + names.iterator().next(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Sources with the same hash share a chart: the counter's chart title.
     */
    default @NonNull Object getSeriesHash()
    {
        return Objects.toString(getCounterRecord().getTitle(), ""); //$NON-NLS-1$
    }

    default String getTitleFormat()
    {
        return getCounterRecord().getTitle();
    }

    @Override
    default int compareTo(final IBinDataProvider _other)
    {
        return getCounterRecord().compareTo(_other.getCounterRecord());
    }

    /**
     * Replaces every character that can not be in an expression variable by '_'.
     */
    static @NonNull String toVariableName(final @NonNull String _text)
    {
        final StringBuilder result = new StringBuilder(_text.length());
        for (int i = 0; i < _text.length(); i++)
        {
            final char c = _text.charAt(i);
            result.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        return result.toString();
    }
}
