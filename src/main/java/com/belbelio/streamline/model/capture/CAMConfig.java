/*
 * Holds one view's custom activity map settings, and reads and writes them as a cam element. The
 * disabled tracks are kept in a LinkedHashSet, so duplicate ids collapse and save writes them in
 * insertion order. The constructor and clone copy the given set, but getDisabledTracks returns the
 * live set, so a caller that changes it changes this config.
 */
package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The saved state of one custom activity map view: whether all connections are shown
 * and which tracks are switched off. Saved as &lt;cam view=".." show_all=".."&gt;
 * with a &lt;disabled_track id=".."/&gt; per disabled track.
 */
public class CAMConfig implements Cloneable
{
    private static final String TAG = "cam"; //$NON-NLS-1$
    private static final String TAG_DISABLED_TRACK = "disabled_track"; //$NON-NLS-1$
    private static final String ATTR_VIEW = "view"; //$NON-NLS-1$
    private static final String ATTR_SHOW_ALL = "show_all"; //$NON-NLS-1$
    private static final String ATTR_ID = "id"; //$NON-NLS-1$

    private @NonNull String m_viewId;
    private boolean m_showAllCAMConnections;
    private @NonNull Set<@NonNull Integer> m_disabledTracks;

    public CAMConfig()
    {
        this(false);
    }

    public CAMConfig(final boolean _showAllCAMConnections)
    {
        // An empty view id is the default until load or the three-argument constructor sets one.
        this("", _showAllCAMConnections, new LinkedHashSet<>()); //$NON-NLS-1$
    }

    public CAMConfig(final @NonNull String _viewId, final boolean _showAllCAMConnections,
            final @NonNull Set<@NonNull Integer> _disabledTracks)
    {
        m_viewId = _viewId;
        m_showAllCAMConnections = _showAllCAMConnections;
        // Copying means later changes to the caller's set do not affect this config, and clone
        // relies on this for its own copy.
        m_disabledTracks = new LinkedHashSet<>(_disabledTracks);
    }

    public @NonNull String getViewId()
    {
        return m_viewId;
    }

    public boolean showAllCAMConnections()
    {
        return m_showAllCAMConnections;
    }

    public @NonNull Set<@NonNull Integer> getDisabledTracks()
    {
        return m_disabledTracks;
    }

    @Override
    public CAMConfig clone()
    {
        return new CAMConfig(m_viewId, m_showAllCAMConnections, m_disabledTracks);
    }

    public void load(final @NonNull XMLParser _parser) throws IOException
    {
        // The marker is taken before reading children, so nextTag(end) stops at the end of this
        // cam element.
        final String end = _parser.getMarker();
        m_viewId = _parser.getAttribute(ATTR_VIEW, ""); //$NON-NLS-1$
        // An absent show_all attribute reads as false.
        m_showAllCAMConnections = _parser.isAttributeSet(ATTR_SHOW_ALL, false);
        // Clearing first makes load replace the tracks instead of adding to those already held.
        m_disabledTracks.clear();
        while (true)
        {
            final String tag = _parser.nextTag(end);
            if (tag == null)
            {
                break;
            }
            if (TAG_DISABLED_TRACK.equals(tag))
            {
                // A track id that appears more than once is kept only once by the set.
                m_disabledTracks.add(Integer.valueOf(_parser.getIntegerAttribute(ATTR_ID)));
            }
            _parser.skip();
        }
    }

    public void save(final @NonNull XMLGenerator _gen) throws IOException
    {
        _gen.startTag(TAG);
        _gen.addAttribute(ATTR_VIEW, m_viewId);
        // false is passed as the value to leave out, and load reads an absent show_all as false.
        _gen.addAttributeNot(ATTR_SHOW_ALL, m_showAllCAMConnections, false);
        for (final Integer track : m_disabledTracks)
        {
            _gen.startEmptyTag(TAG_DISABLED_TRACK);
            _gen.addAttribute(ATTR_ID, track.intValue());
        }
        _gen.endTag();
    }
}
