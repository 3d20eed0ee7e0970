/*
 * An immutable key made of a process, which may be null, a channel number and a visual flag. Equal
 * keys share all three fields, and equals and hashCode read the same fields, so instances can key
 * hash maps.
 */
package com.belbelio.streamline.model.annotation;

import com.belbelio.streamline.report.model.uids.UniqueProcess;

import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

/**
 * What log entries are grouped by: the process, the channel and whether they are visual.
 */
public final class AnnotationThread
{
    private final @Nullable UniqueProcess m_process;
    private final int m_channel;
    private final boolean m_visual;

    public AnnotationThread(final @Nullable UniqueProcess _process, final int _channel, final boolean _visual)
    {
        m_process = _process;
        m_channel = _channel;
        m_visual = _visual;
    }

    @Override
    public boolean equals(final Object _other)
    {
        // The class is final, so this instanceof test admits no subclass and equals stays
        // symmetric. A null argument also fails it and returns false.
        if (!(_other instanceof AnnotationThread))
        {
            return false;
        }
        final AnnotationThread other = (AnnotationThread) _other;
        // Objects.equals lets two keys with no process match each other, while a null process
        // never equals a set one.
        return Objects.equals(m_process, other.m_process) && m_channel == other.m_channel && m_visual == other.m_visual;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_process, Integer.valueOf(m_channel), Boolean.valueOf(m_visual));
    }
}
