/*
 * Merges, per channel number, the labels and two flags of one bin. Each add call for a channel
 * appends labels and ORs the flags into a Channel created on first use, and the query methods read
 * that merged state. A channel that was never added reports no start, no end, no labels, no colour
 * and an empty string.
 */
package com.belbelio.streamline.model.annotation;

import com.belbelio.streamline.model.RGBString;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.RGB;

/**
 * The text annotations one thread shows in one bin, per channel: the labels and whether
 * a label starts or ends in the bin.
 */
public class AnnotationTimesliceData
{
    /**
     * Mutable per-channel holder; its list grows with every add for that channel.
     */
    private static final class Channel
    {
        final List<@NonNull RGBString> m_labels = new ArrayList<>();
        boolean m_start;
        boolean m_end;
    }

    private final TIntObjectHashMap<Channel> m_channels = new TIntObjectHashMap<>();

    /**
     * Adds the labels of _channel in this bin.
     */
    public void add(final int _channel, final @NonNull List<@NonNull RGBString> _labels, final boolean _start,
            final boolean _end)
    {
        Channel channel = m_channels.get(_channel);
        if (channel == null)
        {
            channel = new Channel();
            m_channels.put(_channel, channel);
        }
        // Labels pile up in call order, and duplicates are kept.
        channel.m_labels.addAll(_labels);
        // OR keeps a flag set once any add set it: add(start true) then add(start false) leaves
        // start true.
        channel.m_start |= _start;
        channel.m_end |= _end;
    }

    public boolean hasChannel(final int _channel)
    {
        return m_channels.containsKey(_channel);
    }

    public boolean isStartFrame(final int _channel)
    {
        final Channel channel = m_channels.get(_channel);
        return channel != null && channel.m_start;
    }

    public boolean isEndFrame(final int _channel)
    {
        final Channel channel = m_channels.get(_channel);
        return channel != null && channel.m_end;
    }

    public @NonNull List<@NonNull RGBString> getLabels(final int _channel)
    {
        final Channel channel = m_channels.get(_channel);
        // A known channel's own list is returned, so changes made through it change this bin. An
        // unknown channel gets an immutable empty list.
        return channel == null ? Collections.emptyList() : channel.m_labels;
    }

    /**
     * The colour of the channel's last label with a colour, or null.
     */
    public @Nullable RGB getRGB(final int _channel)
    {
        // Every label is scanned and later colours overwrite earlier ones. For labels coloured
        // red, none, blue, the result is blue.
        RGB result = null;
        for (final RGBString label : getLabels(_channel))
        {
            if (label.getRGB() != null)
            {
                result = label.getRGB();
            }
        }
        return result;
    }

    /**
     * The channel's labels joined by _separator.
     */
    public @NonNull String toString(final int _channel, final @NonNull String _separator)
    {
        final StringBuilder result = new StringBuilder();
        for (final RGBString label : getLabels(_channel))
        {
            // The separator goes only between labels, so a single label gives just its text.
            if (result.length() > 0)
            {
                result.append(_separator);
            }
            result.append(label.getString());
        }
        return result.toString();
    }
}
