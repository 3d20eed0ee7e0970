package com.belbelio.streamline.model.cam;

import com.belbelio.streamline.analysis.model.cam.ICAMJobSelection;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMJob;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The jobs selected in a custom activity map, shared by the map and the panel that
 * describes the selection.
 */
public class CAMJobSelectionModel implements ICAMJobSelection
{
    private @NonNull Set<@NonNull ICAMJob> m_selectedJobs = Collections.emptySet();

    @Override
    public synchronized @NonNull Set<@NonNull ICAMJob> getSelectedJobs()
    {
        return m_selectedJobs;
    }

    /**
     * Replaces the selection with a copy of _jobs.
     */
    @Override
    public synchronized void setSelectedJobs(final @NonNull Set<@NonNull ICAMJob> _jobs)
    {
        m_selectedJobs = Collections.unmodifiableSet(new LinkedHashSet<>(_jobs));
    }
}
