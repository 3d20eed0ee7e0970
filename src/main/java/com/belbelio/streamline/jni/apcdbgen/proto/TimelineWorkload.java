package com.belbelio.streamline.jni.apcdbgen.proto;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A GPU workload on the timeline (render pass, transfer, dispatch...). The tags are its debug
 * labels. Subclasses add the properties they show, in the order they are to be shown.
 */
public abstract class TimelineWorkload
{
    private final @NonNull String m_name;
    private final @NonNull List<@NonNull String> m_debugLabels;
    private final long m_startTime;
    private final long m_endTime;
    private final long m_affinity;
    /** Set by the native library after construction. */
    private long m_id;
    /** Set by the native library after construction. */
    private long m_frame;
    private final @NonNull Map<@NonNull String, @NonNull String> m_properties = new LinkedHashMap<>();

    protected TimelineWorkload(@NonNull String _name, @NonNull String @NonNull [] _tags, long _startTime, long _endTime,
            long _affinity)
    {
        m_name = _name;
        m_debugLabels = Collections.unmodifiableList(Arrays.asList(_tags.clone()));
        m_startTime = _startTime;
        m_endTime = _endTime;
        m_affinity = _affinity;
    }

    public abstract void accept(@NonNull ILabelVisitor _visitor);

    /** The colour as 0xRRGGBB. */
    public abstract int getColor();

    protected final void addProperty(@NonNull String _key, @NonNull String _value)
    {
        m_properties.put(_key, _value);
    }

    public @NonNull String getName()
    {
        return m_name;
    }

    public @NonNull List<@NonNull String> getDebugLabels()
    {
        return m_debugLabels;
    }

    public long getId()
    {
        return m_id;
    }

    public long getFrame()
    {
        return m_frame;
    }

    public long getStartTime()
    {
        return m_startTime;
    }

    public long getEndTime()
    {
        return m_endTime;
    }

    public long getAffinity()
    {
        return m_affinity;
    }

    /** The shown properties, in insertion order. */
    public @NonNull Map<@NonNull String, @NonNull String> getProperties()
    {
        return Collections.unmodifiableMap(m_properties);
    }

    @Override
    public String toString()
    {
        return "TimelineWorkload[name=" + m_name + ", id=" + m_id + ", frame=" + m_frame + ", debugLabels=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                + m_debugLabels + ", startTime=" + m_startTime + ", endTime=" + m_endTime + ", affinity=" + m_affinity //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + ", properties=" + m_properties + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
