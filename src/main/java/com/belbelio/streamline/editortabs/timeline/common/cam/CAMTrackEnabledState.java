package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.jni.apcdbgen.proto.ICAMTrack;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The hidden tracks of an activity map. A track's id is made from the titles on its path from the
 * top track, so it is the same in every run.
 */
public class CAMTrackEnabledState implements ICAMTrackEnabledState
{
    private final @NonNull Set<@NonNull Integer> mDisabled;

    /**
     * @param _disabled the ids of the tracks hidden when the capture was last shown
     */
    public CAMTrackEnabledState(final @NonNull Set<@NonNull Integer> _disabled)
    {
        mDisabled = new HashSet<>(_disabled);
    }

    private static @NonNull Integer idOf(final @NonNull ICAMTrack _track)
    {
        final StringBuilder path = new StringBuilder();
        for (ICAMTrack track = _track; track != null; track = track.getParent())
        {
            path.insert(0, '/').insert(1, track.getTitle());
        }
        return Integer.valueOf(path.toString().hashCode());
    }

    @Override
    public boolean isEnabled(final @NonNull ICAMTrack _track)
    {
        return !mDisabled.contains(idOf(_track));
    }

    @Override
    public boolean allEnabled()
    {
        return mDisabled.isEmpty();
    }

    @Override
    public void disable(final @NonNull ICAMTrack _track)
    {
        mDisabled.add(idOf(_track));
    }

    @Override
    public @NonNull Set<@NonNull Integer> getDisabled()
    {
        return mDisabled;
    }

    @Override
    public void reset()
    {
        mDisabled.clear();
    }
}
