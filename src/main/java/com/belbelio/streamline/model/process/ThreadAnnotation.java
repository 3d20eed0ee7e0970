package com.belbelio.streamline.model.process;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.RGB;

/**
 * The text annotation a row shows in one bin. Rows that merge their children's
 * annotations fold them together with update().
 */
public class ThreadAnnotation
{
    private @Nullable RGB m_color;
    private String m_description;
    private int m_id;
    private boolean m_startFrame;
    private boolean m_endFrame;

    public ThreadAnnotation(final @Nullable RGB _color, final String _description, final int _id, final boolean _startFrame,
            final boolean _endFrame)
    {
        m_color = _color;
        m_description = _description;
        m_id = _id;
        m_startFrame = _startFrame;
        m_endFrame = _endFrame;
    }

    /**
     * A copy with id _id, so merging into it leaves this one as it was.
     */
    public ThreadAnnotation duplicate(final int _id)
    {
        return new ThreadAnnotation(m_color, m_description, _id, m_startFrame, m_endFrame);
    }

    /**
     * Folds _other in: the descriptions are joined, a start or end in either counts.
     */
    public void update(final ThreadAnnotation _other)
    {
        if (_other.m_description != null && !_other.m_description.isEmpty())
        {
            m_description = m_description == null || m_description.isEmpty() ? _other.m_description
                    : m_description + ", " + _other.m_description; //$NON-NLS-1$
        }
        if (m_color == null)
        {
            m_color = _other.m_color;
        }
        m_startFrame |= _other.m_startFrame;
        m_endFrame |= _other.m_endFrame;
    }

    public @Nullable RGB getColor()
    {
        return m_color;
    }

    public String getDescription()
    {
        return m_description;
    }

    public int getId()
    {
        return m_id;
    }

    public void setId(final int _id)
    {
        m_id = _id;
    }

    public boolean isStartFrame()
    {
        return m_startFrame;
    }

    public boolean isEndFrame()
    {
        return m_endFrame;
    }

    @Override
    public String toString()
    {
        return m_description;
    }
}
