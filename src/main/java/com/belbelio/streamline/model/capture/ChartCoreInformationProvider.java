/*
 * Answers core and device questions for a chart by collecting the channel descriptors of every
 * source of every series, in first-seen order and without duplicates. Subclasses supply the bin
 * data lookup for each source, and the name and index of each CPU core. Each query rebuilds the
 * channel array from the series list given at construction. That list is kept by reference, so
 * changes to it show in later answers.
 */
package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.bindata.IBinDataProvider;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The cores of a chart, gathered from the sources of its series each time they are asked
 * for, so series added later are seen.
 */
public abstract class ChartCoreInformationProvider implements IChartDataProvider.IChartCoreInformationProvider
{
    private final @NonNull List<@NonNull ISeriesDataProvider> m_series;

    protected ChartCoreInformationProvider(final @NonNull List<@NonNull ISeriesDataProvider> _series)
    {
        // The list is stored, not copied.
        m_series = _series;
    }

    protected abstract @NonNull IBinDataProvider getBinDataProvider(@NonNull String _source);

    protected abstract @Nullable String getCoreName(@NonNull ProcessingElementReference _peReference);

    protected abstract int getCoreIndex(@NonNull ProcessingElementReference _peReference);

    @Override
    public int getChannelCount()
    {
        // The count is taken after duplicates are removed, and the channel array is rebuilt on
        // every call.
        return getChannelDescriptors().length;
    }

    @Override
    public @NonNull ProcessingElementReference @NonNull [] getChannelDescriptors()
    {
        // A LinkedHashSet removes duplicates that several sources report, while keeping the order
        // in which channels are first seen.
        final Set<@NonNull ProcessingElementReference> result = new LinkedHashSet<>();
        for (final ISeriesDataProvider series : m_series)
        {
            for (final String source : series.getSources())
            {
                result.addAll(Arrays.asList(getBinDataProvider(source).getChannelDescriptors()));
            }
        }
        return result.toArray(new @NonNull ProcessingElementReference[result.size()]);
    }

    @Override
    public @Nullable String getChannelName(final @NonNull ProcessingElementReference _peReference)
    {
        // CPUs get their name from the subclass; other devices use the name of their device type.
        return _peReference.deviceType.isCPU() ? getCoreName(_peReference) : _peReference.deviceType.getName();
    }

    /**
     * CPUs take the colour of their core index; other devices their place among the channels.
     */
    @Override
    public int getCoreColourIndex(final @NonNull ProcessingElementReference _peReference)
    {
        if (_peReference.deviceType.isCPU())
        {
            return getCoreIndex(_peReference);
        }
        // A non-CPU channel's colour index is its position in the channel array, so with channels
        // [A, B], B gives 1; a channel that is not found gives 0, the same as the first channel.
        final ProcessingElementReference[] channels = getChannelDescriptors();
        for (int i = 0; i < channels.length; i++)
        {
            if (channels[i].equals(_peReference))
            {
                return i;
            }
        }
        return 0;
    }

    @Override
    public @Nullable DeviceType getDeviceType()
    {
        // The result is null when there are no channels or when they mix device types; for
        // example, two CPU channels give CPU, while a CPU and a GPU give null.
        DeviceType result = null;
        for (final ProcessingElementReference channel : getChannelDescriptors())
        {
            if (result == null)
            {
                result = channel.deviceType;
            }
            else if (!Objects.equals(result, channel.deviceType))
            {
                return null;
            }
        }
        return result;
    }
}
