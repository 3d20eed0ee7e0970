package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.jni.apcdbgen.proto.ICAMTrack;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Which tracks of an activity map the user has hidden. Tracks are kept by an id that stays the
 * same between runs, so the hidden tracks can be saved with the timeline configuration.
 */
public interface ICAMTrackEnabledState
{
    boolean isEnabled(@NonNull ICAMTrack _track);

    /** True when no track is hidden. */
    boolean allEnabled();

    void disable(@NonNull ICAMTrack _track);

    /** The ids of the hidden tracks. */
    @NonNull
    Set<@NonNull Integer> getDisabled();

    /** Shows all tracks again. */
    void reset();
}
